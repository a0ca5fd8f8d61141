package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.ngcemf.enumerations.EmfRecordType;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Debug dumper for enhanced metafile streams: prints each record's type, size and name, decodes
 * the fields of the handled types, and counts the rest. A single buffer of at least 8192 bytes is
 * reused across records, so the fixed small offsets read by the print methods never run past its
 * end. When a record is shorter than the fields read, they show bytes left over from earlier
 * records.
 */
public class EmfDebug {


   // One counter per record type not handled by print (types 1..122).
   private int [] recordTypeCounts = new int [122];

   /**
    * Types outside 1..122 are dropped silently. Type 1 lands in slot 0, type 122 in slot 121.
    */
   private void countRecordType(int type) {
      if (type >= 1 && type <= recordTypeCounts.length) {
         recordTypeCounts[type - 1]++;
      }
   }

   /**
    * Prints the type in hex and its count in decimal, so slot 0x4f (type 80) seen 3 times prints
    * "50: 3". Types never seen print nothing.
    */
   public void _diplayCommonRecordTypes() {
      for (int i = 0; i < recordTypeCounts.length; i++) {
         if (recordTypeCounts[i] != 0) {
            System.out.printf("%x: %d\n", i + 1, recordTypeCounts[i]);
         }
      }
   }

   /**
    * Print an Emf file (test purpose).
    * @param out
    * @param in
    * @throws IOException
    */
   public void print(PrintStream out,InputStream in) throws IOException {
      // Starts at 8192 bytes and is replaced by readRecord when a larger record arrives. It never
      // shrinks, so bytes past the current record stay from earlier ones.
      byte[] data = new byte[8192];
      // Stops when the stream reports nothing available, or on the EOF record below, whichever
      // comes first.
      while (in.available()>0) {         
         // read the common part (type, size) of the record.
         readRecord(in, data, 8);
         
         // Decode the record type
         int type=getInt32(data,0);
         
         /*The total size of the record, in bytes.This MUST be a multiple of 4.*/
         int size=getInt32(data,4);

         // The name is printed on the same line by the switch, and the default case ends the line
         // with no name.
         out.printf("**Record (Type, size, name): %x, %d, ", type,size);
   
         // read overall data and print readable description according to the record type
         int l=size-8;

         // Must be reassigned: readRecord may hand back a larger array, and every later record
         // reuses it. l is the payload after the 8-byte type and size, so a 20-byte record gives l
         // = 12.
         data=readRecord(in, data, l);
         
         switch(type) {
         case EmfRecordType.EMR_HEADER:
            out.println("EMR_HEADER");
            printHeader(out, data, l);
            break;
         case EmfRecordType.EMR_EOF:
            out.println("EMR_EOF");
            printEof(out,data,l);
            // Returns rather than breaks, so bytes after the EOF record are never read.
            return;
         case EmfRecordType.EMR_POLYGON16:
            out.println("EMR_POLYGON16");
            printPolygon16(out,data,l);
            break;
         case EmfRecordType.EMR_POLYLINE16:
            // Polyline16 shares the 16-bit point layout, so it reuses printPolygon16.
            out.println("EMR_POLYLINE16");
            printPolygon16(out,data,l);
            break;
         case EmfRecordType.EMR_POLYBEZIER16:
            out.println("EMR_POLYBEZIER16");
            printPolyBezier16(out,data,l);
            break;   
         case EmfRecordType.EMR_POLYBEZIERTO16:
            out.println("EMR_POLYBEZIERTO16");
            printPolyBezierTo16(out,data,l);
            break;
         case EmfRecordType.EMR_POLYDRAW:
            out.println("EMR_POLYDRAW");
            printPolyDraw(out, data, l);
            break;
         case EmfRecordType.EMR_SETMAPMODE:
            out.println("EMR_SETMAPMODE");
            printSetMapMode(out, data, l);
            break;
         case EmfRecordType.EMR_SETWINDOWORGEX:
            out.println("EMR_SETWINDOWORGEX");
            printSetWindowOrgEx(out, data, l);
            break;
         case EmfRecordType.EMR_SETVIEWPORTORGEX:
            out.println("EMR_SETVIEWPORTORGEX");
            printSetViewPortOrgEx(out, data, l);
            break;
         case EmfRecordType.EMR_SETWINDOWEXTEX:
            out.println("EMR_SETWINDOWEXTEX");
            printSetWindowExtEx(out, data, l);
            break;
         case EmfRecordType.EMR_SETVIEWPORTEXTEX:
            out.println("EMR_SETVIEWPORTEXTEX");
            printSetViewPortExtEx(out, data, l);
            break;
         case EmfRecordType.EMR_SETBKMODE:
            out.println("EMR_SETBKMODE");
            printSetBkMode(out, data, l);
            break;
         case EmfRecordType.EMR_SETPOLYFILLMODE:
            out.println("EMR_SETPOLYFILLMODE");
            printPolyFillMode(out, data, l);
            break;
         case EmfRecordType.EMR_SETTEXTCOLOR:
            out.println("EMR_SETTEXTCOLOR");
            printSetTextColor(out, data, l);
            break;
         case EmfRecordType.EMR_SETBKCOLOR:
            out.println("EMR_SETBKCOLOR");
            printSetBkColor(out, data, l);
            break;
         case EmfRecordType.EMR_SETTEXTALIGN:
            out.println("EMR_SETTEXTALIGN");
            printSetTextAlign(out, data, l);
            break;  
         case EmfRecordType.EMR_CREATEPEN:
            out.println("EMR_CREATEPEN");
            printCreatePen(out, data, l);
            break;
         case EmfRecordType.EMR_CREATEBRUSHINDIRECT:
            out.println("EMR_CREATEBRUSHINDIRECT");
            printCreateBrushIndirect(out, data, l);
            break;
         case EmfRecordType.EMR_SELECTOBJECT:
            out.println("EMR_SELECTOBJECT");
            printSelectObject(out, data, l);
            break;
         case EmfRecordType.EMR_DELETEOBJECT:
            out.println("EMR_DELETEOBJECT");
            printDeleteObject(out, data, l);
            break;
         case EmfRecordType.EMR_SAVEDC:
            out.println("EMR_SAVEDC");
            printSaveDc(out, data, l);
            break;
         case EmfRecordType.EMR_RESTOREDC:
            out.println("EMR_RESTOREDC");
            printRestoreDc(out, data, l);
            break;
         case EmfRecordType.EMR_RECTANGLE:
            out.println("EMR_RECTANGLE");
            printRectangle(out, data, l);
            break;
         case EmfRecordType.EMR_ROUNDRECT:
            out.println("EMR_ROUNDRECT");
            printRoundRect(out, data, l);
            break;
         case EmfRecordType.EMR_MOVETOEX:
            out.println("EMR_MOVETOEX");
            printMoveToEx(out, data, l);
            break;
         case EmfRecordType.EMR_LINETO:
            out.println("EMR_LINETO");
            printLineTo(out, data, l);
            break;
         case EmfRecordType.EMR_COMMENT:
            out.println("EMR_COMMENT");
            printComment(out, data, l);
            break;
         case EmfRecordType.EMR_BEGINPATH:
            out.println("EMR_BEGINPATH");
            break;
         case EmfRecordType.EMR_ENDPATH:
            out.println("EMR_ENDPATH");
            break;
         case EmfRecordType.EMR_ABORTPATH:
            out.println("EMR_ABORTPATH");
            break;
         case EmfRecordType.EMR_CLOSEFIGURE:
            out.println("EMR_CLOSEFIGURE");
            break;
         case EmfRecordType.EMR_FILLPATH:
            out.println("EMR_FILLPATH");
            printFillPath(out,data, l);
            break;
         case EmfRecordType.EMR_STROKEPATH:
            // Stroke path has the same bounds-only payload as fill path.
            out.println("EMR_STROKEPATH");
            printFillPath(out,data, l);
            break;
         case EmfRecordType.EMR_STROKEANDFILLPATH:
            out.println("EMR_STROKEANDFILLPATH");
            printStrokeAndFillPath(out, data, l);
            break;
         default: 
            // not yet managed.
            countRecordType(type);
            out.println();
         }
            
      }
   }


