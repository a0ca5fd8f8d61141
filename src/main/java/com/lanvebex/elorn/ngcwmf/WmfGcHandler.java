/*
 * Turns WMF records into calls on a Gc wrapped in AbsoluteGc. Shapes become paths filled with the
 * current brush and stroked with the current pen, text records become Gc.text calls, and bitmap
 * transfers declare the image through the ImageDeclarer and draw it under a source-to-destination
 * transform. Pen, brush, font, text settings, current position and the window and viewport
 * rectangles live in a stack of DeviceContext whose last entry the records read and change; saveDc
 * and restoreDc push and pop it in step with gc.save and gc.restore. Extent and map-mode changes
 * recompute dpiX and dpiY, and the six window and viewport records rebuild the Gc transform from
 * the two rectangles. handleHeader must run before any object record because it creates the object
 * table, and its gc.save is closed by eof.
 */
package com.lanvebex.elorn.ngcwmf;

import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.TextAttrs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Wmf interpreter that outputs primitives to {@link Gc}
 */
public class WmfGcHandler implements WmfHandler {
	static final float POINT_TWIPS = 20;
	static final float INCH_POINT  = 72;
	static final float DEFAULT_DPI = 96;
	/**
	 * 20 twips per point times 72 points per inch gives 1440, the twipsPerInch used until a
	 * placeable header replaces it.
	 */
	static final float DEFAULT_INCH_TWIPS = POINT_TWIPS * INCH_POINT;
	
	// map modes
	static final int MM_TEXT = 1;
	/**
	 * resetDpiRatio treats MM_ISOTROPIC and MM_ANISOTROPIC alike; it logs any other mode except
	 * MM_TEXT and then computes it as MM_TEXT.
	 */
	static final int MM_LOMETRIC = 2;
	static final int MM_HIMETRIC = 3;
	static final int MM_LOENGLISH = 4;
	static final int MM_HIENGLISH = 5;
	static final int MM_TWIPS = 6;
	static final int MM_ISOTROPIC = 7;
	static final int MM_ANISOTROPIC = 8;
	
	/**
	 * Stored as left, top, right, bottom. initializeDimensions and handlePlaceable make it the
	 * very viewPort array of the current context, not a copy, so later edits to that array show
	 * through here.
	 */
	public float[] bounds = Geometry.setNullRectangle(new float[4]);
	
	/**
	 * Every drawing call in this class goes through this wrapper around the caller's Gc.
	 */
	final AbsoluteGc gc;
	final ImageDeclarer ic;
	
	/**
	 * Holds the state that saveDc and restoreDc push and pop. window and viewPort are rectangles
	 * as left, top, right, bottom, so an extent is right minus left; for example, {0, 0, 100, 100}
	 * has width 100.
	 */
	class DeviceContext {
		GraphicalObject.Pen pen;
		GraphicalObject.Brush brush;
		GraphicalObject.Region region;
		GraphicalObject.Font font;
		GraphicalObject.Palette palette; 
		String imageId = null;
		int textColor = 0; // Black
		int textAlignment = 0; // left, top
		/**
		 * Current position: set by moveToEx, then used and advanced by lineTo.
		 */
		int x = 0, y = 0; 
		float[] window;
		float[] viewPort;
		public boolean transparent = false;
		
		/**
		 * Starts with a new default pen, brush and font, no region or palette, and equal
		 * 100-by-100 window and viewport rectangles, which initializeDimensions or handlePlaceable
		 * replace when called.
		 */
		DeviceContext() {
			pen = new GraphicalObject.Pen();
			brush = new GraphicalObject.Brush();
			region = null;
			font = new GraphicalObject.Font();
			palette = null;
			window = new float[] {0, 0, 100, 100};
			viewPort = new float[] {0, 0, 100, 100};
		}
		
