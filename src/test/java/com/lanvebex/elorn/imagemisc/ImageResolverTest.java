/*
 * Checks the image helpers. BaseImageResolver round-trips a declared PNG through a base64 data URL
 * and back to format, size and pixels. ImageInfoReader reads the size of a JPEG from a stream that
 * returns short reads and short skips. PngImageFiltering writes one filter byte plus one sample
 * per band for each pixel. The Base64 helper matches the JDK encoder for every padding length.
 */
package com.lanvebex.elorn.imagemisc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.TestImages;
import com.lanvebex.elorn.ngc.ImageInfo;

class ImageResolverTest {

	@Test
	void declaredImageResolvesToADataUrlAndBack() throws Exception {
		byte[] png = TestImages.encode(TestImages.image(), "png");
		BaseImageResolver resolver = new BaseImageResolver();
		resolver.declareImage("logo", new ByteArrayInputStream(png));

		// Asking for a String gives a data URL whose payload decodes back to exactly the declared
		// PNG bytes.
		String url = resolver.getImage("logo", String.class);
		assertTrue(url.startsWith("data:image/png;base64,"), url);
		assertArrayEquals(png, java.util.Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)));

		// Declaring from that URL gives a second name whose info and pixels come from the same 3 x
		// 2 PNG; the pixel at (2, 1) is expected to be grey.
		resolver.declareImageFromUrl("copy", url);
		ImageInfo info = resolver.getImageInfo("copy");
		assertEquals("png", info.format);
		assertEquals(3, info.width);
		assertEquals(2, info.height);
		RenderedImage image = resolver.getImage("copy", RenderedImage.class);
		assertEquals(0x808080, ((java.awt.image.BufferedImage) image).getRGB(2, 1) & 0xffffff);

		ImageInfo fromUrl = ImageInfoReader.extractImageInfoFromUrl(url);
		assertEquals(3, fromUrl.width);
		assertEquals("image/png", fromUrl.getMimeType());
	}

	@Test
	void jpegSizeFromAStreamThatReadsAndSkipsInSmallParts() throws Exception {
		byte[] jpeg = TestImages.encode(TestImages.image(), "jpg");
		// The overrides cap each read at 5 bytes and each skip at 3, so the size is found only if
		// the reader keeps going after short reads and skips.
		ImageInfo info = ImageInfoReader.extractImageInfo(new ByteArrayInputStream(jpeg) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 5));
			}

			@Override
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 3));
			}
		});
		assertEquals("jpeg", info.format);
		assertEquals(3, info.width);
		assertEquals(2, info.height);

		// The first 100 bytes of the same JPEG are expected to end in an IOException.
		byte[] truncated = Arrays.copyOf(jpeg, 100);
		assertThrows(IOException.class, () -> ImageInfoReader.extractImageInfo(new ByteArrayInputStream(truncated)));
	}

	@Test
	void pngRowsHoldOneSamplePerBand() throws Exception {
		for (int type : new int[] { BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_GRAY }) {
			BufferedImage image = new BufferedImage(3, 2, type);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PngImageFiltering.encodeImageData(image, out);
			byte[] rows = new byte[100];
			Inflater inflater = new Inflater();
			inflater.setInput(out.toByteArray());
			int bands = image.getRaster().getNumBands();
			// Each of the 2 rows inflates to one filter byte plus 3 pixels times the band count.
			// For ARGB that is 4 bands, so 2 * (1 + 12) = 26 bytes; for grey it is 1 band, so 2 *
			// 4 = 8.
			assertEquals(2 * (1 + 3 * bands), inflater.inflate(rows));
		}
	}

	@Test
	void base64KeepsEveryPaddingLength() throws Exception {
		for (int n = 0; n < 5; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				// n from 0 to 4 covers empty input and every remainder of n mod 3, so each padding
				// length appears. The bytes vary so the output is not one repeated character.
				data[i] = (byte) (250 - 61 * i);
			}
			String url = Base64.encodeToDataURL(data, "application/octet-stream");
			assertEquals("data:application/octet-stream;base64," + java.util.Base64.getEncoder().encodeToString(data), url);
			// Decoding the URL with ALPHABET_ASCII_DECODER must give back the original bytes,
			// including the empty array.
			assertArrayEquals(data, Base64.decodeDataFromURL(url, Base64.ALPHABET_ASCII_DECODER));
		}
	}
}
