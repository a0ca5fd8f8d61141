/*
 * Implements EmfHandler to trace EMF content instead of drawing it: each callback passes its name
 * and arguments to debugRecord, which writes a line such as "lineTo(3,4)" to out while
 * printRecords is true. record counts record types into a fixed table, and problems go to the logs
 * list with a severity prefix. After an EmfReader has read one or more streams through this
 * handler, printLogs and printUnsupportedRecords report what was gathered; counts and logs keep
 * accumulating across files for the life of the instance.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.ngcemf.enumerations.EmfRecordType;
import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * {@link EmfHandler} perfect to debug Emf records.<br>
 * Example to use {@link Level} with a simple EMF file reader :
 * 
 * <pre>
 * public static void main(String[] args) {
 *  EmfDebugHandler emfDrawer = new EmfDebugHandler();
 *  File dir = new File("SOME_DIRECTORY_WITH_EMF_FILES");
 *  int nb = readEmfFiles(emfDrawer, dir, true);
 *  System.out.println("Nb Emf files: " + nb);
 *  
 *  // Log all messages that begins with Severe
 *  emfDrawer.printLogs(System.out, Level.SEVERE);
 *  // Log all messages
 *  emfDrawer.printLogs(System.out, null);
 *  
 *  // Log statistics of EMF records types.
 *  emfDrawer.printUnsupportedRecords(System.out);
 * }
 * 
 * protected static int readEmfFiles(EmfDebugHandler emfDrawer, File dir, boolean recurse) {
 *  int nb = 0;
 *  File[] files = dir.listFiles();
 *  for (int i = 0; i &lt; files.length; i++) {
 *      File file = files[i];
 *      if (file.isFile() && file.getName().endsWith(".emf")) {
 *          readEmfFile(emfDrawer, file);
 *          nb++;
 *      } else if (recurse && file.isDirectory()) {
 *          nb += readEmfFiles(emfDrawer, file, recurse);
 *      }
 *  }
 *  return nb;
 * }
 * 
 * private static void readEmfFile(EmfDebugHandler emfDrawer, File f) {
 *  InputStream is;
 *  try {
 *      is = new BufferedInputStream(new FileInputStream(f));
 *      EmfReader er = new EmfReader(emfDrawer);
 *      er.read(is);
 *      is.close();
 *  } catch (IOException e) {
 *      e.printStackTrace();
 *  }
 * }
 * </pre>
 */
public class EmfDebugHandler implements EmfHandler {

    /**
     * Each entry has the form "LEVEL: text", as built by log; printLogs filters on that prefix.
     */
    protected List<String> logs = new ArrayList<>();
    /**
     * One counter per record type id from 0 to 122; ids outside that range are logged as SEVERE
     * rather than counted.
     */
    protected int[] recordTypesStats = new int[123];
    /**
     * The last header passed to header(); null until one has been received.
     */
    protected EmfHeader header;

    @Override
    public void record(byte[] data, int recordType, int recordDataOff, int recordDataLength) {
        // Stats that can be reported
        if (recordType >= 0 && recordType < 123) {
            // Counted whether or not a dedicated callback exists for this type.
            this.recordTypesStats[recordType]++;
        } else {
            // this type is really not valid
            log(Level.SEVERE, "This type is not specified by Emf document specification:", recordType);
        }
    }

    /**
     * Prints one "NAME: count" line for each type id seen at least once, in ascending id order.
     */
    public void printUnsupportedRecords(PrintStream out) {
        for (int i = 0; i < this.recordTypesStats.length; i++) {
            int nb = this.recordTypesStats[i];
            if (nb != 0) {
                out.printf("%s: %d\n", displayRecordType(i), nb);
            }
        }
    }

