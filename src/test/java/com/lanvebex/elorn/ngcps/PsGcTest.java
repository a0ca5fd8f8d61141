/*
 * Checks the PostScript that PsGc writes: path operators with y negated, colours, line width, the
 * closing showpage and a clip lifted by restore. The image tests take the data section back out of
 * the output, undo its ASCII85, zlib and PNG-style row filtering with the helpers below, and
 * compare the bytes with the source pixels.
 */
package com.lanvebex.elorn.ngcps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.TestImages;
import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.StrokeAttrs;

class PsGcTest {

	@Test
	void writesPostScriptPathsAndPage() {
		StringBuilder out = new StringBuilder();
		PsGc gc = new PsGc();
		gc.begin(out);
		gc.beginPath();
		gc.moveTo(0, 0);
		gc.lineTo(10, 5);
		gc.cubicTo(1, 2, 3, 4, 5, 6);
		gc.closePath();
		gc.fill(0xff0000);
		gc.stroke(0x0000ff, StrokeAttrs.SQUARE_BOLD);
		gc.end();

		String ps = out.toString();
		assertTrue(ps.startsWith("%!"), ps);
		// lineTo(10, 5) comes out as 10.0 -5.0, and each control point of the curve is negated the
		// same way.
		assertTrue(ps.contains("10.0 -5.0 lineto\n1.0 -2.0 3.0 -4.0 5.0 -6.0 curveto\nclosepath"), ps);
		assertTrue(ps.contains("1.0 0.0 0.0 setrgbcolor\nfill"), ps);
		// StrokeAttrs.SQUARE_BOLD is written as a line width of 3.0.
		assertTrue(ps.contains("3.0 setlinewidth"), ps);
		assertTrue(ps.trim().endsWith("showpage"), ps);
	}

	@Test
	void imageDataIsAscii85OfTheFilteredRows() throws Exception {
		BufferedImage image = TestImages.image();
		String ps = draw(image);
		// The test image is 3 pixels wide and 2 high: i % 3 is the column and i / 3 the row,
		// giving 6 pixels and 18 RGB bytes in row order.
		byte[] expected = new byte[18];
		for (int i = 0; i < 6; i++) {
			int rgb = image.getRGB(i % 3, i / 3);
			expected[3 * i] = (byte) (rgb >> 16);
			expected[3 * i + 1] = (byte) (rgb >> 8);
			expected[3 * i + 2] = (byte) rgb;
		}
		assertArrayEquals(expected, rows(ps, 3));
		// With zero width and height the image is scaled by its pixel size, 3 by -2; the
		// translation's y of -7 is the y of 5 plus the height 2, negated.
		assertTrue(ps.contains("img resetfile\n5.0 -7.0 translate\n3 -2 scale\n/DeviceRGB setcolorspace\nimgdict image"), ps);
	}

	@Test
	void imagesWithAlphaOrGreyAreWrittenAsRgbOnWhite() throws Exception {
		BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(0, 0, 0xff0000ff);
		BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setSamples(0, 0, 2, 1, 0, new int[] { 0x40, 0xc0 });

		// Only pixel 0 is set, to opaque blue; pixel 1 stays fully transparent and comes out
		// white, three bytes of 0xff, which are -1 as signed bytes.
		assertArrayEquals(new byte[] { 0, 0, -1, -1, -1, -1 }, rows(draw(argb), 2));
		// Each grey sample is repeated in all three channels; 0xc0 as a signed byte is -0x40.
		assertArrayEquals(new byte[] { 0x40, 0x40, 0x40, -0x40, -0x40, -0x40 }, rows(draw(grey), 2));
	}

	@Test
	void restoreLiftsTheClip() {
		StringBuilder out = new StringBuilder();
		PsGc gc = new PsGc();
		gc.begin(out);
		gc.save();
		gc.rect(0, 0, 5, 5);
		gc.clip();
		gc.restore();
		gc.rect(10, 10, 5, 5);
		gc.fill(0xff0000);

		String ps = out.toString();
		// The pattern requires gsave, then clip, then grestore before the fill, so the second
		// rectangle is drawn after the first clip's state is dropped.
		assertTrue(ps.matches("(?s)%!\ngsave\n.*\nclip\n.*grestore\n.*fill.*"), ps);
	}