		/**
		 * Pen, brush, region and font objects are shared with the source. window and viewPort get
		 * fresh arrays, so extent and origin changes made after saveDc leave the saved context
		 * intact.
		 */
		DeviceContext(DeviceContext dc) {
			pen = dc.pen;
			brush = dc.brush;
			region = dc.region;
			font = dc.font;
			textColor = dc.textColor;
			textAlignment = dc.textAlignment;
			window = WmfGcHandler.copy(dc.window);
			viewPort = WmfGcHandler.copy(dc.viewPort);
			transparent = dc.transparent;
			x = dc.x;
			y = dc.y;
		}
	}
	
	/**
	 * Its last element is the current context; the constructor pushes the first one.
	 */
	List<DeviceContext> stackDc = new ArrayList<DeviceContext>();
	
	/**
	 * Stays null until handleHeader allocates it, so the create, select and delete methods need
	 * the header record first.
	 */
	WmfTable<GraphicalObject> gobjects = null;
	
	int imageCount = 0;
	static float[] copy(float[] array) { return Arrays.copyOf(array, array.length); }
	/**
	 * Widens point lists to floats for PathBuilder.
	 */
	static float[] toFloats(int... ints) { 
		float[] floats = new float[ints.length]; 
		for (int i = 0; i < floats.length; i++) floats[i] = ints[i]; 
		return floats;
	}
	
	/**
	 * @param gc The target gc
	 * @param ic The image declarer for loaded image
	 */
	public WmfGcHandler(Gc gc, ImageDeclarer ic) {
		this.gc = new AbsoluteGc(gc);
		this.ic = ic;
		stackDc.add(new DeviceContext());
	}
	
	DeviceContext currentDc() {
		return Utils.peek(stackDc);
	}
	
	/**
	 * imageCount is incremented before use, so ids run image1, image2, and so on.
	 */
	String generateImageId() { return "image" + (++imageCount); }
	
	/**
	 * initializeDimensions sets these from the frame size and handlePlaceable sets them back to 1;
	 * resetDpiRatio multiplies them into dpiX and dpiY.
	 */
	float globalXRatio = 1.0f,
	      globalYRatio = 1.0f;
	
	/**
	 * Units per inch of the record coordinates; handlePlaceable replaces it with the header's inch
	 * value.
	 */
	float twipsPerInch = DEFAULT_INCH_TWIPS;
	
	/**
	 * Zero until resetDpiRatio first runs. Origin changes skip the recomputation because they
	 * leave both extents unchanged.
	 */
	float dpiX = 0, 
	      dpiY = 0;
	
	int mapMode = MM_TEXT;
	
	/**
	 * Only the map mode, twipsPerInch, the global ratios and, for the isotropic modes, the current
	 * window and viewport extents enter the result. The math is float, so a zero window extent
	 * gives an infinite or NaN value rather than an exception.
	 */
	void resetDpiRatio() {
		DeviceContext dc = currentDc();
		switch (mapMode) {
		case MM_ISOTROPIC:
		case MM_ANISOTROPIC:
			// ISOTROPIC/ANISOTROPIC direct mapping
			float ratio = 810f / twipsPerInch;
			// ratio is declared in this case but also assigned in the default branch, since all
			// cases of a switch share one scope.
			float xRatio = ratio * globalXRatio;
			float yRatio = ratio * globalYRatio;
			// dpi per unit in x direction
			dpiX = (dc.viewPort[2] - dc.viewPort[0]) * xRatio / (dc.window[2] - dc.window[0]);
			// dpi per unit in y direction
			dpiY = (dc.viewPort[3] - dc.viewPort[1]) * yRatio / (dc.window[3] - dc.window[1]);
			break;
		default:
			if (mapMode != MM_TEXT) {
				WmfLogger.log(WmfLogger.UNSUPPORTED, "WmfGcHandler: caution mapMode %d not supported, using default MM_TEXT\n", mapMode);
			}
			// With the default 1440 twips per inch and ratios of 1, this is 96 * 20 / 1440 ≈
			// 1.333, so dpiX = dpiY ≈ 1.333.
			ratio = DEFAULT_DPI * POINT_TWIPS / twipsPerInch;
			dpiX = ratio * globalXRatio;
			dpiY = ratio * globalYRatio;
		}
	}
	
