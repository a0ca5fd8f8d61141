/*
 * Records each Gc call as one line of text on an Appendable instead of drawing it. Every operation
 * follows the same sequence: appendIndent writes the nesting prefix, beginOperation writes the
 * name and resets firstParam, each param call adds a key/value pair, and endOperation ends the
 * line. save and restore change the shared indent, so calls between them appear nested. translate,
 * scale, rotate, rect and roundedRect are logged as themselves rather than being broken into
 * transform or path calls.
 */
package com.lanvebex.elorn.ngc.impl;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.style.Colors;

import java.io.IOException;
import java.util.Arrays;

/**
 * "Do nothing" backend, but prints the input to an Appendable. This is useful to test the library.
 */
public class TextGc implements Gc {
	/**
	 * Write errors are caught and printed in each helper, so they never reach the caller; a
	 * failure partway through can leave a partial line.
	 */
	protected Appendable out;
	/**
	 * When true, names are bold, keys italic and values bold with & and < escaped, and lines end
	 * in <br> instead of a newline.
	 */
	protected boolean useHtmlStyle = false;
	/**
	 * Nesting depth from save/restore; each level adds two spaces, or two &nbsp; in HTML mode.
	 */
	protected int indent = 0;
	/**
	 * Chooses between a leading space and a comma separator for the next parameter of the current
	 * operation.
	 */
	protected boolean firstParam = true;

	/**
	 * Create a new TextGc, which will output non-styled (plain text) content to the specified Appendable object.
	 *
	 * @param out
	 */
	public TextGc(Appendable out) {
		this.out = out;
	}

	/**
	 * Create a new TextGc, which will output to the specified Appendable object with optional styling (html markups) to ease
	 * reading.
	 *
	 * @param out
	 * @param withStyle
	 *            if true, html markups will be added
	 */
	public TextGc(Appendable out, boolean withStyle) {
		this.out = out;
		useHtmlStyle = withStyle;
	}