   /**
    * Reads exactly l payload bytes into data starting at index 0, or fewer if the stream ends
    * first. When data is full, it doubles it but caps the new size at l. Example: l = 20000 grows
    * 8192 -> 16384 -> 20000. For l <= 0 nothing is read and data is returned as is. The caller
    * must use the returned array, not the one passed in.
    */
   private byte[] readRecord(InputStream in, byte[] data, int l) throws IOException {
      int n = 0;
      while (n < l) {
         if (n == data.length) {
            data = Arrays.copyOf(data, (int) Math.min(l, 2L * data.length));
         }
         // Asks only for what is left of this record, so the next record's header is not consumed.
         int r = in.read(data, n, Math.min(l, data.length) - n);
         if (r < 0) {
            break;
         }
         n += r;
      }
      return data;
   }

   /**
    * Returns a fresh array without the old contents when l exceeds the current length. Otherwise
    * it returns data unchanged.
    */
   protected byte [] ensureCapacity(byte[] data,int l) {
      if (l>data.length)
      {
         System.err.println("Allocate: "+ l);
         data = new byte[l];
      }
      return data;
   }

   protected void printHeader(PrintStream out, byte[] data,
      int length) throws IOException {
      // Offsets here are relative to the payload, which starts 8 bytes into the record. Payload 0
      // is record offset 8.
      int mboundsLeft   = getInt32(data, 0);
      int mboundsTop    = getInt32(data, 4);
      int mboundsRight  = getInt32(data, 8);
      int mboundsBottom = getInt32(data, 12);
      out.printf("\tBounds: (%d, %d, %d, %d)\n",mboundsLeft,mboundsTop,mboundsRight,mboundsBottom);
      int mframeLeft    = getInt32(data, 16);
      int mframeTop     = getInt32(data, 20);
      int mframeRight   = getInt32(data, 24);
      int mframeBottom  = getInt32(data, 28);
      out.printf("\tFrame: (%d, %d, %d, %d)\n",mframeLeft,mframeTop,mframeRight,mframeBottom);
    /* The RecordSignature of the enhanced metafile (0x464D4520)*/
      byte [] str = Arrays.copyOfRange(data, 32, 36);
      out.println("\tSignature: " + new String(str,0,4,"ascii"));
      out.printf("\tVersion (0x00010000): %x\n", getInt32(data, 36));
      // Total size of the metafile, in bytes.
      out.printf("\tSize : %d\n",getInt32(data, 40));
      out.println("\tNb Records: "+ getInt32(data, 44));
      out.println("\tNb Graphical Objects: " + getInt16(data, 48));
      out.println("\tReserved (0): " + getInt16(data, 50));
      // The number of characters in the array that contains the description
      // for the enhanced metafile's contents. This value is in Unicode
      // characters. This value MUST be zero if there is no description string.
      out.println("\tDescription char size: " + getInt32(data, 52));
      // The offset, in bytes, from the beginning of the EMR_HEADER record
      // to the array of characters that contains the description string.
      // This value MUST be 0 if there is no description string.
      out.println("\tDescription Offset: " + getInt32(data, 56));
      out.println("\tNb Palette Entries: " + getInt32(data, 60));
      int mwidth   = getInt32(data, 64);
      int mheight  = getInt32(data, 68);
      out.printf("\tDevice size: (%d, %d)\n",mwidth,mheight);
      int mMillimetersWidth   = getInt32(data, 72);
      int mMillimetersHeight  = getInt32(data, 76); 
      out.printf("\tMillimeters size: (%d, %d)\n",mMillimetersWidth,mMillimetersHeight);
     
   }

   

