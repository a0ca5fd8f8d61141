/*
 * Checks the EMF path end to end. EmfGc and EmfWriter fill a header stream and a records stream,
 * which are joined into one EMF. EmfReader replays that EMF through EmfGcHandler onto an AwtGc, so
 * its pixels can be compared with the same scene drawn directly on AWT, counting pixels where any
 * channel differs by more than 96. Other checks feed raw writer records through the reader,
 * compare record sizes with the header and copy a file reader-to-writer byte for byte. The last
 * check inspects the debug outputs.
 */
package com.lanvebex.elorn.ngcemf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.TestImages;
import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.NoneGc;
import com.lanvebex.elorn.ngcawt.AwtGc;

class EmfRoundTripTest {

	/**
	 * Width and height in pixels of every raster and of the white frame, so replay and direct
	 * drawing cover the same area.
	 */
	static final int SIZE = 200;

	/**
	 * Declares the shared 3 x 2 test PNG under the name "img" that scene draws; each call builds a
	 * new resolver.
	 */
	static BaseImageResolver resolver() throws IOException {
		BaseImageResolver resolver = new BaseImageResolver();
		resolver.declareImage("img", new ByteArrayInputStream(TestImages.encode(TestImages.image(), "png")));
		return resolver;
	}

	/** A white frame that fixes the EMF's bounds to the whole image. */
	static void frame(Gc gc) {
		gc.beginPath();
		gc.rect(0, 0, SIZE, SIZE);
		gc.fill(0xffffff);
	}

	/**
	 * Covers a rotated rectangle that is filled and stroked, two partial elliptical arcs (the
	 * second ending below its start angle), a full ellipse and a rounded rectangle. It also covers
	 * a horizontal gradient, centred text and the image scaled by 5.
	 */
	static void scene(Gc gc) {
		frame(gc);

		gc.save();
		gc.translate(20, 10);
		gc.rotate(0.2);
		gc.beginPath();
		gc.rect(0, 0, 60, 30);
		gc.fill(0x3366cc);
		gc.stroke(0x000000, new StrokeAttrs(3, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
		gc.restore();

		gc.beginPath();
		gc.arc(140, 40, 30, 15, 0, (float) (1.5 * Math.PI));
		gc.stroke(0xcc0000, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
		gc.beginPath();
		gc.arc(140, 110, 20, 30, (float) (0.25 * Math.PI), (float) (-Math.PI));
		gc.stroke(0x009900, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));

		gc.beginPath();
		gc.arc(50, 110, 30, 20, 0, (float) (2 * Math.PI));
		gc.fill(0xff9900);

		gc.beginPath();
		gc.roundedRect(20, 150, 80, 40, 10);
		gc.fill(0x9933cc);

		gc.beginPath();
		gc.rect(110, 150, 80, 20);
		gc.fillLinearGradient(0xff0000, 110, 0, 0x0000ff, 190, 0);

		gc.text("Emf", 150, 190, 0x000000, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_BASELINE, -1, new TextAttrs("SansSerif", 12));
		gc.save();
		gc.translate(90, 60);
		gc.scale(5, 5);
		// The 3 x 2 image, 5 times larger, covers 90..105 x 60..70.
		gc.image("img", 0, 0, 0, 0);
		gc.restore();
	}

	/**
	 * Lets a drawing call both the Gc and the writer's raw record methods on the same output.
	 */
	interface Drawing {
		void draw(EmfGc gc, EmfWriter writer) throws IOException;
	}

	static byte[] writeEmf(Drawing drawing) throws IOException {
		// The writer fills two separate streams, and the EMF is the first stream followed by the
		// second.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		EmfWriter writer = new EmfWriter(header, records);
		EmfGc gc = new EmfGc(writer);
		gc.setImageResolver(resolver());
		drawing.draw(gc, writer);
		// gc.end(0) runs before the records are appended to the header, so whatever it writes to
		// either stream is included.
		gc.end(0);
		header.write(records.toByteArray());
		return header.toByteArray();
	}

	static byte[] writeEmf() throws IOException {
		return writeEmf((gc, writer) -> scene(gc));
	}

	/**
	 * Replays onto AWT with a fresh resolver that declares no images, unlike direct, so any image
	 * that shows comes from the EMF data.
	 */
	static BufferedImage replay(byte[] emf) throws IOException {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		AwtGc gc = new AwtGc(g2d);
		BaseImageResolver resolver = new BaseImageResolver();
		gc.setImageResolver(resolver);
		new EmfReader(new EmfGcHandler(gc, resolver)).read(new ByteArrayInputStream(emf));
		g2d.dispose();
		return image;
	}

	/**
	 * Draws a scene straight onto AWT with "img" declared; this is the reference that replay is
	 * compared with.
	 */
	static BufferedImage direct(Consumer<Gc> scene) throws IOException {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		AwtGc gc = new AwtGc(g2d);
		gc.setImageResolver(resolver());
		scene.accept(gc);
		g2d.dispose();
		return image;
	}

	/** Pixels whose colour differs by more than 96 in a channel. */
	static int differences(BufferedImage a, BufferedImage b) {
		int count = 0;
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int p = a.getRGB(x, y);
				int q = b.getRGB(x, y);
				// s takes 0, 8 and 16, the blue, green and red bytes, and alpha is not compared.
				// The break counts a pixel once: against 0xff0000, 0x9f0000 differs by 96 and is
				// not counted, while 0x9e0000 is.
				for (int s = 0; s < 24; s += 8) {
					if (Math.abs((p >> s & 0xff) - (q >> s & 0xff)) > 96) {
						count++;
						break;
					}
				}
			}
		}
		return count;
	}

