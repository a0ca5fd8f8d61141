/*
 * Logs each metafile callback as one readable line naming the record and its arguments, written to
 * an Appendable that defaults to System.err. It also keeps a WmfTable of object slots.
 * handleHeader creates the table, sized by the header's object count. Each create method adds the
 * next running number and prints and returns the index that add gives back, and deleteObject
 * removes an entry. handleHeader must run before any create or delete call, since the table is
 * null until then.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Formatter;

public class WmfDebugger implements WmfHandler {

  /**
   * Pre-incremented before each add, so the first created object stores value 0, the second 1,
   * whatever slot the table assigns.
   */
  int objectNum = -1;
  WmfTable<Integer> objects;
  Appendable out;
  /**
   * Wraps the same Appendable as out: formatted text goes through this, while the line break is
   * appended straight to out.
   */
  Formatter formatter;

  public WmfDebugger() {
    this(System.err);
  }

  public WmfDebugger(Appendable a) {
    out = a;
    formatter = new Formatter(a);
  }

  /**
   * Formatter.format does not throw IOException (it records failures for ioException()), so only
   * the newline append can raise it. That exception is wrapped unchecked so the callbacks need no
   * throws clause.
   */
  protected void println(String fmt, Object... args) {
    try {
      formatter.format(fmt, args);
      out.append('\n');
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void handlePlaceable(int key, int hwmf,
                              int left, int top, int right, int bottom,
                              int inch, int checksum) {
    println("META_PLACEABLE key=0x%X hwmf=0x%X rectangle=(%d,%d,%d,%d) inch=%d checksum=0x%X",
            key, hwmf, left, top, right, bottom, inch, checksum);
  }

  @Override
  public void handleHeader(int type, int headerSize,
                           int version, int size, int numberOfObjects, int maxRecord,
                           int reserved) {
    // reserved is accepted but not printed.
    println("META_HEADER type=0x%X headerSize=%d version=0x%X size=%d numberOfObjects=%d maxRecord=%d",
            type, headerSize, version, size, numberOfObjects, maxRecord);
    // A second header would replace the table and lose every tracked object.
    objects = new WmfTable<Integer>(new Integer[numberOfObjects], false);
  }

  @Override
  public void eof() {
    println("META_EOF");
  }

  @Override
  public void bitBlt(boolean dib,
                     int rasterOp,
                     int srcY, int srcX, int srcHeight, int srcWidth,
                     int destY, int destX,
                     byte[] data) {
    final String name = dib ? "META_DIBBITBLT" : "META_BITBLT";
    // Prints x before y and width before height, the reverse of the parameter order, so each tuple
    // reads (x,y,w,h); the pixel data is never printed.
    println("%s rasterOp=0x%X src=(%d,%d,%d,%d) dest=(%d,%d)",
            name, rasterOp, srcX, srcY, srcWidth, srcHeight, destX, destY
    );
  }

  @Override
  public void stretchBlt(boolean dib,
                         int rasterOp, int colorUsage,
                         int srcHeight, int srcWidth, int srcY, int srcX,
                         int destHeight, int destWidth, int destY, int destX,
                         byte[] data) {

    // A dib call with null data is labelled META_DIBSTRETCHBLT and one with data META_STRETCHDIB;
    // a non-dib call is META_STRETCHBLT whatever data holds.
    final String name = dib ? (null == data ? "META_DIBSTRETCHBLT" : "META_STRETCHDIB") : "META_STRETCHBLT";

    println("%s rasterOp=0x%X colorUsage=0x%X src=(%d,%d,%d,%d) dest=(%d,%d,%d,%d)",
            name, rasterOp, colorUsage, srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight
    );
  }

  @Override
  public void saveDc() {
    println("META_SAVEDC");
  }

  @Override
  public void restoreDc(int offset) {
    println("META_RESTOREDC index=%d", offset);
  }

  @Override
  public void setMapMode(int mode) {
    println("META_SETMAPMODE mode=%d", mode);
  }

  @Override
  public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
    println("META_SCALEWINDOWEXT sx=%d/%d sy=%d/%d", xNum, xDenom, yNum, yDenom);
  }

  @Override
  public void scaleViewportExtEx(int xNum, int xDenom, int yNum, int yDenom) {
    println("META_SCALEVIEWPORTEXT sx=%d/%d sy=%d/%d", xNum, xDenom, yNum, yDenom);
  }

  @Override
  public void setWindowOrgEx(int x, int y) {
    println("META_SETWINDOWORG x=%d y=%d", x, y);
  }

  @Override
  public void setWindowExtEx(int w, int h) {
    println("META_SETWINDOWEXT w=%d h=%d", w, h);
  }

  @Override
  public void setViewPortOrgEx(int x, int y) {
    println("META_SETVIEWPORTORG x=%d y=%d", x, y);
  }

  @Override
  public void setViewPortExtEx(int w, int h) {
    println("META_SETVIEWPORTEXT w=%d h=%d", w, h);
  }

  @Override
  public void setTextAlignment(int mode) {
    println("META_SETTEXTALIGNMENT align=%d", mode);
  }

  @Override
  public void setTextColor(int colorRef) {
    println("META_SETTEXTCOLOR color=0x%X", colorRef);
  }

  @Override
  public void moveToEx(int x, int y) {
    println("META_MOVETO x=%d y=%d", x, y);
  }

  @Override
  public void lineTo(int x, int y) {
    println("META_LINETO x=%d y=%d", x, y);
  }

  @Override
  public void arcTo(int left, int top, int right, int bottom, int startx, int starty, int endx, int endy) {
    println("META_ARC left=%d top=%d right=%d bottom=%d startx=%d starty=%d endx=%d endy=%d", left, top, right, bottom, startx, starty, endx, endy);
  }

  @Override
  public void rectangle(int left, int top, int right, int bottom) {
    println("META_RECTANGLE left=%d top=%d right=%d bottom=%d", left, top, right, bottom);
  }

  @Override
  public void roundedRectangle(int left, int top, int right, int bottom, int width, int height) {
    println("META_ROUNDRECT left=%d top=%d right=%d bottom=%d width=%d height=%d", left, top, right, bottom, width, height);
  }

  @Override
  public void polygon(int... points) {
    println("META_POLYGON points=%s", Arrays.toString(points));
  }

  @Override
  public void polyPolygon(int[]... polypoints) {
    println("META_POLYPOLYGON polygons=%s", Arrays.deepToString(polypoints));
  }

  @Override
  public void polyline(int... points) {
    println("META_POLYLINE points=%s", Arrays.toString(points));
  }

  @Override
  public void ellipse(int left, int top, int right, int bottom) {
    println("META_ELLIPSE left=%d top=%d right=%d bottom=%d", left, top, right, bottom);
  }

  @Override
  public void extTextOut(int[] xy, int options, int[] rectangle, byte[] raw, int[] dx) {
    // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without error or
    // replacement characters.
    final String s = new String(raw, StandardCharsets.ISO_8859_1);
    println("META_EXTTEXTOUT pos=%s options=0x%X rect=%s text='%s' outputDx=%s", Arrays.toString(xy), options, Arrays.toString(rectangle), s, Arrays.toString(dx));
  }

  @Override
  public void setBkMode(boolean b) {
    println("META_SETBKMODE transparent=%b", b);
  }

  @Override
  public void textOut(int[] xy, byte[] raw) {
    final String s = new String(raw, StandardCharsets.ISO_8859_1);
    println("META_TEXTOUT pos=%s text='%s'", Arrays.toString(xy), s);
  }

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

    // add receives the running number and returns a slot index; that index, not objectNum, is
    // printed, returned and later passed to deleteObject.
    final int index = objects.add(++objectNum);
    println("META_CREATEFONTINDIRECT index=%d h=%d w=%d esc=%d orient=%d weight=%d italic=%b underline=%b strikeOut=%b charset=0x%X outPrecision=%d clipPrecision=%d quality=%d pitchFamily=%d facename=%s",
            index, h, w, esc, orientation, weight, italic, underline, strikeOut, charset, outPrecision, clipPrecision, quality, pitchFamily, fontName
    );
    return index;
  }

  @Override
  public int createBrushIndirect(int style, int color, int hatch) {
    final int index = objects.add(++objectNum);
    println("META_CREATEBRUSHINDIRECT index=%d style=0x%X color=0x%X hatch=0x%X", index, style, color, hatch);
    return index;
  }

  @Override
  public int createPenIndirect(int style, int width, int color) {
    final int index = objects.add(++objectNum);
    println("META_CREATEPENINDIRECT index=%d style=0x%X width=%d color=0x%X", index, style, width, color);
    return index;
  }

  @Override
  public int createPalette(int start, int[] palette) {
    final int index = objects.add(++objectNum);
    println("META_CREATEPALETTE index=%d start=%d palette=%s", index, start, Arrays.toString(palette));
    return index;
  }

  @Override
  public int createRegion(int type, int rgnSize, int scanCount, int maxScan, int[] rects, int[] scans) {
    final int index = objects.add(++objectNum);
    // Arrays.toString prints a null array as "null", so absent rects or scans do not fail the log
    // line.
    println("META_CREATEREGION index=%d type=%d size=%d scanCount=%d maxScan=%d rectangle=%s scans=%s",
            index, type, rgnSize, scanCount, maxScan, Arrays.toString(rects), Arrays.toString(scans)
    );
    return index;
  }

  @Override
  public int createDibPatternBrush(int brushStyle, int colorUsage, byte[] data) {
    final int index = objects.add(++objectNum);
    println("META_CREATEDIBPATTERNBRUSH index=%d style=0x%X colorUsage=0x%X", index, brushStyle, colorUsage);
    return index;
  }

  @Override
  public void deleteObject(int index) {
    // Logged before the table is touched, so the line still appears if delete fails on an index
    // that was never added.
    println("META_DELETEOBJECT index=%d", index);
    objects.delete(index);
  }

  @Override
  public void selectObject(int index) {
    // Only logs; the table is not consulted, so selecting an unknown index goes unnoticed here.
    println("META_SELECTOBJECT index=%d", index);
  }

  @Override
  public void unimplementedRecord(int type, byte[] data) {
    // find masks to the low byte, so the name shown comes from that byte alone; an unknown type
    // prints an empty name.
    final WmfConstants.RecordType recordType = WmfConstants.RecordType.find(type);
    final String name = recordType == null ? "" : recordType.name();

    println("Unimplemented record case %s [0x%04X]", name, type);

    // Steps over 16-bit words; the bound data.length - 1 drops a trailing odd byte, so 5 bytes
    // print offsets 0 and 2 only, and an empty array prints nothing.
    for (int offset = 0; offset < data.length - 1; offset += 2) {
      int val = 0;
      try {
        // A fresh two-byte stream per word; if the read fails, val stays 0 while the raw bytes
        // still print.
        val = Utils.readLEIntN(new ByteArrayInputStream(data, offset, 2), 16, false);
      } catch (IOException e) {
        // nothing to do
      }
      // %02X prints a negative byte as its unsigned value, e.g. -1 as 0xFF; the printed position
      // is the offset plus 3.
      println("@0x%04X = 0x%02X 0x%02X (%d)", 3 + offset, data[offset], data[offset + 1], val);
    }
  }

}
