/*
 * Turns a stream of metafile drawing callbacks into calls on a Gc, keeping enough drawing state to
 * replay them. A stack of DeviceContext entries holds the selected object handles, text settings,
 * arc direction, world transform and window/viewport rectangles, while gobjects maps handles to
 * the brushes, pens and fonts they name. Coordinates pass through transformPoints, which composes
 * the window-to-viewport mapping with the world transform, before they reach Gc. Between beginPath
 * and endPath, shapes only add to the current Gc path; outside that bracket each shape is painted
 * at once and a fresh path begun. Each header and each saveDc pairs a gc.save with a later
 * gc.restore in eof or restoreDc.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngcemf.enumerations.EmfStockObject;
import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;
import com.lanvebex.elorn.ngcemf.graphics.EmfRegion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class EmfGcHandler implements EmfHandler {

	private static Logger			log						= Logger.getLogger(EmfGcHandler.class.getName());
	/**
	 * Scales a corner radius to the distance of the cubic control points from the ends of each
	 * rounded corner in roundedRectangle.
	 */
	static private float			ELLIPSE_MAGIC_NUMBER	= 0.551784f;

	protected EmfHeader				header;
	protected Gc					gc;
	/**
	 * True between beginPath and endPath; while set, drawing calls only build the path and leave
	 * painting to fillPath, strokePath or strokeAndFillPath.
	 */
	protected boolean				beginPath				= false;
	/**
	 * The last entry is the current context; the constructor seeds one entry and no pop removes
	 * it, so the list never becomes empty.
	 */
	protected List<DeviceContext>	stackDc					= new ArrayList<>();
	/**
	 * Created objects get positive handles here, while stock handles with the high bit set are
	 * negative ints, so the two never meet in this map.
	 */
	protected Map<Integer, Object>	gobjects				= new HashMap<Integer, Object>();
	/**
	 * Incremented before use, so the first generated handle is 1.
	 */
	protected int					handleGen				= 0;
	protected ImageDeclarer			imageDeclarer;
	/**
	 * Counter behind generateImageId, giving ids image1, image2 and so on.
	 */
	protected int					imageId					= 0;
	/**
	 * Only the value 1 changes fill: fill passes rule 1 to Gc for it and rule 0 for every other
	 * value, including this default of 2.
	 */
	protected int					polyFillMode			= 2;
	/**
	 * Counts gc.save calls made by header so eof can undo exactly that many.
	 */
	protected int					headerCount				= 0;

	public EmfGcHandler(Gc gc, ImageDeclarer imageDeclarer) {
		this.gc = gc;
		this.imageDeclarer = imageDeclarer;
		// The bottom context, built with the stock objects selected, is the one restoreDc and eof
		// never pop.
		stackDc.add(createDefaultDeviceContext());
	}

	public ImageDeclarer getImageDeclarer() {
		return imageDeclarer;
	}

	/**
	 * One saved level of drawing state; saveDc pushes a new entry built from the current one, and
	 * every setter changes only the top entry.
	 */
	class DeviceContext {
		int				ihPen;
		int				ihBrush;
		int				ihRegion;
		int				ihFont;
		int				ihPalette;
		int				textColor;
		int				textAlignment;
		boolean			clockWise;
		float[]			tr;
		float[]			window;
		float[]			viewPort;
		public boolean	transparent;

		public DeviceContext(int ihPen, int ihBrush, int ihRegion, int ihFont, int ihPalette, int textColor, int textAlignment,
				boolean transparent, boolean clockWise, float[] tr, float[] window, float[] viewPort) {
			super();
			this.ihPen = ihPen;
			this.ihBrush = ihBrush;
			this.ihRegion = ihRegion;
			this.ihFont = ihFont;
			this.ihPalette = ihPalette;
			this.textColor = textColor;
			this.textAlignment = textAlignment;
			this.transparent = transparent;
			this.clockWise = clockWise;
			this.tr = tr;
			this.window = window;
			this.viewPort = viewPort;
		}

		@Override
		public String toString() {
			return "DeviceContext [ihPen=" + ihPen + ", ihBrush=" + ihBrush + ", ihRegion=" + ihRegion + ", ihFont=" + ihFont + ", ihPalette="
					+ ihPalette + ", textColor=" + textColor + ", textAlignment=" + textAlignment + ", clockWise=" + clockWise + ", tr="
					+ Arrays.toString(tr) + ", window=" + Arrays.toString(window) + ", viewPort=" + Arrays.toString(viewPort) + "]";
		}

	}

	/**
	 * Registers the stock objects in gobjects and returns a context that selects pen 0x80000013,
	 * brush 0x80000012 and font 0x8000000E, with -1 for region and palette.
	 */
	protected DeviceContext createDefaultDeviceContext() {
		// stock object handles have the high bit set
		gobjects.put(0x8000000B, EmfStockObject.ansiFont);
		gobjects.put(0x8000000C, EmfStockObject.ansiFont);
		gobjects.put(0x8000000C, EmfStockObject.ansiVarFont);
		gobjects.put(0x80000004, EmfStockObject.blackBrush);
		gobjects.put(0x80000000, EmfStockObject.whitebrush);
		gobjects.put(0x80000007, EmfStockObject.blackPen);
		gobjects.put(0x80000012, EmfStockObject.whitebrush);

		gobjects.put(0x80000013, EmfStockObject.blackPen);
		gobjects.put(0x80000011, EmfStockObject.systemFont);
		gobjects.put(0x8000000F, null);
		gobjects.put(0x8000000D, EmfStockObject.systemFont);
		gobjects.put(0x8000000E, EmfStockObject.systemFont);

		gobjects.put(0x80000003, EmfStockObject.dkGrayBrush);
		gobjects.put(0x80000002, EmfStockObject.grayBrush);
		gobjects.put(0x80000001, EmfStockObject.ltGrayBrush);
		gobjects.put(0x80000005, EmfStockObject.blackBrush);

		gobjects.put(0x80000008, EmfStockObject.blackPen);
		gobjects.put(0x8000000A, EmfStockObject.systemFont);
		gobjects.put(0x80000010, EmfStockObject.systemFont);
		gobjects.put(0x80000006, EmfStockObject.whitePen);

		// Window and viewport are the same unit box and tr is the identity matrix, so a point
		// passes through transformPoints unchanged until a record alters them.
		return new DeviceContext(0x80000013, 0x80000012, -1, 0x8000000E, -1, 0, 0, false, false, new float[] {
				1, 0, 0, 1, 0, 0 }, new float[] { 0, 0, 1, 1 }, new float[] { 0, 0, 1, 1 });
	}

	public int getDpiX() {
		// Works out to deviceSize * 25.4 / physicalSize, i.e. pixels per inch when physicalSize is
		// in millimetres: 1920 pixels over 508 gives 1920 * 2540 / 50800 = 96.
		return Math.round((header.deviceSize[0] * 2540f) / (header.physicalSize[0] * 100f));
	}

	public int getDpiY() {
		return Math.round((header.deviceSize[1] * 2540f) / (header.physicalSize[1] * 100f));
	}

	protected String generateImageId() {
		imageId++;
		return "image" + imageId;
	}

	protected int generateHandle() {
		handleGen++;
		return handleGen;
	}

	/**
	 * Fill comes before stroke so the outline is drawn on top of the interior.
	 */
	protected void paint() {
		fill();
		stroke();
	}

	protected void fill() {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);

		// While brush handle 0x80000005 is selected nothing is filled; any other handle must map
		// to an EmfBrush, since the lookup is cast.
		if (dc.ihBrush != 0x80000005) {
			EmfBrush brush = (EmfBrush) gobjects.get(dc.ihBrush);
			gc.fill(brush.color, polyFillMode == 1 ? 1 : 0);
		}
	}

	protected void stroke() {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		// Pen handle 0x80000008 suppresses stroking in the same way the brush check does in fill.
		if (dc.ihPen != 0x80000008) {
			EmfPen pen = (EmfPen) gobjects.get(dc.ihPen);
			StrokeAttrs sa = pen.getStrokeAttrs();

			// For a non-zero width with bit 0x010000 set in penStyle, the width is pushed through
			// the current transform instead of being used as given.
			if (pen.width != 0 && (pen.penStyle & 0x010000) == 0x010000) {
				// line size should be expressed using device units
				float[] tr = Transformation.create(dc.window, dc.viewPort);
				tr = Transformation.compose(tr, dc.tr, new float[6]);
				float[] width = new float[] { 0, sa.lineWidth };
				tr[4] = tr[5] = 0; // a length: no translation
				Transformation.transform(tr, width, width);
				// The width becomes the length of the transformed vector: width 2 under a
				// transform that triples y gives (0, 6) and so a line width of 6.
				float w = (float) Math.hypot(width[0], width[1]);
				sa = new StrokeAttrs(w, sa.lineCap, sa.lineJoin, sa.dashList);
			}

			gc.stroke(pen.color, sa);
		}
	}

	protected boolean isClockWise() {
		return stackDc.get(stackDc.size() - 1).clockWise;
	}

	@Override
	public void header(EmfHeader header) {
		// Keeps the latest header for the DPI calculations used by extTextOut.
		this.header = header;
		headerCount++;
		gc.save();

	}

	@Override
	public void eof(int[] reserved) {
		
		// Pops every context pushed by saveDc, restoring Gc once for each, then undoes one Gc save
		// per header received.
		while (stackDc.size()>1){
			gc.restore();
			stackDc.remove(stackDc.size()-1);
		}
		
		while (headerCount > 0) {
			gc.restore();
			headerCount--;
		}
	}

	@Override
	public void saveDc() {
		// Gc state and the context stack are pushed together so restoreDc can unwind both by the
		// same count.
		gc.save();
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		stackDc.add(new DeviceContext(dc.ihPen, dc.ihBrush, dc.ihRegion, dc.ihFont, dc.ihPalette, dc.textColor, dc.textAlignment,
				dc.transparent, dc.clockWise, Geometry.copyPoints(dc.tr), Geometry.copyPoints(dc.window), Geometry.copyPoints(dc.viewPort)));
	}

	@Override
	public void restoreDc(int saved) {
		// Only a negative argument unwinds: -2 pops two levels, each with a gc.restore, and the
		// loop stops early rather than remove the bottom context.
		if (saved < 0) {
			while (saved < 0 && stackDc.size() > 1) {
				saved++;
				gc.restore();
				stackDc.remove(stackDc.size() - 1);
			}
		}
	}

	@Override
	public void setTextColor(int color) {
		// Masks off the top byte so only 24 colour bits are kept: 0x01FF0000 becomes 0xFF0000.
		stackDc.get(stackDc.size() - 1).textColor = color & 0xFFFFFF;

	}

	@Override
	public void setTextAlignment(int textAlignment) {
		stackDc.get(stackDc.size() - 1).textAlignment = textAlignment;

	}

	@Override
	public void beginPath() {
		// Starts a fresh Gc path, so anything added before this call is dropped.
		beginPath = true;
		gc.beginPath();
	}

	@Override
	public void moveToEx(int x, int y) {
		float[] pt = transformPoints(new float[] { x, y });
		gc.moveTo(pt[0], pt[1]);
	}

	@Override
	public void lineTo(int x, int y) {
		float pt[] = transformPoints(new float[] { x, y });
		gc.lineTo(pt[0], pt[1]);
		// Outside a path bracket the segment is stroked at once, then a new path starts at the end
		// point so a following lineTo continues from it.
		if (!beginPath) {
			stroke();
			gc.beginPath();
			gc.moveTo(pt[0], pt[1]);
		}
	}

	@Override
	public void rectangle(int l, int t, int r, int b) {

		// The four corners go in order top-left, top-right, bottom-right, bottom-left and
		// closePath joins the last back to the first.
		float[] pts = transformPoints(new float[] { l, t, r, t, r, b, l, b });
		PathBuilder.polyline(gc, pts);
		gc.closePath();
		if (!beginPath) {
			paint();
			gc.beginPath();
		}
	}

	@Override
	public void roundedRectangle(int l, int t, int r, int b, int cxp, int cyp) {
		// cxp and cyp are the full width and height of the corner ellipse, so they are halved into
		// corner radii.
		float cx = (float) cxp / 2;
		float cy = (float) cyp / 2;
		float rcx = cx * ELLIPSE_MAGIC_NUMBER;
		float rcy = cy * ELLIPSE_MAGIC_NUMBER;
		
		float xl = l + cx;
		float yt = t + cy;
		float xr = r - cx;
		float yb = b - cy;
		float rxcr = xr + rcx;
		float rybr = yb + rcy;
		float rxcl = xl - rcx;
		float rycb = yt - rcy;
		
		// Points are laid out as a start point, then four groups of one straight-edge end point
		// plus three cubic points, one group per corner clockwise from the top edge. With l=0,
		// t=0, r=100, b=50, cxp=20, cyp=10, the top edge runs from (10,0) to (90,0) and the first
		// corner curves to (100,5) through controls (95.5,0) and (100,2.2).
		float[] pts = transformPoints(new float[] { 
				xl, t,
				xr, t, rxcr, t, r, rycb, r, yt,
				
				r, yb, r, rybr, rxcr, b, xr, b, 
				xl, b, rxcl, b, l, rybr, l, yb,
				
				l, yt, l, rycb, rxcl, t, xl, t});

		gc.moveTo(pts[0], pts[1]);
		
		gc.lineTo(pts[2], pts[3]);
		gc.cubicTo(pts[4], pts[5], pts[6], pts[7], pts[8], pts[9]);
		
		gc.lineTo(pts[10], pts[11]);
		gc.cubicTo(pts[12], pts[13], pts[14], pts[15], pts[16], pts[17]);
		
		gc.lineTo(pts[18], pts[19]);
		gc.cubicTo(pts[20], pts[21], pts[22], pts[23], pts[24], pts[25]);
		
		gc.lineTo(pts[26], pts[27]);
		gc.cubicTo(pts[28], pts[29], pts[30], pts[31], pts[32], pts[33]);

		gc.closePath();
		if (!beginPath) {
			paint();
			gc.beginPath();
		}
	}

	@Override
	public void polygon16(int[] bounds, int... points) {
		PathBuilder.polyline(gc, transformPoints(points));
		gc.closePath();
		if (!beginPath) {
			paint();
			gc.beginPath();
		}

	}

	@Override
	public void polyline16(int[] bounds, int... points) {
		PathBuilder.polyline(gc, transformPoints(points));
		if (!beginPath) {
			stroke();
			gc.beginPath();
		}
	}

	@Override
	public void polyBezierTo16(int[] bounds, int... points) {
		polyBezierTo(bounds, points);
	}

	@Override
	public void polyBezierTo(int[] bounds, int... points) {
		float[] pts = transformPoints(points);
		// Starts from the current Gc point and takes the points three at a time (six floats) as
		// control, control, end for each cubic.
		for (int i = 0; i < pts.length; i += 6) {
			gc.cubicTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], pts[i + 4], pts[i + 5]);
		}
		if (!beginPath) {
			stroke();
			gc.beginPath();
		}
	}

	@Override
	public void polyBezier16(int[] bounds, int... points) {
		float[] pts = transformPoints(points);
		// The first point only positions the pen; with four points, the eight floats give one
		// moveTo and one cubic.
		gc.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 6) {
			gc.cubicTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], pts[i + 4], pts[i + 5]);
		}
		if (!beginPath) {
			stroke();
			gc.beginPath();
		}
	}

	@Override
	public void ellipse(int l, int t, int r, int b) {
		// transformRectangle reorders the corners, so the width and height handed to
		// PathBuilder.ellipse are never negative even when the transform flips an axis.
		float[] pts = transformRectangle(new float[] { l, t, r, b });
		PathBuilder.ellipse(gc, pts[0], pts[1], pts[2] - pts[0], pts[3] - pts[1]);
		if (!beginPath) {
			paint();
			gc.beginPath();
		}
	}

	@Override
	public void extTextOut(int[] bounds, int graphicsMode, float[] scales, int[] reference, int options, int[] clip, String str, int[] dx) {
		// a single control character is not drawn
		if (str.length() == 1 && str.charAt(0) < 0x1f) {
			return;
		}
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		// The selected font handle must map to an EmfFont, since the lookup is cast.
		EmfFont font = (EmfFont) gobjects.get(dc.ihFont);

		float sx;
		float sy;
		// For graphics mode 1 the scale comes from scales. For example, 25.4 gives 25.4*100/2540 = 1.
		if (graphicsMode == 1) {
			sx = (scales[0] * 100f) / 2540;
			sy = (scales[1] * 100f) / 2540;
		} else {
			sx = 72f / getDpiX();
			sy = 72f / getDpiY();
		}
		TextAttrs ta = font.getTextAttrs();
		int ha = 0;
		// Both bits of 0x06 give ha 1 and bit 0x02 alone gives 2; the 0x18/0x08 pair sets va the
		// same way, so 0x04 alone leaves ha at 0.
		if ((dc.textAlignment & 0x06) == 0x06) {
			ha = 1;
		} else if ((dc.textAlignment & 0x02) == 0x02) {
			ha = 2;
		}
		int va = 0;
		if ((dc.textAlignment & 0x18) == 0x18) {
			va = 3;
		} else if ((dc.textAlignment & 0x08) == 0x08) {
			va = 2;
		}
		// The text transform is built on Gc's own state inside a save/restore pair, so it does not
		// leak into later drawing.
		gc.save();
		try {
			float[] tr = Transformation.create(dc.window, dc.viewPort);
			tr = Transformation.compose(tr, dc.tr, new float[6]);
			gc.transform(tr[0], tr[1], tr[2], tr[3], tr[4], tr[5]);
			// Transform, then translate, then scale: the reference point is in logical units,
			// while the scale applies only to the glyphs drawn at the origin.
			gc.translate(reference[0], reference[1]);
			gc.scale(sx, sy);
			gc.text(str, 0f, 0f, dc.textColor, ha, va, 0f, ta);
		} finally {
			gc.restore();
		}
	}

	@Override
	public void arcTo(int l, int t, int r, int b, int xs, int ys, int xe, int ye) {
		// The bounding box is mapped as two points, so a transform that flips an axis can make its
		// width or height negative; the sign checks below deal with that.
		float[] bounds = transformPoints(new float[] { l, t, r, b });

		float[] sp = transformPoints(new float[] { xs, ys, xe, ye });
		float[] centre = transformPoints(new float[] { (l + r) / 2f, (t + b) / 2f });

		float cx = centre[0];
		float cy = centre[1];
		float rx = (bounds[2] - bounds[0]) / 2;
		float ry = (bounds[3] - bounds[1]) / 2;
		// parametric angles of the ellipse, as Gc.arc takes them
		float dx = (sp[0] - cx) / rx;
		float dy = (sp[1] - cy) / ry;
		float dx1 = (sp[2] - cx) / rx;
		float dy1 = (sp[3] - cy) / ry;
		float start = (float) Math.atan2(dy, dx);
		float sweep = (float) Math.atan2(dy1, dx1) - start;
		// Forces the sweep to match the arc direction: clockwise with start 0 and end angle -PI/2
		// gives sweep -PI/2, which becomes 3PI/2.
		if (isClockWise()) {

			if (sweep <= 0) {
				sweep += 2 * (float) Math.PI;
			}

		} else {
			if (sweep >= 0) {
				sweep -= 2 * (float) Math.PI;
			}
		}
		// A box flipped by the transform gives a negative radius: mirror the angles instead.
		if (rx < 0) {
			rx = -rx;
			start = (float) Math.PI - start;
			sweep = -sweep;
		}
		if (ry < 0) {
			ry = -ry;
			start = -start;
			sweep = -sweep;
		}
		gc.arc(cx, cy, rx, ry, start, sweep);
	}

	@Override
	public void setArcDirection(boolean clockWise) {

		stackDc.get(stackDc.size() - 1).clockWise = clockWise;
	}

	@Override
	public void closeFigure() {
		gc.closePath();
	}

	@Override
	public void abortPath() {
		gc.beginPath();
	}

	@Override
	public void endPath() {
		beginPath = false;
	}

	@Override
	public void scaleWindowExtEx(int xn, int xd, int yn, int yd) {
		// Scales width and height by numerator over denominator while keeping the origin: width
		// 100 with xn=3 and xd=2 becomes 150.
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		float w = dc.window[2] - dc.window[0];
		float h = dc.window[3] - dc.window[1];
		w = (w * xn) / xd;
		h = (h * yn) / yd;
		dc.window[2] = dc.window[0] + w;
		dc.window[3] = dc.window[1] + h;
	}

	@Override
	public void setWindowOrgEx(int x, int y) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		float w = dc.window[2] - dc.window[0];
		float h = dc.window[3] - dc.window[1];
		// Moving the origin carries the current extent along, so width and height stay the same.
		dc.window[0] = x;
		dc.window[1] = y;
		dc.window[2] = x + w;
		dc.window[3] = y + h;
	}

	@Override
	public void setWindowExtEx(int width, int height) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		dc.window[2] = dc.window[0] + width;
		dc.window[3] = dc.window[1] + height;
	}

	@Override
	public void setViewPortOrgEx(int x, int y) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		float w = dc.viewPort[2] - dc.viewPort[0];
		float h = dc.viewPort[3] - dc.viewPort[1];
		dc.viewPort[0] = x;
		dc.viewPort[1] = y;
		dc.viewPort[2] = x + w;
		dc.viewPort[3] = y + h;
	}

	@Override
	public void setViewPortExtEx(int width, int height) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		dc.viewPort[2] = dc.viewPort[0] + width;
		dc.viewPort[3] = dc.viewPort[1] + height;
	}

	protected void updateTr(DeviceContext dc) {

	}

	protected float[] transformPoints(float[] rc) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		// The input array is also passed as the destination, so the array the caller hands in is
		// the one returned; callers pass arrays they build for the call.
		float[] tr = Transformation.create(dc.window, dc.viewPort);
		tr = Transformation.compose(tr, dc.tr, new float[6]);
		return Transformation.transform(tr, rc, rc);
	}

	protected float[] transformPoints(int[] rc) {
		// Widens integer coordinates to float so they can go through the same transform as float
		// input.
		float[] float_rc = new float[rc.length];
		for (int i = 0; i < rc.length; i++)
			float_rc[i] = rc[i];
		return transformPoints(float_rc);
	}

	protected float[] transformRectangle(float[] rc) {
		float[] trRc = transformPoints(rc);
		// Swaps coordinates so that after the transform index 0 and 1 hold the smaller x and y and
		// index 2 and 3 the larger.
		if (trRc[0] > trRc[2]) {
			float tmp = trRc[2];
			trRc[2] = trRc[0];
			trRc[0] = tmp;
		}
		if (trRc[1] > trRc[3]) {
			float tmp = trRc[3];
			trRc[3] = trRc[1];
			trRc[1] = tmp;
		}
		return trRc;
	}

	@Override
	public void modifyWorldTransform(float m11, float m12, float m21, float m22, float dx, float dy, int mode) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		// Mode 1 resets to identity, 4 replaces the matrix, 2 composes with dc.tr as the first
		// argument and 3 with the new matrix first; any other mode leaves the transform alone.
		switch (mode) {
			case 1:
				setWorldTransform(1, 0, 0, 1, 0, 0);
				break;
			case 2:
				Transformation.compose(dc.tr, new float[] { m11, m12, m21, m22, dx, dy }, dc.tr);
				break;
			case 3:
				Transformation.compose(new float[] { m11, m12, m21, m22, dx, dy }, dc.tr, dc.tr);
				break;
			case 4:
				setWorldTransform(m11, m12, m21, m22, dx, dy);
				break;
			default:
				break;
		}
	}

	@Override
	public void setWorldTransform(float m11, float m12, float m21, float m22, float dx, float dy) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		dc.tr[0] = m11;
		dc.tr[1] = m12;
		dc.tr[2] = m21;
		dc.tr[3] = m22;
		dc.tr[4] = dx;
		dc.tr[5] = dy;
	}

	@Override
	public int createBrushIndirect(int handle, EmfBrush brush) {
		// A negative handle asks for a new one from generateHandle, so these create calls never
		// store over a stock entry; a non-negative handle replaces whatever it mapped to.
		if (handle < 0) {
			handle = generateHandle();
		}
		gobjects.put(handle, brush);
		return handle;
	}

	@Override
	public int createPen(int handle, EmfPen pen) {
		if (handle < 0) {
			handle = generateHandle();
		}
		gobjects.put(handle, pen);
		return handle;
	}

	@Override
	public int extCreatePen(int handle, EmfPen pen) {
		return createPen(handle, pen);
	}

	@Override
	public int extCreateFontIndirectW(int handle, EmfFont font) {
		if (handle < 0) {
			handle = generateHandle();
		}
		gobjects.put(handle, font);
		return handle;
	}

	@Override
	public void selectObject(int handle) {
		DeviceContext dc = stackDc.get(stackDc.size() - 1);
		// The type of the stored object decides which slot of the current context takes the
		// handle; a handle mapped to none of these types leaves the context unchanged.
		Object obj = gobjects.get(handle);
		if (obj instanceof EmfBrush) {
			dc.ihBrush = handle;
		} else if (obj instanceof EmfPen) {
			dc.ihPen = handle;
		} else if (obj instanceof EmfFont) {
			dc.ihFont = handle;
		} else if (obj instanceof EmfRegion) {
			dc.ihRegion = handle;
		} else if (obj instanceof int[]) {
			dc.ihPalette = handle;
		}
	}

	@Override
	public void deleteObject(int handle) {
		gobjects.remove(handle);
	}

	@Override
	public void fillPath(int left, int top, int right, int bottom) {
		// The bounds are not used; whatever path is current gets filled, then a new path is
		// started.
		fill();
		gc.beginPath();
	}

	@Override
	public void strokePath(int left, int top, int right, int bottom) {
		stroke();
		gc.beginPath();
	}

	@Override
	public void gradientFill(int[] bounds, int[] vertices, int[] colors, int[] mapIndices, int mode) {
		// Both map indices must name a vertex pair and a colour, or the record is dropped before
		// anything is drawn.
		if (mapIndices == null || mapIndices.length < 2 || !isGradientIndex(mapIndices[0], vertices, colors)
				|| !isGradientIndex(mapIndices[1], vertices, colors)) {
			return;
		}
		float[] vxy = transformPoints(vertices);
		// Vertices are flat x,y pairs, so vertex index 1 starts at offset 2 in the transformed
		// array.
		int start = mapIndices[0] * 2;
		int end = mapIndices[1] * 2;
		float x1 = vxy[start];
		float y1 = vxy[start + 1];
		float x2 = vxy[end];
		float y2 = vxy[end + 1];
		int c1 = colors[mapIndices[0]];
		int c2 = colors[mapIndices[1]];
		gc.beginPath();
		// The rectangle between the two mapped vertices becomes the path that fillLinearGradient
		// paints.
		gc.rect(x1, y1, x2 - x1, y2 - y1);
		if (mode == 0) {
			// Horizontal gradient
			gc.fillLinearGradient(c1, x1, y1, c2, x2, y1);
		} else if (mode == 1) {
			// Vertical gradient
			gc.fillLinearGradient(c1, x1, y1, c2, x1, y2);
		}
	}

	private static boolean isGradientIndex(int index, int[] vertices, int[] colors) {
		// vertices holds two ints per vertex, so the index is checked against half its length.
		return index >= 0 && index < colors.length && index < vertices.length / 2;
	}

	@Override
	public void strokeAndFillPath(int left, int top, int right, int bottom) {
		fill();
		stroke();
		gc.beginPath();
	}

	@Override
	public void selectClipPath(int mode) {
		// Only mode 1 turns the current path into a clip; other modes leave the path and clip as
		// they are.
		if (mode == 1) {
			gc.clip();
			gc.beginPath();
		}
	}

	@Override
	public void intersectClipRect(int left, int top, int right, int bottom) {

	}

	@Override
	public void extSelectClipRgn(int mode, int[] bounds, int[] rects) {
		if (mode == 1) {
			if (rects != null && rects.length > 0) {
				gc.beginPath();
				// rects holds left, top, right, bottom quadruples; the bound rects.length - 3
				// means a trailing group of fewer than four ints is ignored.
				for (int i = 0; i < rects.length - 3; i += 4) {
					gc.rect(rects[i], rects[i + 1], rects[i + 2] - rects[i], rects[i + 3] - rects[i + 1]);
				}
				gc.clip();
				gc.beginPath();
			}
		}
	}

	@Override
	public void bitBlt(int[] bounds, int[] dest, int[] destSize, int rop, int[] src, float[] srcTransform, int bkColor, int usage,
			byte[] imageData) {
		switch (rop) {
			case 0x00AA0029:
				// leaves the destination unchanged
				break;
			default:
				gc.save();
				try {

					// Device mapping first, then the record's own transform, with the translation
					// shifted by dest minus src so that source coordinates land on the
					// destination.
					DeviceContext dc = stackDc.get(stackDc.size() - 1);
					float[] tr = Transformation.create(dc.window, dc.viewPort);
					tr = Transformation.compose(tr, dc.tr, new float[6]);
					gc.transform(tr[0], tr[1], tr[2], tr[3], tr[4], tr[5]);
					gc.transform(srcTransform[0], srcTransform[1], srcTransform[2], srcTransform[3], srcTransform[4]
							+ dest[0] - src[0], srcTransform[5] + dest[1] - src[1]);
					// Without image data the destination box is filled with the current brush
					// instead of drawing an image.
					if (imageData.length == 0) {
						gc.beginPath();
						gc.rect(src[0], src[1], destSize[0], destSize[1]);
						fill();
						gc.beginPath();
					} else {
						// The image is declared under a fresh id before Gc draws it; a failed
						// declaration is printed and drawing goes ahead with that id.
						String id = generateImageId();
						try {
							imageDeclarer.declareImage(id, new ByteArrayInputStream(imageData));
						} catch (IOException e) {
							e.printStackTrace();
						}
						gc.beginPath();
						gc.rect(src[0], src[1], destSize[0], destSize[1]);
						gc.clip();
						gc.beginPath();
						// The clip set just before bounds the image to the destSize box at the
						// source origin.
						gc.image(id, 0f, 0f, 0, 0, destSize[0], destSize[1], 0);
					}
				} finally {
					gc.restore();
				}
		}
	}

	@Override
	public void stretchDiBits(int[] bounds, int[] dest, int[] dsize, int rop, int[] src, int[] ssize, int colorUsage, byte[] imageData) {
		switch (rop) {
			case 0x00AA0029:
				// leaves the destination unchanged
				break;
			default:
				gc.save();
				try {

					DeviceContext dc = stackDc.get(stackDc.size() - 1);
					float[] tr = Transformation.create(dc.window, dc.viewPort);
					tr = Transformation.compose(tr, dc.tr, new float[6]);
					gc.transform(tr[0], tr[1], tr[2], tr[3], tr[4], tr[5]);
					// Maps the source rectangle onto the destination rectangle: a 10 by 10 source
					// at (0,0) drawn into 20 by 20 at (100,100) scales by 2 and offsets by 100.
					float[] tr2 = Transformation.create(new float[] { src[0], src[1], src[0] + ssize[0], src[1] + ssize[1] }, new float[] {
							dest[0], dest[1], dest[0] + dsize[0], dest[1] + dsize[1] });
					gc.transform(tr2[0], tr2[1], tr2[2], tr2[3], tr2[4], tr2[5]);
					// As in bitBlt, empty image data paints the source box with the current brush.
					if (imageData.length == 0) {
						gc.beginPath();
						gc.rect(src[0], src[1], ssize[0], ssize[1]);
						fill();
						gc.beginPath();
					} else {
						String id = generateImageId();
						try {
							imageDeclarer.declareImage(id, new ByteArrayInputStream(imageData));
						} catch (IOException e) {
							e.printStackTrace();
						}
						gc.beginPath();
						// After tr2, coordinates are in source pixels, so the clip is the source rectangle.
						gc.rect(src[0], src[1], ssize[0], ssize[1]);
						gc.clip();
						gc.beginPath();
						gc.image(id, 0f, 0f, 0, 0);
					}
				} finally {
					gc.restore();
				}
		}
	}

	@Override
	public void alphaBlend(int left, int top, int width, int height, float opacity, float[] transformation, byte[] imageData) {
		log.finest("Not implemented: alphaBlend");
	}

	@Override
	public void setBkMode(boolean transparent) {
		stackDc.get(stackDc.size() - 1).transparent = transparent;
	}

	@Override
	public void setBkColor(int color) {
		log.finest("Not implemented: setBkColor " + color);
	}

	@Override
	public void setMapMode(int mapMode) {
		switch (mapMode) {
			case 1:
				log.finest("Not implemented: setMapMode(MM_TEXT)");
				break;
			case 2:
				log.finest("Not implemented: setMapMode(MM_LOMETRIC)");
				break;
			case 3:
				log.finest("Not implemented: setMapMode(MM_HIMETRIC)");
				break;
			case 4:
				log.finest("Not implemented: setMapMode(MM_LOENGLISH)");
				break;
			case 5:
				log.finest("Not implemented: setMapMode(MM_HIENGLISH)");
				break;
			case 6:
				log.finest("Not implemented: setMapMode(MM_TWIPS)");
				break;
			case 7:
				log.finest("Not implemented: setMapMode(MM_ISOTROPIC)");
				break;
			case 8:
				log.finest("Not implemented: setMapMode(MM_ANISOTROPIC)");
				break;
			default:
				break;
		}

	}

	@Override
	public void setPolyFillMode(int mode) {
		// Stored for every later fill, not in the device context, so saveDc and restoreDc do not
		// save or restore it.
		polyFillMode = mode;
	}

	@Override
	public void record(byte[] data, int recordType, int stride, int params) {
		// Records with no dedicated callback arrive here and are only logged at the finest level.
		log.finest("Unknown recordtype:  " + recordType);

	}

	@Override
	public void setBrushOrgEx(int x, int y) {
		log.finest("Not implemented: setBrushOrgEx");
	}

	@Override
	public void setStretchBltMode(int bltMode) {
		log.finest("Not implemented: setStretchBltMode");
	}

	@Override
	public void selectPalette(int param) {
		log.finest("Not implemented: selectPalette");
	}

	@Override
	public void createPalette(int d1, int d2, int[] p) {
		log.finest("Not implemented: createPalette");
	}

	@Override
	public void realizePalette() {
		log.finest("Not implemented: realizePalette");
	}

	@Override
	public void setMiterLimit(int limit) {
		log.finest("Not implemented: setMiterLimit");
	}

	@Override
	public void comment(byte[] data, int dataSize, int commentType) {
		log.finest("Not implemented: comment");
	}

}
