/*
 * Builds a PDF file in memory. The constructor writes the header, addObject and addObjectStream
 * append numbered objects while recording their byte offsets, and end appends the cross-reference
 * table, trailer, startxref offset and end marker. Object numbers follow the order of adding,
 * starting at 1, and the trailer names object 1 as the document root.
 */
package com.lanvebex.elorn.ngcpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class PdfWriter {
    protected ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected Charset encoding = StandardCharsets.UTF_8;

    protected int objectsCount = 0;
    /**
     * Byte offset of each object, indexed by object number minus one; starts with room for 0x2000
     * entries and doubles when full.
     */
    protected int[] objectAddrs = new int[0x2000];

    public PdfWriter() {
        putln("%PDF-1.7");
        putln();
    }

    public Charset getEncoding() {
        return this.encoding;
    }

    public byte[] getContent() {
        return this.out.toByteArray();
    }

    public void end() {
        final int xref = writeXRefTable();
        writeTrailer();
        writeXRefAddr(xref);
        // end
        put("%%EOF");
    }

    /**
     * Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space,
     * the type letter, a space and a newline, which is why the free entry also ends in a space.
     * The count includes that free entry 0.
     */
    private int writeXRefTable() {
        final int xref = this.out.size();
        putln("xref");
        put("0 ");
        put(this.objectsCount + 1);
        putln();
        putln("0000000000 65535 f ");
        for (int i = 0; i < this.objectsCount; i++) {
            put(String.format("%010d", this.objectAddrs[i]));
            put(" ");
            put("00000");
            putln(" n ");
        }
        return xref;
    }

    private void writeTrailer() {
        putln("trailer");
        putln("<<");
        put("  /Size ");
        put(this.objectsCount + 1);
        putln();
        putln("  /Root 1 0 R");
        putln(">>");
    }

    private void writeXRefAddr(final int xref) {
        putln("startxref");
        put(xref);
        putln();

    }

    public void addObject(final CharSequence content) {
        ensureObjectCapacity();
        // out.size() counts bytes, so the recorded offset is the byte position where the object
        // starts.
        final int addr = this.out.size();
        put(this.objectsCount + 1);
        putln(" 0 obj");
        putln("<<");
        putln(content);
        putln(">>");
        putln("endobj");
        putln();
        this.objectAddrs[this.objectsCount] = addr;
        this.objectsCount++;
    }

    public void addObjectStream(final CharSequence stream) {
        ensureObjectCapacity();
        final int addr = this.out.size();
        put(this.objectsCount + 1);
        putln(" 0 obj");
        putln("<<");
        put("  /Length ");
        // Length counts encoded bytes, not chars, so a two-byte character such as é adds 2; the
        // newline that may be added below is not counted.
        put(stream.toString().getBytes(this.encoding).length);
        putln();
        putln(">>");
        putln("stream");
        put(stream);
        // endstream goes on a line of its own
        if (stream.length() == 0 || stream.charAt(stream.length() - 1) != '\n') {
            putln();
        }
        putln("endstream");
        putln("endobj");
        putln();
        this.objectAddrs[this.objectsCount] = addr;
        this.objectsCount++;
    }

    private void ensureObjectCapacity() {
        if (this.objectsCount == this.objectAddrs.length) {
            // Doubling means 8192 entries become 16384 on the next add, so each object rarely
            // triggers a copy.
            final int[] temp = new int[this.objectAddrs.length * 2];
            System.arraycopy(this.objectAddrs, 0, temp, 0, this.objectAddrs.length);
            this.objectAddrs = temp;
        }
    }

    private void put(final int i) {
        try {
            this.out.write(Integer.toString(i).getBytes(this.encoding));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private void put(final CharSequence content) {
        try {
            this.out.write(content.toString().getBytes(this.encoding));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private void putln(final CharSequence content) {
        put(content);
        putln();
    }

    private void putln() {
        try {
            this.out.write("\n".getBytes(this.encoding));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
