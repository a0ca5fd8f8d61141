/*
 * Decodes a Windows Metafile stream into calls on a WmfHandler. WmfParser.parse walks the stream,
 * and the anonymous BasicHandler passes the placeable and header fields straight through, then
 * reads each record's little-endian fields in file order and calls the matching handler method.
 * Bitmap payloads, pattern brush data and unrecognised records are collected whole into byte
 * arrays. writeBitmap can instead stream a DIB out as a BMP file by putting a file header in front
 * of it.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class WmfReader {

	/**
	 * Shared by every read in the process; when true, escape records are walked with
	 * WmfParser.readEscape and each is only logged, and when false no handler call is made for
	 * them.
	 */
	public static boolean checkEscapeRecords = false;
	
	/**
	 * recordLengthInBytes must be the DIB's own byte count, because the 14 header bytes written
	 * here are added to it for the file size field.
	 */
	static void writeBitmap(boolean isDib, InputStream in, OutputStream out, int recordLengthInBytes) throws IOException {
			
		// BMP file signature, followed by the file size and then four reserved zero bytes.
		out.write(new byte[]{0x42,0x4d});
		Utils.writeLEIntN(out, 32, recordLengthInBytes+14);
		out.write(new byte[]{0,0,0,0});
		
		int offset;
		
		if (isDib) {
			byte[] bytesDIBHeader = BitmapInfoHeader.readBytes(in);
			
			BitmapInfoHeader decode = BitmapInfoHeader.decode(bytesDIBHeader);
			
			int lenColorTable = 0;
			// If the header can't be decoded, the colour table counts as empty, so the offset
			// points straight past the header.
			if (decode != null)
				lenColorTable = decode.colorTableSize();
			
			// Pixel data offset: e.g. a 40-byte header with a colourTableSize of 1024 gives 14 +
			// 40 + 1024 = 1078.
			offset = 14 + bytesDIBHeader.length + lenColorTable;
			
			Utils.writeLEIntN(out, 32, offset);
			
			out.write(bytesDIBHeader);
			
			// Everything after the header, including any colour table, is copied unchanged.
			Utils.writeAllFromStream(in, out);
			
		} else {
			throw new IOException("WmfReader: Bitmap16 not supported");
		}
	}

	static int readUInt16(InputStream in) throws IOException {
		return Utils.readLEIntN(in, 16, false);
	}

	static int readInt16(InputStream in) throws IOException {
		return Utils.readLEIntN(in, 16, true);
	}

	static int readInt32(InputStream in) throws IOException {
		return Utils.readLEIntN(in, 32, true);
	}

	/**
	 * Fills the given array in place and returns it, so the array length sets how many words are
	 * read; a zero-length array reads nothing.
	 */
	static int[] readInts16(InputStream in, int[] ints) throws IOException {
		for (int i = 0; i < ints.length; i++)
			ints[i] = readInt16(in);
		return ints;
	}

	static int[] readUInts16(InputStream in, int[] ints) throws IOException {
		for (int i = 0; i < ints.length; i++)
			ints[i] = readUInt16(in);
		return ints;
	}

	static byte[] readBytes(InputStream in, byte[] bytes) throws IOException {
		return Utils.readBytes(in, bytes, 0, bytes.length);
	}

	static java.nio.charset.Charset ISO_LATIN_CS = java.nio.charset.Charset.forName("ISO-8859-1");

	/**
	 * Stops after a zero byte, which is consumed but not kept, or after max bytes. At end of
	 * stream read() returns -1, which casts to a nonzero byte, so the loop runs on to max.
	 */
	static String readIsoLatinZ(InputStream in, int max) throws IOException {
		byte[] bytes = new byte[max];
		int i = 0;
		for (; i < max; i++) {
			bytes[i] = (byte)in.read();
			if (bytes[i] == 0) 
				break;
		}
		return new String(bytes, 0, i, ISO_LATIN_CS);
	}

	public static void read(InputStream in, WmfHandler handler) throws IOException {
		WmfParser.parse(in, new WmfParser.BasicHandler() {
			@Override
			public void handlePlaceable(int key, int hmf, int left, int top, int right, int bottom, int inch, int checksum) {
				handler.handlePlaceable(key, hmf, left, top, right, bottom, inch, checksum);
			}

			@Override
			public void handleHeader(int type, int headerSize, int version, int size, int numberOfObjects, int maxRecord, int numberOfMembers) throws IOException {
				handler.handleHeader(type, headerSize, version, size, numberOfObjects, maxRecord, numberOfMembers);
			}

			@Override
			public void handleRecord(int function, int len, InputStream in) throws IOException {
				WmfConstants.RecordType fn = WmfConstants.RecordType.find(function);
				if (fn == null) {
					// A function in no table is unknown too.
					unimplementedRecord(function, in, handler);
					return;
				}
				boolean isDib = false;
				switch (fn) {
				case META_CREATEFONTINDIRECT:
					int height = readInt16(in);
					int width = readInt16(in);
					int escapement = readInt16(in);
					int orientation = readInt16(in);
					int weight = readInt16(in);
					// A flag is true only when its byte is exactly 1; any other nonzero value
					// reads as false.
					boolean italic = in.read() == 1;
					boolean underline = in.read() == 1;
					boolean strikeOut = in.read() == 1;
					// Masking turns an end-of-stream -1 into 255.
					int charSet = in.read() & 0xff;
					int outputPrecision = in.read() & 0xff;
					int clippingPrecision = in.read() & 0xff;
					int quality = in.read() & 0xff;
					int pitchAndFamily = in.read() & 0xff;
					String faceName = readIsoLatinZ(in, 32);
					handler.createFontIndirect(height, width, escapement, orientation, weight, italic, underline, strikeOut, charSet, outputPrecision, clippingPrecision, quality, pitchAndFamily, faceName);
					break;
				case META_SELECTOBJECT:
					handler.selectObject(readUInt16(in));
					break;
				case META_DELETEOBJECT:
					handler.deleteObject(readUInt16(in));
					break;  

				case META_MOVETO:
					// Point records store y before x, so reads come in reverse order of the
					// handler's (x, y) arguments.
					int y = readInt16(in);
					int x = readInt16(in);
					handler.moveToEx(x, y);
					break;
				case META_LINETO:
					y = readInt16(in);
					x = readInt16(in);
					handler.lineTo(x, y);
					break;

				case META_ROUNDRECT:
					// Fields are stored last to first, so they are reordered for the handler call.
					int ellipseHeight = readInt16(in);
					int ellipseWidth = readInt16(in);
					int bottomRect = readInt16(in);
					int rightRect = readInt16(in);
					int topRect = readInt16(in);
					int leftRect = readInt16(in);
					handler.roundedRectangle(leftRect, topRect, rightRect, bottomRect, ellipseWidth, ellipseHeight);
					break;              

				case META_CREATEBRUSHINDIRECT:
					int brushStyle = readUInt16(in);
					int color = Utils.msColor(readInt32(in));
					int hatch = readUInt16(in);
					handler.createBrushIndirect(brushStyle, color, hatch);
					break;
				case META_RECTANGLE:
					int bottom = readInt16(in);
					int right = readInt16(in);
					int top = readInt16(in);
					int left = readInt16(in);
					handler.rectangle(left, top, right, bottom);
					break;    
				case META_ELLIPSE:
					bottom = readInt16(in);
					right = readInt16(in);
					top = readInt16(in);
					left = readInt16(in);
					handler.ellipse(left, top, right, bottom);
					break;
				case META_ARC:
					int yEnd = readInt16(in);
					int xEnd = readInt16(in);
					int yStart = readInt16(in);
					int xStart = readInt16(in);
					bottom = readInt16(in);
					right = readInt16(in);
					top = readInt16(in);
					left = readInt16(in);
					handler.arcTo(left, top, right, bottom, xStart, yStart, xEnd, yEnd);
					break;

				case META_CREATEREGION:
					// The region header's first word and reserved dword are read only to move past
					// them.
					readInt16(in); // len
					int frgnType = readInt16(in);
					readInt32(in); // reserved

					int extra = readInt16(in);
					int regionCount = readInt16(in);
					int regionSize = readInt16(in);

					int[] bounds = readInts16(in, new int[8]);
					// Scan words left after the 11 fixed words: extra 30 gives 15 - 11 = 4, extra
					// 22 gives none, and a negative result is rejected before any array is made.
					int scanWords = (extra/2)-11;
					if (scanWords < 0)
						throw new IOException("Bad META_CREATEREGION record size");
					int[] scans = readUInts16(in, new int[scanWords]);
					handler.createRegion(frgnType, extra, regionCount, regionSize, bounds, scans);
					break;    

				case META_SCALEVIEWPORTEXT:
					int yDenom = readInt16(in);
					int yNum = readInt16(in);
					int xDenom = readInt16(in);
					int xNum = readInt16(in);
					handler.scaleViewportExtEx(xNum, xDenom, yNum, yDenom);
					break;
				case META_SCALEWINDOWEXT:
					yDenom = readInt16(in);
					yNum = readInt16(in);
					xDenom = readInt16(in);
					xNum = readInt16(in);
					handler.scaleWindowExtEx(xNum, xDenom, yNum, yDenom);
					break;

				case META_SETBKMODE:
					// Any value other than 1 means opaque.
					boolean transparent = (readUInt16(in) == 1);
					handler.setBkMode(transparent);
					break;
				case META_SETMAPMODE:
					int mapMode = readUInt16(in);
					handler.setMapMode(mapMode);
					break;
				case META_SETVIEWPORTORG:
					y = readInt16(in);
					x = readInt16(in);
					handler.setViewPortOrgEx(x, y);
					break;
				case META_SETWINDOWORG:
					y = readInt16(in);
					x = readInt16(in);
					handler.setWindowOrgEx(x, y);
					break;
				case META_SETTEXTALIGN:
					int textAlignment = readUInt16(in);
					handler.setTextAlignment(textAlignment);
					break;
				case META_SETTEXTCOLOR:
					color = Utils.msColor(readInt32(in));
					handler.setTextColor(color);
					break;
				case META_SETWINDOWEXT:
					y = readInt16(in);
					x = readInt16(in);
					handler.setWindowExtEx(x, y);
					break;
				case META_SETVIEWPORTEXT:
					y = readInt16(in);
					x = readInt16(in);				
					handler.setViewPortExtEx(x, y);
					break;
				case META_OFFSETVIEWPORTORG:
					y = readInt16(in);
					x = readInt16(in);
					handler.setViewPortOrgEx(x, y);
					break;
				case META_OFFSETWINDOWORG:
					y = readInt16(in);
					x = readInt16(in);
					handler.setWindowOrgEx(x, y);
					break;

				case META_CREATEPALETTE:
					int version = readUInt16(in);
					int count = readUInt16(in);
					int[] array = new int[count];
					for (int i = 0; i < array.length; i++) {
						int entry = readInt32(in);
						// The top byte of each entry is kept as is, while the low three bytes go
						// through msColor.
						array[i] = (entry & 0xff000000) | Utils.msColor(entry);
					}
					handler.createPalette(version, array);
					break;

				case META_CREATEPENINDIRECT:
					int penStyle = readUInt16(in);
					int penW = readInt16(in);
					// The second pen width word is skipped.
					readInt16(in);
					int penColor = Utils.msColor(readInt32(in));
					handler.createPenIndirect(penStyle, penW, penColor);
					break;

				case META_DIBCREATEPATTERNBRUSH:
					int dibBrushStyle = readUInt16(in);
					int colorUsage = readUInt16(in);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The rest of the record, the DIB with its header, is handed over as raw
					// bytes.
					Utils.writeAllFromStream(in, baos);
					handler.createDibPatternBrush(dibBrushStyle, colorUsage, baos.toByteArray());
					break;
				case META_CREATEPATTERNBRUSH:
					throw new RuntimeException("WmfReader: Bitmap16 not supported");

				case META_RESTOREDC:
					handler.restoreDc(readInt16(in));
					break;
				case META_SAVEDC:
					handler.saveDc();
					break;

				case META_DIBSTRETCHBLT:
				case META_STRETCHDIB:
				case META_STRETCHBLT:
					isDib = (fn == WmfConstants.RecordType.META_STRETCHDIB || fn == WmfConstants.RecordType.META_DIBSTRETCHBLT);

					// a record without bitmap has exactly the size encoded in the high byte of the function
					boolean containsBitmap = (len) != (((function>>8) & 255) + 3);

					int rop = readInt32(in);
					// Only META_STRETCHDIB carries a colour usage word; the other two pass 0.
					int usage = (fn == WmfConstants.RecordType.META_STRETCHDIB) ? readUInt16(in) : 0;
					int ySrcExt = readInt16(in);
					int xSrcExt = readInt16(in);
					int ySrc = readInt16(in);
					int xSrc = readInt16(in);
					// Only the bitmap-less form has this word, so the same field list works for
					// both layouts: with a high byte of 0x0B, len 14 means no bitmap, and any
					// other len means bitmap bytes follow the destination.
					if (!containsBitmap) {
						readInt16(in); // reserved
					}

					int yExt = readInt16(in);
					int xExt = readInt16(in);

					int yDest = readInt16(in);
					int xDest = readInt16(in);
					if (containsBitmap) {
						baos = new ByteArrayOutputStream();
						Utils.writeAllFromStream(in, baos);
						handler.stretchBlt(isDib, rop, usage, ySrcExt, xSrcExt, ySrc, xSrc, yExt, xExt, yDest, xDest, baos.toByteArray());
					} else {
						handler.stretchBlt(isDib, rop, usage, ySrcExt, xSrcExt, ySrc, xSrc, yExt, xExt, yDest, xDest, null);
					}
					break;
				// Falls through on purpose so both blits share one parser; isDib stays false when
				// the record is META_BITBLT.
				case META_DIBBITBLT:
					isDib = true;
				case META_BITBLT:
					containsBitmap = (len) != (((function>>8) & 255) + 3);
					rop = readInt32(in);

					ySrc = readInt16(in);
					xSrc = readInt16(in);
					// Only the record without a bitmap has this extra word between source and
					// extent.
					if (!containsBitmap) {
						readUInt16(in); // reserved
					}
					yExt = readInt16(in);
					xExt = readInt16(in);
					yDest = readInt16(in);
					xDest = readInt16(in);

					if (containsBitmap) {
						baos = new ByteArrayOutputStream();
						Utils.writeAllFromStream(in, baos);
						handler.bitBlt(isDib, rop, ySrc, xSrc, yExt, xExt, yDest, xDest, baos.toByteArray());
					} else {
						handler.bitBlt(isDib, rop, ySrc, xSrc, yExt, xExt, yDest, xDest, null);
					}
					break;

				case META_POLYLINE:
					count = readUInt16(in);
					// count is a point count, so twice as many signed words are read as x, y
					// pairs.
					int[] points = readInts16(in, new int[count*2]);
					handler.polyline(points);
					break;
				case META_POLYGON:
					count = readUInt16(in);
					points = readInts16(in, new int[count*2]);
					handler.polygon(points);
					break;
				case META_POLYPOLYGON:
					int polygonCount = readUInt16(in);
					int[] pointCounts = readUInts16(in, new int[polygonCount]);
					// Words the record needs: 4 + polygonCount + 2 × all points, e.g. polygons of
					// 3 and 4 points need 4 + 2 + 14 = 20. The record is rejected before the
					// arrays are made if len is smaller.
					long polyWords = 4L + polygonCount;
					for (int pointCount : pointCounts)
						polyWords += 2L * pointCount;
					if (polyWords > len)
						throw new IOException("Bad META_POLYPOLYGON record size");
					int[][] polygons = new int[polygonCount][];
					for (int i = 0; i < polygonCount; i++) {
						polygons[i] = readInts16(in, new int[pointCounts[i]*2]);
					}
					handler.polyPolygon(polygons);
					break;

				case META_TEXTOUT:
					count = readUInt16(in);
					// The string stays raw bytes; an odd count is padded to a whole word, which
					// the next step reads past.
					byte[] str = readBytes(in, new byte[count]);
					if ((count % 2) == 1)
						in.read(); // skip padding 1 byte

					y = readInt16(in);
					x = readInt16(in);
					handler.textOut(new int[]{x, y}, str);
					break;
				case META_EXTTEXTOUT: 
					y = readInt16(in);
					x = readInt16(in);
					int chars = readUInt16(in);
					int options = readUInt16(in);
					bounds = null;
					// Bounds are present only when bit 0x2 or 0x4 of options is set.
					if ( (options & 6) != 0 )
						bounds = readInts16(in, new int[4]);
					str = readBytes(in, new byte[chars]);
					if ((chars % 2) == 1)
						in.read(); // skip padding 1 byte

					int[] dx = null;	
					// Words left after the fixed fields, bounds and padded string: with no bounds
					// and 5 chars, len 10 leaves 0 (no dx) and len 15 leaves 5, one dx per char;
					// any other count throws.
					extra = len - (7 + (bounds == null ? 0 : 4) + (chars+1)/2);
					if (extra == chars)
						dx = readInts16(in, new int[chars]);
					else if (extra != 0)
						throw new IOException("Bad META_EXTTEXTOUT record size");
					handler.extTextOut(new int[]{x, y}, options, bounds, str, dx);
					break;
				case META_ESCAPE:
					if (checkEscapeRecords)
						WmfParser.readEscape(in, new WmfParser.WmfEscapeHandler() {
							@Override
							public void handleEscape(int escapeFunction, int byteCount, InputStream in) throws IOException {
								WmfConstants.MetafileEscape escape = WmfConstants.MetafileEscape.find(escapeFunction);
								WmfLogger.log(4, "WmfReader: Unimplemented escape %s [0x%04x]", escape.name(), escapeFunction);
							}
						});
					break;
				case META_EOF:
					handler.eof();
					break;
				default:
					unimplementedRecord(function, in, handler);
					break;
				}				
			}
			});
	}

	/**
	 * Reads the rest of the record so the handler gets its whole remaining body.
	 */
	private static void unimplementedRecord(int function, InputStream in, WmfHandler handler) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Utils.writeAllFromStream(in, baos);
		handler.unimplementedRecord(function, baos.toByteArray());
	}

	public static void read(File file, WmfHandler handler) throws IOException {
		// The stream is closed when reading ends, also when the handler throws.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			read(inputStream, handler);
		}
	}
}
