package com.lanvebex.elorn.ngcawt;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImplState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps Gc calls onto a Graphics2D. The ngc transform is copied into AWT lazily, just before each
 * drawing or clipping call.
 */
public class AwtGc extends GcBaseImplState implements Gc {

	// ////////////////////////////////////////////////////////////////////////
	//
	// VARIABLES
	//
	// ////////////////////////////////////////////////////////////////////////

	protected Graphics2D awtGc;

	/**
	 * Starts true so the first drawing call installs the current transform.
	 */
	protected boolean transformIsDirty = true;
	protected AffineTransform awtTransform;

	protected Path2D.Float awtPath;
	/**
	 * Current point, needed by arcTo. Every segment method must update it.
	 */
	protected float x0;
	protected float y0;

	protected StrokeAttrs currentStrokeAttrs = null;

	protected TextAttrs currentTextAttrs = null;
	protected Font currentFont = null;
	protected FontMetrics currentFontMetrics;

	protected int dpi = 96;
	/**
	 * Holds one clip per save(), popped by restore().
	 */
	protected List<Shape> clipStack = new ArrayList<Shape>();

	// ////////////////////////////////////////////////////////////////////////
	//
	// INIT
	//
	// ////////////////////////////////////////////////////////////////////////

	public AwtGc(Graphics2D awtGc) {
		this.awtGc = awtGc;

		//
		// TRANSFORM
		//

		awtTransform = new AffineTransform();

		//
		// RENDERING HINTS
		//

		{
			// Fractional metrics keep getStringBounds widths fractional, so centering and right
			// alignment are not rounded per glyph.
			this.awtGc.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			this.awtGc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			this.awtGc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			this.awtGc.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			this.awtGc.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			this.awtGc.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			this.awtGc.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			this.awtGc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		}

		//
		// TRIGGER ACTION
		//

		beginPath();
	}
	
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// STATE OPERATIONS
	//
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void save() {
		super.save();

		// getClip() is expressed in the current user space, so the transform must be up to date
		// before the clip is saved.
		updateAwtTransform();
		clipStack.add(awtGc.getClip());
	}

	@Override
	public void restore() {
		super.restore();

		// With no saved clip, the clip is left as it is.
		if (clipStack.size() > 0) {
			// Reinstalls the restored transform first, so setClip reads the shape in the same
			// space it was saved in.
			updateAwtTransform();
			Shape shape = clipStack.remove(clipStack.size() - 1);
			awtGc.setClip(shape);
		}
	}

