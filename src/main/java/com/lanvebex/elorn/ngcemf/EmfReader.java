/*
 * Parses a stream of EMF records and turns each record up to EMR_EOF into a call on the EmfHandler
 * given to the constructor. read(InputStream) loops over the records. For each one it reads the 8
 * byte type and size prefix, loads the payload into one reusable buffer from offset 0, and
 * dispatches on the type in a switch. Fixed-layout records are decoded inline. Variable ones go to
 * helper methods that check sizes, counts and embedded offsets, throw IOException on a mismatch,
 * and build header, pen, brush, font, point, color or bitmap values. Because the buffer is reused,
 * byte arrays passed straight to the handler hold valid data only until the next record is read.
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
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * EMF reader class. Instanciate a Reader object and call method read() with an input stream.
 * The method scan the content of the stream as an EMF content and call the corresponding method
 * of the EmfHandler.
 */
public class EmfReader {
    /**
     * Starting size in bytes of the record buffer. A larger payload grows the buffer by doubling,
     * capped at the payload size, and the grown buffer is kept for the records that follow.
     */
    public static final int INITIAL_BUFFER_CAPACITY = 8192;

    /**
     * Receives every decoded record. It is not checked for null, so a null handler fails with a
     * NullPointerException at the first record dispatched to it.
     */
    protected EmfHandler handler;

    /**
     * Decodes the UTF-16 little endian text of the header description, the font face name and
     * text-out strings.
     */
    protected final Charset UTF16LE = Charset.forName("UTF-16LE");

    public EmfReader(EmfHandler handler) {
        this.handler = handler;
    }

