/*
 * Checks AwtGc by drawing into a 100 x 100 RGB image and sampling pixels: a fill clipped under a
 * scaled transform, a 4-wide stroke, and an image drawn from a PNG data URL. AwtUtils.pathToGc is
 * checked by replaying a rectangle's path into a TextGc trace.
 */
package com.lanvebex.elorn.ngcawt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.TestImages;
import com.lanvebex.elorn.imagemisc.Base64;
import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.impl.TextGc;

class AwtGcTest {

	@Test
	void drawsFilledStrokedClippedTransformedShapesAndImages() throws Exception {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		AwtGc gc = new AwtGc(g2d);
		gc.setImageResolver(new BaseImageResolver());

		gc.save();
		gc.translate(10, 10);
		gc.scale(2, 2);
		gc.beginPath();
		gc.rect(0, 0, 20, 10);
		gc.clip();
		gc.beginPath();
		gc.rect(5, -5, 30, 30);
		gc.fill(0xff0000);
		gc.restore();

		gc.beginPath();
		gc.moveTo(10, 80);
		gc.lineTo(90, 80);
		gc.stroke(0x00ff00, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));

		String url = Base64.encodeToDataURL(TestImages.encode(TestImages.image(), "png"), "image/png");
		gc.image(url, 60, 50, 0, 0);
		g2d.dispose();

		// The clip 0..20 x 0..10, scaled by 2 and moved by 10, covers device 10..50 x 10..30. The
		// fill starts at x 5, which is device 20, so red fills 20..50 x 10..30 and each probe sits
		// just inside or outside an edge.
		assertEquals(0xff0000, image.getRGB(25, 15) & 0xffffff, "inside the clip and the shape");
		assertEquals(0xff0000, image.getRGB(49, 29) & 0xffffff);
		assertEquals(0, image.getRGB(15, 15) & 0xffffff, "left of the shape");
		assertEquals(0, image.getRGB(51, 15) & 0xffffff, "right of the clip");
		assertEquals(0, image.getRGB(25, 31) & 0xffffff, "below the clip");
		// The 4-wide flat-capped line at y 80 covers rows 78..82, so row 79 is green and row 83 is
		// still black.
		assertEquals(0x00ff00, image.getRGB(50, 79) & 0xffffff);
		assertEquals(0, image.getRGB(50, 83) & 0xffffff);
		// With 0 for both sizes, the test image lands pixel for pixel from (60, 50), so its column
		// 2 shows blue at row 50 and grey at row 51.
		assertEquals(0x0000ff, image.getRGB(62, 50) & 0xffffff);
		assertEquals(0x808080, image.getRGB(62, 51) & 0xffffff);
	}

	@Test
	void pathToGcReplaysAnAwtShape() {
		StringBuilder trace = new StringBuilder();
		// A 3 x 4 rectangle at (1, 2) replays as moveTo, four lineTo ending back at the start,
		// then closePath.
		AwtUtils.pathToGc(new Rectangle2D.Float(1, 2, 3, 4).getPathIterator(null), new TextGc(trace));
		assertEquals("moveTo x: 1.0, y: 2.0\nlineTo x: 4.0, y: 2.0\nlineTo x: 4.0, y: 6.0\nlineTo x: 1.0, y: 6.0\n"
				+ "lineTo x: 1.0, y: 2.0\nclosePath\n", trace.toString());
	}
}