   protected void printComment(PrintStream out, byte[] data,
      int length) throws IOException {
   }

   protected void printPolyDraw(PrintStream out, byte[] data,
      int length) throws IOException {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tRectangle: (%d, %d, %d, %d)\n",left,top,right,bottom);
      int count = getInt32(data, 16);
      out.printf("\tPoints Count: %d\n",count);
      // 32-bit points take 8 bytes each. The one-byte types start right after them at payload 20 +
      // 8 * count.
      int offType=count*8; // total point coordinates size.
      int offset=16+4;
      // Stops as soon as the type byte for point i would lie past the buffer. With count = 3,
      // coordinates fill 20..43 and types sit at 44, 45 and 46.
      for(int i=0; i<count && 20L+8L*count+i < data.length; i++)
      {
         int x = getInt32(data, offset);
         offset+=4;
         int y = getInt32(data, offset);
         offset+=4;
         // point types follow the coordinates array, one byte per point
         byte t = data[offType+20+i];
         out.printf("\tPoint: %d, %d -> %d\n",x,y,t);
      }
   }

   protected void printStrokeAndFillPath(PrintStream out, byte[] data,
      int length) throws IOException {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tRectangle: (%d, %d, %d, %d)\n",left,top,right,bottom);
   }

   protected void printFillPath(PrintStream out, byte[] data,
      int length) throws IOException {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tRectangle: (%d, %d, %d, %d)\n",left,top,right,bottom);
   }