    /**
     * Read a file in an EMF format and produce the corresponding calls to the given {@link EmfHandler}
     *
     * @param file the file to be read.
     * @throws IOException
     */
    public void read(File file) throws IOException {
        // Wraps the file in a buffered stream and closes it in the finally block. A failure while
        // closing is only printed, so an IOException thrown by the parse is the one the caller
        // sees.
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            read(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read an input stream in an EMF format and produce the corresponding calls to {@link EmfHandler}
     *
     * @param is the stream to be read. The stream must be a sequence of EMF records.
     * @throws IOException if the stream is corrupted.
     */
    public void read(InputStream is) throws IOException {
        // One buffer serves every record: the 8 byte prefix and then the payload are both read
        // into it from offset 0, so each record overwrites the last.
        byte[] bbuf = new byte[INITIAL_BUFFER_CAPACITY];
        boolean end = false;
        int count;
        int size;
        int type;
        // Payload offset inside the buffer. It stays 0 because readRecord writes the payload over
        // the prefix, so every field position here is 8 less than its position in the record.
        final int off = 0;

        // The loop ends after an EMR_EOF record, when the stream ends before a full 8 byte prefix,
        // or when it ends inside a payload; the last two cases end quietly without an exception.
        while (!end) {
            count = read(is, bbuf, 8);
            if (count < 0)
                break;

            // The prefix is two little endian ints: the record type, then the full record size
            // including these 8 bytes.
            type = getInt32(bbuf, 0);
            size = getInt32(bbuf, 4);
            // A size under 8 cannot hold the prefix and throws; a size of exactly 8 gives an empty
            // payload.
            checkMinSize(8, size);
            // Payload length, e.g. a record size of 16 leaves 8 bytes for two ints.
            count = size - 8;

            // The returned array can be a larger copy of bbuf, so it must replace it; null means
            // the stream ended before the payload was complete.
            bbuf = readRecord(is, bbuf, count);
            if (bbuf == null)
                break;

            // count now holds the record payload size (record size minus the 8 byte type/size prefix)
            count = size - 8;
            switch (type) {
                case EmfRecordType.EMR_HEADER: header(bbuf, count); break;
                // eof is given the full record size, not the payload length, and checks the
                // record's trailing size field against it.
                case EmfRecordType.EMR_EOF: eof(bbuf, size); end = true; break;
                // Fixed-size records are checked to an exact payload length before decoding, so a
                // record with extra or missing bytes throws instead of being read partly.
                case EmfRecordType.EMR_SETMAPMODE: checkExactSize(4, count); handler.setMapMode(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_SETTEXTCOLOR: checkExactSize(4, count); handler.setTextColor(getColor(bbuf, off)); break;
                case EmfRecordType.EMR_SETBKCOLOR: checkExactSize(4, count); handler.setBkColor(getColor(bbuf, off)); break;
                case EmfRecordType.EMR_CREATEPEN: createPen(bbuf, count); break;
                case EmfRecordType.EMR_CREATEBRUSHINDIRECT: createBrushIndirect(bbuf, count); break;
                case EmfRecordType.EMR_DELETEOBJECT: checkExactSize(4, count); handler.deleteObject(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_MOVETOEX: checkExactSize(8, count); handler.moveToEx(getInt32(bbuf, off), getInt32(bbuf, off + 4)); break;
                case EmfRecordType.EMR_LINETO: checkExactSize(8, count); handler.lineTo(getInt32(bbuf, off), getInt32(bbuf, off + 4)); break;
                case EmfRecordType.EMR_ELLIPSE: checkExactSize(16, count); handler.ellipse(getInt32(bbuf, off), getInt32(bbuf, off + 4), getInt32(bbuf, off + 8), getInt32(bbuf, off + 12)); break;
                case EmfRecordType.EMR_RECTANGLE: checkExactSize(16, count); handler.rectangle(getInt32(bbuf, off), getInt32(bbuf, off + 4), getInt32(bbuf, off + 8), getInt32(bbuf, off + 12)); break;
                case EmfRecordType.EMR_ROUNDRECT: checkExactSize(24, count); handler.roundedRectangle(getInt32(bbuf, off), getInt32(bbuf, off + 4), getInt32(bbuf, off + 8), getInt32(bbuf, off + 12), getInt32(bbuf, off + 16), getInt32(bbuf, off + 20)); break;
                case EmfRecordType.EMR_POLYBEZIERTO: polyBezierTo(bbuf, count); break;
                case EmfRecordType.EMR_POLYGON16: polygon16(bbuf, count); break;
                case EmfRecordType.EMR_POLYLINE16: polyline16(bbuf, count); break;
                case EmfRecordType.EMR_POLYBEZIER16: polyBezier16(bbuf, count); break;
                case EmfRecordType.EMR_POLYBEZIERTO16: polyBezierTo16(bbuf, count); break;
                case EmfRecordType.EMR_SELECTOBJECT: checkExactSize(4, count); handler.selectObject(getInt32(bbuf, off)); break;
                // Only the value 2 maps to true; any other value, including 1, maps to false.
                case EmfRecordType.EMR_SETARCDIRECTION: checkExactSize(4, count); handler.setArcDirection(getInt32(bbuf, off) == 2); break;
                case EmfRecordType.EMR_SETWINDOWEXTEX: checkExactSize(8, count); handler.setWindowExtEx(getInt32(bbuf, off), getInt32(bbuf, off+4)); break;
                case EmfRecordType.EMR_SETWINDOWORGEX: checkExactSize(8, count); handler.setWindowOrgEx(getInt32(bbuf, off), getInt32(bbuf, off+4)); break;
                case EmfRecordType.EMR_SETVIEWPORTEXTEX: checkExactSize(8, count); handler.setViewPortExtEx(getInt32(bbuf, off), getInt32(bbuf, off+4)); break;
                case EmfRecordType.EMR_SETVIEWPORTORGEX: checkExactSize(8, count); handler.setViewPortOrgEx(getInt32(bbuf, off), getInt32(bbuf, off+4)); break;
                case EmfRecordType.EMR_SCALEWINDOWEXTEX: checkExactSize(16, count); handler.scaleWindowExtEx(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12)); break;
                // Records decoded with no arguments are not size checked, so any payload they
                // carry is ignored.
                case EmfRecordType.EMR_SAVEDC: handler.saveDc(); break;
                case EmfRecordType.EMR_RESTOREDC: checkExactSize(4, count); handler.restoreDc(getInt32(bbuf, off)); break;
                // The six floats are passed in stored order; the modify variant adds a mode int at
                // offset 24, which is why it needs 28 bytes.
                case EmfRecordType.EMR_SETWORLDTRANSFORM: checkExactSize(24, count); handler.setWorldTransform(getFloat32(bbuf, off), getFloat32(bbuf, off+4), getFloat32(bbuf, off+8), getFloat32(bbuf, off+12), getFloat32(bbuf, off+16), getFloat32(bbuf, off+20)); break;
                case EmfRecordType.EMR_MODIFYWORLDTRANSFORM: checkExactSize(28, count); handler.modifyWorldTransform(getFloat32(bbuf, off), getFloat32(bbuf, off+4), getFloat32(bbuf, off+8), getFloat32(bbuf, off+12), getFloat32(bbuf, off+16), getFloat32(bbuf, off+20), getInt32(bbuf, off+24)); break;
                case EmfRecordType.EMR_EXTTEXTOUTW: extTextoutW(bbuf, count); break;
                // Only 1 maps to true, every other value to false.
                case EmfRecordType.EMR_SETBKMODE: checkExactSize(4, count); handler.setBkMode(getInt32(bbuf, off) == 1); break;
                case EmfRecordType.EMR_SETPOLYFILLMODE: checkExactSize(4, count); handler.setPolyFillMode(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_SETBRUSHORGEX: checkExactSize(8, count); handler.setBrushOrgEx(getInt32(bbuf, off), getInt32(bbuf, off+4)); break;
                case EmfRecordType.EMR_INTERSECTCLIPRECT: checkExactSize(16, count); handler.intersectClipRect(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12)); break;
                case EmfRecordType.EMR_FILLPATH: checkExactSize(16, count); handler.fillPath(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12)); break;
                case EmfRecordType.EMR_SELECTPALETTE: checkExactSize(4, count); handler.selectPalette(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_REALIZEPALETTE: handler.realizePalette(); break;
                case EmfRecordType.EMR_CREATEPALETTE: createPalette(bbuf, count); break;
                case EmfRecordType.EMR_SETSTRETCHBLTMODE: checkExactSize(4, count); handler.setStretchBltMode(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_BITBLT: bitBlt(bbuf, count); break;
                case EmfRecordType.EMR_STRETCHDIBITS: stretchDiBits(bbuf, count); break;
                case EmfRecordType.EMR_EXTCREATEFONTINDIRECTW: extCreateFontIndirectW(bbuf, count); break;
                case EmfRecordType.EMR_EXTCREATEPEN: extCreatePen(bbuf, count); break;
                case EmfRecordType.EMR_SETTEXTALIGN: checkExactSize(4, count); handler.setTextAlignment(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_EXTSELECTCLIPRGN: extSelectClipRgn(bbuf, count); break;
                case EmfRecordType.EMR_SELECTCLIPPATH: checkExactSize(4, count); handler.selectClipPath(getInt32(bbuf, off)); break;
                // The first int is the length of the comment data that starts at offset 4, and
                // checkRange requires 4 + length <= count. The handler receives the shared buffer
                // itself, which the next record overwrites, so it must copy any bytes it keeps.
                case EmfRecordType.EMR_COMMENT: checkMinSize(4, count); checkRange(off + 4, getInt32(bbuf, off), count); handler.comment(bbuf, off + 4, getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_SETMITERLIMIT: checkExactSize(4, count); handler.setMiterLimit(getInt32(bbuf, off)); break;
                case EmfRecordType.EMR_BEGINPATH: handler.beginPath(); break;
                case EmfRecordType.EMR_ENDPATH: handler.endPath(); break;
                case EmfRecordType.EMR_CLOSEFIGURE: handler.closeFigure(); break;
                case EmfRecordType.EMR_STROKEANDFILLPATH: checkExactSize(16, count); handler.strokeAndFillPath(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12)); break;
                case EmfRecordType.EMR_STROKEPATH: checkExactSize(16, count); handler.strokePath(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12)); break;
                case EmfRecordType.EMR_ABORTPATH: handler.abortPath(); break;
                case EmfRecordType.EMR_ARCTO: checkExactSize(32, count); handler.arcTo(getInt32(bbuf, off), getInt32(bbuf, off+4), getInt32(bbuf, off+8), getInt32(bbuf, off+12), getInt32(bbuf, off+16), getInt32(bbuf, off+20), getInt32(bbuf, off+24), getInt32(bbuf, off+28)); break;
                case EmfRecordType.EMR_GRADIENTFILL: gradientFill(bbuf, count); break;
                // Unknown types are handed over raw, with type, offset 0 and payload length; as
                // with comments, the bytes live in the shared buffer and hold valid data only
                // until the next record is read.
                default: handler.record(bbuf, type, off, count);
            }
        }
    }

    /**
     * Fills bbuf[0..size) by repeated reads and returns the count of the last read, not the total:
     * 5 then 3 bytes for size 8 returns 3, and callers only test its sign. A negative result means
     * the stream ended first, even after a partial read; size 0 returns 0 without reading.
     */
    private int read(InputStream is, byte[] bbuf, int size) throws IOException {
        int count = 0;
        int m = 0;
        while (count >= 0 && m < size) {
            count = is.read(bbuf, m, size - m);
            if (count < 0)
                return count;
            m += count;
        }
        return count;
    }

    /**
     * Reads exactly size payload bytes from offset 0, growing the buffer only when it is full. For
     * size 20000 and a length of 8192 it reads 8192, grows to 16384, reads again, then grows to
     * 20000, with Arrays.copyOf keeping the bytes already read. Returns null if the stream ends
     * early, and the unchanged buffer for size 0.
     */
    private byte[] readRecord(InputStream is, byte[] bbuf, int size) throws IOException {
        int m = 0;
        while (m < size) {
            if (m == bbuf.length) {
                bbuf = Arrays.copyOf(bbuf, (int) Math.min((long) size, 2L * bbuf.length));
            }
            // Reads up to the current buffer end, and never past size when the buffer is longer
            // than the record.
            int n = is.read(bbuf, m, Math.min(size, bbuf.length) - m);
            if (n < 0)
                return null;
            m += n;
        }
        return bbuf;
    }

    /**
     * Checks that [start, start + length) lies inside a payload of size bytes. The arguments are
     * long so values taken from the file cannot wrap: an offset of Integer.MAX_VALUE plus a length
     * of 16 stays positive instead of turning negative as an int sum would.
     */
    private void checkRange(long start, long length, int size) throws IOException {
        if (start < 0 || length < 0 || start + length > size) {
            throw new IOException("Record size error");
        }
    }

    /**
     * Throws when the payload is shorter than the fixed part a decoder reads before any further
     * check.
     */
    protected void checkMinSize(int minSize, int size) throws IOException {
        if (size < minSize) {
            throw new IOException("Record size error");
        }
    }

    /**
     * Used for records with no variable part, and for variable ones once their element count fixes
     * the total length.
     */
    protected void checkExactSize(int exactSize, int size) throws IOException {
        if (size != exactSize) {
            throw new IOException("Record size error");
        }
    }

    /**
     * Decodes the header payload into an EmfHeader, at offsets 8 less than in the record. Bytes
     * 50..51 and 60..63 are not read, and the description is located through its own length and
     * offset fields.
     */
    protected void header(byte[] bbuf, int count) throws IOException {
        checkMinSize(80, count);

        EmfHeader header = new EmfHeader();
        int sizeDescription;
        int off_description;

        header.bounds[0] = getInt32(bbuf, 0);
        header.bounds[1] = getInt32(bbuf, 4);
        header.bounds[2] = getInt32(bbuf, 8);
        header.bounds[3] = getInt32(bbuf, 12);

        header.frame[0] = getInt32(bbuf, 16);
        header.frame[1] = getInt32(bbuf, 20);
        header.frame[2] = getInt32(bbuf, 24);
        header.frame[3] = getInt32(bbuf, 28);

        byte[] signature = new byte[4];
        signature[0] = bbuf[32];
        signature[1] = bbuf[33];
        signature[2] = bbuf[34];
        signature[3] = bbuf[35];
        // A payload whose 4 bytes at offset 32 differ from EmfHeader.ENHMETA_SIGNATURE is rejected
        // before any handler call.
        if (!Arrays.equals(signature, EmfHeader.ENHMETA_SIGNATURE)) {
            throw new IOException("Not an emf file");
        }

        header.version = getInt32(bbuf, 36);
        header.size = getInt32(bbuf, 40);
        header.records = getInt32(bbuf, 44);
        // The handle count is read as a 16 bit unsigned value, 0..65535.
        header.handles = getInt16(bbuf, 48);

        sizeDescription = getInt32(bbuf, 52);
        off_description = getInt32(bbuf, 56);
        header.deviceSize[0] = getInt32(bbuf, 64);
        header.deviceSize[1] = getInt32(bbuf, 68);
        header.physicalSize[0] = getInt32(bbuf, 72);
        header.physicalSize[1] = getInt32(bbuf, 76);

        // The description length counts UTF-16 units and its offset counts from the record start,
        // hence the - 8. The last two units are left out of the string, so a length of 12 yields
        // 10 units, 20 bytes; a length of 1 gives a negative byte count that checkRange rejects.
        if (sizeDescription > 0) {
            checkRange(off_description - 8L, (sizeDescription - 2L) * 2, count);
            header.description = new String(bbuf, off_description-8, (sizeDescription - 2) * 2, UTF16LE);
        }

        handler.header(header);
    }

    /**
     * Here count is the whole record size, so the payload is count - 8 bytes. The payload holds a
     * palette entry count, the palette offset from the record start, the entries, and a trailing
     * int that must equal the record size. For 0 entries and an offset field of 16, p becomes 8,
     * and for a 20 byte record the int at 8 must be 20.
     */
    protected void eof(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int nbPalEntries = getInt32(bbuf, 0);
        int offPalEntries = getInt32(bbuf, 4) - 8;
        // With no entries the offset is not checked. A negative count makes nbPalEntries * 4L
        // negative and is rejected here before the array is sized.
        if (nbPalEntries != 0) {
            checkRange(offPalEntries, nbPalEntries * 4L, count - 8);
        }

        int[] palEntries = new int[nbPalEntries];
        int p = offPalEntries;
        for (int i = 0; i < nbPalEntries; i++) {
            palEntries[i] = getColor(bbuf, p);
            p += 4;
        }
        // When p is 0 or less, as with no entries and an offset field of 0 (p = -8) or 8 (p = 0),
        // the trailing size is read at 8, just after the two count fields.
        if (p <= 0) {
            p = 8;
        }
        checkRange(p, 4, count - 8);
        checkExactSize(getInt32(bbuf, p), count);
        handler.eof(palEntries);
    }

    /**
     * The payload is exactly 20 bytes and the int at 12 is not read. EmfPen receives width, color,
     * style here, a different argument order from extCreatePen.
     */
    protected void createPen(byte[] bbuf, int count) throws IOException {
        checkExactSize(20, count);
        int ihPen = getInt32(bbuf, 0);
        int style = getInt32(bbuf, 4);
        int width = getInt32(bbuf, 8);
        int color = getColor(bbuf, 16);
        handler.createPen(ihPen, new EmfPen(width, color, style));
    }

    /**
     * Decodes a pen with an optional pattern bitmap. Fixed fields fill the first 44 payload bytes,
     * followed by noStyles style ints; the bitmap offsets count from the record start and are
     * shifted by 8.
     */
    protected void extCreatePen(byte[] bbuf, int count) throws IOException {
        checkMinSize(44, count);
        int ihPen = getInt32(bbuf, 0);
        int offBmi =  getInt32(bbuf, 4);
        int cbBmi =  getInt32(bbuf, 8);
        if (offBmi != 0) {
            checkRange(offBmi - 8L, cbBmi, count);
        }
        int offBits =  getInt32(bbuf, 12);
        int cbBits =  getInt32(bbuf, 16);
        int style = getInt32(bbuf, 20);
        int width = getInt32(bbuf, 24);
        int brushstyle = getInt32(bbuf, 28);
        int color = getColor(bbuf, 32);
        int hatch = getInt32(bbuf, 36);
        int noStyles = getInt32(bbuf, 40);
        // A negative or too large style count fails here, before the array is allocated.
        checkRange(44, noStyles * 4L, count);
        int p = 44;
        int[] styles = new int[noStyles];
        for (int i = 0; i < styles.length; i++) {
            styles[i] = getInt32(bbuf, p);
            p += 4;
        }
        byte[] image;
        // A bitmap is built only when all four offset and size fields are non-zero; otherwise the
        // pen gets an empty array, not null.
        if (offBmi != 0 && cbBmi != 0 && offBits != 0 && cbBits != 0) {
            checkRange(offBits - 8L, cbBits, count);
            // The two blocks get a 14 byte BMP file header in front: 'BM', the total length, a
            // zero int and the offset of the pixel bits. With a 40 byte info block and 64 bytes of
            // bits, the image is 118 bytes and the bits start at 54.
            image = new byte[cbBmi + cbBits + 14];
            image[0] = 'B';
            image[1] = 'M';
            EmfWriter.putInt32(image, 2, cbBmi + cbBits + 14);
            EmfWriter.putInt32(image, 6, 0);
            EmfWriter.putInt32(image, 10, cbBmi + 14);
            System.arraycopy(bbuf, offBmi - 8, image, 14, cbBmi);
            System.arraycopy(bbuf, offBits - 8, image, cbBmi + 14, cbBits);
        } else {
            image = new byte[0];
        }
        handler.extCreatePen(ihPen, new EmfPen(style, width, brushstyle, color, hatch, styles, image));
    }

    /**
     * Decodes a font handle and its logical font fields from fixed payload offsets: five ints,
     * then eight single bytes, then the face name at 32. Byte fields are masked to 0..255, and the
     * three style flags are true only for the exact byte 1.
     */
    protected void extCreateFontIndirectW(byte[] bbuf, int count) throws IOException {
        checkMinSize(92, count);
        EmfFont font = new EmfFont();

        int ihFont;
        int offButStarts;
        int q1;

        ihFont = getInt32(bbuf, 0);

        font.height = getInt32(bbuf, 4);
        font.width = getInt32(bbuf, 8);
        font.escapement = getInt32(bbuf, 12);
        font.orientation = getInt32(bbuf, 16);
        font.weight = getInt32(bbuf, 20);
        font.italic = bbuf[24] == 1;
        font.underline = bbuf[25] == 1;
        font.strikeOut = bbuf[26] == 1;
        font.charset = bbuf[27] & 0xff;
        font.outprecision = bbuf[28] & 0xff;
        font.clipprecision = bbuf[29] & 0xff;
        font.quality = bbuf[30] & 0xff;
        font.pitchAndFamily = bbuf[31] & 0xff;
        offButStarts = 32;
        // The face name takes at most 32 UTF-16 units (64 bytes from offset 32). The name ends at
        // the first unit that is zero.
        for (q1 = offButStarts; q1 < offButStarts + 64; q1 += 2) {
            if (bbuf[q1] == 0 && bbuf[q1 + 1] == 0)
                break;
        }
        // The name is the bytes before the stop point: a five-character name stops at q1 = 42,
        // giving 10 bytes. A name with no zero unit in 32 units is taken whole.
        font.faceName = new String(bbuf, offButStarts, q1 - offButStarts, UTF16LE);
        handler.extCreateFontIndirectW(ihFont, font);
    }

    /**
     * Decodes a text-out record. Bounds, graphics mode, two scale floats, the reference point,
     * character count, string offset, options, clipping rectangle and spacing offset fill the
     * first 68 payload bytes. The string and spacing array sit at offsets counted from the record
     * start, and each is range checked before it is read.
     */
    protected void extTextoutW(byte[] bbuf, int count) throws IOException {
        checkMinSize(68, count);
        int[] rclBounds;
        int iGraphicsMode;
        float[] exScale = new float[2];
        int[] emrtxtPoint;
        int nChar;
        int offString;
        int fOptions;
        int[] rcl;
        int offDx;

        rclBounds = getBounds(bbuf, 0);
        iGraphicsMode = getInt32(bbuf, 16);
        exScale[0] = getFloat32(bbuf, 20);
        exScale[1] = getFloat32(bbuf, 24);
        emrtxtPoint = getPoint(bbuf, 28);
        nChar = getInt32(bbuf, 36);
        offString = getInt32(bbuf, 40);
        fOptions = getInt32(bbuf, 44);
        rcl = getBounds(bbuf, 48);
        offDx  = getInt32(bbuf, 64);
        // The string takes two bytes per character and each spacing value four, so 5 characters at
        // offString 76 occupy payload bytes 68..77.
        if (offString != 0 && nChar != 0) {
            checkRange(offString - 8L, nChar * 2L, count);
        }
        if (offDx > 0) {
            checkRange(offDx - 8L, nChar * 4L, count);
        }

        String string;
        // A zero offset or count yields an empty string, and a spacing offset of 0 or less an
        // empty dx array, so the handler never receives null for either.
        if (offString != 0 && nChar != 0)
            string = new String(bbuf, offString - 8, nChar * 2, UTF16LE);
        else
            string = "";

        int[] dx;
        if (offDx > 0) {
            dx = new int[nChar];
            int p = offDx - 8;
            for (int i = 0; i < nChar; i++) {
                dx[i] = getInt32(bbuf, p);
                p += 4;
            }
        } else {
            dx = new int[0];
        }
        handler.extTextOut(rclBounds, iGraphicsMode, exScale, emrtxtPoint, fOptions, rcl, string, dx);
    }

    /**
     * Exactly 16 bytes: handle, style, color and hatch, one int each, with the color rearranged by
     * getColor.
     */
    protected void createBrushIndirect(byte[] bbuf, int count) throws IOException {
        checkExactSize(16, count);
        int ihBrush = getInt32(bbuf, 0);
        int style = getInt32(bbuf, 4);
        int color = getColor(bbuf, 8);
        int hatch = getInt32(bbuf, 12);
        handler.createBrushIndirect(ihBrush, new EmfBrush(style, color, hatch));
    }

    /**
     * Reads bounds, a point count at 16, and that many points of two signed 16 bit values each,
     * interleaved into points as x0, y0, x1, y1. checkRange runs first, so a negative or huge
     * count fails before the int sum in checkExactSize is computed; 3 points need a payload of
     * exactly 32 bytes.
     */
    protected void polygon16(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int[] bounds = getBounds(bbuf, 0);
        int cpts = getInt32(bbuf, 16);
        checkRange(20, cpts * 4L, count);
        checkExactSize(20 + cpts * 4, count);
        int[] points;
        int p = 20;
        points = new int[cpts * 2];
        for (int i = 0; i < cpts; i++) {
            // getPoint16 returns the 4 bytes consumed, which moves p to the next point.
            p += getPoint16(bbuf, points, p, i * 2);
        }
        handler.polygon16(bounds, points);
    }

    /**
     * Same layout and checks as polygon16; only the handler method differs.
     */
    protected void polyline16(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int[] bounds = getBounds(bbuf, 0);
        int cpts = getInt32(bbuf, 16);
        checkRange(20, cpts * 4L, count);
        checkExactSize(20 + cpts * 4, count);
        int[] points;
        int p = 20;
        points = new int[cpts * 2];
        for (int i = 0; i < cpts; i++) {
            p += getPoint16(bbuf, points, p, i * 2);
        }
        handler.polyline16(bounds, points);
    }

    /**
     * The count must be one more than a multiple of 3, e.g. 4 or 7. Java's remainder keeps the
     * sign of the dividend, so no negative count passes. Points are 16 bit pairs as in polygon16.
     */
    protected void polyBezier16(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int[] bounds = getBounds(bbuf, 0);
        int cpts = getInt32(bbuf, 16);
        if (cpts % 3 != 1) {
            throw new IOException("Polybezier must have a points count a multiple of 3");
        }
        checkRange(20, cpts * 4L, count);
        checkExactSize(20 + cpts * 4, count);
        int[] points;
        int p = 20;
        points = new int[cpts * 2];
        for (int i = 0; i < cpts; i++) {
            p += getPoint16(bbuf, points, p, i * 2);
        }
        handler.polyBezier16(bounds, points);
    }

    /**
     * Here the count must be a multiple of 3, zero included; negative multiples such as -3 pass
     * this test but are then rejected by checkRange.
     */
    protected void polyBezierTo16(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int[] bounds = getBounds(bbuf, 0);
        int cpts = getInt32(bbuf, 16);
        if (cpts % 3 != 0) {
            throw new IOException("Polybezier must have a points count a multiple of 3");
        }
        checkRange(20, cpts * 4L, count);
        checkExactSize(20 + cpts * 4, count);
        int[] points;
        int p = 20;
        points = new int[cpts * 2];
        for (int i = 0; i < cpts; i++) {
            p += getPoint16(bbuf, points, p, i * 2);
        }
        handler.polyBezierTo16(bounds, points);
    }

    /**
     * Same rules as polyBezierTo16, but each point is two 32 bit ints, 8 bytes, so 3 points need a
     * 44 byte payload.
     */
    protected void polyBezierTo(byte[] bbuf, int count) throws IOException {
        checkMinSize(20, count);
        int[] bounds = getBounds(bbuf, 0);
        int cpts = getInt32(bbuf, 16);
        if (cpts % 3 != 0) {
            throw new IOException("Polybezier must have a points count a multiple of 3");
        }
        checkRange(20, cpts * 8L, count);
        checkExactSize(20 + cpts * 8, count);
        int p = 20;
        int[] points;
        points = new int[cpts * 2];
        for (int i = 0; i < cpts; i++) {
            p += getPoint(bbuf, points, p, i * 2);
        }
        handler.polyBezierTo(bounds, points);
    }

    /**
     * Reads the handle, then a 16 bit version and entry count, then four byte entries through
     * getColor. The count is unsigned and at most 65535, so 8 + nEntries * 4 cannot overflow; 2
     * entries need exactly 16 bytes.
     */
    protected void createPalette(byte[] bbuf, int count) throws IOException {
        checkMinSize(8, count);
        int ihPal = getInt32(bbuf, 0);
        int version= getInt16(bbuf, 4);
        int nEntries = getInt16(bbuf, 6);
        checkExactSize(8 + nEntries * 4, count);
        int[] palEntries;
        int p;

        palEntries = new int[nEntries];
        p = 8;
        for (int i = 0; i < nEntries; i++) {
            palEntries[i] = getColor(bbuf, p);
            p += 4;
        }

        handler.createPalette(ihPal, version, palEntries);
    }

    /**
     * A region data size of zero passes only the mode, with null bounds and region. Otherwise the
     * rectangle count is read at 16 and the overall bounds at 24. The rectangles start at 40, 16
     * bytes each, and are flattened into region as four ints per rectangle.
     */
    protected void extSelectClipRgn(byte[] bbuf, int count) throws IOException {
        checkMinSize(8, count);
        int rgnDataSize = getInt32(bbuf, 0);
        int iMode = getInt32(bbuf, 4);

        if (rgnDataSize != 0) {
            int rdCount = getInt32(bbuf, 16);
            int[] bounds = getBounds(bbuf, 24);

            // The exact size check also requires at least 40 bytes, so 2 rectangles need exactly
            // 72.
            checkMinSize(rgnDataSize, count);
            checkRange(40, rdCount * 16L, count);
            checkExactSize(40 + rdCount * 16, count);

            int p = 40;
            int[] region;
            region = new int[rdCount * 4];
            for (int i = 0; i < rdCount; i++) {
                p += getBounds(bbuf, region, p, i * 4);
            }
            handler.extSelectClipRgn(iMode, bounds, region);
        } else {
            handler.extSelectClipRgn(iMode, null, null);
        }
    }

    /**
     * Reads bounds, vertex count, entry count and mode, then 16 byte vertices from 28 and the
     * index ints after them. Mode 2 takes three ints per entry, any other mode two; with 3
     * vertices and 1 entry in mode 2 the payload must be 28 + 48 + 12 = 88 bytes.
     */
    protected void gradientFill(byte[] bbuf, int count) throws IOException {
        checkMinSize(28, count);
        int[] bounds = getBounds(bbuf, 0);
        int verticesCount = getInt32(bbuf, 16);
        int trianglesCount = getInt32(bbuf, 20);
        int ulMode = getInt32(bbuf, 24);

        int unitsCount = ulMode == 0x2 ? 3 : 2;
        checkRange(28, verticesCount * 16L, count);
        // The index block start is computed in long, so a large vertex count cannot wrap before
        // the check.
        checkRange(28 + verticesCount * 16L, trianglesCount * (long) unitsCount * 4, count);
        int[] points = new int[verticesCount * 2];
        int[] colors = new int[verticesCount];

        // Both ranges have passed, so this product fits within the payload and cannot overflow.
        int sizeData = trianglesCount * unitsCount;

        checkExactSize(28 + verticesCount * 16 + sizeData * 4, count);

        for (int j = 0; j < verticesCount; j++) {
            points[j * 2] = getInt32(bbuf, 28 + j * 16);
            points[j * 2 + 1] = getInt32(bbuf, 32 + j * 16);
            // Each vertex is x and y as ints, then four 16 bit channels: red, green, blue and a
            // fourth that lands in the top byte. Red 0xFF00, green 0x8000, blue 0x4000 and 0 for
            // the fourth give 0x00FF8040; the shift by 8 applies to blue alone, since >>> binds
            // tighter than |.
            int red = getInt16(bbuf, 36 + j * 16);
            int green = getInt16(bbuf, 38 + j * 16);
            int blue = getInt16(bbuf, 40 + j * 16);
            int argb = getInt16(bbuf, 42 + j * 16);
            // keep the high byte of each 16 bit channel to build an ARGB color
            colors[j] = ((argb & 0xff00) << 16) | ((red & 0xff00) << 8) | (green & 0xff00)
                    | (blue & 0xff00) >>> 8;
        }
        int[] data = new int[sizeData];
        int p = 28 + verticesCount * 16;
        for (int j = 0; j < data.length; j++) {
            data[j] = getInt32(bbuf, p + j * 4);
        }

        handler.gradientFill(bounds, points, colors, data, ulMode);
    }

    /**
     * Decodes 72 bytes of fixed fields. When all four bitmap offset and size fields are non-zero
     * it builds a BMP image the same way as extCreatePen; otherwise image is an empty array.
     * Positions and sizes are passed as two-element arrays, and the destination size is read from
     * 64 and 68, after the raster operation.
     */
    protected void stretchDiBits(byte[] bbuf, int count) throws IOException {
        checkMinSize(72, count);
        int[] bounds = getBounds(bbuf, 0);
        int xDest = getInt32(bbuf, 16);
        int yDest = getInt32(bbuf, 20);
        int xSrc = getInt32(bbuf, 24);
        int ySrc = getInt32(bbuf, 28);
        int cxSrc = getInt32(bbuf, 32);
        int cySrc = getInt32(bbuf, 36);
        int offBmiSrc = getInt32(bbuf, 40);
        int cbBmiSrc = getInt32(bbuf, 44);
        int offBitsSrc = getInt32(bbuf, 48);
        int cbBitsSrc = getInt32(bbuf, 52);
        int iUsageSrc = getInt32(bbuf, 56);
        int dwRop = getInt32(bbuf, 60);
        int cxDest = getInt32(bbuf, 64);
        int cyDest = getInt32(bbuf, 68);

        byte[] image;
        if (offBmiSrc != 0 && cbBmiSrc != 0 && offBitsSrc != 0 && cbBitsSrc != 0) {
            // Both blocks are checked against the payload, with offsets shifted by 8 because they
            // count from the record start.
            checkRange(offBmiSrc - 8L, cbBmiSrc, count);
            checkRange(offBitsSrc - 8L, cbBitsSrc, count);
            image = new byte[cbBmiSrc + cbBitsSrc + 14];
            image[0] = 'B';
            image[1] = 'M';
            EmfWriter.putInt32(image, 2, cbBmiSrc + cbBitsSrc + 14);
            EmfWriter.putInt32(image, 6, 0);
            EmfWriter.putInt32(image, 10, cbBmiSrc + 14);
            System.arraycopy(bbuf, offBmiSrc - 8, image, 14, cbBmiSrc);
            System.arraycopy(bbuf, offBitsSrc - 8, image, cbBmiSrc + 14, cbBitsSrc);
        } else {
            image = new byte[0];
        }
        handler.stretchDiBits(bounds, new int[] {xDest, yDest}, new int[] {cxDest, cyDest}, dwRop,
                new int[] {xSrc, ySrc}, new int[] {cxSrc, cySrc}, iUsageSrc, image);

    }

    /**
     * Decodes 92 bytes of fixed fields, including six transform floats at 44 and a background
     * color at 68, then builds the image as stretchDiBits does. Here the destination size follows
     * the destination point, and the handler gets the transform and background color instead of a
     * source size.
     */
    private void bitBlt(byte[] bbuf, int count) throws IOException {

        checkMinSize(92, count);
        int[] bounds = getBounds(bbuf, 0);
        int xDest = getInt32(bbuf, 16);
        int yDest = getInt32(bbuf, 20);
        int cxDest = getInt32(bbuf, 24);
        int cyDest = getInt32(bbuf, 28);
        int dwRop = getInt32(bbuf, 32);
        int xSrc = getInt32(bbuf, 36);
        int ySrc = getInt32(bbuf, 40);
        float[] xForm = getXForm(bbuf, 44);
        int colorBkSrc = getColor(bbuf, 68);
        int iUsageSrc = getInt32(bbuf, 72);
        int offBmiSrc = getInt32(bbuf, 76);
        int cbBmiSrc = getInt32(bbuf, 80);
        int offBitsSrc = getInt32(bbuf, 84);
        int cbBitsSrc = getInt32(bbuf, 88);

        byte[] image;
        if (offBmiSrc != 0 && cbBmiSrc != 0 && offBitsSrc != 0 && cbBitsSrc != 0) {
            checkRange(offBmiSrc - 8L, cbBmiSrc, count);
            checkRange(offBitsSrc - 8L, cbBitsSrc, count);
            image = new byte[cbBmiSrc + cbBitsSrc + 14];
            image[0] = 'B';
            image[1] = 'M';
            EmfWriter.putInt32(image, 2, cbBmiSrc + cbBitsSrc + 14);
            EmfWriter.putInt32(image, 6, 0);
            EmfWriter.putInt32(image, 10, cbBmiSrc + 14);
            System.arraycopy(bbuf, offBmiSrc - 8, image, 14, cbBmiSrc);
            System.arraycopy(bbuf, offBitsSrc - 8, image, cbBmiSrc + 14, cbBitsSrc);
        } else {
            image = new byte[0];
        }
        handler.bitBlt(bounds, new int[] {xDest, yDest}, new int[] {cxDest, cyDest}, dwRop,
                new int[] {xSrc, ySrc}, xForm, colorBkSrc, iUsageSrc, image);
    }
    
    
    /**
     * Returns bbuf when it already holds count bytes, otherwise a new zeroed array of exactly
     * count bytes. The old contents are not copied, so a caller must refill the array.
     */
    protected byte[] ensureCapacity(byte[] bbuf, int count) {
        if (count > bbuf.length) {
            bbuf = new byte[count];
        }
        return bbuf;
    }

    /**
     * Read 32 bits little endian float.
     *
     * @param bbuf Byte buffer to read
     * @param off Position in the buffer to read.
     * @return The value
     */
    public static final float getFloat32(byte[] bbuf, int off) {
        // Reinterprets the little endian int as IEEE 754 bits, e.g. bytes 00 00 80 3F give 1.0f.
        return Float.intBitsToFloat(getInt32(bbuf, off));
    }

    /**
     * Read 32 bits little endian integer.
     *
     * @param bbuf Byte buffer to read
     * @param off Position in the buffer to read.
     * @return The value
     */
    public static final int getInt32(byte[] bbuf, int off) {
        // Bytes 78 56 34 12 give 0x12345678. The & 0xff stops each byte from sign-extending, and a
        // set top bit in the last byte makes the result negative.
        return (bbuf[off + 3] & 0xff) << 24 | (bbuf[off + 2] & 0xff) << 16 |
                (bbuf[off + 1] & 0xff) <<  8 | (bbuf[off + 0] & 0xff);
    }

    /**
     * Read 32 bits little endian integer and transform as a java color.
     *
     * @param bbuf Byte buffer to read
     * @param off Position in the buffer to read.
     * @return The value
     */
    public static final int getColor(byte[] bbuf, int off) {
        // Moves the first stored byte to bits 16..23, the second to 8..15, the third to 0..7 and
        // the fourth to 24..31. Bytes FF 80 00 00 thus give 0x00FF8000 in Java's 0xAARRGGBB
        // layout.
        return (bbuf[off + 0] & 0xff) << 16 | (bbuf[off + 1] & 0xff) <<  8 |
                (bbuf[off + 2] & 0xff) <<  0 | (bbuf[off + 3] & 0xff) << 24;
    }

    /**
     * Read 16 bits little endian unsigned integer.
     *
     * @param bbuf Byte buffer to read
     * @param off Position in the buffer to read.
     * @return The value
     */
    public static final int getInt16(byte[] bbuf, int off) {
        // The result is always in 0..65535; bytes FE FF give 65534.
        return (bbuf[off + 1] & 0xff) << 8 | (bbuf[off + 0] & 0xff);
    }

    /**
     * Read 16 bits little endian signed integer.
     *
     * @param bbuf Byte buffer to read
     * @param off Position in the buffer to read.
     * @return The value
     */
    public static final int getSignedInt16(byte[] bbuf, int off) {
        // The cast to short sign-extends, so bytes FE FF give -2 where getInt16 gives 65534.
        return (short) (((short)(bbuf[off + 1] & 0xff) << 8) | (bbuf[off + 0] & 0xff));
    }

    /**
     * Get the xForm transform matrix composed of 6 floats.
     */
    public static float[] getXForm(byte[] bbuf, int off) {
        // Six consecutive floats, 24 bytes, returned in stored order.
        float[] xForm = new float[6];
        xForm[0] = getFloat32(bbuf, off + 0);
        xForm[1] = getFloat32(bbuf, off + 4);
        xForm[2] = getFloat32(bbuf, off + 8);
        xForm[3] = getFloat32(bbuf, off + 12);
        xForm[4] = getFloat32(bbuf, off + 16);
        xForm[5] = getFloat32(bbuf, off + 20);
        return xForm;
    }

    /**
     * Get the bounds (x1, y1, x2, y2). 4 values of 32 bits data.
     */
    public static int[] getBounds(byte[] bbuf, int off) {
        int[] bounds = new int[4];
        bounds[0] = getInt32(bbuf, off + 0);
        bounds[1] = getInt32(bbuf, off + 4);
        bounds[2] = getInt32(bbuf, off + 8);
        bounds[3] = getInt32(bbuf, off + 12);
        return bounds;
    }

    /**
     * Get the bounds (x1, y1, x2, y2). 4 values of 32 bits data.
     * @return the number of bytes used in the source buffer.
     */
    public static int getBounds(byte[] bbuf, int[] pts, int off, int p) {
        // Writes into pts from index p and returns 16, so a caller such as extSelectClipRgn can
        // advance its byte offset.
        pts[p + 0] = getInt32(bbuf, off + 0);
        pts[p + 1] = getInt32(bbuf, off + 4);
        pts[p + 2] = getInt32(bbuf, off + 8);
        pts[p + 3] = getInt32(bbuf, off + 12);
        return 16;
    }

    /**
     * Get the point (pt.x, pt.y). 2 values of 32 bits data.
     */
    public static int[] getPoint(byte[] bbuf, int off) {
        int[] point = new int[2];
        point[0] = getInt32(bbuf, off + 0);
        point[1] = getInt32(bbuf, off + 4);
        return point;
    }

    /**
     * Get the point (pt.x, pt.y). 2 values of 32 bits data.
     * @return the number of bytes used in the source buffer.
     */
    public static int getPoint(byte[] bbuf, int[] pts, int off, int p) {
        // Returns the 8 bytes consumed; polyBezierTo uses it to advance its offset.
        pts[p + 0] = getInt32(bbuf, off + 0);
        pts[p + 1] = getInt32(bbuf, off + 4);
        return 8;
    }

    /**
     * Get the point (pt.x, pt.y). 2 values of 16 bits data.
     */
    public static int[] getPoint16(byte[] bbuf, int off) {
        int[] pt = new int[2];
        // Coordinates are signed, so stored bytes FF FF read as -1.
        pt[0] = getSignedInt16(bbuf, off + 0);
        pt[1] = getSignedInt16(bbuf, off + 2);
        return pt;
    }

    /**
     * Get the point (pt.x, pt.y). 2 values of 16 bits data.
     * @return the number bytes used in the source buffer.
     */
    protected static int getPoint16(byte[] bbuf, int[] pts, int off, int p) {
        pts[p + 0] = getSignedInt16(bbuf, off + 0);
        pts[p + 1] = getSignedInt16(bbuf, off + 2);
        return 4;
    }

    /**
     * Inverse byte array.
     * @param bytes source array
     * @param off starting position
     * @param len number of bytes to read
     * @return The inverted array
     */
    public static final byte[] swap(byte[] bytes, int off, int len) {
        // Copies len bytes from off in reverse order into a new array and leaves the source as it
        // was: {1, 2, 3, 4} with off 0 and len 4 gives {4, 3, 2, 1}.
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            buf[i] = bytes[off + len - 1 - i];
        }
        return buf;
    }

}
