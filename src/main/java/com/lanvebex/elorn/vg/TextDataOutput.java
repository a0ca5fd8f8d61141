/*
 * Writes DataOutput values as text that TextDataInput reads back. Each value is preceded by a
 * space and each character by a line break, so every opcode written through writeChar starts a new
 * line; for example VgGc.fill(255) becomes "\nF 255". Strings are quoted with inner quotes
 * doubled, and byte-array writes always throw IOException.
 */
package com.lanvebex.elorn.vg;

import java.io.DataOutput;
import java.io.IOException;

public class TextDataOutput implements DataOutput {
	/**
	 * Precedes every non-char value, which also supplies the whitespace TextDataInput.readUTF
	 * needs after a closing quote.
	 */
	public static final char SEP = ' ';
	public static final char END = '\n';
	protected Appendable out;

	public TextDataOutput(Appendable out) {
		this.out = out;
	}

	@Override
	public void writeChar(int v) throws IOException {
		out.append(END);
		out.append((char) v);
	}

	@Override
	public final void writeUTF(String str) throws IOException {
		out.append(SEP);
		out.append('\'');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Quotes inside the string are doubled
			if (c == '\'') {
				out.append('\'');
			}
			out.append(c);
		}
		out.append('\'');
	}

	@Override
	public final void writeDouble(double v) throws IOException {
		out.append(SEP);
		out.append(Double.toString(v));
	}

	@Override
	public final void writeFloat(float v) throws IOException {
		out.append(SEP);
		out.append(Float.toString(v));
	}

	@Override
	public final void writeBoolean(boolean v) throws IOException {
		out.append(SEP);
		out.append(Integer.toString(v ? 1 : 0));
	}

	@Override
	public final void writeInt(int v) throws IOException {
		out.append(SEP);
		out.append(Integer.toString(v));
	}

	@Override
	public void write(int b) throws IOException {
		// The value is written as a full int token, without truncating to the low byte.
		writeInt(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		throw new IOException();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throw new IOException();
	}

	@Override
	public void writeByte(int v) throws IOException {
		out.append(SEP);
		// The cast keeps the low 8 bits: 200 becomes -56, which Byte.parseByte reads back.
		out.append(Byte.toString((byte) v));
	}

	@Override
	public void writeShort(int v) throws IOException {
		// The cast keeps only the low 16 bits, so 65535 is written as -1.
		writeInt((short) v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		out.append(SEP);
		out.append(Long.toString(v));
	}

	@Override
	public void writeBytes(String s) throws IOException {
		// Both string forms use the same quoted encoding as writeUTF.
		writeUTF(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		writeUTF(s);
	}
}