   protected void printRectangle(PrintStream out, byte[] data,
      int length) throws IOException {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\t Rectangle: (%d, %d, %d, %d)\n",left,top,right,bottom);
   }
   protected void printRoundRect(PrintStream out, byte[] data,
      int length) throws IOException {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      int width = getInt32(data, 16);
      int height = getInt32(data, 20);
      out.printf("\tRounded Rectangle: (%d, %d, %d, %d) (%d, %d)\n",left,top,right,bottom,width,height);
   }

   /**
    * An unknown mode prints only the label.
    */
   protected void printSetMapMode(PrintStream out, byte[] data, int length) {
      // mapModeValue Value, Meaning
      //    MM_TEXT 0x00000001
      //    1 unit == 1 logical unit, or 1 pixel
      //
      //    MM_LOMETRIC 0x00000002
      //    1 unit == 0.1 millimeters
      //
      //    MM_HIMETRIC 0x00000003
      //    1 unit == 0.01 millimeters
      //
      //    MM_LOENGLISH 0x00000004
      //    1 unit == 0.01 inches
      //
      //    MM_HIENGLISH 0x00000005
      //    1 unit == 0.001 inches
      //
      //    MM_TWIPS 0x00000006
      //    1 unit == 1/1440 inches
      //
      //    MM_ISOTROPIC 0x00000007
      //    Logical units are arbitrary, with equally scaled axes.
      //
      //    MM_ANISOTROPIC 0x00000008
      //    Logical units can be arbitrary X and Y scales using SetWindowExtEx and SetViewportExtEx. Equal units along axes are not necessarily maintained.
      int mode = getInt32(data, 0);
      out.print("\tMap Mode: ");
      switch(mode) {
      case 1:out.println("MM_TEXT");break;
      case 2:out.println("MM_LOMETRIC");break;
      case 3:out.println("MM_HIMETRIC");break;
      case 4:out.println("MM_LOENGLISH");break;
      case 5:out.println("MM_HIENGLISH");break;
      case 6:out.println("MM_TWIPS");break;
      case 7:out.println("MM_ISOTROPIC");break;
      case 8:out.println("MM_ANISOTROPIC");break;
      default:
      }
   }

   protected void printSetWindowExtEx(PrintStream out, byte[] data,
      int length) {
      // Size of the window relative to the viewport
      int x=getInt32(data, 0);
      int y=getInt32(data, 4);
      out.printf("\tSetWindowExtEx: (%d, %d)\n",x,y);
   }

   protected void printSetViewPortExtEx(PrintStream out, byte[] data,
      int length) {
      // Size of the viewport extents (size in pixels).
      int x=getInt32(data, 0);
      int y=getInt32(data, 4);
      out.printf("\tSetViewPortExtEx: (%d, %d)\n",x,y);
   }

