/*
 * Holds the inherited SVG presentation state for one element. A root context starts from fixed
 * defaults. Each child context copies its parent's values, then overrides them from the element's
 * own attributes, its matching stylesheet rules and its inline style. All three sources go through
 * appendStyleDeclaration, which parses each property into a field and turns lengths into pixels
 * through SvgUnit, using the current dpi, font height and view size. Renderers read the fields and
 * the color helpers, which fold opacity into a packed integer color; the parent link leads back to
 * the root context.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.doelan.css.CssParser;
import com.lanvebex.doelan.css.CssSelectorEvaluator;
import com.lanvebex.doelan.css.CssStyleDeclaration;
import com.lanvebex.doelan.css.CssStyleRule;
import com.lanvebex.doelan.css.CssStyleRuleSet;
import com.lanvebex.doelan.css.CssStyleSheet;
import com.lanvebex.doelan.css.DocumentModelAdapters;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.style.Colors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Keeps context to render the current entity.
 * 
 */
public class SvgRenderingContext {

	/**
	 * Null until assigned; while null, getActualWidth and getActualHeight take their sizes from
	 * viewPort.
	 */
	public SvgRectangle viewBox;

	public SvgRectangle viewPort;

	/**
	 * Element currently rendered.
	 */
	public Element element;

	/**
	 * Viewing parameter.
	 */
	public float dpi;

	/**
	 * Shared by every context derived from the root; applyMatchingRules does nothing when this is
	 * null.
	 */
	public List<CssStyleSheet> styleSheets;

	public String transform;

	public String clipPath;

	/**
	 * Cleared by display:none or visibility:hidden; the child constructor doesn't copy it, so each
	 * new context starts visible.
	 */
	public boolean visible = true;

	/**
	 * Replaced rather than multiplied by an opacity declaration, and not copied into child
	 * contexts.
	 */
	public float opacity = 1f;

	/**
	 * Computed color.
	 */
	public String currentColor;

	/**
	 * CSS color text, "currentColor", or null for none; the root starts with black.
	 */
	public String fill;

	/**
	 * Null means no stroke; the root constructor leaves it null, so a stroke appears only once
	 * some element declares one.
	 */
	public String stroke;

	/**
	 * Width in pixels, already resolved through SvgUnit.
	 */
	public float strokeWidth;

	public float[] dashList;

	public int lineCap;

	public int lineJoin;

	public boolean clip;

	/**
	 * Each fill-opacity declaration is multiplied in, so values compound down the tree: an
	 * inherited 0.5 and a declared 0.5 give 0.25.
	 */
	public float fillOpacity;

	public String fillRule;

	public float strokeOpacity;

	public float fontHeight;

	public String[] fontFamilies;

	public boolean bold;

	public boolean italic;

	/**
	 * Context of the enclosing element, or null for the root.
	 */
	public SvgRenderingContext parent;

	/**
	 * 0 for start (the default), 1 for middle, 2 for end, as set from text-anchor.
	 */
	public int hAlign;

	/**
	 * 0 for text-before-edge, 1 for central, 2 for a super baseline shift, 3 for alphabetic (the
	 * default).
	 */
	public int vAlign;

	/**
	 * Creates an initial context.
	 * 
	 * @param e
	 *            root element of the SVG.
	 * @param styleSheets
	 * @throws IOException 
	 */
	public SvgRenderingContext(Element e, List<CssStyleSheet> styleSheets) throws IOException {
		this.element = e;
		this.dpi = 96f;

		// A zero-size viewport makes percentage lengths resolve to 0 until a caller assigns real
		// bounds.
		viewPort = new SvgRectangle(0, 0, 0, 0);
		this.currentColor = "black";
		this.fill = "black";
		this.fillRule = null;
		this.strokeWidth = StrokeAttrs.SQUARE_FINE.lineWidth;
		this.dashList = StrokeAttrs.SQUARE_FINE.dashList;
		this.lineCap = 0;
		this.lineJoin = 0;
		this.clip = false;
		this.fillOpacity = 1f;
		this.strokeOpacity = 1f;

		// Medium size: 10pt at 96 dpi is 13.33 px, the same value convertFontSizeToPx gives for
		// "medium".
		this.fontHeight = 10f * dpi / 72f;
		this.fontFamilies = new String[] { "Arial" };

		this.bold = false;
		this.italic = false;

		this.hAlign = 0;
		this.vAlign = 3;

		// Must be set before extractProperties, which reads styleSheets when it applies matching
		// rules.
		this.styleSheets = styleSheets;
		extractProperties(e);
	}

