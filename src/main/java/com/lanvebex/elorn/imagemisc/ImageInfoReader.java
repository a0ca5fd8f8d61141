/*
 * Finds an image's format and pixel dimensions from its first bytes without decoding it.
 * extractImageInfo reads up to MAX_DATA_READ bytes into a buffer and matches the leading bytes
 * against each signature in turn. It then hands the buffer and byte count to a per-format parser
 * that reads fixed offsets. Only the JPEG parser reads further from the stream, walking marker
 * segments until a frame header appears. extractImageInfoFromUrl supplies the stream from a data
 * URL, a URL or a local file.
 */
package com.lanvebex.elorn.imagemisc;

import com.lanvebex.elorn.ngc.ImageInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageInfoReader {
	/**
	 * Size of the header buffer, read on each call. The fixed-offset checks need 26 bytes for BMP
	 * and 24 for PNG, so a smaller value makes those formats fail.
	 */
	public static int MAX_DATA_READ = 32;
	
	final static byte[] GIF_SIGNATURE = {0x47, 0x49, 0x46};
	final static byte[] PNG_SIGNATURE = {(byte)0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a};
	final static byte[] PNG_HEADER_TYPE = {0x49,0x48,0x44,0x52};
	final static byte[] JPG_SIGNATURE = {(byte)0xff, (byte)0xd8};
	final static byte JPG_MARKER_SOF = (byte)0xC0; // baseline
	final static byte JPG_MARKER_SOF2 = (byte)0xC2;// progressive	
	final static byte[] BMP_SIGNATURE = {0x42, 0x4D};

	public final static ImageInfo extractImageInfoFromUrl(String imageUrl) throws IOException {
		if (imageUrl.startsWith("data:")) { 
			byte[] content = Base64.decodeDataFromURL(imageUrl, Base64.ALPHABET_ASCII_DECODER);
			return extractImageInfo(new ByteArrayInputStream(content));
		}
		// Only a malformed URL, such as a bare path with no scheme, falls through to the file
		// attempt; other IO errors propagate.
		try (InputStream is = new URL(imageUrl).openStream()) {
			return extractImageInfo(is);
		} catch (MalformedURLException e) {
			// Could be local file
		}
		try (InputStream is = new FileInputStream(imageUrl)) {
			return extractImageInfo(is);
		}
	}
	
	public final static ImageInfo extractImageInfo(InputStream is) throws IOException {
		byte[] buffer = new byte[MAX_DATA_READ];
		// A short stream leaves the tail of the buffer as zero bytes. The signature tests still
		// compare against the full buffer, while the parsers check nread.
		int nread = readFully(is, buffer, 0, buffer.length);
		if (equals(GIF_SIGNATURE, 0, buffer, 0, GIF_SIGNATURE.length)) {
			return extractGIFHeader(is, buffer, 0, nread);
		} else if (equals(PNG_SIGNATURE, 0, buffer, 0, PNG_SIGNATURE.length)) {
			return extractPNGHeader(is, buffer, 0, nread);
		} else if (equals(JPG_SIGNATURE, 0, buffer, 0, JPG_SIGNATURE.length)) {
			return extractJPGHeader(is, buffer, 0, nread);
		} else if (equals(BMP_SIGNATURE, 0, buffer, 0, BMP_SIGNATURE.length)) {
			return extractBMPHeader(is, buffer, 0, nread);
		}
		throw new IOException("Image format not supported "+new String(buffer, "ascii"));
	}
	
	private final static ImageInfo extractJPGHeader(InputStream is, byte[] buffer, int offset, int nread) throws IOException {
		int extra = 0;
		// peekPoint indexes the next marker in buffer; swap is a same-size second buffer, so
		// leftover bytes can be moved without allocating more arrays.
		int peekPoint = offset + JPG_SIGNATURE.length;
		
		//This to prevent bloating memory usage
		byte[] swap = new byte[buffer.length];
		// A marker with its length, precision, height and width takes 9 bytes.
		while (nread - peekPoint >= 9) {
			if ((buffer[peekPoint] & 0xFF) != 0xFF) {
				//Invalid JPG
				throw new IOException("Invalid JPG");
			}
			// Offsets from the marker are +2 length, +4 precision, and +5 and +7 the two 16-bit
			// dimension fields; the values passed are read from +7 and then +5.
			if (buffer[peekPoint + 1] == JPG_MARKER_SOF || buffer[peekPoint + 1] == JPG_MARKER_SOF2) {
				// only 8-bit sample precision is handled
				if (buffer[peekPoint + 4] != 8) {
					throw new IOException("Unsupported Precision");
				}
				return new ImageInfo("jpeg", extractBigEndianInt16(buffer, peekPoint + 7), extractBigEndianInt16(buffer, peekPoint + 3 + 2));
			}
			peekPoint += 2;//skip marker
			int constantLength = extractBigEndianInt16(buffer, peekPoint);
			// The segment length counts its own two length bytes, measured from peekPoint.
			// Example: with nread 32, peekPoint 4 and length 100, 28 bytes are buffered, so 72 are
			// skipped and the buffer is refilled from index 0.
			if ((constantLength - (nread - peekPoint)) > 0) {
				skipFully(is, constantLength - (nread - peekPoint));
				//Reset counter
				nread = readFully(is, buffer, 0, buffer.length);
				peekPoint = 0;
			} else {
				// The segment fits in the buffer. With nread 32, peekPoint 4 and length 16, the 12
				// bytes from index 20 move to the start of swap and 20 more are read after them.
				extra = nread - (peekPoint + constantLength);
				System.arraycopy(buffer, peekPoint + constantLength, swap, 0, nread - (peekPoint + constantLength));
				peekPoint = 0;
				buffer = swap;
				nread = readFully(is, buffer, extra, swap.length - extra) + extra;
			}
		}
		throw new IOException("Can't read jpg header");
	}

	/** Reads until length bytes are in or the stream ends, and returns the count read. */
	private static int readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
		int n = 0;
		for (int r; n < length && (r = is.read(buffer, offset + n, length - n)) != -1; n += r);
		return n;
	}

	private static void skipFully(InputStream is, long n) throws IOException {
		while (n > 0) {
			long skipped = is.skip(n);
			// skip may return 0 without the stream having ended, so one byte is read to tell the
			// end of the stream from a stall.
			if (skipped <= 0) {
				if (is.read() == -1) throw new IOException("Can't read jpg header");
				skipped = 1;
			}
			n -= skipped;
		}
	}
	
	private final static ImageInfo extractBMPHeader(InputStream is, byte[] buffer, int offset, int nread) throws IOException {
		// The two little-endian 32-bit dimensions sit at offsets 18 and 22, so at least 26 bytes
		// must have been read.
		if (nread >= 26) {
			return new ImageInfo("bmp", extractLittleEndianInt32(buffer, offset + 18), extractLittleEndianInt32(buffer, offset + 22));
		}
		throw new IOException("Can't read bmp header");
	}
	
	private final static ImageInfo extractGIFHeader(InputStream is, byte[] buffer, int offset, int nread) throws IOException {
		// The dimensions follow the three signature bytes plus three more bytes, at offsets 6 and
		// 8.
		int nskipped = offset + (GIF_SIGNATURE.length + 3);
		if (nread - (GIF_SIGNATURE.length + 3) >= 4) {
			return new ImageInfo("gif", extractLittleEndianInt16(buffer, nskipped), extractLittleEndianInt16(buffer, nskipped + 2));
		}
		throw new IOException("Can't read gif header");
	}
	
	private final static ImageInfo extractPNGHeader(InputStream is, byte[] buffer, int offset, int nread) throws IOException {
		int nskipped = offset + PNG_SIGNATURE.length;
		// After the signature come a 4-byte chunk length and a 4-byte type, then two big-endian
		// 32-bit values. That needs 16 bytes past the signature, 24 in total.
		if (nread - PNG_SIGNATURE.length >= 16) {
			if (equals(buffer, nskipped+4, PNG_HEADER_TYPE, 0, 4)) {
				return new ImageInfo("png", extractBigEndianInt32(buffer, nskipped+8), extractBigEndianInt32(buffer, nskipped+12));
			}
		}
		throw new IOException("Can't read png header");
	}
	
	public final static int extractLittleEndianInt16(byte[] data, int offset) {
		int v = 0;
		v |= (data[offset] & 0xff);
		v |= (data[offset + 1] & 0xff) << 8;		
		return v;		
	}
	public final static int extractLittleEndianInt32(byte[] data, int offset) {
		int v = 0;
		v |= (data[offset] & 0xff);
		v |= (data[offset + 1] & 0xff) << 8;
		v |= (data[offset + 2] & 0xff) << 16;
		v |= (data[offset + 3] & 0xff) << 24;
		return v;
	}
	public final static int extractBigEndianInt16(byte[] data, int offset) {
		int v = 0;
		v |= (data[offset] & 0xff) << 8;
		v |= (data[offset + 1] & 0xff);		
		return v;		
	}
	public final static int extractBigEndianInt32(byte[] data, int offset) {
		int v = 0;
		v |= (data[offset] & 0xff) << 24;
		v |= (data[offset + 1] & 0xff) << 16;
		v |= (data[offset + 2] & 0xff) << 8;
		v |= (data[offset + 3] & 0xff);
		return v;
	}
	public final static boolean equals(byte[] buffer1, int offset1, byte[] buffer2, int offset2, int length) {
		// Out-of-range spans return false rather than throwing, which is how a too-short buffer
		// simply fails a signature test.
		if (offset1 + length > buffer1.length || offset2 + length > buffer2.length) {
			return false;
		}
		for (int i=0 ; i < length; i++) {
			if (buffer1[offset1 + i] != buffer2[offset2 + i]) {
				return false;
			}
		}
		return true;
	}
}