	/** Draws the image, read back from a PNG, on a PsGc. */
	static String draw(BufferedImage image) throws Exception {
		BaseImageResolver resolver = new BaseImageResolver();
		resolver.declareImage("img", new ByteArrayInputStream(TestImages.encode(image, "png")));
		StringBuilder out = new StringBuilder();
		PsGc gc = new PsGc();
		gc.setImageResolver(resolver);
		gc.begin(out);
		gc.image("img", 5, 5, 0, 0);
		gc.end();
		return out.toString();
	}

	/** The RGB rows of the image data written. */
	static byte[] rows(String ps, int width) throws Exception {
		// The image data starts on the line after the filter name and runs up to the ASCII85 end
		// marker ~>.
		int start = ps.indexOf("/ReusableStreamDecode filter\n") + "/ReusableStreamDecode filter\n".length();
		String ascii85 = ps.substring(start, ps.indexOf("~>", start));
		// The helpers undo the writer's encoding in reverse order: ASCII85, then zlib, then the
		// row filters at 3 bytes a pixel.
		return unfilter(inflate(decodeAscii85(ascii85)), 3 * width);
	}

	/**
	 * Each character minus '!' is a base-85 digit; five digits make a 32-bit group, written as
	 * four bytes with the high byte first, and a 'z' at the start of a group stands for four zero
	 * bytes.
	 */
	static byte[] decodeAscii85(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long group = 0;
		int count = 0;
		for (char c : text.replaceAll("\\s", "").toCharArray()) {
			if (c == 'z' && count == 0) {
				out.write(new byte[4], 0, 4);
				continue;
			}
			group = group * 85 + (c - '!');
			if (++count == 5) {
				for (int s = 24; s >= 0; s -= 8)
					out.write((int) (group >> s));
				group = 0;
				count = 0;
			}
		}
		// A final group of n characters is padded to five with the top digit 84 and yields n - 1
		// bytes, so 3 leftover characters give 2 bytes.
		if (count > 0) {
			for (int i = count; i < 5; i++)
				group = group * 85 + 84;
			for (int i = 0, s = 24; i < count - 1; i++, s -= 8)
				out.write((int) (group >> s));
		}
		return out.toByteArray();
	}

	static byte[] inflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			// Reads one byte at a time until read returns -1 at the end of the stream.
			for (int b = in.read(); b >= 0; b = in.read())
				out.write(b);
		}
		return out.toByteArray();
	}

	/** Undoes the PNG row filters (3 bytes a pixel). */
	static byte[] unfilter(byte[] data, int rowLength) {
		// Each row is one filter type byte followed by rowLength data bytes; integer division
		// drops any partial row at the end.
		int rows = data.length / (rowLength + 1);
		byte[] out = new byte[rows * rowLength];
		for (int y = 0; y < rows; y++) {
			int type = data[y * (rowLength + 1)];
			for (int i = 0; i < rowLength; i++) {
				int x = data[y * (rowLength + 1) + 1 + i] & 0xff;
				// a is the same channel of the pixel to the left, 3 bytes back, b the byte above,
				// and c the byte above and to the left; each is 0 outside the image.
				int a = i >= 3 ? out[y * rowLength + i - 3] & 0xff : 0;
				int b = y > 0 ? out[(y - 1) * rowLength + i] & 0xff : 0;
				int c = i >= 3 && y > 0 ? out[(y - 1) * rowLength + i - 3] & 0xff : 0;
				int p = a + b - c;
				// Paeth picks whichever of a, b and c is closest to a + b - c, preferring a and
				// then b on ties: with a 10, b 20 and c 5, p is 25, the distances are 15, 5 and
				// 20, and b is chosen.
				int paeth = Math.abs(p - a) <= Math.abs(p - b) && Math.abs(p - a) <= Math.abs(p - c) ? a : Math.abs(p - b) <= Math.abs(p - c) ? b : c;
				// The filter type byte indexes this array: 0 none, 1 left, 2 above, 3 the floored
				// average of left and above, 4 Paeth.
				int[] predictors = { 0, a, b, (a + b) / 2, paeth };
				// The byte cast keeps the sum modulo 256, as the filters require.
				out[y * rowLength + i] = (byte) (x + predictors[type]);
			}
		}
		return out;
	}
}