	/**
	 * Creates a context from the parent's one.
	 * 
	 * @param parent
	 * @param e
	 * @throws IOException 
	 */
	public SvgRenderingContext(SvgRenderingContext parent, Element e) throws IOException {
		this.parent = parent;
		this.element = e;

		// With a null parent nothing is copied, and the fields keep their Java defaults when
		// properties are extracted.
		if (parent != null) {
			this.dpi = parent.dpi;

			// The geometry objects, and the dashList and fontFamilies arrays, are shared by
			// reference; the property setters assign new arrays instead of editing these, so a
			// child never changes its parent's values.
			this.viewPort = parent.viewPort;
			this.viewBox = parent.viewBox;
			this.styleSheets = parent.styleSheets;

			this.currentColor = parent.currentColor;
			this.fill = parent.fill;
			this.fillRule = parent.fillRule;
			this.stroke = parent.stroke;
			this.strokeWidth = parent.strokeWidth;
			this.dashList = parent.dashList;
			this.lineCap = parent.lineCap;
			this.lineJoin = parent.lineJoin;
			this.clip = parent.clip;
			this.fillOpacity = parent.fillOpacity;
			this.strokeOpacity = parent.strokeOpacity;

			this.fontHeight = parent.fontHeight;
			this.fontFamilies = parent.fontFamilies;

			this.bold = parent.bold;
			this.italic = parent.italic;

			this.hAlign = parent.hAlign;
			this.vAlign = parent.vAlign;
		}

		// Runs after the copy so that the element's own declarations override the inherited
		// values.
		this.extractProperties(e);
	}

	/**
	 * Retrieves the root context of the SVG.
	 * 
	 * @return
	 */
	public SvgRenderingContext getRootCtx() {
		// Follows the parent links upward until it reaches the context that has no parent.
		if (parent == null)
			return this;
		return parent.getRootCtx();
	}