   protected void printSetWindowOrgEx(PrintStream out, byte[] data,
      int length) {
      int x=getInt32(data, 0);
      int y=getInt32(data, 4);
      out.printf("\tSetWindowOrgEx: (%d, %d)\n",x,y);      
   }

   protected void printSetViewPortOrgEx(PrintStream out, byte[] data,
      int length) {
      int x=getInt32(data, 0);
      int y=getInt32(data, 4);
      out.printf("\tSetViewPortOrgEx: (%d, %d)\n",x,y); 
   }

   protected void printSetBkMode(PrintStream out, byte[] data,
      int length) {
      // Values other than 1 and 2 print nothing.
      switch(getInt32(data, 0)) {
      case 0x00001: out.printf("\tBackgroundMode: Transparent\n");break;
      case 0x00002: out.printf("\tBackgroundMode: Opaque\n");break;   
      }
   }

   protected void printPolyFillMode(PrintStream out, byte[] data,
      int length) {
      // Values other than 1 and 2 print nothing.
      switch(getInt32(data, 0)) {
      case 0x00001: out.printf("\tPolyFillMode: Alternate\n");break;
      case 0x00002: out.printf("\tPolyFillMode: Winding\n");break;   
      }
   }
   
   protected void printSetTextColor(PrintStream out, byte[] data,
      int length) {
      // After swap, color[3] is the first byte in the file, so the values print in file order:
      // red, green, blue, reserved.
      byte [] color = swap(data, 0, 4);
      out.printf("\tSetTextColor (rgb+reserved=0): (%d, %d, %d, %d)\n",
            color[3] & 0xff, color[2] & 0xff, color[1] & 0xff, color[0] & 0xff);
   }

   protected void printSetBkColor(PrintStream out, byte[] data,
      int length) {
      byte [] color = swap(data, 0, 4);
      out.printf("\tSetBkColor (rgb+reserved=0): (%d, %d, %d, %d)\n",
            color[3] & 0xff, color[2] & 0xff, color[1] & 0xff, color[0] & 0xff);
   }

   protected void printSetTextAlign(PrintStream out, byte[] data,
      int length) {
      int mode=getInt32(data, 0);
      out.printf("\tTextAlignmentMode: %d\n",mode);
   }

   protected void printCreatePen(PrintStream out, byte[] data,
      int length) {
      // penIndex (4 bytes)
      int obj=getInt32(data, 0);
      out.printf("\tPen Index: %d\n",obj);
      // penStyle (4 bytes): A 32-bit unsigned integer that specifies how to draw lines (pens).
      int mPenStyle=getInt32(data, 4);
      out.printf("\tEmfPenStyle: %d\n",mPenStyle);
      // Width: x part of the pen width, which is stored on 8 bytes.
      int width=getInt32(data, 8);
      out.printf("\tWidth: %d\n",width);
      // colorRef (4 bytes): A ColorRef Object that specifies the color of the pen. The colorRef Object is ignored if the PenStyle value is PS_NULL.
      byte [] color = swap(data, 16, 4);
      out.printf("\tColor (rgb+reserved=0): (%d, %d, %d, %d)\n",
            color[3] & 0xff, color[2] & 0xff, color[1] & 0xff, color[0] & 0xff);
   }

   protected void printCreateBrushIndirect(PrintStream out, byte[] data,
      int length) {
      int obj=getInt32(data, 0);
      out.printf("\tBrush Index: %d\n",obj);
      // A 32-bit unsigned integer that specifies the brush style.
      int mStyle=getInt32(data, 4);
      out.printf("\tstyle: %d\n",mStyle);
      // A ColorRef Object that specifies the solid color of the brush.
      // If the specified brush style is BS_HOLLOW or BS_PATTERN, this field is ignored.
      byte [] color = swap(data, 8, 4);
      out.printf("\tColor (rgb+reserved=0): (%d, %d, %d, %d)\n",
            color[3] & 0xff, color[2] & 0xff, color[1] & 0xff, color[0] & 0xff);
      int brushHatch= getInt32(data, 12);
      
      out.printf("\tBrushHatch: %d\n",brushHatch);
   }