	@Override
	public void transform(float m00, float m10, float m01, float m11, float m02, float m12) {
		super.transform(m00, m10, m01, m11, m02, m12);
		// Only marks the transform dirty; the Graphics2D update waits for the next drawing call.
		transformIsDirty = true;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// PATH OPERATIONS
	//
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Begin a new path.
	 */
	@Override
	public void beginPath() {
		// Nonzero is the default; fill() switches the rule on the path itself.
		awtPath = new Path2D.Float(Path2D.WIND_NON_ZERO);
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x0
	 *            to x1
	 * @param y0
	 *            to y1
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void moveTo(float x0, float y0) {
		awtPath.moveTo(x0, y0);
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x0
	 *            to x1
	 * @param y0
	 *            to y1
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void lineTo(float x0, float y0) {
		awtPath.lineTo(x0, y0);
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x0
	 *            to x1
	 * @param y0
	 *            to y1
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void cubicTo(float cx1, float cy1, float cx2, float cy2, float x0, float y0) {
		awtPath.curveTo(cx1, cy1, cx2, cy2, x0, y0);
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x0
	 *            to x1
	 * @param y0
	 *            to y1
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void quadTo(float cx, float cy, float x0, float y0) {
		awtPath.quadTo(cx, cy, x0, y0);
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x
	 *            corner point
	 * @param y
	 *            corner point
	 * @param x2
	 *            end direction point
	 * @param y2
	 *            end direction point
	 * @param radius
	 *            of arc
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void arcTo(float x, float y, float x2, float y2, float radius) {
		float dx0 = x0 - x;
		float dy0 = y0 - y;
		float dx1 = x2 - x;
		float dy1 = y2 - y;

		// Lengths of the two vectors
		float len0 = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0);
		// A zero-length direction cannot define a corner, so a straight line to the corner is
		// drawn instead.
		if (len0 == 0) {
			lineTo(x, y);
			return;
		}
		float len1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
		if (len1 == 0) {
			lineTo(x, y);
			return;
		}

		// Normalize dirs.
		float ux0 = dx0 / len0;
		float uy0 = dy0 / len0;
		float ux1 = dx1 / len1;
		float uy1 = dy1 / len1;

		// Compute normals as normals should point towards the center.
		float nx0 = -uy0;
		float ny0 = ux0;
		float nx1 = -uy1;
		float ny1 = ux1;

		// Verify that the normals point to center.
		if (nx0 * dx1 + ny0 * dy1 < 0) {
			nx0 = -nx0;
			ny0 = -ny0;
		}
		if (nx1 * dx0 + ny1 * dy0 < 0) {
			nx1 = -nx1;
			ny1 = -ny1;
		}

		float cross = nx0 * ny1 - nx1 * ny0;
		// Parallel directions have no tangent circle, so a line to the corner is drawn.
		if (cross == 0) {
			lineTo(x, y);
			return;
		}

		float c, t;

		c = radius / cross;
		// t is the distance from the corner to each tangent point along its direction.
		t = ux0 * ((ny1 - ny0) * c) + uy0 * ((nx0 - nx1) * c);
		float tx0 = x + ux0 * t;
		float ty0 = y + uy0 * t;
		float tx1 = x + ux1 * t;
		float ty1 = y + uy1 * t;

		// 0.5522848 is the usual cubic Bezier circle constant. Control points sit 0.5523*t back
		// from the tangent points toward the corner, which is exact for a 90° corner where t
		// equals radius.
		float k = 1f - 0.5522848f;
		k *= t;

		// fakeP0 = (tx0, ty0)
		// p0 = (x0, y0)
		// p1 = (tx1, ty1)
		// fakeP1 = (x, y)

		awtPath.lineTo(tx0, ty0);
		awtPath.curveTo(x + ux0 * k, y + uy0 * k, x + ux1 * k, y + uy1 * k, tx1, ty1);

		// The current point becomes the second tangent point, not (x2, y2).
		x0 = tx1;
		y0 = ty1;
	}

	/**
	 * Add a segment to the path.
	 * 
	 * @param x0
	 *            to x1
	 * @param y0
	 *            to y1
	 * @ngc_GL gl(Move|Line|CubicTo[,Quad])
	 */
	@Override
	public void arc(float cx, float cy, float rx, float ry, float start, float sweep) {
		// no need to normalize the angle because of trigo
		float end = start + sweep;

		// The end point is computed with a y-down sine, so it matches where Arc2D ends with
		// negated angles.
		x0 = (float) (cx + rx * Math.cos(end));
		y0 = (float) (cy + ry * Math.sin(end));

		// A zero sweep only moves or draws a line to the end point, starting a subpath if none
		// exists.
		if (sweep == 0) {
			if (awtPath.getCurrentPoint() == null)
				awtPath.moveTo(x0, y0);
			else
				awtPath.lineTo(x0, y0);
		} else {
			float toDegrees = (float) (180. / Math.PI);
			// Arc2D takes degrees and counts angles counterclockwise with y up. Negating converts
			// from ngc radians on a y-down axis. append(..., true) joins the arc to the current
			// point with a line.
			Arc2D.Float arc = new Arc2D.Float(cx - rx, cy - ry, rx * 2f, ry * 2f, -start * toDegrees,
					-sweep * toDegrees, Arc2D.OPEN);
			awtPath.append(arc, true);
		}
	}

	/**
	 * 
	 * @ngc_GL gl(Close)
	 */
	@Override
	public void closePath() {
		awtPath.closePath();
		// The current point returns to the start of the subpath, if the path has one.
		Point2D start = awtPath.getCurrentPoint();
		if (start != null) {
			x0 = (float) start.getX();
			y0 = (float) start.getY();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// DRAWING OPERATIONS
	//
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * @ngc_GL gl(Dispatch.Clip)
	 */
	@Override
	public void clip() {
		if (transformIsDirty)
			updateAwtTransform();

		awtGc.clip(awtPath);
	}

	/**
	 * @param fillRule
	 *            can be : FILL_NONZERO, FILL_EVENODD.
	 * @ngc_GL gl(Dispatch.Fill)
	 */
	@Override
	public void fill(int color, int fillRule) {
		if (transformIsDirty)
			updateAwtTransform();

		awtGc.setColor(getAwtColor(color));

		// 1 means even-odd; any other value means nonzero.
		if (fillRule == FILL_RULE_EVEN_ODD)
			awtPath.setWindingRule(Path2D.WIND_EVEN_ODD);
		else
			awtPath.setWindingRule(Path2D.WIND_NON_ZERO);

		awtGc.fill(awtPath);
	}

	/**
	 * 
	 * @param color0
	 * @param startX
	 * @param startY
	 * @param color1
	 * @param endX
	 * @param endY
	 */
	@Override
	public void fillLinearGradient(int color0, float startX, float startY, int color1, float endX, float endY) {
		if (transformIsDirty)
			updateAwtTransform();

		LinearGradientPaint paint = new LinearGradientPaint(new Point2D.Float(startX, startY),
				new Point2D.Float(endX, endY), new float[] { 0f, 1f },
				new Color[] { getAwtColor(color0), getAwtColor(color1) });

		awtGc.setPaint(paint);
		awtGc.fill(awtPath);
	}

	/**
	 * @ngc_GL gl(Dispatch.Stroke)
	 */
	@Override
	public void stroke(int color, StrokeAttrs attrs) {
		if (transformIsDirty)
			updateAwtTransform();

		awtGc.setColor(getAwtColor(color));

		// An empty dashList gives a solid line. Dashes use miter limit 10 and phase 0.
		if (attrs.dashList.length == 0) {
			awtGc.setStroke(new BasicStroke(attrs.lineWidth, attrs.lineCap, attrs.lineJoin));
		} else {
			awtGc.setStroke(new BasicStroke(attrs.lineWidth, attrs.lineCap, attrs.lineJoin, 10, attrs.dashList, 0));
		}

		awtGc.draw(awtPath);
	}

	/**
	 * Convert the ngc anRgba color to an AWT color.
	 * 
	 * @param argb
	 * @return
	 */
	protected Color getAwtColor(int argb) {
		int blue = argb & 0xff;
		int green = (argb & 0xff00) >>> 8;
		int red = (argb & 0xff0000) >>> 16;
		// The top byte is transparency, not alpha: 0x00 is opaque and 0x80 gives alpha 127, then
		// scaled by currentOpacity.
		int alpha = Math.round(currentOpacity * (255 - ((argb & 0xff000000) >>> 24)));

		return new Color(red, green, blue, alpha);
	}

	/**
	 * Draw a text.
	 * 
	 * @param text
	 *            the text
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param color
	 *            the color
	 * @param hAlign
	 *            horizontal alignment
	 * @param vAlign
	 *            vertical alignment
	 * @param width
	 *            the area width
	 * @param attrs
	 *            the attributes of text
	 * 
	 * @ngc_GL gl(Dispatch.Text)
	 */
	@Override
	public void text(String text, float x, float y, int color, int hAlign, int vAlign, float width, TextAttrs attrs) {
		if (transformIsDirty)
			updateAwtTransform();

		// The font is cached by attrs identity. Mutating the same TextAttrs, or calling setDpi,
		// takes effect only when a different attrs object is passed.
		if (attrs != currentTextAttrs) {
			if (currentFont != null) {
				currentFont = null;
			}

			currentTextAttrs = attrs;

			int style = Font.PLAIN;
			if (attrs.bold)
				style |= Font.BOLD;
			if (attrs.italic)
				style |= Font.ITALIC;

			// Points to pixels: 12 pt at 96 dpi gives 16.
			currentFont = findFont(attrs.fontFamily, style, Math.round(attrs.fontHeight * dpi / 72f));
			awtGc.setFont(currentFont);
			currentFontMetrics = awtGc.getFontMetrics();
		}

		// 0 is left, 1 is center, any other value is right.
		switch (hAlign) {
		case H_ALIGN_LEFT:
			break;
		case H_ALIGN_CENTER:
			x = (float) (x - currentFontMetrics.getStringBounds(text, awtGc).getWidth() / 2.);
			break;
		default:
			x = (float) (x - currentFontMetrics.getStringBounds(text, awtGc).getWidth());
		}
		// 0 treats y as the top, 1 as the middle, 2 as the bottom; other values leave y on the
		// baseline.
		switch (vAlign) {
		case V_ALIGN_TOP:
			y += currentFontMetrics.getLeading() + currentFontMetrics.getAscent();
			break;
		case V_ALIGN_CENTER:
			y += (float) ((currentFontMetrics.getAscent() + currentFontMetrics.getLeading()
					- currentFontMetrics.getDescent()) / 2);
			break;
		case V_ALIGN_BOTTOM:
			y -= currentFontMetrics.getDescent();
		}

		awtGc.setColor(getAwtColor(color));
		// drawString(int, int) snaps the baseline origin to whole pixels.
		awtGc.drawString(text, Math.round(x), Math.round(y));
	}

	/**
	 * Only these names are mapped; any other family is passed to Font unchanged.
	 */
	private Font findFont(String family, int style, int size) {
		// Map common font names to AWT logical fonts.
		if (family.equals("Arial") || family.equals("Helvetica"))
			family = "SansSerif";
		if (family.equals("Times New Roman"))
			family = "Serif";
		if (family.equals("Courier New"))
			family = "Monospaced";
		return new Font(family, style, size);
	}

	/**
	 * Draw an image at given position and alignments.
	 * 
	 * @param name
	 *            the image name/id
	 * @param x
	 * @param y
	 * @param hAlign
	 * @param vAlign
	 */
	@Override
	public void image(String name, float x, float y, int hAlign, int vAlign) {
		if (transformIsDirty)
			updateAwtTransform();

		// Without a resolver, or when no Image is found, nothing is drawn.
		if (imageResolver == null) {
			return;
		}

		Object resource = imageResolver.getImage(name, Image.class);
		if (resource == null) {
			return;
		}

		if (resource instanceof Image) {
			Image image = (Image) resource;

			// Uses the image's own size; getWidth(null) and getHeight(null) return -1 while the
			// image is still loading.
			if (hAlign != H_ALIGN_LEFT || vAlign != V_ALIGN_TOP) {
				int h = image.getHeight(null);
				int w = image.getWidth(null);
				if (hAlign == H_ALIGN_CENTER)
					x -= w / 2.0f;
				else if (hAlign == H_ALIGN_RIGHT)
					x -= w;
				if (vAlign == V_ALIGN_CENTER)
					y -= h / 2.0f;
				else if (vAlign == V_ALIGN_BOTTOM)
					y -= h;
			}

			awtGc.drawImage(image, Math.round(x), Math.round(y), null);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// GC OPERATIONS
	//
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Copy the transform matrix used by the NGC renderer to the one of AWT.
	 */
	protected void updateAwtTransform() {
		// Order m00, m10, m01, m11, m02, m12 matches the AffineTransform constructor.
		awtTransform.setTransform(currentTransform[0], currentTransform[1], currentTransform[2], currentTransform[3],
				currentTransform[4], currentTransform[5]);
		awtGc.setTransform(awtTransform);
		transformIsDirty = false;
	}
}