	/**
	 * Computes the properties.
	 * 
	 * @param e
	 * @throws IOException 
	 */
	protected void extractProperties(Element e) throws IOException {
		// The order sets precedence: presentation attributes, then stylesheet rules, then the style
		// attribute. Each later call overwrites, so inline style wins.
		// attributes
		for (int i = 0, n = e.getAttributes().getLength(); i < n; i++) {
			Attr a = (Attr) e.getAttributes().item(i);
			// Every attribute is fed in, including ones that aren't style properties such as id;
			// names the switch doesn't know fall through to its default.
			this.appendStyleDeclaration(a.getLocalName(), a.getValue());
		}

		this.applyMatchingRules(e);

		// style
		if (!e.getAttribute("style").isEmpty()) {
			// A parse failure is printed and swallowed, so the values already taken from
			// attributes and stylesheet rules remain.
			CssParser parser = new CssParser(e.getAttribute("style"), "style");

			try {
				for (CssStyleDeclaration d : parser.readStyleDeclarations())
					this.appendStyleDeclaration(d.name, d.value);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Computes the color suitable for vector drawing.
	 */
	public int getFillColor() {
		return computeIntegerColor(this.fill, this.fillOpacity);
	}

	/**
	 * Computes the color suitable for vector drawing.
	 */
	public int getStrokeColor() {
		return computeIntegerColor(this.stroke, this.strokeOpacity);
	}

	/**
	 * Opacity given as text; null, empty or unparsable text counts as fully opaque.
	 */
	public int computeIntegerColor(String color, String opacity) {
		float f;
		try {
			f = (opacity == null || "".equals(opacity)) ? 1f : Float.parseFloat(opacity);
		} catch (NumberFormatException e) {
			f = 1f;
			e.printStackTrace();
		}

		return this.computeIntegerColor(color, f);
	}

	public int computeIntegerColor(String color, float alpha) {
		// "currentColor" is replaced by the value of the color property before parsing.
		int computed = Colors.parseCssColor("currentColor".equals(color) ? this.currentColor : color);
		if (alpha < 1f) {
			// The top byte holds transparency, the inverse of alpha. Alpha 0.5 gives round(127.5)
			// = 128, so 0x80 is ORed into bits 24 to 31; alpha 1 leaves those bits as parsed.
			computed |= (Math.round(255f * (1f - alpha)) << 24);
		}
		return computed;
	}

	/**
	 * Computes and interprets properties, relative units.
	 */
	protected void appendStyleDeclaration(String name, String value) throws IOException {
		switch (name) {
		case "transform":
			this.transform = value;
			break;
		case "clip-path":
			this.clipPath = value;
			break;
		case "color":
			this.currentColor = value;
			break;
		case "fill":
			if ("none".equals(value)) {
				this.fill = null;
			} else {
				this.fill = value;
			}
			break;
		case "fill-rule":
			this.fillRule = value;
			break;
		case "stroke":
			if ("none".equals(value)) {
				this.stroke = null;
			} else {
				this.stroke = value;
			}
			break;
		case "stroke-width":
			// Percentages resolve against the normalized diagonal and em against the current font
			// height, so a font-size declared later on the same element doesn't change this width.
			this.strokeWidth = SvgUnit.convertValueToPx(value, dpi, this.fontHeight, this.getActualDiagonal());
			break;
		case "stroke-linecap":
			// Keywords that aren't found map to index 0 through indexOf.
			this.lineCap = this.indexOf(SvgConstants.LINE_CAPS, value);
			break;
		case "stroke-linejoin":
			this.lineJoin = this.indexOf(SvgConstants.LINE_JOINS, value);
			break;
		case "stroke-dasharray":
			if ("none".equals(value))
				this.dashList = StrokeAttrs.NO_DASH;
			else
				this.dashList = this.readDashArray(value);
			break;
		case "opacity":
			this.opacity = Float.valueOf(value);
			break;
		case "fill-opacity":
			this.fillOpacity *= Float.valueOf(value);
			break;
		case "stroke-opacity":
			this.strokeOpacity *= Float.valueOf(value);
			break;
		case "display":
			this.visible = !("none".equalsIgnoreCase(value));
			break;

		// ** Font properties
		case "font-size":
			// Em resolves against the inherited font height, and percentages against the view
			// height.
			this.fontHeight = SvgUnit.convertFontSizeToPx(value, dpi, this.fontHeight, this.getActualHeight());
			break;
		case "text-anchor":
			// Any other value, including start, leaves the inherited alignment unchanged.
			if ("middle".equals(value)) {
				this.hAlign = 1;
			} else if ("end".equals(value)) {
				this.hAlign = 2;
			}
			break;
		case "baseline-shift":
			if ("super".equals(value)) {
				this.vAlign = 2;
			}
			break;
		case "dominant-baseline":
			if ("central".equals(value)) {
				this.vAlign = 1;
			} else if ("text-before-edge".equals(value)) {
				this.vAlign = 0;
			} else if ("alphabetic".equals(value)) {
				this.vAlign = 3;
			}
			break;
		case "font-style":
			this.italic = "italic".equals(value);
			break;
		case "font-weight":
			this.bold = "bold".equals(value);
			break;
		case "font-family":// SVG 1.1 : Font families (Times etc.)
			// Example: "Times New Roman", serif becomes [Times New Roman, serif]; after trimming,
			// the regex removes one quote at each end.
			this.fontFamilies = value.split(",");
			for (int i = 0; i < this.fontFamilies.length; i++)
				this.fontFamilies[i] = fontFamilies[i].trim().replaceAll("^(\"|')|(\"|')$", "").trim();
			break;
		case "visibility":
			this.visible = !("hidden".equalsIgnoreCase(value));
			break;

		default:
			// unknown !
		}
	}

	/**
	 * Give the index offset of one of the names.
	 * 
	 * @param array
	 * @param data
	 *            the token matching one of the tokens in array.
	 * @return index, if not found, 0 is returned.
	 */
	protected int indexOf(String[] array, String data) {
		// Linear search; data must be non-null, because equals is called on it.
		for (int i = 0; i < array.length; i++) {
			if (data.equals(array[i]))
				return i;
		}

		return 0;
	}

	/**
	 * Apply the pending rules on the element.
	 * 
	 * @param el
	 *            current element.
	 * @throws IOException 
	 */
	protected void applyMatchingRules(Element el) throws IOException {
		if (this.styleSheets == null)
			return;

		// All matching rules are collected first and then applied in the order their sheets and
		// rules are listed, so a later rule's declaration overwrites an earlier one's.
		List<CssStyleRule> rules = new ArrayList<>();
		// Selectors are evaluated against the DOM elements through the W3C adapter.
		CssSelectorEvaluator evaluator = new CssSelectorEvaluator(DocumentModelAdapters.W3C);

		for (CssStyleSheet sheet : this.styleSheets) {
			for (CssStyleRuleSet ruleSet : sheet.ruleSets) {
				// rule sets restricted to media queries are ignored
				if (ruleSet.medias.isEmpty()) {
					for (CssStyleRule rule : ruleSet.rules) {
						if (evaluator.matchElement(el, rule.selector, sheet))
							rules.add(rule);
					}
				}
			}
		}

		for (CssStyleRule rule : rules)
			for (CssStyleDeclaration dec : rule.declarations)
				this.appendStyleDeclaration(dec.name, dec.value);
	}

	/**
	 * Computes width of the view box.
	 */
	public float getActualWidth() {
		return viewBox == null ? viewPort.width : viewBox.width;
	}

	/**
	 * Computes height of the view box.
	 */
	public float getActualHeight() {
		return viewBox == null ? viewPort.height : viewBox.height;
	}

	/**
	 * Computes diagonal of the view box.
	 */
	public float getActualDiagonal() {
		// Normalized diagonal used as the base for percentages: a 300 by 400 view gives 500 /
		// 1.414, about 353.6.
		float wd = this.getActualWidth(), ht = this.getActualHeight();
		return (float) (Math.sqrt(wd * wd + ht * ht) / Math.sqrt(2f));
	}

	private float[] readDashArray(String string) throws IOException {
		int count = string.length();

		List<String> list = new ArrayList<>();
		StringBuilder suffix = new StringBuilder();
		// Commas and spaces separate values, and runs of separators are skipped, so "5, 3" yields
		// [5, 3].
		for (int i = 0; i < count; i++) {
			char c = string.charAt(i);
			switch (c) {
			case ',':
			case ' ':
				if (suffix.length() > 0)
					list.add(suffix.toString());
				suffix.setLength(0);
				break;
			default:
				suffix.append(c);
			}
		}
		if (suffix.length() > 0)
			list.add(suffix.toString());

		float[] dashList = new float[list.size()];
		for (int i = 0; i < dashList.length; i++) {
			// Each entry uses the same unit rules as stroke-width, with percentages taken against
			// the diagonal.
			dashList[i] = SvgUnit.convertValueToPx(list.get(i), dpi, this.fontHeight, this.getActualDiagonal());
		}

		return dashList;
	}
}
