/*
 * Shared strings for SVG element and attribute names, plus the lookup tables that StyleScanner
 * relies on. Classes get these constants by implementing the interface, as StyleScanner does.
 */
package com.lanvebex.elorn.ngcsvg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface SvgConstants {

	public final static String SVG_ELT = "svg";
	public final static String GROUP_ELT = "g";
	public final static String POLYGON_ELT = "polygon";
	public final static String CIRCLE_ELT = "circle";
	public final static String ELLIPSE_ELT = "ellipse";
	public final static String RECT_ELT = "rect";
	public final static String LINE_ELT = "line";
	public final static String POLYLINE_ELT = "polyline";
	public final static String TEXT_ELT = "text";
	public final static String TSPAN_ELT = "tspan";
	public final static String PATH_ELT = "path";
	public final static String IMAGE_ELT = "image";
	public final static String DEFS_ELT = "defs";
	public final static String SYMBOL_ELT = "symbol";
	public final static String USE_ELT = "use";
	public final static String CLIP_PATH_ELT = "clipPath";
	public final static String LINEAR_GRADIENT_ELT = "linearGradient";
	public final static String PATTERN_ELT = "pattern";
	public final static String STOP_ELT = "stop";
	public final static String SWITCH_ELT = "switch";
	public final static String A_ELT = "a";
	public final static String STYLE_ELT = "style";
	/**
	 * StyleScanner matches attribute names with case-sensitive equals. STYLE_ELT and STYLE_ATTR
	 * share the text "style" but one names an element and the other an attribute.
	 */
	public final static String STYLE_ATTR = "style";
	public static final String COLOR_ATTR = "color";
	public final static String FILL_ATTR = "fill";
	public final static String FILL_RULE_ATTR = "fill-rule";
	public final static String STROKE_ATTR = "stroke";
	public final static String STROKE_WIDTH_ATTR = "stroke-width";
	public final static String DISPLAY_ATTR = "display";
	public final static String STROKE_LINEJOIN_ATTR = "stroke-linejoin";
	public final static String STROKE_LINECAP_ATTR = "stroke-linecap";
	public final static String STROKE_DASHARRAY = "stroke-dasharray";
	public final static String OPACITY_ATTR = "opacity";
	public final static String FILL_OPACITY_ATTR = "fill-opacity";
	public final static String STROKE_OPACITY_ATTR = "stroke-opacity";
	public final static String FONT_SIZE = "font-size";
	public final static String FONT_STYLE= "font-style";
	public final static String FONT_WEIGHT = "font-weight";
	public final static String FONT_FAMILY = "font-family";
	public final static String VISIBILITY = "visibility";
	public final static String TEXT_ANCHOR = "text-anchor";
	public final static String BASELINE_SHIFT = "baseline-shift";
	public final static String DOMINANT_BASELINE = "dominant-baseline";

	/**
	 * Each name in this set has a branch in StyleScanner.extractStyle(String, String); style,
	 * color and fill-rule are left out.
	 */
	public static final Set<String> STYLE_ATTRS = new HashSet<>(Arrays.asList(FILL_ATTR,
			STROKE_ATTR, STROKE_WIDTH_ATTR, DISPLAY_ATTR,
			STROKE_LINEJOIN_ATTR, STROKE_LINECAP_ATTR, STROKE_DASHARRAY,
			OPACITY_ATTR, FILL_OPACITY_ATTR, STROKE_OPACITY_ATTR,
			FONT_SIZE,FONT_STYLE,FONT_WEIGHT,FONT_FAMILY,VISIBILITY,
			TEXT_ANCHOR,BASELINE_SHIFT,DOMINANT_BASELINE));


	/**
	 * StyleScanner stores the index into these arrays as lineJoin or lineCap, so the order fixes
	 * the numeric codes, and index 0 is the fallback for unknown names.
	 */
	public static final String[] LINE_JOINS = new String[] { "miter", "round", "bevel" };
	public static final String[] LINE_CAPS = new String[] { "butt", "round", "square" };


}
