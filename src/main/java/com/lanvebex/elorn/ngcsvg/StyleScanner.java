/*
 * Keeps the presentation state of one SVG element (fill, stroke, stroke geometry, opacity, font,
 * alignment and visibility) and updates it from attributes or inline style text. A caller seeds
 * the state with setContext from an inherited SvgReader.Context, then applies extractStyle, so
 * later attributes override earlier ones. It reads the state back with getContext, the getters, or
 * getStrokeAttrs and getTextAttrs. A style attribute is split into name/value pairs by the
 * Scanner, and each pair goes through the same name dispatch as a plain attribute.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.style.Colors;
import com.lanvebex.elorn.ngc.style.Fonts;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
 * SVG style attribute scanner
 */
public class StyleScanner implements SvgConstants {

	/**
	 * Characters that end a declaration value in inline style text: carriage return, line feed or
	 * ';'.
	 */
	private final static String END_MEMBER = "\r\n;";

	/**
	 * Reused across calls; extractStyle(String) resets it to each new style string.
	 */
	protected Scanner scan = new Scanner("");

	/**
	 * A negative color means none; by default there is a fill of color 0 and no stroke.
	 */
	protected int fillColor = 0;
	protected int strokeColor = -1;
	protected float strokeWidth = StrokeAttrs.SQUARE_FINE.lineWidth;
	protected float[] dashList = StrokeAttrs.SQUARE_FINE.dashList;
	protected int lineCap = StrokeAttrs.SQUARE_FINE.lineCap;
	protected int lineJoin = StrokeAttrs.SQUARE_FINE.lineJoin;
	protected boolean clip = false;
	/**
	 * Negative means no opacity was given, which is what hasOpacity tests.
	 */
	protected float opacity = -1f;

	protected float fontHeight = 10f;
	protected String fontFamily = "Arial";
	protected boolean bold = false;
	protected boolean italic = false;
	/**
	 * Alignment codes: hAlign 0 start, 1 middle, 2 end; vAlign 0 text-before-edge, 1 central, 2
	 * super, 3 alphabetic.
	 */
	protected int hAlign = 0;
	protected int vAlign = 3;

	protected boolean visible = true;

	public boolean hasFill() {
		return isVisible() && fillColor >= 0;
	}

	public int getFillColor() {
		return fillColor;
	}

