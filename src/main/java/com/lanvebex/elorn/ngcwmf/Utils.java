/*
 * Provides helpers for the WMF reader: List-as-stack operations where the last element is the top,
 * little-endian integer reads and writes, an exact-length byte reader, and a color conversion that
 * swaps the first and third bytes of a 24-bit value.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EmptyStackException;
import java.util.List;

public abstract class Utils {
	
	// replace last element stack in list
	public static <T> T replace(final List<T> list, T value) {
		final int size = list.size();
		if (size > 0) {
			return list.set(size -1, value);
		}
		throw new EmptyStackException();
	}

	// pop last element stack in list
	public static <T> T pop(final List<T> list) {
		final int size = list.size();
		if (size > 0) {
			return list.remove(size -1);
		}
		throw new EmptyStackException();
	}

	// peek last element stack in list
	public static <T> T peek(final List<T> list) {
		return peekAt(list, 1);
	}

	// peek n element from stack in list
	public static <T> T peekAt(final List<T> list, int n) {
		// n counts from the top, with 1 as the last element; a list shorter than n throws
		// EmptyStackException, as pop and replace do on an empty list.
		final int size = list.size();
		if (size >= n) {
			return list.get(size - n);
		}
		throw new EmptyStackException();
	}

	// Return common IOException: unexpected end
	public static IOException unexpectedEnd() {
		return new IOException("Unexpected end of stream");
	}

	public static int writeAllFromStream(final InputStream in, final OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int totalBytes = 0;
		// Copies in 1024-byte chunks until read returns -1 and returns the total count.
		for (int bytes; (bytes = in.read(buf)) != -1; totalBytes+= bytes) {
			out.write(buf, 0, bytes);
		}
		return totalBytes;
	}
	
	public static int readLEIntN(final InputStream in, final int bitSize, final boolean signed) throws IOException {
		int value = 0;
		// Bytes arrive least significant first. Example: bitSize 16 with bytes 0xFE, 0xFF gives
		// 0xFFFE; signed, it exceeds 0x7FFF, so the upper bits are filled and the result is -2.
		for (int shift = 0; shift < bitSize; shift+= 8) {
			final int c = in.read();
			if (c != -1) {
				value += (0xFF & c) << shift;
			} else {
				throw unexpectedEnd();
			}
		}
		if (signed && bitSize < 32 && value > (Integer.MAX_VALUE >> (32 - bitSize))) {
			value |= (Integer.MIN_VALUE >> (32 - bitSize));
		}
		return value;
	}

	public static void writeLEIntN(final OutputStream out, final int bitSize, final int value) throws IOException {
		for (int shift = 0; shift < bitSize; shift+= 8) {
			// Writes bitSize / 8 bytes, low byte first; OutputStream.write keeps only the low 8
			// bits of each shifted value.
			out.write(value >> shift);
		}
	}

	public static int msColor(final int color) {
		return (color & 0xff) << 16 | (color & 0xff00) | (color & 0xff0000) >> 16;
	}

	// read exactly length bytes from stream into buffer, at offset
	public static byte[] readBytes(InputStream in, byte[] buf,
			int offset, int length) throws IOException {
		// Loops because read may return fewer bytes than asked; end of stream before length bytes
		// throws.
		for (int avail, len = length; len > 0; len -= avail, offset += avail) {
			avail = in.read(buf, offset, len);
			if (avail == -1) {
				throw new IOException("Premature end");
			}
		}
		return buf;
	}

}
