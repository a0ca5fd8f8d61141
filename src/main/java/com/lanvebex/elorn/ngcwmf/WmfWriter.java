/*
 * Turns drawing calls into Windows Metafile bytes held in memory. Each drawing or object-creation
 * method opens a record with startRecord, which writes the record's size and function code and
 * adds the declared size to a running total. The method then writes its parameter words into body,
 * and the next startRecord throws if the words written differ from the declared size. Each created
 * object gets an index from gobjects, and the highest index sets the object count. writeHeader
 * must run after the last record, since it reads bodySize, numberOfObjects and maxRecord; writeTo
 * then emits the placeable block, the header and the body in that order.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WmfWriter implements WmfHandler{
  
  /**
   * Three separate buffers let the placeable block and header be built after the body, while
   * writeTo still puts them first.
   */
  ByteArrayOutputStream placeable;
  ByteArrayOutputStream header;
  ByteArrayOutputStream body;
  
  /**
   * Sum of the declared record sizes in 16-bit words, used for the header's total size; maxRecord
   * holds the largest single record in words.
   */
  int bodySize=0;
  /**
   * One past the highest index addObject has returned; deleteObject never lowers it.
   */
  int numberOfObjects=0;
  int maxRecord=0;
  
  WmfTable<Integer> gobjects= new WmfTable<>(new Integer[10], true);
  
  public WmfWriter() {
    placeable= new ByteArrayOutputStream();
    header= new ByteArrayOutputStream();
    body= new ByteArrayOutputStream();
  }

  public void writeTo(OutputStream outputStream) throws IOException {
    placeable.writeTo(outputStream);
    header.writeTo(outputStream);
    body.writeTo(outputStream);
  }
  
  /**
   * Folds values into a 16-bit XOR sum: addInt32 XORs in the low and high halves separately, and
   * masking to 16 bits makes sign extension from the shift irrelevant. Both methods return their
   * argument.
   */
  static class Checksum {
    int checksum= 0;
    int addInt32(int i) {
      checksum= checksum ^ i;
      checksum= ((checksum ^ ((i)>>16)))&0xffff;
      return i;
    }
    int addInt16(int i) {
      checksum= ((checksum ^ i)) & 0xffff;
      return i;
    }
  }
  
  /**
   * The checksum covers the key, the handle, the four bounds, inch and one zero word for the
   * reserved field; XOR with zero changes nothing, so the 32-bit zero that handlePlaceable writes
   * adds nothing to the sum.
   */
  public void writePlaceable(int left, int top, int right, int bottom, int inch) {
    Checksum checksum= new Checksum();
    int key;
    int handle= 0;
    checksum.addInt32(key=0x9AC6CDD7);
    checksum.addInt16(handle);
    checksum.addInt16(left);
    checksum.addInt16(top);
    checksum.addInt16(right);
    checksum.addInt16(bottom);
    checksum.addInt16(inch);
    checksum.addInt16(0);
    handlePlaceable(key,handle,left,top,right,bottom,inch,checksum.checksum);
  }
  
  /**
   * Header size is 9 words, matching the 18 bytes handleHeader writes; the total size is 9 plus
   * bodySize, so every record, eof included, must already be written.
   */
  public void writeHeader(WmfConstants.MetafileType type) {
    int HeaderSize= 9;
    handleHeader(type.code, HeaderSize, WmfConstants.MetafileVersion.METAVERSION300.code,  HeaderSize+bodySize, numberOfObjects, maxRecord, 0);
  }

  /**
   * Sizes of the open record in 16-bit words; both start at 0, so the first startRecord passes the
   * check.
   */
  int expectedRecordSize=0;
  int currentRecordSize=0;
  
  /**
   * Runs only when the next record starts, so a size mismatch shows up at the following call, and
   * eof is what checks the final drawing record.
   */
  void checkLastRecordSize() {
    if(expectedRecordSize!=currentRecordSize) {
      throw new RuntimeException("Last record size differs from expected size.");
    }
  }
  
  void startRecord(int newRecordFunction, int newRecordSize) {
    try {
      checkLastRecordSize();
      expectedRecordSize= newRecordSize;
      // Starts at 3 because the 32-bit size and the 16-bit function code already take three words.
      currentRecordSize= 3;
      // The declared size, not the bytes actually written, goes into bodySize; the check above
      // keeps the two equal.
      bodySize= bodySize+newRecordSize;
      if(newRecordSize>maxRecord)
        maxRecord= newRecordSize;
      Utils.writeLEIntN(body, 32, newRecordSize);
      Utils.writeLEIntN(body, 16, newRecordFunction);
    } catch (IOException cause) {
      // Wraps the checked exception so callers need not declare it.
      throw new RuntimeException(cause);
    }
  }
  
  void startRecord(WmfConstants.RecordType newRecordFunction, int newRecordSize) {
    startRecord(newRecordFunction.code, newRecordSize);
  }
  
  // the high byte of the function code holds the number of parameter words
  void startRecord(WmfConstants.RecordType newRecordFunction) {
    // For example, a code whose high byte is 2 gives a record of 3+2=5 words.
    startRecord(newRecordFunction,3+((newRecordFunction.code>>8)&255));
  }
  
  void writeInt32(int nb) {
    try {
      Utils.writeLEIntN(body, 32, nb);
      currentRecordSize= currentRecordSize+2;
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }
  
  void writeInt16(int nb) {
    try {
      Utils.writeLEIntN(body, 16, nb);
      currentRecordSize= currentRecordSize+1;
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }
  
  void writeInts16(int[] nbs) {
    try {
      for (int nb : nbs) {
        Utils.writeLEIntN(body, 16, nb);
      }
      currentRecordSize= currentRecordSize+nbs.length;
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }
  
  /**
   * Writes the bytes, an optional zero terminator, and one padding zero when the total is odd,
   * keeping the record word aligned. Words counted: 5 unterminated bytes become 6 bytes,
   * (5+1)/2=3; 4 terminated bytes become 4+1+1=6, (4+2)/2=3; 5 terminated bytes become 6 with no
   * pad, (5+2)/2=3.
   */
  void writeBytes(byte[]nbs, boolean nullTerminated) {
    try {
      body.write(nbs);
      if(nullTerminated)
          body.write(0);
      if(nbs.length % 2 == (nullTerminated?0:1))
        body.write(0);
      currentRecordSize= currentRecordSize+(nbs.length+(nullTerminated?2:1))/2;
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }
  
  /**
   * Packs two byte values into one word, the first argument in the lower byte;
   * ByteArrayOutputStream.write keeps the low 8 bits and throws no IOException, so no try block is
   * needed.
   */
  void writeInt8(int nb1, int nb2) {
    body.write(nb1);
    body.write(nb2);
    currentRecordSize= currentRecordSize+1;
  }
  
  @Override
  public void handlePlaceable(int key, int handle, int left, int top, int right, int bottom, int inch, int checksum) {
    try {
      Utils.writeLEIntN(placeable, 32, key);
      Utils.writeLEIntN(placeable, 16, handle);
      Utils.writeLEIntN(placeable, 16, left);
      Utils.writeLEIntN(placeable, 16, top);
      Utils.writeLEIntN(placeable, 16, right);
      Utils.writeLEIntN(placeable, 16, bottom);
      Utils.writeLEIntN(placeable, 16, inch);
      Utils.writeLEIntN(placeable, 32, 0);
      Utils.writeLEIntN(placeable, 16, checksum);
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }

  @Override
  public void handleHeader(int mtType, int mtHeaderSize, int mtVersion, int mtSize, int mtNoObjects, int mtMaxRecord, int mtNoParameters) {
    try {
      Utils.writeLEIntN(header, 16, mtType);
      Utils.writeLEIntN(header, 16, mtHeaderSize);
      Utils.writeLEIntN(header, 16, mtVersion);
      Utils.writeLEIntN(header, 32, mtSize);
      Utils.writeLEIntN(header, 16, mtNoObjects);
      Utils.writeLEIntN(header, 32, mtMaxRecord);
      Utils.writeLEIntN(header, 16, 0);
    } catch (IOException cause) {
      throw new RuntimeException(cause);
    }
  }
  
  @Override
  public void eof() {
    // A bare 3-word record; starting it also verifies the size of the previous record.
    startRecord(WmfConstants.RecordType.META_EOF);
  }
  
  @Override
  public void bitBlt(boolean isDib, int rop3, int ySrc, int xSrc, int height, int width, int yDest, int xDest, byte[] data) {
    // Without data the size is 3 header words, 2 for rop3 and 7 for six coordinates plus a zero
    // word, giving 12. With data the zero word is dropped and the bytes are padded to words, so 9
    // bytes give 11+5=16.
    startRecord(isDib?WmfConstants.RecordType.META_DIBBITBLT:WmfConstants.RecordType.META_BITBLT, data==null?12:11+(data.length+1)/2);
    writeInt32(rop3);
    writeInt16(ySrc);
    writeInt16(xSrc);
    if(data==null)
      writeInt16(0);
    writeInt16(height);
    writeInt16(width);
    writeInt16(yDest);
    writeInt16(xDest);
    if(data!=null)
      writeBytes(data,false);
  }

  @Override
  public void stretchBlt(boolean isDib, int rop3, int iUsage, int nSrcHeight, int nSrcWidth, int ySrc, int xSrc, int nDestHeight, int nDestWidth, int yDest, int xDest, byte[] data) {
    // A DIB call with bitmap data uses the stretch-DIB record, the only one here that carries
    // iUsage; a DIB call without data uses the DIB stretch-blt record.
    WmfConstants.RecordType recType= isDib?(data==null?WmfConstants.RecordType.META_DIBSTRETCHBLT:WmfConstants.RecordType.META_STRETCHDIB):WmfConstants.RecordType.META_STRETCHBLT;
    // Sizes are 3 header words, 2 for rop3 and 8 coordinates, plus either a zero word (14) or the
    // padded data. The stretch-DIB case adds one word for iUsage, so 10 data bytes give 13+5=18,
    // or 14+5=19.
    startRecord(recType, data==null?14 : isDib?14+(data.length+1)/2 : 13+(data.length+1)/2);
    writeInt32(rop3);
    if(recType==WmfConstants.RecordType.META_STRETCHDIB)
      writeInt16(iUsage);
    writeInt16(nSrcHeight);
    writeInt16(nSrcWidth);
    writeInt16(ySrc);
    writeInt16(xSrc);
    if(data==null)
      writeInt16(0);
    writeInt16(nDestHeight);
    writeInt16(nDestWidth);
    writeInt16(yDest);
    writeInt16(xDest);
    if(data!=null)
      writeBytes(data,false);
  }

  @Override
  public void saveDc() {
    startRecord(WmfConstants.RecordType.META_SAVEDC);
  }

  @Override
  public void restoreDc(int saved) {
    startRecord(WmfConstants.RecordType.META_RESTOREDC);
    writeInt16(saved);
  }

  @Override
  public void setMapMode(int mode) {
    startRecord(WmfConstants.RecordType.META_SETMAPMODE);
    writeInt16(mode);
  }

  @Override
  public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
    // Parameters go out in reverse of argument order, y denominator first; the other coordinate
    // records below keep this reversed order too.
    startRecord(WmfConstants.RecordType.META_SCALEWINDOWEXT);
    writeInt16(yDenom);
    writeInt16(yNum);
    writeInt16(xDenom);
    writeInt16(xNum);
  }

  @Override
  public void scaleViewportExtEx(int xNum, int xDenom, int yNum, int yDenom) {
    startRecord(WmfConstants.RecordType.META_SCALEVIEWPORTEXT);
    writeInt16(yDenom);
    writeInt16(yNum);
    writeInt16(xDenom);
    writeInt16(xNum);
  }

  @Override
  public void setWindowOrgEx(int nXOrg, int nYOrg) {
    startRecord(WmfConstants.RecordType.META_SETWINDOWORG);
    writeInt16(nYOrg);
    writeInt16(nXOrg);
  }

  @Override
  public void setWindowExtEx(int nXExt, int nYExt) {
    startRecord(WmfConstants.RecordType.META_SETWINDOWEXT);
    writeInt16(nYExt);
    writeInt16(nXExt);
  }

  @Override
  public void setViewPortOrgEx(int nViewportOriginX, int nViewportOriginY) {
    startRecord(WmfConstants.RecordType.META_SETVIEWPORTORG);
    writeInt16(nViewportOriginY);
    writeInt16(nViewportOriginX);
  }

  @Override
  public void setViewPortExtEx(int xViewportExtent, int yViewportExtent) {
    startRecord(WmfConstants.RecordType.META_SETVIEWPORTEXT);
    writeInt16(yViewportExtent);
    writeInt16(xViewportExtent);
  }

  @Override
  public void setTextAlignment(int iMode) {
    startRecord(WmfConstants.RecordType.META_SETTEXTALIGN);
    writeInt16(iMode);
  }

  @Override
  public void setTextColor(int color) {
    startRecord(WmfConstants.RecordType.META_SETTEXTCOLOR);
    // The color passes through Utils.msColor before being stored as a 32-bit value.
    writeInt32(Utils.msColor(color));
  }

  @Override
  public void moveToEx(int x, int y) {
    startRecord(WmfConstants.RecordType.META_MOVETO);
    writeInt16(y);
    writeInt16(x);
  }

  @Override
  public void lineTo(int x, int y) {
    startRecord(WmfConstants.RecordType.META_LINETO);
    writeInt16(y);
    writeInt16(x);
  }
  
  @Override
  public void arcTo(int xleft,int ytop,int xright,int ybottom,int xstartarc,int ystartarc,int xendarc,int yendarc) {
    // Eight parameter words, last argument first; their count must match the high byte of the
    // function code, or the next startRecord throws.
    startRecord(WmfConstants.RecordType.META_ARC);
    writeInt16(yendarc);
    writeInt16(xendarc);
    writeInt16(ystartarc);
    writeInt16(xstartarc);
    writeInt16(ybottom);
    writeInt16(xright);
    writeInt16(ytop);
    writeInt16(xleft);
  }

  @Override
  public void rectangle(int x1, int y1, int x2, int y2) {
    startRecord(WmfConstants.RecordType.META_RECTANGLE);
    writeInt16(y2);
    writeInt16(x2);
    writeInt16(y1);
    writeInt16(x1);
  }

  @Override
  public void roundedRectangle(int x1, int y1, int x2, int y2, int width, int height) {
    startRecord(WmfConstants.RecordType.META_ROUNDRECT);
    writeInt16(height);
    writeInt16(width);
    writeInt16(y2);
    writeInt16(x2);
    writeInt16(y1);
    writeInt16(x1);
  }

  @Override
  public void polygon(int... points) {
    // points holds interleaved x,y values, one word each, after 3 header words and the point
    // count; a triangle's six values give 4+6=10 words and a count of 3.
    startRecord(WmfConstants.RecordType.META_POLYGON, 4+points.length);
    writeInt16(points.length/2);
    writeInts16(points);
  }

  @Override
  public void polyPolygon(int[]...polys) {
    // The size counts three header words, one for the polygon count, one per polygon for its point
    // count, and every coordinate; two triangles give 4+2+12=18.
    int len= 4+polys.length;
    for(int[] i: polys)
      len+=i.length;
    startRecord(WmfConstants.RecordType.META_POLYPOLYGON, len);
    writeInt16(polys.length);
    // All point counts come before all coordinates.
    for(int[] i: polys)
      writeInt16(i.length/2);
    for(int[] i: polys)
      writeInts16(i);
  }

  @Override
  public void polyline(int... points) {
    // Sized like polygon: 3 header words, the point count and one word per coordinate.
    startRecord(WmfConstants.RecordType.META_POLYLINE, 4+points.length);
    writeInt16(points.length/2);
    writeInts16(points);
  }

  @Override
  public void ellipse(int x1, int y1, int x2, int y2) {
    startRecord(WmfConstants.RecordType.META_ELLIPSE);
    writeInt16(y2);
    writeInt16(x2);
    writeInt16(y1);
    writeInt16(x1);
  }

  @Override
  public void extTextOut(int[] xy, int wOption, int[] Rect, byte[] bytes, int[] dx) {
        int len= bytes.length;
        int rectLen= Rect==null?0:Rect.length;
        // The rectangle must be absent or hold four values, since the size sum below counts one
        // word per value.
        if(rectLen!=0 && rectLen!=4)
          throw new RuntimeException("Invalid rectangle size");
        int dxLen= dx==null?0:dx.length;
        // Seven words are the header plus y, x, the length and the option; then come the
        // rectangle, the padded string and one word per dx entry. A 3-byte string with a rectangle
        // and three dx values gives 7+4+2+3=16.
        startRecord(WmfConstants.RecordType.META_EXTTEXTOUT, 7+rectLen+(len+1)/2+dxLen);
        writeInt16(xy[1]);//y
        writeInt16(xy[0]);
        writeInt16(len);
        writeInt16(wOption);
        if(Rect!=null)
          writeInts16(Rect);
        writeBytes(bytes,false);// terminating byte is not written.
        if(dx!=null)
          writeInts16(dx);
  }

  @Override
  public void setBkMode(boolean transparent) {
    startRecord(WmfConstants.RecordType.META_SETBKMODE);
    // 1 means transparent and 2 means opaque.
    writeInt16(transparent?1:2);
  }

  @Override
  public void textOut(int[] xy, byte[] bytes) {
    // Six words are the header, the length, y and x; unlike extTextOut, the string comes before
    // the coordinates, so 5 bytes give 6+3=9.
    startRecord(WmfConstants.RecordType.META_TEXTOUT, 6+(bytes.length+1)/2);
    writeInt16(bytes.length);
    writeBytes(bytes,false);// terminating byte is not written.
    writeInt16(xy[1]);//y
    writeInt16(xy[0]);
  }
  
  /**
   * Incremented before each add, so the first object passes 0 to gobjects.
   */
  int numObject=-1;

  /**
   * The value gobjects.add returns becomes the object's index, and numberOfObjects is raised to
   * one past the highest index so the header count covers every index handed out.
   */
  int addObject() {
    int ret= gobjects.add(++numObject);
    if(ret>=numberOfObjects)
      numberOfObjects= ret+1;
    return ret;
  }

  @Override
  public void selectObject(int index) {
    startRecord(WmfConstants.RecordType.META_SELECTOBJECT);
    writeInt16(index);
  }

  @Override
  public void deleteObject(int index) {
    startRecord(WmfConstants.RecordType.META_DELETEOBJECT);
    writeInt16(index);
    gobjects.delete(index);
  }

  @Override
  public int createFontIndirect(int height, int width, int escapement, int orientation, int weight, boolean italic, boolean underline, boolean strikeOut, int charSet, int outPrecision,
  int clipPrecision, int quality, int pitchAndFamily, String styleName) {
    // getBytes uses the platform default charset, so the byte length, not the character count, is
    // checked against 31; with its terminator the name fits in 32 bytes.
    byte[] bytes= styleName.getBytes();
    if(bytes.length>31)
      throw new RuntimeException("Font facename must not exceed 31 bytes");
    // Twelve words are the header, five 16-bit fields and four packed byte pairs; the terminated
    // name is padded to words, so "Arial" adds (5+2)/2=3 for 15.
    startRecord(WmfConstants.RecordType.META_CREATEFONTINDIRECT, 12+(bytes.length+2)/2);
    writeInt16(height);
    writeInt16(width);
    writeInt16(escapement);
    writeInt16(orientation);
    writeInt16(weight);
    writeInt8(italic?1:0,underline?1:0);
    writeInt8(strikeOut?1:0, charSet);
    writeInt8(outPrecision, clipPrecision);
    writeInt8(quality, pitchAndFamily);
    writeBytes(bytes,true);
    return addObject();
  }

  @Override
  public int createBrushIndirect(int style, int color, int hatchStyle) {
    // Seven words: header, style, 32-bit color and hatch style.
    startRecord(WmfConstants.RecordType.META_CREATEBRUSHINDIRECT, 7);
    writeInt16(style);
    writeInt32(Utils.msColor(color));
    writeInt16(hatchStyle);
    return addObject();
  }

  @Override
  public int createPenIndirect(int style, int width, int color) {
    // Eight words: header, style, 32-bit width and 32-bit color.
    startRecord(WmfConstants.RecordType.META_CREATEPENINDIRECT, 8);
    writeInt16(style);
    writeInt32(width);
    writeInt32(Utils.msColor(color));
    return addObject();
  }

  @Override
  public int createPalette(int version, int[]colors) {
    int colorSize= colors.length;
    // each color entry takes two 16-bit words
    startRecord(WmfConstants.RecordType.META_CREATEPALETTE, 5+2*colorSize);
    writeInt16(version);
    writeInt16(colorSize);
    for(int nb: colors)
      writeInt32((nb&0xff000000)|Utils.msColor(nb));
    return addObject();
  }

  @Override
  public int createRegion(int hasCoords, int bounds4, int dataSize, int bounds0, int[] coords, int[] rects) {
    int size= 14;
    // Fourteen words cover the header, hasCoords, the 32-bit reserved value, three 16-bit fields
    // and the coords values, so coords must hold exactly five values; rects adds one word per
    // value.
    startRecord(WmfConstants.RecordType.META_CREATEREGION, size+rects.length);
    writeInt16(hasCoords);
    writeInt32(0);//reserved
    writeInt16(bounds4);
    writeInt16(dataSize);
    writeInt16(bounds0);
    writeInts16(coords);
    writeInts16(rects);
    return addObject();
  }

  @Override
  public int createDibPatternBrush(int iStyle, int iUsage, byte[] data) {
    // Five words are the header, style and usage; data is padded to whole words.
    startRecord(WmfConstants.RecordType.META_DIBCREATEPATTERNBRUSH, 5+(data.length+1)/2);
    writeInt16(iStyle);
    writeInt16(iUsage);
    writeBytes(data,false);
    return addObject();
  }

  @Override
  public void unimplementedRecord(int nID, byte[] parameters) {
    // The raw function code and the padded parameter bytes are written as given; 7 bytes give
    // 3+4=7 words.
    startRecord(nID, 3+(parameters.length+1)/2);
    writeBytes(parameters,false);
  }
  
}
