/*
 * Builds WMF files with WmfWriter and reads them back through WmfReader into three kinds of
 * handler: WmfDebugger lists each record as text, WmfGcHandler replays the drawing on a TextGc,
 * and a second WmfWriter must reproduce the same bytes. Each builder writes its records, then eof,
 * then writeHeader, and writes the bytes out last. Further tests cover signed fields, records
 * without bitmaps, unknown records, arc angles and AbsoluteGc keeping its transform across an
 * opacity reset.
 */
package com.lanvebex.elorn.ngcwmf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.TestImages;
import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.impl.TextGc;

class WmfTest {

	static byte[] bytes(WmfWriter writer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		return out.toByteArray();
	}

	/** A placeable WMF: text before any extent record, then a window on a viewport twice its size and shapes. */
	static byte[] writeWmf() throws IOException {
		WmfWriter w = new WmfWriter();
		// The placeable bounds are 0, 0 to 200, 100 at 1440 units an inch.
		w.writePlaceable(0, 0, 200, 100, 1440);
		w.selectObject(w.createFontIndirect(-20, 0, 0, 0, 700, false, false, false, 0, 0, 0, 0, 0, "Arial"));
		w.setTextColor(0x0000ff);
		// The text comes before any window or viewport record, so only the placeable's scale
		// applies to it; the replay shows it at (0, 0).
		w.textOut(new int[] { 10, 90 }, "Hi".getBytes(StandardCharsets.ISO_8859_1));
		w.setMapMode(8);
		w.setWindowOrgEx(0, 0);
		w.setWindowExtEx(200, 100);
		w.setViewPortOrgEx(0, 0);
		// The viewport is twice the window in each direction, which yields the scale of 2 in the
		// replay's transform.
		w.setViewPortExtEx(400, 200);
		w.selectObject(w.createPenIndirect(0, 2, 0xff0000));
		w.selectObject(w.createBrushIndirect(0, 0x00ff00, 0));
		w.rectangle(-10, 5, 50, 40);
		w.ellipse(60, 5, 100, 45);
		w.arcTo(110, 5, 150, 45, 150, 25, 130, 5);
		w.polygon(0, 50, 20, 50, 10, 70);
		byte[] bmp = TestImages.encode(TestImages.image(), "bmp");
		// The first 14 bytes of a BMP file are its file header, so the record gets the bitmap from
		// its info header on; the debugger prints these arguments back in reverse order, as
		// src=(0,0,3,2) dest=(150,60,30,20).
		w.stretchBlt(true, 0x00CC0020, 0, 2, 3, 0, 0, 20, 30, 60, 150, Arrays.copyOfRange(bmp, 14, bmp.length));
		w.eof();
		w.writeHeader(WmfConstants.MetafileType.DISKMETAFILE);
		return bytes(w);
	}

	@Test
	void debuggerListsTheRecordsWithTheirValues() throws Exception {
		StringBuilder dump = new StringBuilder();
		WmfReader.read(new ByteArrayInputStream(writeWmf()), new WmfDebugger(dump));
		String out = dump.toString();
		assertTrue(out.startsWith("META_PLACEABLE key=0x9AC6CDD7 hwmf=0x0 rectangle=(0,0,200,100) inch=1440"), out);
		assertTrue(out.contains("META_TEXTOUT pos=[10, 90] text='Hi'\nMETA_SETMAPMODE mode=8\n"), out);
		assertTrue(out.contains("META_RECTANGLE left=-10 top=5 right=50 bottom=40\n"
				+ "META_ELLIPSE left=60 top=5 right=100 bottom=45\n"
				+ "META_ARC left=110 top=5 right=150 bottom=45 startx=150 starty=25 endx=130 endy=5\n"
				+ "META_POLYGON points=[0, 50, 20, 50, 10, 70]\n"
				+ "META_STRETCHDIB rasterOp=0xCC0020 colorUsage=0x0 src=(0,0,3,2) dest=(150,60,30,20)\nMETA_EOF"), out);
	}

