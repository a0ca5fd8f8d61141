/*
 * Declares one callback per EMF record kind: path building, world transform, object creation and
 * selection, painting, clipping, DC state, bitmaps, palettes, comments and text. Each create
 * method returns an int handle. modifyWorldTransform and gradientFill have default bodies; all
 * other methods are abstract.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

public abstract interface EmfHandler
{

  public abstract void header(EmfHeader header);

  public abstract void eof(int[] nPalEntries);

  public abstract void beginPath();

  public abstract void endPath();

  public abstract void abortPath();

  public abstract void closeFigure();

  public abstract void moveToEx(int x, int y);

  public abstract void lineTo(int x, int y);

  public abstract void rectangle(int left, int top, int right, int bottom);

  public abstract void roundedRectangle(int left, int top, int right, int bottom, int ellipseWidth, int ellipseHeight);

  /**
   * true means counter-clockwise.
   */
  public abstract void setArcDirection(boolean ccw);

  public abstract void arcTo(int left, int top, int right, int bottom, int xStart, int yStart, int xEnd, int yEnd);

  /**
   * Only two modes are acted on: mode 4 passes the six values to setWorldTransform, and mode 1
   * passes the identity whatever the arguments are. Any other mode falls through with no call.
   */
  default void modifyWorldTransform(float a, float b, float c, float d, float e, float f, int iMode) {
    switch (iMode) {
    case 4: // MWT_SET
      setWorldTransform(a, b, c, d, e,f);break;
    case 1: // MWT_IDENTITY
      setWorldTransform(1, 0, 0, 1, 0, 0);break;
   };
  }

  public abstract void setWorldTransform(float a, float b, float c, float d, float e, float f);

  /**
   * The first argument is the requested handle index. Each create method returns an int handle,
   * which callers then pass to selectObject and deleteObject.
   */
  public abstract int createBrushIndirect(int ihBrush, EmfBrush brush);

  public abstract int createPen(int ihBrush, EmfPen pen);

  public abstract int extCreateFontIndirectW(int ihFont, EmfFont font);

  public abstract void selectObject(int ihObject);

  public abstract void deleteObject(int ihObject);

  public abstract void fillPath(int left, int top, int right, int bottom);

  public abstract void strokePath(int left, int top, int right, int bottom);

  /**
   * Does nothing by default, so an implementation that does not override it ignores gradient
   * records. rclBounds, pVertex, pColors and pMesh are flat int arrays.
   */
  public default void gradientFill(int[] rclBounds, int[] pVertex, int[] pColors, int[] pMesh, int dwMode) {

  }

  public abstract void setTextColor(int color);

  public abstract void setTextAlignment(int mode);

  public abstract void selectClipPath(int iMode);

  public abstract void saveDc();

  /**
   * iRelative counts back from the latest saved state; EmfGc passes -1.
   */
  public abstract void restoreDc(int iRelative);

  public abstract void bitBlt(int[] rclBounds, int[] pDest, int[] pDestSize, int dwRop, int[] pOffSrc,
      float[] pXFormSrc, int crBkColorSrc, int iUsageSrc, byte[] bmiSrc);

  public abstract void stretchDiBits(int[] rclBounds, int[] pDest, int[] pDestSize, int dwRop,
      int[] pSrcOffset, int[] pSrcSize, int iUsageSrc, byte[] bmiSrc);

  public abstract void alphaBlend(int left, int top, int right, int bottom, float globalAlpha, float[] pmxSrc, byte[] bmiSrc);

  public abstract void setBkMode(boolean transparent);

  public abstract void setViewPortExtEx(int x, int y);

  public abstract void setViewPortOrgEx(int xOrg, int yOrg);

  public abstract void setWindowOrgEx(int xOrg, int yOrg);

  public abstract void setMapMode(int iMode);

  public abstract void setWindowExtEx(int x, int y);

  public abstract void strokeAndFillPath(int left, int top, int right, int bottom);

  public abstract void setPolyFillMode(int iMode);

  public abstract void setBkColor(int color);

  /**
   * Points travel as a flat varargs list. The EmfWriter call of the same name in EmfGc passes x1,
   * y1, x2, y2, x, y.
   */
  public abstract void polygon16(int[] rclBounds, int... apts);
  
  public abstract void polyline16(int[] rclBounds, int... apts);
  
  public abstract void polyBezier16(int[] rclBounds, int... apts);
  
  public abstract void polyBezierTo16(int[] rclBounds, int... apts);
  
  public abstract void polyBezierTo(int[] rclBounds, int... apts);

  /**
   * Raw record bytes from startIndex for size bytes, tagged with the given record type.
   */
  public abstract void record(byte[] record, int startIndex, int size, int type);
  
  public abstract void setBrushOrgEx(int x, int y);
  
  public abstract void setStretchBltMode(int iStrMode);
  
  public abstract void intersectClipRect(int left, int top, int right, int bottom);
  
  public abstract void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom);
  
  public abstract void ellipse(int left, int top, int right, int bottom);
  
  public abstract void selectPalette(int ihPal);
  
  public abstract void createPalette(int ihPal, int iVersion, int[] pPE);
  
  public abstract void realizePalette();

  public abstract void setMiterLimit(int eMiterLimit);  
  
  public abstract void comment(byte[] bytes, int startIndex, int size); 
  
  public abstract void extSelectClipRgn(int iMode, int[] rcl, int[] rgn);
  
  public abstract int extCreatePen(int ihPen, EmfPen pen);
  
  /**
   * iGraphicsMode 2 is GM_ADVANCED in EmfGc's call. point is the reference point, and spacing may
   * be empty.
   */
  public abstract void extTextOut(int[]bounds, int iGraphicsMode, float[] exScale, int[]point, int rOptions, int[] rcl, String string, int[] spacing);
}
