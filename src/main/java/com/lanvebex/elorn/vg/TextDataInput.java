/*
 * Reads DataInput values from text in which values are separated by spaces, tabs or line breaks,
 * in the form TextDataOutput writes them. Characters come through next(), which serves them from a
 * 4096-char buffer and refills it from the reader, returning -1 once the reader gives nothing
 * more. Numeric and boolean reads parse one whitespace-delimited token, readChar returns the next
 * non-whitespace character on its own, and readUTF reads a quoted string. Malformed numbers
 * surface as NumberFormatException rather than IOException, and byte-level methods with no text
 * form always throw IOException.
 */
package com.lanvebex.elorn.vg;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class TextDataInput implements DataInput {
	protected Reader reader;
	/**
	 * Holds characters read ahead from the reader; unread data lies in buf[cursor..length), and
	 * length is the count from the last read, which may be -1 at end of stream.
	 */
	protected char[] buf = new char[4096];
	protected int cursor;
	protected int length;

	public TextDataInput(String data) {
		this(new StringReader(data));
	}

	public TextDataInput(Reader reader) {
		this.reader = reader;
		this.length = 0;
		this.cursor = 0;
	}

	/**
	 * -1 counts as whitespace so that a token ending at end of stream stops normally instead of
	 * being appended.
	 */
	protected boolean isSpace(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == -1;
	}

	/**
	 * Skips leading whitespace, throwing EOFException if the stream ends first, then collects
	 * characters up to the next whitespace or end; the delimiter itself is consumed. For input "
	 * 42 7" it returns "42" and leaves the cursor on the 7.
	 */
	protected String token() throws IOException {
		int i;
		for (i = next(); isSpace(i); i = next()) {
			if (i == -1) {
				throw new EOFException();
			}
		}
		StringBuilder buf = new StringBuilder();
		for (; !isSpace(i); i = next()) {
			buf.append((char) i);
		}
		return buf.toString();
	}

	protected int next() throws IOException {
		if (cursor < length) {
			return buf[cursor++];
		}
		// A result of 0 or -1 makes this call return -1; the next call tries the reader again
		// because cursor is no longer below length.
		length = reader.read(buf);
		cursor = 0;
		if (length > 0) {
			return buf[cursor++];
		}
		return -1;
	}

	@Override
	public String readUTF() throws IOException {
		int i;
		// Anything before the opening quote, whitespace or not, is skipped.
		for (i = next(); i != '\''; i = next()) {
			if (i == -1) {
				throw new EOFException();
			}
		}
		StringBuilder buf = new StringBuilder();
		i = next();
		while (true) {
			// A quote followed by whitespace ends the string; a doubled quote stands for one quote
			if (i == '\'') {
				i = next();
				// Since -1 counts as whitespace, a closing quote at the very end of the stream
				// also ends the string. For 'it''s' the first quote of the pair is dropped and the
				// second appended, giving it's.
				if (isSpace(i)) {
					break;
				}
			}
			buf.append((char) i);
			i = next();
			// End of stream inside the string, before a closing quote, is an error.
			if (i == -1) {
				throw new EOFException();
			}
		}
		return buf.toString();
	}

	@Override
	public char readChar() throws IOException {
		int i;
		for (i = next(); isSpace(i); i = next()) {
			if (i == -1) {
				throw new EOFException();
			}
		}
		// Only this one character is consumed, so whatever follows it is left for the next read.
		return (char) i;
	}

	@Override
	public boolean readBoolean() throws IOException {
		// Booleans are written as 0 or 1; any nonzero integer reads as true.
		return Integer.parseInt(token()) != 0;
	}

	@Override
	public double readDouble() throws IOException {
		return Double.parseDouble(token());
	}

	@Override
	public float readFloat() throws IOException {
		return Float.parseFloat(token());
	}

	@Override
	public int readInt() throws IOException {
		return Integer.parseInt(token());
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		// Byte arrays have no text encoding in this format, so this always fails.
		throw new IOException();
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		throw new IOException();
	}

	@Override
	public int skipBytes(int n) throws IOException {
		throw new IOException();
	}

	@Override
	public byte readByte() throws IOException {
		return Byte.parseByte(token());
	}

	@Override
	public int readUnsignedByte() throws IOException {
		throw new IOException();
	}

	@Override
	public short readShort() throws IOException {
		return Short.parseShort(token());
	}

	@Override
	public int readUnsignedShort() throws IOException {
		throw new IOException();
	}

	@Override
	public long readLong() throws IOException {
		return Long.parseLong(token());
	}

	@Override
	public String readLine() throws IOException {
		throw new IOException();
	}
}