    public String displayRecordType(int id) {
        // getFields returns public fields only, including inherited ones; each static int constant
        // is compared with id, and the first match supplies the returned name.
        Field[] declaredFields = EmfRecordType.class.getFields();
        try {
            for (Field field : declaredFields) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    // For a static field the object argument is ignored.
                    if (field.getInt(EmfRecordType.class) == id) {
                        return field.getName();
                    }
                }
            }
        } catch (Exception e1) {
            // A reflection failure is logged and ends the search, so the generic text is returned.
            log(Level.SEVERE, e1.getMessage());
        }
        // by default no possible description.
        return "Unknown Emf record";
    }

    public EmfHeader getHeader() {
        return this.header;
    }

    /**
     * Returns the live list, so callers see later entries, and their changes affect printLogs.
     */
    public List<String> getLogs() {
        return this.logs;
    }

    public void printLogs(PrintStream out, Level l) {
        for (String line : this.logs) {
            // A null level prints every line; otherwise the line must start with the level's name,
            // so Level.SEVERE matches the "SEVERE: ..." entries.
            if (l == null || line.startsWith(l.toString())) {
                out.println(line);
            }
        }
    }

    /**
     * Joins the message parts with single spaces and puts the level in front, so log(Level.SEVERE,
     * "bad type", 200) stores "SEVERE: bad type 200".
     */
    protected void log(Level severe, Object... message) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0;; i++) {
            sb.append(message[i]);
            if (i + 1 >= message.length) {
                break;
            }
            sb.append(" ");
        }
        // An entry is stored only when the joined text is non-empty.
        if (sb.length() > 0) {
            sb.insert(0, severe + ": ");
            logs.add(sb.toString());
        }
    }

    /**
     * Returns the live counter array, indexed by record type id.
     */
    public int[] getRecordTypesStat() {
        return this.recordTypesStats;
    }

    @Override
    public void header(EmfHeader header) {
        // Stored before tracing, so getHeader works even when printRecords is false.
        this.header = header;
        debugRecord(header);
    }
    
    /**
     * Switches debugRecord output on or off; counting and logging are unaffected.
     */
    public boolean printRecords = true;
    /**
     * Any Appendable, such as a StringBuilder, can collect the trace in place of the console.
     */
    public Appendable out = System.out;
    
    /**
     * The first argument is the record name and the rest become a comma-separated list in
     * parentheses, so ("lineTo", 3, 4) writes "lineTo(3,4)" and a newline. A lone name gets "()".
     * Values are rendered with String.valueOf, so objects appear through their toString.
     */
    protected void debugRecord(Object... o) {
        if (printRecords) {
            try {
                if (o.length > 0) {
                    // header() passes the header object alone, so its toString is printed as the
                    // name, followed by "()".
                    this.out.append(String.valueOf(o[0]));
                }
                this.out.append("(");
                for (int i = 1; i < o.length; i++) {
                    this.out.append(String.valueOf(o[i]));
                    if (i+1 < o.length) {
                        this.out.append(",");
                    }
                }
                this.out.append(")\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void beginPath() {
        debugRecord("beginPath");
    }

    @Override
    public void endPath() {
        debugRecord("endPath");
    }

    @Override
    public void abortPath() {
        debugRecord("abortPath");
    }

    @Override
    public void closeFigure() {
        debugRecord("closeFigure");
    }

    @Override
    public void moveToEx(int x, int y) {
        debugRecord("moveToEx", x, y);
    }

    @Override
    public void lineTo(int xEnd, int yEnd) {
        debugRecord("lineTo", xEnd, yEnd);
    }

    @Override
    public void rectangle(int left, int top, int right, int bottom) {
        debugRecord("rectangle", left, top, right, bottom);
    }

    @Override
    public void roundedRectangle(int left, int top, int right, int bottom, int widthEllipse, int heightEllipse) {
        debugRecord("roundedRectangle", left, top, right, bottom, widthEllipse, heightEllipse);
    }

    @Override
    public void polyBezierTo(int[] points, int... range) {
        // Arrays go through Arrays.toString so their contents are printed instead of identity
        // hashes.
        debugRecord("polyBezierTo", Arrays.toString(points), Arrays.toString(range));
    }

    @Override
    public void setArcDirection(boolean isClockwise) {
        debugRecord("setArcDirection", isClockwise);
    }

    @Override
    public void arcTo(int left, int top, int right, int bottom, int xRadialStart, int yRadialStart, int xRadialEnd, int yRadialEnd) {
        debugRecord("arcTo", left, top, right, bottom, xRadialStart, yRadialStart, xRadialEnd, yRadialEnd);
    }

    @Override
    public void setWorldTransform(float m11, float m12, float m21, float m22, float dx, float dy) {
        debugRecord("setWorldTransform", m11, m12, m21, m22, dx, dy);
    }

    @Override
    public int createBrushIndirect(int index, EmfBrush brush) {
        debugRecord("createBrushIndirect", index, brush);
        // Returns 0 after tracing; no brush object is built here.
        return 0;
    }

    @Override
    public int createPen(int index, EmfPen emfPen) {
        debugRecord("createPen", index, emfPen);
        // Returns 0 after tracing; no pen object is built here.
        return 0;
    }

    @Override
    public void selectObject(int index) {
        debugRecord("selectObject", index);
    }

    @Override
    public void deleteObject(int objectIndex) {
        debugRecord("deleteObject", objectIndex);
    }

    @Override
    public void fillPath(int left, int top, int right, int bottom) {
        debugRecord("fillPath", left, top, right, bottom);
    }

    @Override
    public void strokePath(int left, int top, int right, int bottom) {
        debugRecord("strokePath", left, top, right, bottom);
    }

    @Override
    public void gradientFill(int[] tvert, int[] tri, int[] bytes, int[] args, int gradMode) {
        debugRecord("gradientFill", Arrays.toString(tvert), Arrays.toString(tri), Arrays.toString(bytes), Arrays.toString(args), gradMode);
    }

    @Override
    public void setTextColor(int color) {
        debugRecord("setTextColor", color);
    }

    @Override
    public void setTextAlignment(int textAlignMode) {
        debugRecord("setTextAlignment", textAlignMode);
    }

    @Override
    public void selectClipPath(int regionMode) {
        debugRecord("selectClipPath", regionMode);
    }

    @Override
    public void saveDc() {
        debugRecord("saveDc");
    }

    @Override
    public void restoreDc(int saveDc) {
        debugRecord("restoreDc", saveDc);
    }

    @Override
    public void bitBlt(int[] bounds, int[] dest, int[] destSize, int rop, int[] src, float[] srcTransform, int bkColor, int usage, byte[] data) {
        if (data.length != 0) {
        }
        // No geometry or pixel data is written, only the record name and a "..." marker.
        debugRecord("bitBlt", "...");
    }

    @Override
    public void stretchDiBits(int[] bounds, int[] dest, int[] destSize, int rop, int[] src, int[] srcSize, int usage, byte[] data) {
        // Written in the same short form as bitBlt, leaving out the pixel data.
        debugRecord("stretchDiBits", "...");
        if (data.length != 0) {
        }
    }

    @Override
    public void alphaBlend(int xDest, int yDest, int widthDest, int heightDest, float blendFunction, float[] transform, byte[] data) {
        // Only the record name and a marker are written; the blend values and image bytes are left
        // out.
        debugRecord("alphaBlend", "...");
    }

    @Override
    public void setBkMode(boolean isOpaque) {
        debugRecord("setBkMode", isOpaque);
    }

    @Override
    public void setViewPortExtEx(int width, int height) {
        debugRecord("setViewPortExtEx", width, height);
    }

    @Override
    public void setViewPortOrgEx(int offsetX, int offsetY) {
        debugRecord("setViewPortOrgEx", offsetX, offsetY);
    }

    @Override
    public void setWindowOrgEx(int left, int top) {
        debugRecord("setWindowOrgEx", left, top);
    }

    @Override
    public void setMapMode(int mapMode) {
        debugRecord("setMapMode", mapMode);
    }

    @Override
    public void setWindowExtEx(int width, int height) {
        debugRecord("setWindowExtEx", width, height);
    }

    @Override
    public void eof(int[] values) {
        // The end-of-file values are printed as a single array string.
        debugRecord("eof", Arrays.toString(values));
    }

    @Override
    public void strokeAndFillPath(int left, int top, int right, int bottom) {
        debugRecord("strokeAndFillPath", left, top, right, bottom);
    }

    @Override
    public void setPolyFillMode(int polyFillMode) {
        debugRecord("setPolyFillMode", polyFillMode);
    }

    @Override
    public void setBkColor(int bkColor) {
        debugRecord("setBkColor", bkColor);
    }

    @Override
    public void polygon16(int[] points, int... range) {
        debugRecord("polygon16", Arrays.toString(points), Arrays.toString(range));
    }

    @Override
    public void polyline16(int[] points, int... range) {
        debugRecord("polyline16", Arrays.toString(points), Arrays.toString(range));
    }

    @Override
    public void polyBezier16(int[] points, int... range) {
        debugRecord("polyBezier16", Arrays.toString(points), Arrays.toString(range));
    }

    @Override
    public void polyBezierTo16(int[] points, int... range) {
        debugRecord("polyBezierTo16", Arrays.toString(points), Arrays.toString(range));
    }

    @Override
    public void setBrushOrgEx(int xOrg, int yOrg) {
        debugRecord("setBrushOrgEx", xOrg, yOrg);
    }

    @Override
    public void setStretchBltMode(int stretchMode) {
        debugRecord("setStretchBltMode", stretchMode);
    }

    @Override
    public void intersectClipRect(int left, int top, int right, int bottom) {
        debugRecord("intersectClipRect", left, top, right, bottom);
    }

    @Override
    public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
        debugRecord("scaleWindowExtEx", xNum, xDenom, yNum, yDenom);
    }

    @Override
    public void ellipse(int left, int top, int right, int bottom) {
        debugRecord("ellipse", left, top, right, bottom);
    }

    @Override
    public void selectPalette(int hPal) {
        debugRecord("selectPalette", hPal);
    }

    @Override
    public void createPalette(int obIndex, int numEntries, int[] logPalette) {
        debugRecord("createPalette", obIndex, numEntries, Arrays.toString(logPalette));
    }

    @Override
    public void realizePalette() {
        debugRecord("realizePalette");
    }

    @Override
    public void setMiterLimit(int miterLimit) {
        debugRecord("setMiterLimit", miterLimit);
    }

    @Override
    public void comment(final byte[] data, final int o, final int len) {
        try {
            // Decodes len bytes from offset o as UTF-8 text.
            String msg = new String(data, o, len, "UTF-8");
            if (msg.startsWith("GDIC")) { // Comment EMF+.
                // Only a marker is written for these, so the EMF+ payload is not printed as text.
                debugRecord("gdic comment emf+");
            } else {
                debugRecord("comment", msg);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        }
    }

    @Override
    public void extSelectClipRgn(int regionMode, int[] rgn, int[] region) {
        debugRecord("extSelectClipRgn", regionMode, Arrays.toString(rgn), Arrays.toString(region));
    }

    @Override
    public int extCreatePen(int penStyle, EmfPen emfPen) {
        debugRecord("extCreatePen", penStyle, emfPen);
        // Returns -1 after tracing, whereas createPen returns 0.
        return -1;
    }

    @Override
    public void extTextOut(int[] bounds, int graphicsMode, float[] scales, int[] reference, int options, int[] clip, String text, int[] dx) {
        // Only the text is traced; bounds, scales, clip and spacing are left out.
        debugRecord("extTextOut", text);
    }

    @Override
    public int extCreateFontIndirectW(int obIndex, EmfFont emfFont) {
        debugRecord("extCreateFontIndirectW", obIndex, emfFont);
        // Returns the object index it was given.
        return obIndex;
    }
    
    /*
     * For debugging.
     * - Prints the records, the logs and the record statistics on System.out.
     */
    public static void main(String[] args) {
        // Reads a single sample file from a path relative to the working directory, then prints
        // the logs and the per-type counts. Records are traced while reading because printRecords
        // defaults to true.
        EmfDebugHandler dh = new EmfDebugHandler();
        int nb = 0;
        readEmfFile(dh, new File("../com.lanvebex.elorn.test/resource/emf/sample/nestedEMF1.emf"));
        nb++;
        System.out.println("Nb Emf files: " + nb);
        dh.printLogs(System.out, null);
        dh.printUnsupportedRecords(System.out);
    }

    /** Helper method */
    protected static int readEmfFiles(EmfDebugHandler dh, File d, boolean recurse) {
        // Reads each file in d whose name ends in ".emf" and, when recurse is true, goes into
        // subdirectories too; the result is the total number of files read.
        int nb = 0;
        File[] files = d.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile() && f.getName().endsWith(".emf")) {
                readEmfFile(dh, f);
                nb++;
            } else if (recurse && f.isDirectory()) {
                nb += readEmfFiles(dh, f, recurse);
            }
        }
        return nb;
    }

    private static void readEmfFile(EmfDebugHandler dh, File f) {
        // try-with-resources closes the stream even when reading fails. An IOException is printed
        // and swallowed, so a batch run goes on to the next file.
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            // A new reader is made for each file, but all of them report to the same handler, so
            // logs and counts add up across files.
            EmfReader er = new EmfReader(dh);
            er.read(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