	public boolean hasStroke() {
		// With the default stroke color of -1, no stroke is drawn until a stroke color is set.
		return isVisible() && strokeWidth >= 0f && strokeColor >= 0;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public boolean hasOpacity() {
		return opacity >= 0f;
	}

	public float getOpacity() {
		return opacity;
	}

	public boolean isVisible() {
		return visible;
	}

	public StrokeAttrs getStrokeAttrs() {
		return new StrokeAttrs(strokeWidth, lineCap, lineJoin, dashList);
	}

	public TextAttrs getTextAttrs() {
		return new TextAttrs(fontFamily, fontHeight, bold, italic);
	}


	/**
	 * Opacity is not carried by the context, so it is reset to unset rather than inherited.
	 */
	public void setContext(SvgReader.Context context) {
		this.fillColor = context.fillColor;
		this.strokeColor = context.strokeColor;
		this.strokeWidth = context.strokeAttrs.lineWidth;
		this.lineCap = context.strokeAttrs.lineCap;
		this.dashList = context.strokeAttrs.dashList;
		this.lineJoin = context.strokeAttrs.lineJoin;
		this.fontFamily = context.textAttrs.fontFamily;
		this.fontHeight = context.textAttrs.fontHeight;
		this.bold = context.textAttrs.bold;
		this.italic = context.textAttrs.italic;
		this.hAlign = context.hAlign;
		this.vAlign = context.vAlign;
		this.visible = context.visible;
		this.clip = context.clip;
		this.opacity = -1f;
	}

	public SvgReader.Context getContext() {
		return new SvgReader.Context(getFillColor(), getStrokeColor(), getStrokeAttrs(), getTextAttrs(), hAlign, vAlign, isVisible(), clip, 0f, 0f);
	}

	public void extractStyle(XMLStreamReader reader) {
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; ++i)
			extractStyle(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
	}

	public void extractStyle(Map<String, String> styleAttrs) {
		for (Map.Entry<String, String> entry : styleAttrs.entrySet())
			extractStyle(entry.getKey(), entry.getValue());
	}

	/**
	 * Names not matched here are ignored. Unknown values for text-anchor, baseline-shift and
	 * dominant-baseline leave the previous alignment unchanged. All three opacity names write the
	 * same field, so the last one applied wins.
	 */
	public void extractStyle(String name, String value) {
		if (FILL_ATTR.equals(name)) {
			if ("none".equals(value))
				fillColor = -1;
			else
				fillColor = Colors.parseCssColor(value);
		} else if (STROKE_ATTR.equals(name)) {
			if ("none".equals(value))
				strokeColor = -1;
			else
				strokeColor = Colors.parseCssColor(value);
		} else if (STROKE_LINECAP_ATTR.equals(name))
			lineCap = indexOf(LINE_CAPS, value);
		else if (STROKE_LINEJOIN_ATTR.equals(name))
			lineJoin = indexOf(LINE_JOINS, value);
		else if (STROKE_DASHARRAY.equals(name)) {
			if ("none".equals(value))
				dashList = StrokeAttrs.NO_DASH;
			else {
				// Splits on commas only, so "5,3" gives [5.0, 3.0]; a non-numeric entry throws
				// NumberFormatException.
				String[] strings = value.split(",");
				dashList = new float[strings.length];
				for (int i = 0; i < strings.length; ++i) {
					dashList[i] = Float.parseFloat(strings[i]);
				}
			}
		} else if (OPACITY_ATTR.equals(name) || FILL_OPACITY_ATTR.equals(name) || STROKE_OPACITY_ATTR.equals(name))
			opacity = Float.valueOf(value);
		else if (STROKE_WIDTH_ATTR.equals(name))
			strokeWidth = Float.parseFloat(value);
		else if (STYLE_ATTR.equals(name))
			extractStyle(value);
		else if (DISPLAY_ATTR.equals(name))
			visible = !"none".equalsIgnoreCase(value);
		else if (FONT_SIZE.equals(name))
			fontHeight = Fonts.parseFontSize(value, 10f, "pt");
		else if (TEXT_ANCHOR.equals(name)) {
			if ("start".equals(value))
				hAlign = 0;
			else if ("middle".equals(value))
				hAlign = 1;
			else if ("end".equals(value))
				hAlign = 2;
		} else if (BASELINE_SHIFT.equals(name)) {
			if ("super".equals(value))
				vAlign = 2;
		} else if (DOMINANT_BASELINE.equals(name)) {
			if ("central".equals(value))
				vAlign = 1;
			else if ("text-before-edge".equals(value))
				vAlign = 0;
			else if ("alphabetic".equals(value))
				vAlign = 3;
		} else if (FONT_STYLE.equals(name)) {
			// Any value other than exactly "italic" or "bold" clears the flag, so "oblique" or
			// "700" yield non-italic or non-bold text.
			italic = "italic".equals(value);
		} else if (FONT_WEIGHT.equals(name)) {
			bold = "bold".equals(value);
		} else if (FONT_FAMILY.equals(name)) {
			// Strips one matching pair of single or double quotes, so "'My Font'" becomes My Font.
			String family = value.trim();
			if (family.length() > 0 && family.charAt(0) == '\'' && family.charAt(family.length() - 1) == '\'')
				family = family.substring(1, family.length() - 1);
			else if (family.length() > 0 && family.charAt(0) == '"' && family.charAt(family.length() - 1) == '"')
				family = family.substring(1, family.length() - 1);
			fontFamily = family;
		} else if (VISIBILITY.equals(name)) {
			visible = !"hidden".equalsIgnoreCase(value);
		}
	}

	/**
	 * Returns the array position of value, or 0 when it is absent, so an unknown stroke-linecap
	 * becomes "butt" and an unknown stroke-linejoin becomes "miter".
	 */
	private int indexOf(String[] text, String value) {
		for (int i = 0; i < text.length; ++i) {
			if (value.equals(text[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Walks name:value pairs, e.g. "fill:red; stroke-width:2" yields (fill, red) then
	 * (stroke-width, 2) and applies each in order. A missing name or empty value makes
	 * nextIdentifier or nextToken throw NumberFormatException, which aborts the remaining pairs.
	 */
	public void extractStyle(String style) {
		scan.reset(style);
		scan.acceptAll(scan.whitespaces);
		while (scan.hasNext()) {
			String name = nextIdentifier();
			scan.acceptAll(scan.whitespaces);
			scan.accept(":");
			String value = nextToken();
			scan.accept(END_MEMBER);
			scan.acceptAll(scan.whitespaces);
			extractStyle(name, value);
		}
	}

	/**
	 * The value runs from the first non-whitespace character to the next CR, LF, ';' or end, so
	 * spaces before ';' stay in the value.
	 */
	protected String nextToken() {
		scan.acceptAll(scan.whitespaces);
		int startPos = scan.getPosition();
		while (scan.hasNext() && !scan.match(END_MEMBER))
			scan.next();
		if (startPos == scan.getPosition())
			throw new NumberFormatException("No token");
		return scan.getString().substring(startPos, scan.getPosition());
	}

	/**
	 * Reads a name such as "stroke-width" from its first character up to the ':', allowing single
	 * '-' or '_' between alphanumeric runs.
	 */
	protected String nextIdentifier() {
		scan.acceptAll(scan.whitespaces);
		int startPos = scan.getPosition();
		scan.acceptLetter();
		scan.accept("-_");
		while (scan.acceptAlphaNumeric()) {
			scan.acceptAllAlphaNumeric();
			if (scan.match("-_"))
				scan.next();
			else
				break;
		}
		if (startPos == scan.getPosition())
			throw new NumberFormatException("No identifier here");
		return scan.getString().substring(startPos, scan.getPosition());
	}

}
