/*
 * Reads the DIB header that comes before bitmap data. readBytes pulls exactly as many bytes as the
 * header's leading size field announces. decode and readDecode parse the 40-byte BITMAPINFOHEADER
 * fields into the public fields. colorTableSize uses bitCount, colorUsed, compression and
 * headerSize to give the byte length of the color table or masks after the header.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BitmapInfoHeader {

	public static final int BI_V1HEADER_SIZE = 40;
	public static final int BI_V2HEADER_SIZE = 52;
	public static final int BI_V3HEADER_SIZE = 56;
	public static final int BI_V4HEADER_SIZE = 108;
	public static final int BI_V5HEADER_SIZE = 124;
	
	public static final int BI_RGB = 0;
	public static final int BI_RLE8 = 1;
	public static final int BI_RLE4 = 2;
	public static final int BI_BITFIELDS = 3;
	public static final int BI_JPEG = 4;
	public static final int BI_PNG = 5;
	public static final int BI_CMYK = 11;
	public static final int BI_CMYKRLE8 = 12;
	public static final int BI_CMYKRLE4 = 13;

	// read a full DIB header amount of bytes in chunk,
	// the size being given by its first 4 bytes
	public static byte[] readBytes(final InputStream in) throws IOException {
		// The first four bytes are read once for the size and kept as the start of the result,
		// which copyOf grows to bi_size before the rest is read at offset 4; a 40-byte header
		// needs 36 more bytes.
		byte[] bmpChunk = Utils.readBytes(in, new byte[4], 0, 4);
		final int bi_size = Utils.readLEIntN(
				new ByteArrayInputStream(bmpChunk), 32, false);
		// Anything above 124 bytes is refused, which caps the buffer.
		if (bi_size < 4 || bi_size > BI_V5HEADER_SIZE) {
			throw new IOException("Bitmap: Unexpected header size");
		}
		return Utils.readBytes(in, Arrays.copyOf(bmpChunk, bi_size),
				4, bi_size - 4);
	}
	
	public static BitmapInfoHeader decode(final byte[] buffer) throws IOException {
		return readDecode(new ByteArrayInputStream(buffer));
	}

	public static BitmapInfoHeader readDecode(InputStream in)
			throws IOException {
		BitmapInfoHeader bmp = new BitmapInfoHeader();
		// DIB HEADER
		bmp.headerSize = Utils.readLEIntN(in, 32, false);
		// Partial DIB header does not contain DIB header info
		if (bmp.headerSize < BI_V1HEADER_SIZE) {
			// Headers shorter than 40 bytes yield null, so callers must check before use.
			return null;
		}
		// BITMAPINFOHEADER
		bmp.width = Utils.readLEIntN(in, 32, true);
		bmp.height = Utils.readLEIntN(in, 32, true);
		bmp.planes = Utils.readLEIntN(in, 16, false);
		bmp.bitCount = Utils.readLEIntN(in, 16, false);
		bmp.compression = Utils.readLEIntN(in, 32, false);
		bmp.imageSize = Utils.readLEIntN(in, 32, false);
		bmp.xPelsPerMeter = Utils.readLEIntN(in, 32, true);
		bmp.yPelsPerMeter = Utils.readLEIntN(in, 32, true);
		bmp.colorUsed = Utils.readLEIntN(in, 32, false);
		bmp.colorImportant = Utils.readLEIntN(in, 32, false);
		// TODO process extra headers
		return bmp;
	}

	public int colorTableSize() throws IOException {
		switch(bitCount) {
		case 0:
			return 0; // TODO read from embed PNG/JPEG
		case 1: case 4: case 8:
			// With colorUsed 0 the table is full: 2 << (bitCount - 1) is 2 to the power bitCount,
			// so 8 bits gives 256 entries of four bytes, 1024 bytes.
			return (colorUsed == 0 ? 2 << (bitCount - 1) : colorUsed) * 4;
		case 24:
			return (colorUsed == 0 ? 0 : colorUsed) * 4;
		case 16: case 32:
			// Compression 3 (BI_BITFIELDS) adds three 4-byte masks, 12 bytes, only for a 40-byte
			// header; larger headers are taken to hold the masks themselves.
			return (colorUsed == 0 ? 0 : colorUsed) * 4
					// mask colors for 16 and 32
					+ (compression == 3 ? (headerSize > BI_V1HEADER_SIZE ? 0 : 12) : 0);
		default:
			throw new IOException("Bitmap: Unexpected bitCount");
		}
	}
	
	public int headerSize;
	public int width;
	public int height;
	public int planes;
	public int bitCount;
	public int compression;
	public int imageSize;
	public int xPelsPerMeter;
	public int yPelsPerMeter;
	public int colorUsed;
	public int colorImportant;

}
