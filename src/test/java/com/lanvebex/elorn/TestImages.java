package com.lanvebex.elorn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Small images made by the tests. */
public class TestImages {

	/** A 3 x 2 RGB image: red, green, blue over white, black, grey. */
	public static BufferedImage image() {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		int[] colors = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080 };
		for (int i = 0; i < colors.length; i++) {
			image.setRGB(i % 3, i / 3, colors[i]);
		}
		return image;
	}

	public static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
