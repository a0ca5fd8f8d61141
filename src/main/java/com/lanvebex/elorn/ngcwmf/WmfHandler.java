/*
 * Declares one callback per kind of WMF record: the placeable and standard headers and end of
 * file, bitmap transfers, coordinate-system and text attributes, drawing primitives, text output
 * and graphical objects. Each create method returns an int handle that deleteObject and
 * selectObject later take. Any record without a dedicated callback goes to unimplementedRecord
 * with its raw type and bytes.
 */
package com.lanvebex.elorn.ngcwmf;

/**
 * Generic Wmf record handler
 */
public interface WmfHandler {
	/**
	 * Handler of the placeable header
	 * @param inch to dpi for original coordinates, default is 1440 (twips per inch)
	 */
	void handlePlaceable(int key, int hMf, int left, int top, int right,	int bottom, int inch, int checksum);
	
	/**
	 * The header of the WMF
	 */
	void handleHeader(int type, int hSize, int version, int size, int count, int maxRecord, int members);
	

	/**
	 * Handle of the end of file of wmf.
	 */
	void eof();
	
	// Bitmaps
	void bitBlt(boolean dib, int raster, int sy, int sx, int height, int width, int dy, int dx, byte[] bitmap);
	/**
	 * Unlike bitBlt, the source and destination sizes are given separately, so an implementation
	 * may stretch.
	 */
	void stretchBlt(boolean dib, int raster, int usage, int sHeight, int sWidth, int sy, int sx, int dHeight, int dWidth, int dy, int dx, byte[] bitmap);
	
	// Drawing directives
	void arcTo(int left, int top, int right, int bottom, int xRadStart, int yRadStart, int xRadEnd, int yRadEnd);

	// Attributes and Transformations
	void saveDc();
	/**
	 * The index may be positive or negative. WmfGcHandler reads a positive value as a stack depth
	 * and a negative one as a number of levels to pop.
	 */
	void restoreDc(int index);
	void setMapMode(int mode);
	void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom);
	void scaleViewportExtEx(int xNum, int xDenom, int yNum, int yDenom);
	void setWindowOrgEx(int x, int y);
	void setWindowExtEx(int width, int height);
	void setViewPortOrgEx(int x, int y);
	void setViewPortExtEx(int width, int height);
	void setTextAlignment(int mode);
	void setTextColor(int color);
	
	// Drawing primitives
	void moveToEx(int x, int y);
	void lineTo(int x, int y);
	void rectangle(int left, int top, int right, int bottom);
	void roundedRectangle(int left, int top, int right, int bottom, int radiusX, int radiusY);
	/**
	 * Points come as one flat list of coordinates; polyPolygon takes one such list per polygon.
	 */
	void polygon(int... polygons);
	void polyPolygon(int[]... polygons);
	void polyline(int... polygons);
	void ellipse(int left, int top, int right, int bottom);

	// Text Directives
	void extTextOut(int[] reference, int options, int[] dx, byte[] text, int[] rect);
	void setBkMode(boolean transparent);
	void textOut(int[] reference, byte[] text);
	
	// Graphical objects
	int createFontIndirect(int height, int width, int escapement, int orientation, int weight, boolean italic, boolean underline, boolean strikeOut, int charset, int outPrecision, int clipPrecision, int quality, int pitchAndFamily, String faceName);
	int createBrushIndirect(int style, int color, int hatch);
	int createPenIndirect(int style, int width, int color);
	int createPalette(int color, int[] entries);
	int createRegion(int reserved, int rhSize, int regionSize, int scanCount, int[] scanSize, int[] rects);
	int createDibPatternBrush(int byteCount, int argument, byte[] indexPDIB);
	/**
	 * Handles are those returned by the create methods.
	 */
	void deleteObject(int objectHandle);
	void selectObject(int objectHandle);

	// Unimplemented
	void unimplementedRecord(int type, byte[] data);
}
