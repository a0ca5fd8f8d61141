/*
 * Implements every WmfHandler callback as a no-op, so a subclass can override only the records it
 * needs. Drawing and state callbacks do nothing. Each create method returns 0 without tracking any
 * object, so a caller driving this adapter gets index 0 back for every font, brush, pen, palette,
 * region and pattern brush it creates.
 */
package com.lanvebex.elorn.ngcwmf;

/**
 * Not abstract, so it can also be instantiated directly to consume a metafile while discarding
 * every record.
 */
public class WmfAdapter implements WmfHandler {

  /**
   * Nothing is stored, so an override that needs the bounds or the inch value must keep them
   * itself.
   */
  @Override
  public void handlePlaceable(int key, int hwmf,
                              int left, int top, int right, int bottom,
                              int inch, int checksum) {
  }

  /**
   * Header fields, numberOfObjects included, are discarded; an override that keeps an object table
   * has to size it here, as WmfDebugger.handleHeader does.
   */
  @Override
  public void handleHeader(int type, int headerSize,
                           int version, int size, int numberOfObjects, int maxRecord,
                           int reserved) {
  }

  @Override
  public void eof() {
  }

  @Override
  public void bitBlt(boolean dib,
                     int rasterOp,
                     int srcY, int srcX, int srcHeight, int srcWidth,
                     int destY, int destX,
                     byte[] data) {
  }

  @Override
  public void stretchBlt(boolean dib,
                         int rasterOp, int colorUsage,
                         int srcHeight, int srcWidth, int srcY, int srcX,
                         int destHeight, int destWidth, int destY, int destX,
                         byte[] data) {
  }

  @Override
  public void arcTo(int left, int top, int right, int bottom, int startx, int starty, int endx, int endy) {
  }

  @Override
  public void saveDc() {
  }

  @Override
  public void restoreDc(int offset) {
  }

  @Override
  public void setMapMode(int mode) {
  }

  @Override
  public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
  }

  @Override
  public void scaleViewportExtEx(int xNum, int xDenom, int yNum, int yDenom) {
  }

  @Override
  public void setWindowOrgEx(int x, int y) {
  }

  @Override
  public void setWindowExtEx(int w, int h) {
  }

  @Override
  public void setViewPortOrgEx(int x, int y) {
  }

  @Override
  public void setViewPortExtEx(int w, int h) {
  }

  @Override
  public void setTextAlignment(int mode) {
  }

  @Override
  public void setTextColor(int colorRef) {
  }

  @Override
  public void moveToEx(int x, int y) {
  }

  @Override
  public void lineTo(int x, int y) {
  }

  @Override
  public void rectangle(int left, int top, int right, int bottom) {
  }

  @Override
  public void roundedRectangle(int left, int top, int right, int bottom, int width, int height) {
  }

  @Override
  public void polygon(int... points) {
  }

  @Override
  public void polyPolygon(int[]... polypoints) {
  }

  @Override
  public void polyline(int... points) {
  }

  @Override
  public void ellipse(int left, int top, int right, int bottom) {
  }

  @Override
  public void extTextOut(int[] xy, int options, int[] rectangle, byte[] raw, int[] dx) {
  }

  @Override
  public void setBkMode(boolean b) {
  }

  @Override
  public void textOut(int[] xy, byte[] raw) {
  }

  /**
   * Returns 0 because no object table exists here; later selectObject and deleteObject calls
   * receive whatever index the caller passes and ignore it too.
   */
  @Override
  public int createFontIndirect(int h,
                                int w,
                                int esc,
                                int orientation,
                                int weight,
                                boolean italic,
                                boolean underline,
                                boolean strikeOut,
                                int charset,
                                int outPrecision,
                                int clipPrecision,
                                int quality,
                                int pitchFamily,
                                String fontName) {
    return 0;
  }

  @Override
  public int createBrushIndirect(int style, int color, int hatch) {
    return 0;
  }

  @Override
  public int createPenIndirect(int style, int width, int color) {
    return 0;
  }

  @Override
  public int createPalette(int start, int[] palette) {
    return 0;
  }

  @Override
  public int createRegion(int rgnSize, int scanCount, int maxScan, int rectBound, int[] rects, int[] scans) {
    return 0;
  }

  @Override
  public int createDibPatternBrush(int brushStyle, int colorUsage, byte[] data) {
    return 0;
  }

  /**
   * The index is ignored, so deleting an index that was never created raises nothing here.
   */
  @Override
  public void deleteObject(int index) {
  }

  @Override
  public void selectObject(int index) {
  }

  /**
   * Receives a record's type and raw bytes and discards both, so overriding this is the only way a
   * subclass sees such records.
   */
  @Override
  public void unimplementedRecord(int type, byte[] data) {
  }

}