	/** The scene, then records that EmfGc does not write: a rounded rectangle, a bitmap block transfer, text with dx. */
	static byte[] writeEmfWithWriterRecords() throws IOException {
		return writeEmf((gc, writer) -> {
			scene(gc);
			writer.roundedRectangle(10, 10, 50, 30, 8, 8);
			byte[] bmp = TestImages.encode(TestImages.image(), "bmp");
			// A 3 x 2 BMP copied from source (0, 0) into bounds 0, 0..3, 2 with an identity
			// transform.
			writer.bitBlt(new int[] { 0, 0, 3, 2 }, new int[] { 0, 0 }, new int[] { 3, 2 }, 0x00CC0020, new int[2],
					new float[] { 1, 0, 0, 1, 0, 0 }, 0, 0, bmp);
			// The string "abc" with a dx array of 6 for each character.
			writer.extTextOut(new int[4], 2, new float[2], new int[] { 5, 5 }, 0, new int[4], "abc", new int[] { 6, 6, 6 });
			// a dashed pen, a bitmap with a palette at (150, 120) and a block filled with the brush
			gc.beginPath();
			gc.moveTo(10, 195);
			gc.lineTo(190, 195);
			gc.stroke(0x0000ff, new StrokeAttrs(3, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER, new float[] { 12, 6 }));
			// An indexed copy of the test image, so the BMP carries a palette; it is placed at
			// (150, 120), where the copy check expects red then green.
			BufferedImage indexed = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED);
			indexed.createGraphics().drawImage(TestImages.image(), 0, 0, null);
			writer.bitBlt(new int[] { 150, 120, 153, 122 }, new int[] { 150, 120 }, new int[] { 3, 2 }, 0x00CC0020, new int[2],
					new float[] { 1, 0, 0, 1, 0, 0 }, 0, 0, TestImages.encode(indexed, "bmp"));
			// No bitmap data at all: the 10 x 10 block at (100, 0) is drawn from the operation
			// code alone.
			writer.bitBlt(new int[] { 100, 0, 110, 10 }, new int[] { 100, 0 }, new int[] { 10, 10 }, 0x00F00021, new int[2],
					new float[] { 1, 0, 0, 1, 0, 0 }, 0, 0, new byte[0]);
		});
	}

	@Test
	void replayMatchesTheSceneDrawnDirectly() throws Exception {
		// differences < 60 allows up to 59 of the 200 * 200 = 40000 pixels to differ.
		int differences = differences(direct(EmfRoundTripTest::scene), replay(writeEmf()));
		assertTrue(differences < 60, differences + " pixels differ");
	}

	@Test
	void scaledPenAndFlippedArcReplayAsDrawnDirectly() throws Exception {
		// Scaling by 3 makes the 4-wide pen 12 device pixels wide, and scale(1, -1) mirrors the
		// arc, so the pen width and the arc's turn must both survive the file's transforms.
		Consumer<Gc> scene = gc -> {
			frame(gc);
			gc.save();
			gc.scale(3, 3);
			gc.beginPath();
			gc.moveTo(10, 10);
			gc.lineTo(50, 10);
			gc.stroke(0x000000, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
			gc.restore();
			gc.save();
			gc.translate(0, 200);
			gc.scale(1, -1);
			gc.beginPath();
			gc.arc(100, 80, 50, 30, 0, (float) Math.PI);
			gc.stroke(0xcc0000, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
			gc.restore();
		};
		int differences = differences(direct(scene), replay(writeEmf((gc, writer) -> scene.accept(gc))));
		assertTrue(differences < 40, differences + " pixels differ");
	}

	@Test
	void rectangleGradientRecordReplaysHorizontally() throws Exception {
		// GRADIENT_FILL_RECT_H: two vertices and one rectangle of two indices
		BufferedImage image = replay(writeEmf((gc, writer) -> {
			frame(gc);
			// The vertices are (20, 20) red and (180, 60) blue, so the left edge is nearly pure
			// red, the right nearly pure blue, and each column is one colour.
			writer.gradientFill(new int[] { 20, 20, 180, 60 }, new int[] { 20, 20, 180, 60 }, new int[] { 0xff0000, 0x0000ff }, new int[] { 0, 1 }, 0);
		}));
		assertTrue((image.getRGB(22, 40) & 0xff0000) > 0xe00000);
		assertTrue((image.getRGB(178, 40) & 0xff) > 0xe0);
		// The same column at rows 22 and 58 must match, because a horizontal gradient does not
		// vary with y.
		assertEquals(image.getRGB(100, 22), image.getRGB(100, 58));
	}

	@Test
	void blocksShowTheBitmapFromTheirSourcePosition() throws Exception {
		byte[] bmp = TestImages.encode(TestImages.image(), "bmp");
		BufferedImage image = replay(writeEmf((gc, writer) -> {
			frame(gc);
			// the 2 x 2 part from (1, 0) of the 3 x 2 bitmap
			writer.bitBlt(new int[] { 50, 50, 52, 52 }, new int[] { 50, 50 }, new int[] { 2, 2 }, 0x00CC0020, new int[] { 1, 0 },
					new float[] { 1, 0, 0, 1, 0, 0 }, 0, 0, bmp);
			// stretchDiBits gets the same source offset and a destination size equal to the
			// source, so it must show the same pixels as bitBlt.
			writer.stretchDiBits(new int[] { 60, 50, 62, 52 }, new int[] { 60, 50 }, new int[] { 2, 2 }, 0x00CC0020, new int[] { 1, 0 },
					new int[] { 2, 2 }, 0, bmp);
		}));
		// Column 1 of the bitmap is green at the top, and column 2 is blue over grey. Only 2
		// columns are copied, so x + 2 shows the white frame.
		for (int x : new int[] { 50, 60 }) {
			assertEquals(0x00ff00, image.getRGB(x, 50) & 0xffffff);
			assertEquals(0x0000ff, image.getRGB(x + 1, 50) & 0xffffff);
			assertEquals(0x808080, image.getRGB(x + 1, 51) & 0xffffff);
			assertEquals(0xffffff, image.getRGB(x + 2, 50) & 0xffffff);
		}
	}

	@Test
	void headerAgreesWithTheRecordsRead() throws Exception {
		byte[] emf = writeEmfWithWriterRecords();
		int count = 0;
		int offset = 0;
		// Walks the records by the size stored at offset + 4 of each. Every size must be a
		// multiple of 4, and the walk must end exactly at the file length.
		while (offset < emf.length) {
			int size = EmfReader.getInt32(emf, offset + 4);
			assertEquals(0, size % 4, "record " + EmfReader.getInt32(emf, offset) + " at " + offset);
			offset += size;
			count++;
		}
		assertEquals(emf.length, offset);

		EmfDebugHandler debug = new EmfDebugHandler();
		debug.out = new StringBuilder();
		new EmfReader(debug).read(new ByteArrayInputStream(emf));
		// The header's size and record count must equal the walked length and count, and the debug
		// handler logs nothing for any of these records.
		assertEquals(emf.length, debug.getHeader().size);
		assertEquals(count, debug.getHeader().records);
		assertTrue(debug.getLogs().isEmpty(), debug.getLogs().toString());
	}

	@Test
	void transparentImageWritesADecodableMask() throws Exception {
		// The first 4 pixels, (0..3, 0), are fully transparent; the rest are opaque 0x336699.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 64; i++)
			image.setRGB(i % 8, i / 8, i < 4 ? 0 : 0xff336699);
		BaseImageResolver resolver = new BaseImageResolver();
		resolver.declareImage("t", new ByteArrayInputStream(TestImages.encode(image, "png")));
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		EmfGc gc = new EmfGc(new EmfWriter(header, records));
		gc.setImageResolver(resolver);
		gc.image("t", 0, 0, 0, 0);
		gc.end(0);
		header.write(records.toByteArray());

		java.util.List<BufferedImage> bitmaps = new java.util.ArrayList<>();
		// Decodes every stretchDiBits payload as an image. This override declares no checked
		// exceptions, so an IOException is wrapped.
		new EmfReader(new EmfHandlerAdapter() {
			@Override
			public void stretchDiBits(int[] bounds, int[] dest, int[] src, int rop, int[] srcSize, int[] destSize, int usage, byte[] data) {
				try {
					bitmaps.add(ImageIO.read(new ByteArrayInputStream(data)));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}).read(new ByteArrayInputStream(header.toByteArray()));

		// The image yields two bitmaps: the first is a mask, white where the source is transparent
		// and black where opaque, and the second carries the colours.
		assertEquals(2, bitmaps.size());
		BufferedImage mask = bitmaps.get(0);
		assertNotNull(mask);
		assertEquals(0xffffff, mask.getRGB(0, 0) & 0xffffff, "transparent");
		assertEquals(0, mask.getRGB(5, 0) & 0xffffff, "opaque");
		assertEquals(0x336699, bitmaps.get(1).getRGB(5, 5) & 0xffffff);
	}

	@Test
	void copyThroughReaderAndWriterReplaysTheSame() throws Exception {
		byte[] emf = writeEmfWithWriterRecords();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		// EmfWriter serves as the reader's handler, so each record read is written again. The copy
		// must have the same length and replay with no pixel differences.
		new EmfReader(new EmfWriter(header, records)).read(new ByteArrayInputStream(emf));
		header.write(records.toByteArray());

		assertEquals(emf.length, header.size());
		BufferedImage copy = replay(header.toByteArray());
		assertEquals(0, differences(replay(emf), copy));
		// (150, 120) and (151, 120) are the indexed bitmap's first two pixels. From x 10 the
		// 12-on, 6-off pattern gives dashes at 10..22, 28..40 and 46..58, so 50 is in a dash and
		// 61 in a gap.
		assertEquals(0xff0000, copy.getRGB(150, 120) & 0xffffff);
		assertEquals(0x00ff00, copy.getRGB(151, 120) & 0xffffff);
		assertEquals(0x0000ff, copy.getRGB(50, 195) & 0xffffff, "a dash");
		assertEquals(0xffffff, copy.getRGB(61, 195) & 0xffffff, "a gap");
	}

	/** Records the replayed strokes' widths and curves. */
	static class Recorder extends NoneGc {
		/**
		 * Keeps every stroke width and cubic passed in; all other calls fall through to NoneGc.
		 */
		final List<Float> widths = new ArrayList<>();
		final List<float[]> cubics = new ArrayList<>();

		@Override
		public void stroke(int color, StrokeAttrs attrs) {
			widths.add(attrs.lineWidth);
		}

		@Override
		public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
			cubics.add(new float[] { x1, y1, x2, y2, x3, y3 });
		}
	}

	@Test
	void penWidthIsMappedAsALength() throws Exception {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		EmfWriter writer = new EmfWriter(header, records);
		EmfGc gc = new EmfGc(writer);
		// No frame is drawn; writeEnd below sets the window and viewport explicitly instead of
		// gc.end.
		gc.beginPath();
		gc.moveTo(1000, 1000);
		gc.lineTo(1100, 1020);
		gc.stroke(0, new StrokeAttrs(4, StrokeAttrs.CAP_FLAT, StrokeAttrs.JOIN_MITER));
		// the window from (1000, 1000), 200 wide, on the viewport from (0, 0), 100 wide: scale 1/2
		writer.writeEnd(1000, 1000, 1200, 1200, 0, 0, 100, 100, 200, 200, 100, 100);
		header.write(records.toByteArray());

		Recorder recorder = new Recorder();
		new EmfReader(new EmfGcHandler(recorder, new BaseImageResolver())).read(new ByteArrayInputStream(header.toByteArray()));
		// The 4-wide pen replays as 4 * 1/2 = 2, scaled like a length.
		assertEquals(java.util.Collections.singletonList(2f), recorder.widths);
	}

	@Test
	void roundedRectangleCornersFollowTheEllipse() throws Exception {
		Recorder recorder = new Recorder();
		new EmfReader(new EmfGcHandler(recorder, new BaseImageResolver())).read(new ByteArrayInputStream(writeEmfWithWriterRecords()));
		// the writer's 40 x 20 rectangle with corner radii 4: the top right corner from (46, 10) to (50, 14)
		float k = 0.551784f;
		float[] corner = null;
		for (float[] c : recorder.cubics)
			if (c[4] == 50 && c[5] == 14)
				corner = c;
		assertNotNull(corner);
		// The first control point is 4k right of the start (46, 10), and the second is 4k above
		// the end (50, 14).
		assertEquals(46 + 4 * k, corner[0], 1e-4f);
		assertEquals(14 - 4 * k, corner[3], 1e-4f);
	}

	@Test
	void imageAloneFramesOnlyItsOwnArea() throws Exception {
		EmfGc gc = new EmfGc(new EmfWriter(new ByteArrayOutputStream(), new ByteArrayOutputStream()));
		gc.setImageResolver(resolver());
		gc.image("img", 100, 50, 0, 0);
		// Without a frame, the view box is the image's own area: the 3 x 2 image at (100, 50)
		// gives 100, 50, 103, 52.
		assertArrayEquals(new float[] { 100, 50, 103, 52 }, gc.getViewBox());
	}

	@Test
	void longBezierGradientAndBlendRecordsAreWrittenWhole() throws Exception {
		int[] curve = new int[1200];
		for (int i = 0; i < curve.length; i++)
			curve[i] = i % 190;
		byte[] bmp = TestImages.encode(TestImages.image(), "bmp");
		byte[] emf = writeEmf((gc, writer) -> {
			writer.polyBezierTo(new int[4], curve);
			// 600 vertex values, 300 colours and 300 indices, passed with mode 2.
			writer.gradientFill(new int[4], new int[600], new int[300], new int[300], 2);
			writer.alphaBlend(10, 10, 3, 2, 1, new float[] { 1, 0, 0, 1, 0, 0 }, bmp);
		});
		List<int[]> read = new ArrayList<>();
		new EmfReader(new EmfHandlerAdapter() {
			@Override
			public void polyBezierTo(int[] bounds, int... points) {
				read.add(points);
			}

			@Override
			public void gradientFill(int[] bounds, int[] points, int[] colors, int[] indices, int mode) {
				read.add(points);
			}
		}).read(new ByteArrayInputStream(emf));
		// The read-back curve must equal all 1200 values, and the gradient must bring back all 600
		// vertex values.
		assertArrayEquals(curve, read.get(0));
		assertEquals(600, read.get(1).length);

		int offset = 0;
		// Steps record by record to the first record of type 114, where the 4 blend bytes are
		// expected at offset + 40.
		while (EmfReader.getInt32(emf, offset) != 114)
			offset += EmfReader.getInt32(emf, offset + 4);
		// BLENDFUNCTION: source over, no flags, constant alpha 255, per-pixel alpha
		assertArrayEquals(new byte[] { 0, 0, (byte) 255, 1 }, Arrays.copyOfRange(emf, offset + 40, offset + 44));
	}

	@Test
	void debugHandlerListsRecordsAndDebugDumpsTheHeader() throws Exception {
		byte[] emf = writeEmf();
		EmfDebugHandler debug = new EmfDebugHandler();
		StringBuilder trace = new StringBuilder();
		debug.out = trace;
		new EmfReader(debug).read(new ByteArrayInputStream(emf));
		String records = trace.toString();
		// The handler's trace starts with the header and ends with eof. Arcs show as
		// setArcDirection(true) followed by arcTo, images as stretchDiBits(...), and text by its
		// string.
		assertTrue(records.startsWith("EmfHeader{"), records);
		assertTrue(records.contains("setArcDirection(true)\narcTo("), records);
		assertTrue(records.contains("stretchDiBits(...)"), records);
		assertTrue(records.contains("extTextOut(Emf)"), records);
		assertTrue(records.trim().endsWith("eof([])"), records);

		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// EmfDebug prints a readable dump of the same bytes; its header must give the file length
		// and the window origin (0, 0).
		new EmfDebug().print(new java.io.PrintStream(dump, true, "UTF-8"), new ByteArrayInputStream(emf));
		String text = dump.toString("UTF-8");
		assertTrue(text.contains("EMR_HEADER"), text);
		assertTrue(text.contains("Size : " + emf.length), text);
		assertTrue(text.contains("SetWindowOrgEx: (0, 0)"), text);
	}
}