   protected void printSelectObject(PrintStream out, byte[] data,
      int length) {
      // A 32-bit signed integer (objectIndex) representing the 32-bit unsigned integer
      // index of the object in the EMF object table, or a special object index,
      // to select in the playback device context. The following table defines the
      // valid special object definitions (high bit set).

      int obj = getInt32(data, 0);
      // 0x80000000 -> 0x80000013
      switch(obj) {
      case 0x80000000: out.println("\tObject: WHITE_BRUSH");break; // Windows default white brush
      case 0x80000001: out.println("\tObject: LTGRAY_BRUSH");break; // Windows default light gray brush
      case 0x80000002: out.println("\tObject: GRAY_BRUSH");break; // Windows default gray brush
      case 0x80000003: out.println("\tObject: DKGRAY_BRUSH");break; // Windows default dark gray brush
      case 0x80000004: out.println("\tObject: BLACK_BRUSH");break; // Windows default black brush
      case 0x80000005: out.println("\tObject: NULL_BRUSH");break; // Null brush. (Also known as HOLLOW_BRUSH.)
      case 0x80000006: out.println("\tObject: WHITE_PEN");break; // Windows default white pen
      case 0x80000007: out.println("\tObject: BLACK_PEN");break; // Windows default black pen
      case 0x80000008: out.println("\tObject: NULL_PEN");break; // Null pen
      case 0x8000000A: out.println("\tObject: OEM_FIXED_FONT");break; // Windows default OEM fixed-pitch font
      case 0x8000000B: out.println("\tObject: ANSI_FIXED_FONT");break; // Windows default ANSI fixed-pitch font
      case 0x8000000C: out.println("\tObject: ANSI_VAR_FONT");break; // Windows default ANSI variable-pitch font
      case 0x8000000D: out.println("\tObject: SYSTEM_FONT");break; // Windows default system font
      case 0x8000000E: out.println("\tObject: DEVICE_DEFAULT_FONT");break; // Windows default device-dependent font
      case 0x8000000F: out.println("\tObject: DEFAULT_PALETTE");break; // Windows default palette
      case 0x80000010: out.println("\tObject: SYSTEM_FIXED_FONT");break; // Windows fixed-pitch system font
      case 0x80000011: out.println("\tObject: DEFAULT_GUI_FONT");break; // Windows system font
      case 0x80000012: out.println("\tObject: DC_BRUSH");break; // Windows default stock solid white brush
      case 0x80000013: out.println("\tObject: DC_PEN");break; // Windows default stock solid black pen
      default: out.printf("\tObject Index: %d\n",obj);
      }
   }
   
   protected void printDeleteObject(PrintStream out, byte[] data,
      int length) {
      int obj = getInt32(data, 0);
      out.printf("\tObject Index: %d\n",obj);
   }

   protected void printSaveDc(PrintStream out, byte[] data,
      int length) {
      // no special parameters
   }

   protected void printRestoreDc(PrintStream out, byte[] data,
      int length) {
      int obj = getInt32(data, 0);
      out.printf("\tRestore Dc: %d\n",obj);
      
   }

   protected void printPolygon16(PrintStream out, byte[] data,
      int length) {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tBounds: (%d, %d, %d, %d)\n",left,top,right,bottom);
      int count = getInt32(data, 16);
      int offset=16+4;
      // 16-bit points take 4 bytes each. The guard keeps both halves of the last point inside the
      // buffer.
      for(int i=0; i<count && offset+4<=data.length; i++)
      {
         int x = (short) getInt16(data, offset);
         offset+=2;
         int y = (short) getInt16(data, offset);
         offset+=2;
         out.printf("\tPoint: (%d, %d)\n",x,y);
      }
   }