	/**
	 * Sets the global ratios and both extents while keeping the origins, then recomputes dpi. For
	 * example, windowWidth 1440 and viewWidth 96 give 1440 * 96 / 72 / 20 / 96 = 1 for
	 * globalXRatio, while a zero view size gives an infinite ratio.
	 */
	public void initializeDimensions(int windowWidth, int windowHeight, int viewWidth, int viewHeight) {
		DeviceContext dc = currentDc();
		globalXRatio = windowWidth * DEFAULT_DPI / INCH_POINT / POINT_TWIPS / viewWidth;
		globalYRatio = windowHeight * DEFAULT_DPI / INCH_POINT / POINT_TWIPS / viewHeight;
		dc.viewPort[2] = dc.viewPort[0] + viewWidth;
		dc.viewPort[3] = dc.viewPort[1] + viewHeight;
		dc.window[2] = dc.window[0] + windowWidth;
		dc.window[3] = dc.window[1] + windowHeight;
		resetDpiRatio();
		bounds = dc.viewPort;
	}

	/**
	 * Takes the header's units per inch as twipsPerInch and resets both global ratios to 1, then
	 * recomputes dpiX and dpiY.
	 */
	@Override
	public void handlePlaceable(int key, int handle, int left, int top, int right,
			int bottom, int inch, int checksum) {
		DeviceContext dc = currentDc();
		twipsPerInch = inch;
		globalXRatio = 1; globalYRatio = 1;
		// Both ratios are 1 here, so the viewport becomes exactly the header's left, top, right
		// and bottom.
		float xRatio = globalXRatio;
		float yRatio = globalYRatio;
		dc.viewPort[0] = left * xRatio;
		dc.viewPort[1] = top * yRatio;
		dc.viewPort[2] = right * xRatio;
		dc.viewPort[3] = bottom * yRatio;
		bounds = dc.viewPort;
		// Runs after the viewport is set, so the isotropic modes use the new extents. In MM_TEXT,
		// an inch value of 576 gives 96 * 20 / 576 ≈ 3.333.
		resetDpiRatio();
	}

	@Override
	public void deleteObject(int objectHandle) {
		gobjects.delete(objectHandle);
	}

	@Override
	public void selectObject(int objectHandle) {
		// A handle with no entry is ignored; otherwise the object is handed the current context.
		GraphicalObject object = gobjects.get(objectHandle);
		if (object != null) object.select(currentDc());
	}
	
	/**
	 * Creates a fresh table, dropping objects from any earlier header. A count read as -1 becomes
	 * -1 & 0xFFFF = 65535 slots.
	 */
	@Override
	public void handleHeader(int type, int hSize, int version, int size,
			int objectCount, int maxRecord, int members) {
		// the header stores the object count as an unsigned 16-bit value
		gobjects = new WmfTable<GraphicalObject>(new GraphicalObject[objectCount & 0xFFFF], false);
		// Paired with the gc.restore in eof.
		gc.save();
	}

	@Override
	public void eof() {
		gc.restore();
	}

	@Override
	public void setMapMode(int mapMode) {
		// dpi depends on the mode, so it is recomputed at once.
		this.mapMode = mapMode;
		resetDpiRatio();
	}