	@Test
	void gcHandlerReplaysTheShapesTextAndImage() throws Exception {
		StringBuilder trace = new StringBuilder();
		BaseImageResolver images = new BaseImageResolver();
		WmfReader.read(new ByteArrayInputStream(writeWmf()), new WmfGcHandler(new TextGc(trace), images));
		String out = trace.toString();

		// placeable MM_TEXT: 1440 units an inch give 20 / (96 * 20 / 1440) = 15
		assertTrue(out.contains("text str: 'Hi', x: 0.0, y: 0.0, color: #0000ff, halign: H_ALIGN_LEFT, valign: V_ALIGN_TOP, maxWidth: 0.0, fontFamily: 'Arial', fontHeight: 15.0"), out);
		// The rectangle from (-10, 5) to (50, 40) becomes width 60 and height 35 under the doubled
		// transform.
		assertTrue(out.contains("transform sx: 2.0, shx: 0.0, shy: 0.0, sy: 2.0, tx: 0.0, ty: 0.0\n    beginPath\n    rect x: -10.0, y: 5.0, width: 60.0, height: 35.0\n"
				+ "    fill color: #00ff00, fillRule: 'nonzero'\n    stroke color: #ff0000, lineWidth: 2.0"), out);
		// The ellipse from (60, 5) to (100, 45) starts at the middle of its left edge, (60, 25).
		assertTrue(out.contains("moveTo x: 60.0, y: 25.0\n    cubicTo cp1x: 60.0, cp1y: 13.96432"), out);
		// The arc box is centred at (130, 25) with radius 20; the start point (150, 25) lies at 0
		// degrees and the end (130, 5) at the top, giving an extent of -90.
		assertTrue(out.contains("arc x: 130.0, y: 25.0, xRadius: 20.0, yRadius: 20.0, startAngle: 0.0, extentAngle: -90.0"), out);
		assertTrue(out.contains("moveTo x: 0.0, y: 50.0\n    lineTo x: 20.0, y: 50.0\n    lineTo x: 10.0, y: 70.0\n    closePath"), out);
		// The 3 by 2 pixel bitmap fills a 30 by 20 area at (150, 60), hence a scale of 10; it is
		// registered under the id image1.
		assertTrue(out.contains("transform sx: 10.0, shx: 0.0, shy: 0.0, sy: 10.0, tx: 150.0, ty: 60.0\n      image id: 'image1'"), out);
		assertArrayEquals(new int[] { 3, 2 }, new int[] { images.getImageInfo("image1").width, images.getImageInfo("image1").height });
	}

	@Test
	void copyThroughTheReaderGivesTheSameBytes() throws Exception {
		byte[] wmf = writeWmf();
		WmfWriter copy = new WmfWriter();
		WmfReader.read(new ByteArrayInputStream(wmf), copy);
		// Writing what the reader hands back must give a byte-for-byte copy of the file.
		assertArrayEquals(wmf, bytes(copy));
	}

	@Test
	void readerKeepsSignsAndSkipsTheReservedWordOfBlocksWithoutBitmap() throws Exception {
		WmfWriter w = new WmfWriter();
		w.writePlaceable(-50, -20, 150, 80, 1440);
		w.rectangle(-10, -20, 30, 40);
		w.stretchBlt(false, 0x00F00021, 0, 10, 20, 0, 0, 30, 40, 50, 60, null);
		w.bitBlt(false, 0x00F00021, 5, -7, 30, 40, -1, -2, null);
		w.eof();
		w.writeHeader(WmfConstants.MetafileType.DISKMETAFILE);
		StringBuilder dump = new StringBuilder();
		WmfReader.read(new ByteArrayInputStream(bytes(w)), new WmfDebugger(dump));
		String out = dump.toString();

		assertTrue(out.contains("rectangle=(-50,-20,150,80)"), out);
		assertTrue(out.contains("META_RECTANGLE left=-10 top=-20 right=30 bottom=40"), out);
		assertTrue(out.contains("META_STRETCHBLT rasterOp=0xF00021 colorUsage=0x0 src=(0,0,20,10) dest=(60,50,40,30)"), out);
		// The printed values are the arguments in reverse order with their signs kept: bitBlt's 5,
		// -7 show as src (-7,5,…) and -1, -2 as dest=(-2,-1).
		assertTrue(out.contains("META_BITBLT rasterOp=0xF00021 src=(-7,5,40,30) dest=(-2,-1)"), out);
	}