	protected void appendIndent() {
		try {
			if (useHtmlStyle) {
				for (int i = 0; i < indent; i++) {
					out.append("&nbsp;&nbsp;");
				}
			} else {
				for (int i = 0; i < indent; i++) {
					out.append("  ");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void beginOperation(String opName) {
		try {
			if (useHtmlStyle) {
				out.append("<strong>").append(opName).append("</strong>");
			} else {
				out.append(opName);
			}

			// Reset here so each operation's first parameter gets a space, not a comma.
			firstParam = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void endOperation() {
		try {
			if (useHtmlStyle) {
				out.append("<br>");
			} else {
				out.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void param(String key, String value) {
		try {
			// In plain mode, moveTo(1, 2) writes "moveTo", then " x: 1.0", then ", y: 2.0", then a
			// newline.
			if (firstParam) {
				out.append(" ");
				firstParam = false;
			} else {
				out.append(", ");
			}

			if (useHtmlStyle) {
				// Only the value is escaped, and & is replaced before < so the & of an inserted
				// &lt; is not escaped again; String.valueOf turns a null value into "null".
				out.append("<i>").append(key).append("</i>").append(": <b>")
						.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")).append("</b>");
			} else {
				// Plain mode writes the value unescaped; Appendable writes the text null for a
				// null value.
				out.append(key).append(": ").append(value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void paramText(String key, String value) {
		// Quotes are added without escaping any quotes inside, so a null string shows as 'null'.
		param(key, "'" + value + "'");
	}

	protected void paramEnum(String key, String value) {
		param(key, value);
	}

	protected void paramFloat(String key, float value) {
		param(key, Float.toString(value));
	}

	protected void paramDouble(String key, double value) {
		param(key, Double.toString(value));
	}

	protected void paramFloatArray(String key, float[] value) {
		param(key, Arrays.toString(value));
	}

	protected void paramColor(String key, int color) {
		param(key, Colors.toCSSColor(color));
	}


	@Override
	public void save() {
		appendIndent();
		beginOperation("{");
		endOperation();

		// Raised after printing the brace, so "{" stays at the outer level and the calls after it
		// sit one level deeper.
		indent++;
	}

	@Override
	public void restore() {
		// Lowered before printing so "}" lines up with its "{"; an unmatched restore keeps indent
		// at zero and still prints "}".
		if (indent > 0) {
			indent--;
		}

		appendIndent();
		beginOperation("}");
		endOperation();
	}

	@Override
	public void transform(float sx, float shx, float shy, float sy, float tx, float ty) {
		appendIndent();
		// Logs the six arguments as given; no matrix is accumulated, so the trace shows each call,
		// not the combined transform.
		beginOperation("transform");

		paramFloat("sx", sx);
		paramFloat("shx", shx);
		paramFloat("shy", shy);
		paramFloat("sy", sy);
		paramFloat("tx", tx);
		paramFloat("ty", ty);

		endOperation();
	}

	@Override
	public void beginPath() {
		appendIndent();
		beginOperation("beginPath");
		endOperation();
	}

	@Override
	public void moveTo(float x, float y) {
		appendIndent();
		beginOperation("moveTo");

		paramFloat("x", x);
		paramFloat("y", y);

		endOperation();
	}

	@Override
	public void lineTo(float x, float y) {
		appendIndent();
		beginOperation("lineTo");

		paramFloat("x", x);
		paramFloat("y", y);

		endOperation();
	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		appendIndent();
		beginOperation("arcTo");

		paramFloat("x1", x1);
		paramFloat("y1", y1);
		paramFloat("x2", x2);
		paramFloat("y2", y2);
		paramFloat("radius", radius);

		endOperation();
	}

	@Override
	public void arc(float x, float y, float xRadius, float yRadius, float startAngle, float extentAngle) {
		appendIndent();
		beginOperation("arc");

		paramFloat("x", x);
		paramFloat("y", y);
		paramFloat("xRadius", xRadius);
		paramFloat("yRadius", yRadius);
		// Printed in degrees, converted from radians; an angle of π/2 shows as about 90.
		paramDouble("startAngle", startAngle * 180f / Math.PI);
		paramDouble("extentAngle", extentAngle * 180f / Math.PI);

		endOperation();
	}

	@Override
	public void cubicTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
		appendIndent();
		beginOperation("cubicTo");

		paramFloat("cp1x", cp1x);
		paramFloat("cp1y", cp1y);
		paramFloat("cp2x", cp2x);
		paramFloat("cp2y", cp2y);
		paramFloat("x", x);
		paramFloat("y", y);

		endOperation();
	}

	@Override
	public void quadTo(float cpx, float cpy, float x, float y) {
		appendIndent();
		beginOperation("quadTo");

		paramFloat("cpx", cpx);
		paramFloat("cpy", cpy);
		paramFloat("x", x);
		paramFloat("y", y);

		endOperation();
	}

	@Override
	public void closePath() {
		appendIndent();
		beginOperation("closePath");
		endOperation();
	}

	@Override
	public void opacity(float op) {
		appendIndent();
		beginOperation("opacity");

		paramFloat("opacity", op);

		endOperation();
	}

	@Override
	public void clip() {
		appendIndent();
		beginOperation("clip");
		endOperation();
	}

	@Override
	public void fill(int clrValue, int fillRule) {
		appendIndent();
		beginOperation("fill");

		paramColor("color", clrValue);
		// Any rule other than FILL_RULE_EVEN_ODD is labelled nonzero.
		paramText("fillRule", (fillRule == FILL_RULE_EVEN_ODD) ? "evenodd" : "nonzero");

		endOperation();
	}

	@Override
	public void fillLinearGradient(int startColor, float sx, float sy, int endColor, float ex, float ey) {
		appendIndent();
		beginOperation("fillLinearGradient");

		paramColor("color0", startColor);
		paramFloat("x0", sx);
		paramFloat("y0", sy);
		paramColor("color1", endColor);
		paramFloat("x1", ex);
		paramFloat("y1", ey);

		endOperation();
	}

	@Override
	public void stroke(int clrValue, StrokeAttrs strokeAttrs) {
		appendIndent();
		beginOperation("stroke");

		paramColor("color", clrValue);
		// strokeAttrs is dereferenced, so it must not be null; a null dashList prints as null
		// through Arrays.toString.
		paramFloat("lineWidth", strokeAttrs.lineWidth);
		paramFloat("lineCap", strokeAttrs.lineCap);
		paramFloat("lineJoin", strokeAttrs.lineJoin);
		paramFloatArray("dashes", strokeAttrs.dashList);

		endOperation();
	}

	@Override
	public void text(String str, float x, float y, int color, int halign, int valign, float maxTextWidth, TextAttrs attrs) {

		// Unrecognised halign values keep the preset label and print as H_ALIGN_CENTER; unknown
		// valign values likewise print as V_ALIGN_BASELINE.
		String sHalign = "H_ALIGN_CENTER";
		switch (halign) {
		case H_ALIGN_CENTER:
			break;
		case H_ALIGN_LEFT:
			sHalign = "H_ALIGN_LEFT";
			break;
		case H_ALIGN_RIGHT:
			sHalign = "H_ALIGN_RIGHT";
			break;
		default:
			break;
		}

		String sValign = "V_ALIGN_BASELINE";
		switch (valign) {
		case V_ALIGN_BASELINE:
			break;
		case V_ALIGN_TOP:
			sValign = "V_ALIGN_TOP";
			break;
		case V_ALIGN_BOTTOM:
			sValign = "V_ALIGN_BOTTOM";
			break;
		case V_ALIGN_CENTER:
			sValign = "V_ALIGN_CENTER";
			break;
		default:
			break;
		}

		appendIndent();
		beginOperation("text");

		paramText("str", str);
		paramFloat("x", x);
		paramFloat("y", y);
		paramColor("color", color);
		paramEnum("halign", sHalign);
		paramEnum("valign", sValign);
		paramFloat("maxWidth", maxTextWidth);

		// attrs must not be null because its fields are read here.
		paramText("fontFamily", attrs.fontFamily);
		paramFloat("fontHeight", attrs.fontHeight);
		// A regular font gives an empty value, so the line shows "fontWeight: " with nothing after
		// it.
		paramEnum("fontWeight", attrs.bold ? " bold" : "");
		paramEnum("fontStyle", attrs.italic ? " italic" : "");

		endOperation();
	}

	@Override
	public void image(String ref, float x, float y, int halign, int valign) {
		// Same label mapping as in text: unknown halign prints as center and unknown valign as
		// baseline.
		String sHalign = "H_ALIGN_CENTER";
		switch (halign) {
		case H_ALIGN_CENTER:
			break;
		case H_ALIGN_LEFT:
			sHalign = "H_ALIGN_LEFT";
			break;
		case H_ALIGN_RIGHT:
			sHalign = "H_ALIGN_RIGHT";
			break;
		default:
			break;
		}

		String sValign = "V_ALIGN_BASELINE";
		switch (valign) {
		case V_ALIGN_BASELINE:
			break;
		case V_ALIGN_TOP:
			sValign = "V_ALIGN_TOP";
			break;
		case V_ALIGN_BOTTOM:
			sValign = "V_ALIGN_BOTTOM";
			break;
		case V_ALIGN_CENTER:
			sValign = "V_ALIGN_CENTER";
			break;
		default:
			break;
		}

		appendIndent();
		beginOperation("image");

		paramText("id", ref);
		paramFloat("x", x);
		paramFloat("y", y);
		paramEnum("halign", sHalign);
		paramEnum("valign", sValign);

		endOperation();
	}

	/**
	 * Only logs the requested box and policy; it neither consults an ImageResolver nor computes
	 * scale factors as GcBaseImplImgRes does.
	 */
	@Override
	public void image(String ref, float x, float y, int halign, int valign, float width, float height, int scalingPolicy) {
		String sHalign = "H_ALIGN_CENTER";
		switch (halign) {
		case H_ALIGN_CENTER:
			break;
		case H_ALIGN_LEFT:
			sHalign = "H_ALIGN_LEFT";
			break;
		case H_ALIGN_RIGHT:
			sHalign = "H_ALIGN_RIGHT";
			break;
		default:
			break;
		}

		String sValign = "V_ALIGN_BASELINE";
		switch (valign) {
		case V_ALIGN_BASELINE:
			break;
		case V_ALIGN_TOP:
			sValign = "V_ALIGN_TOP";
			break;
		case V_ALIGN_BOTTOM:
			sValign = "V_ALIGN_BOTTOM";
			break;
		case V_ALIGN_CENTER:
			sValign = "V_ALIGN_CENTER";
			break;
		default:
			break;
		}

		// Unknown policies keep the preset label SCALING_NONE.
		String sScaling = "SCALING_NONE";
		switch (scalingPolicy) {
		case SCALING_NONE:
			break;
		case SCALING_FILL:
			sScaling = "SCALING_FILL";
			break;
		case SCALING_FIT:
			sScaling = "SCALING_FIT";
			break;
		case SCALING_SAME_AREA:
			sScaling = "SCALING_SAME_AREA";
			break;
		case SCALING_STRETCH:
			sScaling = "SCALING_STRETCH";
			break;
		case SCALING_HEIGHT:
			sScaling = "SCALING_HEIGHT";
			break;
		case SCALING_WIDTH:
			sScaling = "SCALING_WIDTH";
			break;
		default:
			break;
		}

		appendIndent();
		beginOperation("image");

		paramText("id", ref);
		paramFloat("x", x);
		paramFloat("y", y);
		paramEnum("halign", sHalign);
		paramEnum("valign", sValign);
		paramFloat("width", width);
		paramFloat("height", height);
		paramEnum("scalingPolicy", sScaling);

		endOperation();
	}

	/**
	 * Logged as its own operation, so the trace shows translate rather than the equivalent
	 * transform.
	 */
	@Override
	public void translate(float tx, float ty) {
		appendIndent();
		beginOperation("translate");

		paramFloat("tx", tx);
		paramFloat("ty", ty);

		endOperation();
	}

	@Override
	public void scale(float sx, float sy) {
		appendIndent();
		beginOperation("scale");

		paramFloat("sx", sx);
		paramFloat("sy", sy);

		endOperation();
	}

	@Override
	public void rotate(double angle) {
		appendIndent();
		beginOperation("rotate");

		// Converted from radians for display, so an angle of π prints as about 180.
		paramDouble("angle", angle * 180 / Math.PI);

		endOperation();
	}

	/**
	 * Logged as a single rect line, not as the moveTo/lineTo/closePath sequence GcBaseImpl emits.
	 */
	@Override
	public void rect(float x, float y, float width, float height) {
		appendIndent();
		beginOperation("rect");

		paramFloat("x", x);
		paramFloat("y", y);
		paramFloat("width", width);
		paramFloat("height", height);

		endOperation();
	}

	@Override
	public void roundedRect(float x, float y, float width, float height, float radius) {
		appendIndent();
		beginOperation("roundedRect");

		paramFloat("x", x);
		paramFloat("y", y);
		paramFloat("width", width);
		paramFloat("height", height);
		paramFloat("radius", radius);

		endOperation();
	}

	@Override
	public void text(String str, float x, float y, int color, int halign, TextAttrs attrs) {
		// Forwards with V_ALIGN_BASELINE and a maxWidth of 0, so the trace shows the full text
		// line with those values.
		text(str, x, y, color, halign, V_ALIGN_BASELINE, 0, attrs);
	}

	@Override
	public void text(String str, float x, float y, int color, TextAttrs attrs) {
		text(str, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, 0, attrs);
	}

	@Override
	public void setObjectId(String id) {
		// Logged as an operation, whereas GcBaseImpl ignores object ids.
		appendIndent();
		beginOperation("setObjectId");
		paramText("id", id);
		endOperation();
	}
}