	@Override
	public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
		// Scales the extent and keeps the origin: a width of 100 with 3/2 becomes 150. A zero
		// denominator gives an infinite float width instead of throwing.
		DeviceContext dc = currentDc();
		float w = dc.window[2] - dc.window[0];
		float h = dc.window[3] - dc.window[1];
		float newW = w * xNum / xDenom;
		float newH = h * yNum / yDenom;
		dc.window[2] = dc.window[0] + newW;
		dc.window[3] = dc.window[1] + newH;
		resetDpiRatio();
		// The Gc transform is rebuilt from the whole window and viewport after each such record,
		// not adjusted step by step.
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	@Override
	public void scaleViewportExtEx(int xNum, int xDenom, int yNum, int yDenom) {
		// Same as scaleWindowExtEx but on the viewport; for example, a height of 100 with 1/4
		// becomes 25.
		DeviceContext dc = currentDc();
		float w = dc.viewPort[2] - dc.viewPort[0];
		float h = dc.viewPort[3] - dc.viewPort[1];
		float newW = w * xNum / xDenom;
		float newH = h * yNum / yDenom;
		dc.viewPort[2] = dc.viewPort[0] + newW;
		dc.viewPort[3] = dc.viewPort[1] + newH;
		resetDpiRatio();
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	@Override
	public void setWindowOrgEx(int x, int y) {
		// Moves the origin and keeps the size: {0, 0, 100, 100} with (10, 20) becomes {10, 20,
		// 110, 120}.
		DeviceContext dc = currentDc();
		float w = dc.window[2] - dc.window[0];
		float h = dc.window[3] - dc.window[1];
		dc.window[0] = x;
		dc.window[1] = y;
		dc.window[2] = x + w;
		dc.window[3] = y + h;
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	@Override
	public void setWindowExtEx(int width, int height) {
		// Keeps the origin and sets right and bottom from it.
		DeviceContext dc = currentDc();
		dc.window[2] = dc.window[0] + width;
		dc.window[3] = dc.window[1] + height;
		resetDpiRatio();
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	@Override
	public void setViewPortOrgEx(int x, int y) {
		// Viewport counterpart of setWindowOrgEx, keeping width and height.
		DeviceContext dc = currentDc();
		float w = dc.viewPort[2] - dc.viewPort[0];
		float h = dc.viewPort[3] - dc.viewPort[1];
		dc.viewPort[0] = x;
		dc.viewPort[1] = y;
		dc.viewPort[2] = x + w;
		dc.viewPort[3] = y + h;
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	@Override
	public void setViewPortExtEx(int width, int height) {
		DeviceContext dc = currentDc();
		dc.viewPort[2] = dc.viewPort[0] + width;
		dc.viewPort[3] = dc.viewPort[1] + height;
		resetDpiRatio();
		float[] m = Transformation.create(dc.window, dc.viewPort);
		gc.resetTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}
	
	@Override
	public void setBkMode(boolean transparent) {
		currentDc().transparent = transparent;
	}

	@Override
	public void setTextAlignment(int mode) {
		currentDc().textAlignment = mode;
	}

	@Override
	public void setTextColor(int color) {
		currentDc().textColor = color;
	}

	@Override
	public void saveDc() {
		// The context copy and gc.save are pushed together, so restoreDc can pop one of each per
		// level.
		stackDc.add(new DeviceContext(currentDc()));
		gc.save();
	}

	@Override
	public void restoreDc(int save) {
		// A positive value is an absolute depth and is turned into a relative count. With four
		// contexts, restoreDc(2) becomes restoreDc(-2), which pops two and leaves two; zero pops
		// nothing.
		if (save > 0) {
			restoreDc(save - stackDc.size());
		} else {
			// Each level undoes one gc.save together with its context.
			while(save < 0) {
				gc.restore();
				Utils.pop(stackDc);
				save ++;
			}
		}
		// The context now on top may have other extents, so dpi is recomputed.
		resetDpiRatio();
	}
	
    protected void paint() {
    	// Filling first puts the outline on top of the filled area.
    	fill();
    	stroke();
	}

	/**
	 * Nothing is filled when the current brush reports itself null; stroke likewise skips a null
	 * pen.
	 */
	protected void fill() {
		GraphicalObject.Brush brush = currentDc().brush;
		if (!brush.isNull())
			gc.fill(brush.color);
	}

	protected void stroke() {
		GraphicalObject.Pen pen = currentDc().pen;
		if (!pen.isNull()) gc.stroke(pen.color, pen.attrs);
	}
	
	@Override
	public void moveToEx(int x, int y) {
		// Only moves the current position; nothing is drawn.
		DeviceContext dc = currentDc();
		dc.x = x; dc.y = y;
	}

	@Override
	public void lineTo(int x, int y) {
		// Draws a single segment from the current position and then advances it, so consecutive
		// calls chain into a line. The segment is stroked, never filled.
		DeviceContext dc = currentDc();
		gc.beginPath();
		gc.moveTo(dc.x, dc.y);
		gc.lineTo(x, y);
		dc.x = x; dc.y = y;
		stroke();
	}

	@Override
	public void rectangle(int left, int top, int right, int bottom) {
		// Converts corners to origin and size: (10, 10, 30, 20) gives a 20 by 10 rectangle at (10,
		// 10).
		gc.beginPath();
		gc.rect(left, top, right-left, bottom-top);
		paint();
	}

	@Override
	public void roundedRectangle(int left, int top, int right, int bottom, int radiusX,
			int radiusY) {
		gc.beginPath();
		// The record's corner sizes are halved before use, so radiusX 10 becomes 5.0.
		PathBuilder.roundedRectangle(gc, left, top, right-left, bottom-top, radiusX/2f, radiusY/2f);
		paint();
	}

	@Override
	public void polygon(int... points) {
		// The flat coordinate list is widened to floats, drawn as a polyline, and closed before
		// fill and stroke.
		gc.beginPath();
		PathBuilder.polyline(gc, toFloats(points));
		gc.closePath();
		paint();
	}

	@Override
	public void polyPolygon(int[]... polygons) {
		// Each polygon gets its own path and paint, so one cannot cut a hole in another.
		for (int[] points: polygons) polygon(points);
	}

	@Override
	public void polyline(int... polygons) {
		// Open path, stroked only.
		gc.beginPath();
		PathBuilder.polyline(gc, toFloats(polygons));
		stroke();
	}

	@Override
	public void ellipse(int left, int top, int right, int bottom) {
		// The ellipse fills the bounding box given by the corners.
		gc.beginPath();
		PathBuilder.ellipse(gc, left, top, right-left, bottom-top);
		paint();
	}

	/**
	 * Records without a dedicated callback arrive here and are dropped.
	 */
	@Override
	public void unimplementedRecord(int type, byte[] data) {
	}

	@Override
	public void extTextOut(int[] reference, int options, int[] dx, byte[] text, int[] clipRect) {
		// Bytes are decoded with the charset of the current font.
		DeviceContext dc = currentDc();
		String string = dc.font.charset.decode(ByteBuffer.wrap(text)).toString();
		// Empty text, or text starting with a control character, draws nothing.
		if (string.length() <= 0 || Character.isISOControl(string.charAt(0))) return;

		TextAttrs attrs = dc.font.getTextAttrs(this);
		int xAlign = 0;
		// Maps alignment bits to Gc.text codes: mode & 6 equal to 6 gives xAlign 1, bit 2 alone
		// gives 2, and anything else gives 0. For example, mode 6 gives 1 and mode 2 gives 2.
		if ((dc.textAlignment & 6) == 6) xAlign = 1;
		else if ((dc.textAlignment & 2) == 2) xAlign = 2;
		int yAlign = 0;
		// Likewise, 0x18 gives yAlign 3 and bit 8 without 0x10 gives 2; mode 0 leaves both at 0.
		if ((dc.textAlignment & 0x18) == 0x18) yAlign = 3; 
		else if ((dc.textAlignment & 8) == 8) yAlign = 2;
		// The translation to the reference point stays between save and restore, so it does not
		// leak into later records.
		gc.save();
		gc.translate(reference[0], reference[1]);
		gc.text(string, 0, 0, dc.textColor, xAlign, yAlign, 0, attrs);
		gc.restore();
	}

	@Override
	public void textOut(int[] reference, byte[] text) {
		// Plain text output is extTextOut with no options, spacing or clip rectangle.
		extTextOut(reference, 0, null, text, null);
	}

	@Override
	public void arcTo(int left, int top, int right, int bottom,	int xRadStart,
			int yRadStart, int xRadEnd, int yRadEnd) {
		// Centre and radii come from the bounding box; for example, (0, 0, 100, 100) gives centre
		// (50, 50) and radii 50.
		float x = (left + right) / 2f;
		float y = (top + bottom) / 2f;
		float rx = (right-left) / 2f;
		float ry = (bottom-top) / 2f;
		// parametric angles of the ellipse, as Gc.arc takes them
		float xStart = (xRadStart - x) / rx;
		float yStart = (yRadStart - y) / ry;
		float xEnd = (xRadEnd - x) / rx;
		float yEnd = (yRadEnd - y) / ry;
        // In that box, a start radial at (100, 50) maps to (1, 0) and angle 0, and an end at (50,
        // 0) maps to (0, -1) and angle -π/2.
        float start =  (float)Math.atan2(yStart, xStart);
        float end =  (float)Math.atan2(yEnd, xEnd);
        // A WMF arc runs counter-clockwise on the page: a sweep in [-2π, 0), where equal radials
        // give -2π, the whole ellipse.
        float extent = end - start;
        // A non-negative difference wraps down by 2π. An end at (50, 100) gives π/2 - 0, so the
        // extent becomes -3π/2, while the previous example keeps -π/2.
        if (extent >= 0) extent -= (float)Math.PI*2;
		gc.beginPath();
		gc.arc(x, y, rx, ry, start, extent);
		stroke();
	}
	
	/**
	 * Converts the record's bitmap bytes through WmfReader.writeBitmap and declares the result
	 * under a new id. On IOException it logs and returns null, and callers then skip drawing the
	 * image.
	 */
	public String loadCompatibleBitmap(boolean dib, byte[] bytes) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			WmfReader.writeBitmap(dib, new ByteArrayInputStream(bytes), stream, bytes.length);
			// The id is generated only after the conversion succeeds, so failed loads use up no
			// number.
			String imageId = generateImageId();		
			ic.declareImage(imageId, new ByteArrayInputStream(stream.toByteArray()));
			return imageId;
		} catch (IOException e) {
			WmfLogger.log(WmfLogger.ERROR, "WmfGcHandler: failed to load picture from WMF: %s.\n", e.getMessage());
			return null;
		}
	}

	/**
	 * Draws in source coordinates, since the caller has already set the source-to-destination
	 * transform. Copy, OR and AND sources all draw the image the same way, PATCOPY fills the width
	 * by height area with the current brush, DSTINVERT draws nothing, and other codes are logged.
	 */
	void bltRasterOperation(int raster, int height, int width, String imageId) {
		switch (raster) { 
		case 0x00CC0020: {// SRCCOPY copies the source pattern to the destination bitmap
			if (imageId != null) gc.image(imageId, 0, 0, 0, 0);
		} break;
		case 0x00F00021: { // PATCOPY copies the current brush into the destination bitmap
    		gc.beginPath(); gc.rect(0, 0, width, height); fill(); }
		break;
		case 0x00AA0029: // DSTINVERT reverses the destination bitmap
			break;
		case 0x00EE0086: // SRCPAINT combines pixels of the destination and source bitmaps, using the Boolean OR 
		case 0x008800C6: // SRCAND combines pixels of the destination and source bitmaps, using the Boolean AND
			if (imageId != null) gc.image(imageId, 0, 0, 0, 0);
		break;
		default: WmfLogger.log(WmfLogger.UNSUPPORTED, "WmfGcHandler: unsupported bit-block transfer raster operation %08X\n", raster);
		}
	}
	
	@Override
	public void bitBlt(boolean dib, int raster, int sy, int sx, int height, int width, int dy, int dx, byte[] bitmap) {
		// The image is declared before gc.save. The transform is applied between save and restore,
		// so it affects only this transfer.
		String imageId = (bitmap == null) ? null : loadCompatibleBitmap(dib, bitmap);
		
		gc.save();
		// Source and destination share width and height here, so the mapping only moves by dx - sx
		// and dy - sy.
		float[] m = Transformation.create(new float[] {sx, sy, sx + width, sy + height}, 
				new float[] {dx, dy, dx + width, dy + height});
		gc.transform(m[0], m[1], m[2], m[3], m[4], m[5]);
		bltRasterOperation(raster, height, width, imageId);
		gc.restore();
	}

	@Override
	public void stretchBlt(boolean dib, int raster, int usage, int sHeight, int sWidth,
			int sy, int sx, int dHeight, int dWidth, int dy, int dx,
			byte[] bitmap) {
		gc.save();

		String imageId = (bitmap == null) ? null : loadCompatibleBitmap(dib, bitmap);
		
		// Source and destination sizes may differ, so the mapping also scales: a 10 by 10 source
		// drawn into 20 by 40 stretches by 2 and 4.
		float[] m = Transformation.create(new float[] {sx, sy, sx + sWidth, sy + sHeight}, 
				new float[] {dx, dy, dx + dWidth, dy + dHeight});
		gc.transform(m[0], m[1], m[2], m[3], m[4], m[5]);
		// The source size is passed, so a PATCOPY fill covers the source rectangle, which the
		// transform maps onto the destination.
		bltRasterOperation(raster, sHeight, sWidth, imageId);
		gc.restore();
	}

	@Override
	public int createFontIndirect(int height, int width, int escapement,
			int orientation, int weight, boolean italic, boolean underline,
			boolean strikeOut, int charset, int outPrecision, int clipPrecision,
			int quality, int pitchAndFamily, String faceName) {
		// The returned handle is the one selectObject and deleteObject later take.
		return gobjects.add(new GraphicalObject.Font(height, width, escapement, orientation,
				weight, italic, underline, strikeOut, charset, outPrecision,
				clipPrecision, quality, pitchAndFamily, faceName));
	}

	@Override
	public int createBrushIndirect(int style, int color, int hatch) {
		return gobjects.add(new GraphicalObject.Brush(style, color, hatch));
	}

	@Override
	public int createPenIndirect(int style, int width, int color) {
		return gobjects.add(new GraphicalObject.Pen(style, width, color));
	}

	@Override
	public int createPalette(int color, int[] entries) {
		// not implemented
		WmfLogger.log(WmfLogger.UNINMPLETED, "WmfGcHandler.createPalette: not implemented\n");
		// A placeholder is still added, as in createRegion and createDibPatternBrush, so the
		// record gets a handle and later select or delete calls find an entry.
		return gobjects.add(GraphicalObject.DUMMY);
	}

	@Override
	public int createRegion(int reserved, int rhSize, int regionSize,
			int scanCount, int[] scanSize, int[] rects) {
		// not implemented
		WmfLogger.log(WmfLogger.UNINMPLETED, "WmfGcHandler.createRegion: not implemented\n");
		return gobjects.add(GraphicalObject.DUMMY);
	}

	@Override
	public int createDibPatternBrush(int byteCount, int argument, byte[] indexPDIB) {
		// not implemented
		WmfLogger.log(WmfLogger.UNINMPLETED, "WmfGcHandler.createDibPatternBrush: not implemented\n");
		return gobjects.add(GraphicalObject.DUMMY);
	}
}