	@Test
	void unknownRecordsAreListedAndReadingGoesOn() throws Exception {
		WmfWriter w = new WmfWriter();
		w.rectangle(0, 0, 10, 10);
		// The four payload bytes are dumped as little-endian 16-bit words: 0x0201 is 513 and
		// 0x0403 is 1027.
		w.unimplementedRecord(0x0150, new byte[] { 1, 2, 3, 4 });
		w.ellipse(0, 0, 20, 20);
		w.eof();
		w.writeHeader(WmfConstants.MetafileType.DISKMETAFILE);
		byte[] wmf = bytes(w);
		StringBuilder dump = new StringBuilder();
		WmfReader.read(new ByteArrayInputStream(wmf), new WmfDebugger(dump));
		String out = dump.toString();
		assertTrue(out.contains("META_RECTANGLE left=0 top=0 right=10 bottom=10\nUnimplemented record case  [0x0150]\n"
				+ "@0x0003 = 0x01 0x02 (513)\n@0x0005 = 0x03 0x04 (1027)\nMETA_ELLIPSE left=0 top=0 right=20 bottom=20"), out);

		StringBuilder trace = new StringBuilder();
		WmfReader.read(new ByteArrayInputStream(wmf), new WmfGcHandler(new TextGc(trace), new BaseImageResolver()));
		assertTrue(trace.toString().contains("rect x: 0.0, y: 0.0, width: 10.0, height: 10.0"), trace.toString());
		// The ellipse after the unknown record is still replayed, starting at (0, 10), so reading
		// goes on past the unknown record.
		assertTrue(trace.toString().contains("moveTo x: 0.0, y: 10.0"), trace.toString());
	}

	@Test
	void resettingOneStateKeepsTheOther() {
		GcBounds bounds = new GcBounds(null);
		AbsoluteGc gc = new AbsoluteGc(bounds);
		gc.save();
		gc.transform(2, 0, 0, 2, 0, 0);
		gc.opacity(0.5f);
		gc.resetOpacity(1);
		gc.beginPath();
		gc.rect(0, 0, 10, 10);
		gc.fill(0);
		gc.restore();
		// The 10-unit square under the scale of 2 must reach 20, so resetting the opacity has kept
		// the transform.
		assertArrayEquals(new float[] { 0, 0, 20, 20 }, bounds.getBounds());
	}

	@Test
	void arcsRunCounterClockwiseBetweenParametricAngles() throws Exception {
		WmfWriter w = new WmfWriter();
		// the top quarter of a 200 x 100 ellipse, between the radials to the box's top corners
		w.arcTo(0, 0, 200, 100, 200, 0, 0, 0);
		// A start point equal to the end point gives a full ellipse, an extent of -360.
		w.arcTo(0, 0, 200, 100, 30, 70, 30, 70);
		w.eof();
		w.writeHeader(WmfConstants.MetafileType.DISKMETAFILE);
		StringBuilder trace = new StringBuilder();
		WmfReader.read(new ByteArrayInputStream(bytes(w)), new WmfGcHandler(new TextGc(trace), new BaseImageResolver()));
		Matcher angles = Pattern.compile("startAngle: (\\S+), extentAngle: (\\S+)").matcher(trace);
		assertTrue(angles.find(), trace.toString());
		assertEquals(-45, Double.parseDouble(angles.group(1)), 1e-4);
		assertEquals(-90, Double.parseDouble(angles.group(2)), 1e-4);
		assertTrue(angles.find());
		assertEquals(-360, Double.parseDouble(angles.group(2)), 1e-4);
	}
}
