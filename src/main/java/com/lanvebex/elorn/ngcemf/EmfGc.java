/*
 * Turns Gc drawing calls into EMF records through an EmfWriter. Each path is first recorded into
 * its own EmfWriter, which writes into the pathout buffer. Coordinates are multiplied by factor
 * before being rounded. Each point is mapped through currentTransform and merged into bounds.
 * fill, stroke, clip and fillLinearGradient copy the buffered records into the main writer, end
 * the path and then paint or clip with it. Brushes, pens and fonts are created once per equal
 * value and reused through gobjects. end must be the last call: it deletes the handles and sizes
 * the picture from viewBox, or from totalBounds when no view box was set.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImplState;
import com.lanvebex.elorn.ngcemf.enumerations.EmfGradientFillMode;
import com.lanvebex.elorn.ngcemf.enumerations.EmfPenStyle;
import com.lanvebex.elorn.ngcemf.enumerations.EmfRegionMode;
import com.lanvebex.elorn.ngcemf.enumerations.EmfTextAlignment;
import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class EmfGc extends GcBaseImplState implements Gc {

	private static Logger LOGGER = Logger.getLogger(EmfGc.class.getName());
	/**
	 * Shared zero-length stream passed as the first stream of every path writer; only pathout's
	 * bytes are later copied into the main writer.
	 */
	private static final ByteArrayOutputStream NULL_HEADER_OUT = new ByteArrayOutputStream(0);

	protected EmfWriter writer;
	/**
	 * Reset by each beginPath. pathwriter stays null until the first path, and fill, stroke, clip
	 * and fillLinearGradient return early while it is null.
	 */
	protected ByteArrayOutputStream pathout = new ByteArrayOutputStream();
	protected EmfWriter pathwriter;
	/**
	 * Passed as the bounds rectangle of bezier and text records.
	 */
	protected int[] NO_CLIP_BOUNDS = { 0, 0, -1, -1 };
	/**
	 * Keyed by the brush, pen or font itself, so a later object that is equal reuses the handle
	 * returned when the first one was created.
	 */
	protected Map<Object, Integer> gobjects = new HashMap<Object, Integer>();
	/**
	 * Set by beginPath. Every path-building method calls beginPath first while this is false.
	 */
	protected boolean hasBeginPath = false;
	/**
	 * bounds covers the current path after currentTransform, in scaled units. totalBounds is the
	 * union of the bounds of everything painted.
	 */
	protected float[] bounds = new float[4];
	protected float[] totalBounds = new float[4];
	/**
	 * Optional. While null, getViewBox and end fall back to totalBounds.
	 */
	protected float[] viewBox;
	/**
	 * Last point written, in scaled units. arcTo and quadTo start from it.
	 */
	protected float x0;
	protected float y0;
	/**
	 * Multiplier from caller units to written units.
	 */
	protected float factor;

	public EmfGc(EmfWriter writer) {
		this(writer, 1);
	}

	public EmfGc(EmfWriter writer, float factor) {
		super();
		this.writer = writer;
		this.factor = factor;
		// Both rectangles start as null rectangles, so the first merged point defines them.
		Geometry.setNullRectangle(totalBounds);
		Geometry.setNullRectangle(bounds);
	}

	/**
	 * Releases every object handle from 1 to the writer's last handle before writing the end
	 * record. An unset viewBox is replaced by a copy of totalBounds, so later getViewBox calls
	 * return that copy.
	 */
	public void end(int margin) {
		int lastHandle = writer.getLastHandle();
		for (int i = 1; i <= lastHandle; i++)
			writer.deleteObject(i);

		// check whether proper viewBox exist, fallback to totalBounds if not
		if (viewBox == null)
			viewBox = Geometry.copyPoints(totalBounds);

		// margin is in caller units and dx is its scaled size. minX..maxX, width and height are
		// divided back by factor; ceiledMinX..ceiledMaxX, widthMM and heightMM stay scaled.
		// Example: viewBox {0.4, 0, 10.2, 5}, factor 2 and margin 1 give dx = 2, minX = round(0 /
		// 2) - 1 = -1, maxX = round(11 / 2) + 1 = 7, ceiledMinX = -2, ceiledMaxX = 13, widthMM =
		// 10 + 4 = 14 and width = round(10 / 2) + 2 = 7.
		int dx = Math.round(margin * factor);
		// The coordinate frame bounds, expanded by the margin.
		int minX = (int) Math.round(Math.floor(viewBox[0]) / factor) - margin;
		int minY = (int) Math.round(Math.floor(viewBox[1]) / factor) - margin;
		int maxX = (int) Math.round(Math.ceil(viewBox[2]) / factor) + margin;
		int maxY = (int) Math.round(Math.ceil(viewBox[3]) / factor) + margin;
		// The picture bounds (empty part is hidden because it is out of
		// picture frame).
		int ceiledMinX = (int) Math.round(Math.floor(viewBox[0])) - dx;
		int ceiledMinY = (int) Math.round(Math.floor(viewBox[1])) - dx;
		int ceiledMaxX = (int) Math.round(Math.ceil(viewBox[2])) + dx;
		int ceiledMaxY = (int) Math.round(Math.ceil(viewBox[3])) + dx;
		// The picture real size
		int widthMM = (int) Math.round(Math.ceil(viewBox[2] - viewBox[0])) + dx * 2;
		int heightMM = (int) Math.round(Math.ceil(viewBox[3] - viewBox[1])) + dx * 2;
		int width = (int) Math.round(Math.ceil(viewBox[2] - viewBox[0]) / factor) + margin * 2;
		int height = (int) Math.round(Math.ceil(viewBox[3] - viewBox[1]) / factor) + margin * 2;

		writer.writeEnd(ceiledMinX, ceiledMinY, ceiledMaxX, ceiledMaxY, minX, minY, maxX, maxY, widthMM, heightMM,
				width, height);
	}

	/**
	 * @return the factor used to scale coordinates
	 */
	public float getFactor() {
		return factor;
	}

	/**
	 * @deprecated
	 * @return the computed bounds by ngc-emf lib of all written paths in this gc
	 */
	@Deprecated
	public float[] getTotalBounds() {
		// Returns the live array, so a caller's changes reach end.
		return totalBounds;
	}

	/**
	 * 
	 * @return a copy of the facade current view box in internal size
	 */
	public float[] getViewBox() {
		if (viewBox == null) {
			return Geometry.copyPoints(totalBounds);
		} else {
			return Geometry.copyPoints(viewBox);
		}
	}

	/**
	 * Set a reference view box
	 * 
	 * @param viewBox facade current view box in internal size
	 */
	public void setViewBox(float[] viewBox) {
		// Stores the caller's array without copying it.
		this.viewBox = viewBox;
	}

	@Override
	public void transform(float a, float b, float c, float d, float e, float f) {
		// Only the translation is scaled, because path coordinates are scaled on their own. The
		// whole resulting matrix is then written as an absolute world transform. For example, a
		// translate of (3, 4) at factor 2 adds (6, 8).
		super.transform(a, b, c, d, e * factor, f * factor);
		writer.setWorldTransform(currentTransform[0], currentTransform[1], currentTransform[2], currentTransform[3],
				currentTransform[4], currentTransform[5]);
	}

	@Override
	public void save() {
		super.save();
		// Pairs each base-state save with a DC save, so restore can pop both.
		writer.saveDc();
	}

	@Override
	public void restore() {
		super.restore();
		// restoreDc(-1) pops the latest saved DC. The world transform is written again so the
		// record stream matches the restored currentTransform.
		writer.restoreDc(-1);
		writer.setWorldTransform(currentTransform[0], currentTransform[1], currentTransform[2], currentTransform[3],
				currentTransform[4], currentTransform[5]);

	}

	@Override
	public void beginPath() {
		// A new path writer over the emptied buffer, and bounds reset, so both hold only this
		// path.
		pathout.reset();
		pathwriter = new EmfWriter(NULL_HEADER_OUT, pathout);
		pathwriter.beginPath();
		Geometry.setNullRectangle(bounds);
		hasBeginPath = true;
	}

	/**
	 * Takes scaled coordinates and maps them through currentTransform. bounds therefore lives in
	 * transformed space, which fillLinearGradient inverts.
	 */
	protected void mergeBounds(float x, float y) {
		float[] coordinate = new float[] { x, y };
		Transformation.transform(currentTransform, coordinate, coordinate);
		Geometry.rectangleMergeWithPoint(bounds, coordinate);
	}

	@Override
	public void moveTo(float x, float y) {
		// Scaling before rounding keeps precision: 1.3 at factor 10 is written as 13, where
		// rounding first would give 10.
		x *= factor;
		y *= factor;
		if (!hasBeginPath)
			beginPath();
		mergeBounds(x, y);
		pathwriter.moveToEx(Math.round(x), Math.round(y));
		x0 = x;
		y0 = y;
	}

	@Override
	public void lineTo(float x, float y) {
		x *= factor;
		y *= factor;
		if (!hasBeginPath)
			beginPath();
		mergeBounds(x, y);
		pathwriter.lineTo(Math.round(x), Math.round(y));
		x0 = x;
		y0 = y;
	}

	@Override
	public void arcTo(float x, float y, float x1, float y1, float radius) {
		// Works in caller units: the stored scaled point is divided back by factor, and the method
		// ends in lineTo and cubicTo, which scale again. It rounds the corner at (x, y) between
		// the leg from the current point and the leg to (x1, y1).
		float x00 = x0 / factor;
		float y00 = y0 / factor;
		float x0 = x00 - x;
		float y0 = y00 - y;
		float x2 = x1 - x;
		float y2 = y1 - y;
		float n0 = (float) Math.sqrt(x0 * x0 + y0 * y0);
		// A zero-length leg has no direction, so only a straight line to the corner is drawn.
		if (n0 == 0) {
			lineTo(x, y);
			return;
		}
		float n2 = (float) Math.sqrt(x2 * x2 + y2 * y2);
		if (n2 == 0) {
			lineTo(x, y);
			return;
		}
		float a0 = x0 / n0;
		float b0 = y0 / n0;
		float a2 = x2 / n2;
		float b2 = y2 / n2;
		// (c0, d0) and (c2, d2) are normals of the two legs. Each is flipped to face the other
		// leg.
		float c0 = -b0;
		float d0 = a0;
		float c2 = -b2;
		float d2 = a2;
		if (c0 * x2 + d0 * y2 < 0f) {
			c0 = -c0;
			d0 = -d0;
		}
		if (c2 * x0 + d2 * y0 < 0f) {
			c2 = -c2;
			d2 = -d2;
		}
		// Intersection
		float det = c0 * d2 - c2 * d0;
		// A zero determinant means the legs are parallel and no circle touches both.
		if (det == 0f) {
			lineTo(x, y);
			return;
		}
		// Example: current point (10, 0), corner (0, 0), (x1, y1) = (0, 10) and radius 2. This
		// gives normals (0, 1) and (1, 0), so det = -1, n = -2 and t = 2. The line ends at (2, 0),
		// and the curve reaches (0, 2) through control points about 0.9 from the corner on each
		// leg.
		float n = radius / det;
		// distance from the corner (x, y) to both tangent points
		float t = a0 * ((d2 - d0) * n) + b0 * ((c0 - c2) * n);
		float xf = x + a0 * t;
		float yf = y + b0 * t;
		float xf1 = x + a2 * t;
		float yf1 = y + b2 * t;
		// 0.5522848 is the cubic Bezier constant approximating a quarter circle
		float coeff = t * (1 - 0.5522848f);
		lineTo(xf, yf);
		cubicTo(x + a0 * coeff, y + b0 * coeff, x + a2 * coeff, y + b2 * coeff, xf1, yf1);
	}

	@Override
	public void arc(float x, float y, float rx, float ry, float a1, float amplitude) {
		x *= factor;
		y *= factor;
		rx *= factor;
		ry *= factor;
		if (!hasBeginPath)
			beginPath();
		// A path writer holding more than one record is taken to have an open figure, which the
		// arc joins. Otherwise the arc first moves to its own start point.
		int figureOpen = pathwriter.nbRecords > 1 ? 1 : 0;
		float left = x - rx;
		float top = y - ry;
		float right = x + rx;
		float bottom = y + ry;
		// All four corners of the ellipse's box are merged, so bounds can exceed the swept part of
		// the arc.
		mergeBounds(left, top);
		mergeBounds(right, top);
		mergeBounds(right, bottom);
		mergeBounds(left, bottom);
		// Angles are in radians. The end points are in scaled units.
		float x_a1 = x + (float) (Math.cos(a1) * rx);
		float y_a1 = y + (float) (Math.sin(a1) * ry);
		float x_a2 = x + (float) (Math.cos(a1 + amplitude) * rx);
		float y_a2 = y + (float) (Math.sin(a1 + amplitude) * ry);
		if (figureOpen == 0) {
			// moveTo applies the factor itself
			moveTo(x_a1 / factor, y_a1 / factor);
		}
		// A zero amplitude leaves at most the move to the start point and writes no arc.
		if (amplitude == 0f) {
			return;
		}
		// The sign of amplitude picks the direction. Zero has already returned above.
		pathwriter.setArcDirection(amplitude >= 0);
		pathwriter.arcTo(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom), Math.round(x_a1),
				Math.round(y_a1), Math.round(x_a2), Math.round(y_a2));
		x0 = x_a2;
		y0 = y_a2;
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
		x1 *= factor;
		y1 *= factor;
		x2 *= factor;
		y2 *= factor;
		x *= factor;
		y *= factor;
		if (!hasBeginPath)
			beginPath();
		// Control points are merged as well, and the curve lies inside them, so bounds may be
		// slightly larger than the curve.
		mergeBounds(x1, y1);
		mergeBounds(x2, y2);
		mergeBounds(x, y);
		pathwriter.polyBezierTo(NO_CLIP_BOUNDS, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2),
				Math.round(x), Math.round(y));
		x0 = x;
		y0 = y;
	}

	@Override
	public void quadTo(float x1, float y1, float x, float y) {
		x1 *= factor;
		y1 *= factor;
		x *= factor;
		y *= factor;
		if (!hasBeginPath)
			beginPath();
		mergeBounds(x1, y1);
		mergeBounds(x, y);
		// first control point of the equivalent cubic
		float cx1 = (2 * x1 / 3) + (x0 / 3);
		float cy1 = (2 * y1 / 3) + (y0 / 3);
		// second control point of the equivalent cubic
		float cx2 = (2 * x1 / 3) + (x / 3);
		float cy2 = (2 * y1 / 3) + (y / 3);
		pathwriter.polyBezierTo(NO_CLIP_BOUNDS, Math.round(cx1), Math.round(cy1), Math.round(cx2), Math.round(cy2),
				Math.round(x), Math.round(y));
		x0 = x;
		y0 = y;
	}

	@Override
	public void closePath() {
		// Closing before any path exists is ignored.
		if (!hasBeginPath)
			return;
		pathwriter.closeFigure();
	}

	@Override
	public void opacity(float alpha) {
		// TODO
	}

	@Override
	public void clip() {
		// pathout is not reset here, so a later fill or stroke without beginPath replays the same
		// records. RGN_AND intersects the current clip with the path, and the path adds nothing to
		// totalBounds.
		if (pathwriter == null) {
			return;
		}
		byte[] path = pathout.toByteArray();
		writer.records(pathwriter.getNbRecords(), pathwriter.getNbGraphicalObjects() - 1, path, 0, path.length);
		writer.endPath();
		writer.selectClipPath(EmfRegionMode.RGN_AND);
	}

	@Override
	public void fill(int color, int fillRule) {
		if (pathwriter == null) {
			return;
		}
		// Painted paths count toward totalBounds before the records are written.
		Geometry.rectangleMergeWithRectangle(totalBounds, bounds);
		EmfBrush emfBrush = new EmfBrush(0, color, 0);
		Integer index = gobjects.get(emfBrush);
		if (index == null) {
			// -1 is passed as the handle index, and the returned handle is cached.
			index = writer.createBrushIndirect(-1, emfBrush);
			gobjects.put(emfBrush, index);
		}
		writer.selectObject(index);
		byte[] path = pathout.toByteArray();
		writer.records(pathwriter.getNbRecords(), pathwriter.getNbGraphicalObjects() - 1, path, 0, path.length);
		writer.endPath();
		// fillRule 1 selects poly fill mode 1 (ALTERNATE); any other value selects 2 (WINDING).
		if (fillRule == 1) {
			writer.setPolyFillMode(1);
		} else {
			writer.setPolyFillMode(2);
		}
		writer.fillPath(0, 0, -1, -1);
	}

	@Override
	public void fillLinearGradient(int startColor, float x1, float y1, int endColor, float x2, float y2) {
		if (pathwriter == null) {
			return;
		}
		Geometry.rectangleMergeWithRectangle(totalBounds, bounds);
		// The saved DC holds the clip set by clip(), and restore below drops it again, so the
		// gradient shows only inside the path.
		save();
		clip();
		// approx, find clip direction
		float startPoint[] = new float[4];
		startPoint[0] = Math.round(x1 * factor);
		startPoint[1] = Math.round(y1 * factor);
		startPoint[2] = Math.round(x2 * factor);
		startPoint[3] = Math.round(y2 * factor);

		// bounds was merged after currentTransform, so it is inverted back into the current scaled
		// user space to match the world transform in force.
		float[] inverseTransformedClipRect = Transformation.inverseTransform(currentTransform, bounds, new float[4]);
		int[] clipRect = new int[] { Math.round(inverseTransformedClipRect[0]), Math.round(inverseTransformedClipRect[1]),
				Math.round(inverseTransformedClipRect[2]), Math.round(inverseTransformedClipRect[3]) };
		int[] colors = new int[] { startColor, endColor };
		// The longer axis of the gradient vector picks a horizontal or a vertical fill. Only
		// the far edge of the rectangle is pulled in to the end point.
		if (Math.abs(startPoint[2] - startPoint[0]) > Math.abs(startPoint[3] - startPoint[1])) {
			// Example: a start of (0, 0) and an end of (10, 2) at factor 1 give 10 > 2, so RECT_H
			// is used and a rectangle right edge of 25 is cut to 10. clipRect is passed as the
			// vertex list with one colour per vertex, and the mesh pairs vertex 0 with vertex 1.
			int[] meshes = new int[] { 0, 1 };
			clipRect[2] = Math.round(Math.min(clipRect[2], startPoint[2]));
			writer.gradientFill(new int[] { 0, 0, -1, -1 }, clipRect, colors, meshes, EmfGradientFillMode.RECT_H);
		} else {
			// Equal axis lengths, a zero vector included, take this vertical branch.
			int[] meshes = new int[] { 0, 1 };
			clipRect[3] = Math.round(Math.min(clipRect[3], startPoint[3]));
			writer.gradientFill(new int[] { 0, 0, -1, -1 }, clipRect, colors, meshes, EmfGradientFillMode.RECT_V);
		}
		restore();
	}

	@Override
	public void stroke(int color, StrokeAttrs attrs) {
		if (pathwriter == null) {
			return;
		}
		Geometry.rectangleMergeWithRectangle(totalBounds, bounds);
		// Floored after scaling: width 1.7 at factor 2 becomes 3, and any scaled width below 1
		// becomes 0.
		int width = (int) Math.round(Math.floor(attrs.lineWidth * factor));
		int style = 0;
		// Other caps and joins add nothing, which means round.
		style |= EmfPenStyle.PS_GEOMETRIC;
		switch (attrs.lineCap) {
		case StrokeAttrs.CAP_FLAT:
			style |= EmfPenStyle.PS_ENDCAP_FLAT;
			break;
		case StrokeAttrs.CAP_ROUND:
			style |= EmfPenStyle.PS_ENDCAP_ROUND;
			break;
		case StrokeAttrs.CAP_SQUARE:
			style |= EmfPenStyle.PS_ENDCAP_SQUARE;
			break;
		}
		switch (attrs.lineJoin) {
		case StrokeAttrs.JOIN_MITER:
			style |= EmfPenStyle.PS_JOIN_MITER;
			break;
		case StrokeAttrs.JOIN_ROUND:
			style |= EmfPenStyle.PS_JOIN_ROUND;
			break;
		case StrokeAttrs.JOIN_BEVEL:
			style |= EmfPenStyle.PS_JOIN_BEVEL;
			break;
		}
		if (attrs.dashList != null && attrs.dashList.length > 0) {
			style |= EmfPenStyle.PS_USERSTYLE;
		}
		EmfPen emfPen = new EmfPen(width, color, style);
		// Dash lengths are scaled and floored like the width. styles is set before the cache
		// lookup, so the pen is looked up in its finished state.
		if (attrs.dashList != null && attrs.dashList.length > 0) {
			int[] dashList = new int[attrs.dashList.length];
			for (int i = 0; i < attrs.dashList.length; i++) {
				dashList[i] = (int) Math.round(Math.floor(attrs.dashList[i] * factor));
			}
			emfPen.styles = dashList;
		}
		Integer index = gobjects.get(emfPen);
		if (index == null) {
			index = writer.createPen(-1, emfPen);
			gobjects.put(emfPen, index);
		}
		writer.selectObject(index);
		byte[] path = pathout.toByteArray();
		writer.records(pathwriter.getNbRecords(), pathwriter.getNbGraphicalObjects() - 1, path, 0, path.length);
		writer.endPath();
		writer.strokePath(0, 0, -1, -1);
	}

	@Override
	public void text(String chars, float x, float y, int color, int hAlign, int vAlign, float angle,
			TextAttrs attrs) {
		// Text is written directly to the main writer and does not touch bounds or totalBounds.
		x *= factor;
		y *= factor;
		writer.setTextColor(color);
		// Other values stay at TA_LEFT.
		int emfHAlign = EmfTextAlignment.TA_LEFT;
		switch (hAlign) {
		case H_ALIGN_CENTER:
			emfHAlign = EmfTextAlignment.TA_CENTER;
			break;
		case H_ALIGN_RIGHT:
			emfHAlign = EmfTextAlignment.TA_RIGHT;
			break;
		default:
			break;
		}
		int emfWAlign = EmfTextAlignment.TA_TOP;
		// The centre takes TA_BASELINE too; other values stay at TA_TOP.
		switch (vAlign) {
		case V_ALIGN_CENTER:
			emfWAlign |= EmfTextAlignment.TA_BASELINE;
			break;
		case V_ALIGN_BOTTOM:
			emfWAlign |= EmfTextAlignment.TA_BOTTOM;
			break;
		case V_ALIGN_BASELINE:
			emfWAlign |= EmfTextAlignment.TA_BASELINE;
			break;
		default:
			break;
		}
		writer.setTextAlignment(emfHAlign | emfWAlign);
		// TODO angle
		EmfFont emfFont = new EmfFont(attrs.fontFamily, Math.round(attrs.fontHeight * factor * writer.dpi / 72f),
				attrs.bold, attrs.italic, false, false);
		// The font above is sized as fontHeight * factor * writer.dpi / 72; for example, 12 at
		// factor 1 and dpi 96 gives 16. Fonts are cached by value like brushes and pens.
		Integer index = gobjects.get(emfFont);
		if (index == null) {
			index = writer.extCreateFontIndirectW(-1, emfFont);
			gobjects.put(emfFont, index);
		}
		writer.selectObject(index);
		writer.extTextOut(NO_CLIP_BOUNDS,
				2/* GM_ADVANCED */, new float[] { 0f, 0f }, new int[] { Math.round(x), Math.round(y) }, 0,
				NO_CLIP_BOUNDS, chars, new int[0]);
	}

	protected BufferedImage createTransparentMask(BufferedImage image) {
		// With 8-bit integer alpha samples, a threshold of 0.5 marks only alpha 0.
		return createTransparentMask(image, 0.5f, 0.98f);
	}

	/**
	 * Builds a 1-bit mask that is white where alpha is below threshold and black elsewhere; solid
	 * names the white case. It returns null when there is no alpha raster. It also returns null
	 * when pixels at or above threshold make up at least ratio of the image; for example, 9900 of
	 * 10000 gives 0.99, so no mask.
	 */
	protected BufferedImage createTransparentMask(BufferedImage image, float threshold, float ratio) {
		BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Raster alphaRaster = image.getAlphaRaster();
		if (alphaRaster == null) {
			LOGGER.warning(
					"No alpha raster found in BufferedImage with transparency: " + image.getTransparency());
			return null;
		}
		WritableRaster outputRaster = mask.getRaster();
		int[] rgb = new int[] { 0, 0, 0 };
		int[] white = new int[] { 255, 255, 255 };
		int count = 0;
		float delta = threshold;
		for (int x = 0; x < alphaRaster.getWidth(); x++) {
			for (int y = 0; y < alphaRaster.getHeight(); y++) {
				float alphaComp = alphaRaster.getSample(x, y, 0);
				boolean solid = alphaComp < delta;
				if (!solid) {
					count++;
				}
				outputRaster.setPixel(x, y, solid ? white : rgb);
			}
		}
		float proportion = count / ((float) alphaRaster.getWidth() * alphaRaster.getHeight());
		return proportion < ratio ? mask : null;
	}

	/**
	 * Paints the image white at every nonzero mask pixel, which are the pixels with alpha below
	 * the threshold.
	 */
	protected void applyMask(BufferedImage image, BufferedImage mask) {
		Raster maskRaster = mask.getRaster();
		WritableRaster outputRaster = image.getRaster();
		int[] white = new int[] { 255, 255, 255 };
		for (int x = 0; x < maskRaster.getWidth(); x++) {
			for (int y = 0; y < maskRaster.getHeight(); y++) {
				float alphaComp = maskRaster.getSample(x, y, 0);
				if (alphaComp > 0) {
					outputRaster.setPixel(x, y, white);
				}
			}
		}
	}

	@Override
	public void image(String url, float x, float y, int hAlign, int vAlign) {
		// Without a resolver, nothing is drawn and the bounds are unchanged.
		if (imageResolver == null) {
			return;
		}
		// TODO need to implement Srcrect params
		ImageInfo imageInfo = imageResolver.getImageInfo(url);
		// The resolved size is used for alignment in caller units and as the source size of the
		// bitmap records.
		int width = imageInfo.width;
		int height = imageInfo.height;

		// The centre alignment centres the image on that axis, and the right or bottom one puts
		// its far edge at the given point. The shift is in caller units, before scaling.
		if (!(hAlign == H_ALIGN_LEFT && vAlign == V_ALIGN_TOP)) {
			if (hAlign == H_ALIGN_CENTER) {
				x -= width / 2f;
			} else if (hAlign == H_ALIGN_RIGHT) {
				x -= width;
			}
			if (vAlign == V_ALIGN_CENTER) {
				y -= height / 2f;
			} else if (vAlign == V_ALIGN_BOTTOM) {
				y -= height;
			}
		}
		// The four scaled corners are merged into the path bounds field and then into totalBounds.
		y *= factor;
		x *= factor;
		float destWidth = width * factor;
		float destHeight = height * factor;
		mergeBounds(x, y);
		mergeBounds(x + destWidth, y);
		mergeBounds(x + destWidth, y + destHeight);
		mergeBounds(x, y + destHeight);
		Geometry.rectangleMergeWithRectangle(totalBounds, bounds);
		BufferedImage bufferedImage = imageResolver.getImage(url, BufferedImage.class);
		if (bufferedImage != null) {
			// only handle BufferedImage for now
			int[] bounds = new int[] { Math.round(x), Math.round(y), Math.round(destWidth), Math.round(destHeight) };
			int[] dest = new int[] { Math.round(x), Math.round(y) };
			int[] destSize = new int[] { Math.round(destWidth), Math.round(destHeight) };
			try {
				int dwRop = 0x00CC0020/* SRCCOPY */;
				BufferedImage mask = null;
				// A masked picture is drawn in two passes. MERGEPAINT (destination OR NOT mask)
				// turns opaque areas white and leaves transparent ones alone. SRCAND (destination
				// AND image) then puts the picture there, while its white transparent pixels leave
				// the background unchanged. A picture without a mask is drawn in one SRCCOPY pass.
				if (bufferedImage.getTransparency() != Transparency.OPAQUE) {
					mask = createTransparentMask(bufferedImage);
					if (mask != null) {
						ByteArrayOutputStream maskOutputStream = new ByteArrayOutputStream();
						// ImageIO.write returns false when no BMP writer handles the image type.
						// This becomes an IOException, which is caught below and only printed.
						if (!ImageIO.write(mask, "bmp", maskOutputStream)) {
							throw new IOException("failed to write BMP mask picture");
						}
						writer.stretchDiBits(bounds, dest, destSize, 0x00BB0226 /* MERGEPAINT */, new int[2],
								new int[] { width, height }, 0, maskOutputStream.toByteArray());
						dwRop = 0x008800C6/* SRCAND */;
					}
				}

				// Copy the picture into an opaque RGB image on a white background.
				BufferedImage replacementBufferedImage = new BufferedImage(bufferedImage.getWidth(),
						bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
				// Drawing over a white background flattens any partial alpha against white.
				final Graphics2D graphics = (Graphics2D) replacementBufferedImage.getGraphics();
				graphics.setBackground(Color.WHITE);
				graphics.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
				graphics.drawImage(bufferedImage, 0, 0, bufferedImage.getWidth(),
						bufferedImage.getHeight(), null);
				graphics.dispose();

				// Transparent pixels are made white so the SRCAND pass leaves the destination
				// unchanged there.
				if (mask != null) {
					applyMask(replacementBufferedImage, mask);
				}
				ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
				if (!ImageIO.write(replacementBufferedImage, "bmp", imageOutputStream)) {
					throw new IOException("failed to write BMP picture");
				}
				writer.stretchDiBits(bounds, dest, destSize, dwRop, new int[2], new int[] { width, height }, 0,
						imageOutputStream.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