   protected void printPolyline16(PrintStream out, byte[] data,
         int length) {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tBounds: (%d, %d, %d, %d)\n",left,top,right,bottom);
      int count = getInt32(data, 16);
      int offset=16+4;
      for(int i=0; i<count && offset+4<=data.length; i++)
      {
         int x = (short) getInt16(data, offset);
         offset+=2;
         int y = (short) getInt16(data, offset);
         offset+=2;
         out.printf("\tPoint: (%d, %d)\n",x,y);
      }
   }

   protected void printMoveToEx(PrintStream out, byte[] data,
      int length) {
      int x = getInt32(data, 0);
      int y = getInt32(data, 4);
      out.printf("\tMoveTo: (%d, %d)\n",x,y); 
   }

   protected void printLineTo(PrintStream out, byte[] data,
      int length) {
      int x = getInt32(data, 0);
      int y = getInt32(data, 4);
      out.printf("\tLineTo: (%d, %d)\n",x,y); 
   }

   protected void printPolyBezier16(PrintStream out, byte[] data,
      int length) {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tBounds: (%d, %d, %d, %d)\n",left,top,right,bottom);
      int count = getInt32(data, 16);
      int offset=16+4;
      for(int i=0; i<count && offset+4<=data.length; i++)
      {
         int x = (short) getInt16(data, offset);
         offset+=2;
         int y = (short) getInt16(data, offset);
         offset+=2;
         out.printf("\tPoint: (%d, %d)\n",x,y);
      }

   }

   protected void printPolyBezierTo16(PrintStream out, byte[] data,
      int length) {
      int left = getInt32(data, 0);
      int top = getInt32(data, 4);
      int right = getInt32(data, 8);
      int bottom = getInt32(data, 12);
      out.printf("\tBounds: (%d, %d, %d, %d)\n",left,top,right,bottom);
      int count = getInt32(data, 16);
      int offset=16+4;
      for(int i=0; i<count && offset+4<=data.length; i++)
      {
         int x = (short) getInt16(data, offset);
         offset+=2;
         int y = (short) getInt16(data, offset);
         offset+=2;
         out.printf("\tPoint: (%d, %d)\n",x,y);
      }
   }

   protected void printEof(PrintStream out, byte[] data,
      int length) {
      int nPalEntries = getInt32(data, 0);
      out.printf("\tnPalEntries: %d\n",nPalEntries); 
      int offPalEntries =getInt32(data, 4);
      out.printf("\toffPalEntries: %d\n",offPalEntries);
      int s = offPalEntries-8;
      int sizeLast=getInt32(data, 8);
      out.printf("\tSizeLast: %d\n",sizeLast);
   }

   
   /**
    * Little-endian, signed result. Bytes 01 00 00 00 give 1, and FF FF FF FF gives -1. Requires
    * offset + 3 < data.length.
    */
   protected static final int getInt32(byte[] data, int offset) {
      return (data[offset + 3] & 0xff) << 24 
            | (data[offset + 2] & 0xff) << 16
            | (data[offset + 1] & 0xff) << 8 
            | (data[offset] & 0xff);        
   }
   /**
    * Little-endian and not sign-extended, so the result is 0..65535. Bytes FF FF give 65535, not
    * -1.
    */
   protected static final int getInt16(byte[] data, int offset) {
      return  (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
   }

   /**
    * Returns a new array holding data[offset..offset+length) in reverse order. Example: 0A 0B 0C
    * 0D becomes 0D 0C 0B 0A. The source is left untouched.
    */
   protected static final byte[] swap(byte [] data, int offset,int length) {
      byte [] result = new byte[length];
      for (int i=0;i<length;i++) result[i] = data[offset+length-1-i];
      return result;
   }

   public static void main(String args[]) {
      try {
         EmfDebug ed = new EmfDebug();
         // The file name is resolved against the current working directory.
         InputStream in = new BufferedInputStream(new FileInputStream("test.emf"));
         ed.print(System.out,in);
         in.close();
      } catch (IOException ie) {
         ie.printStackTrace();
      }
   }


}
