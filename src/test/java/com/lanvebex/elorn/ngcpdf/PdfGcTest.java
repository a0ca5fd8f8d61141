/*
 * Drives PdfGc through a clipped, filled circle, a stroked line and a line of text, then searches
 * the PDF text it writes for the page box, the path and colour operators and the file's start and
 * end markers. A second test checks that numbers keep a decimal point under a German default
 * locale.
 */
package com.lanvebex.elorn.ngcpdf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;

class PdfGcTest {

	@Test
	void writesAOnePagePdfOfTheDrawing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfGc gc = new PdfGc(out, null);
		gc.save();
		gc.beginPath();
		gc.rect(20, 20, 50, 50);
		gc.clip();
		gc.beginPath();
		gc.arc(40, 40, 30, 30, 0, (float) (2 * Math.PI));
		gc.fill(0x336699);
		gc.restore();
		gc.beginPath();
		gc.moveTo(10, 100);
		gc.lineTo(120, 100);
		gc.stroke(0xff0000, StrokeAttrs.SQUARE_BOLD);
		gc.text("Hello", 60, 90, 0x00ff00, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_BASELINE, -1, new TextAttrs("Times New Roman", 12));
		gc.end();

		// ISO-8859-1 maps each byte to exactly one char, so binary parts of the file decode
		// without error and the substring checks see the raw bytes.
		String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"), pdf);
		// the drawing's bounds (the stroke's x extent, the clip's top, the stroke's bottom), widened by 0.5
		assertTrue(pdf.contains("/MediaBox [8.0 19.5 122.0 102.0 ]"), pdf);
		// The y axis is negated on output: the rectangle at y 20 with height 50 becomes the points
		// at -20 and -70.
		assertTrue(pdf.contains("n\n20 -20 m\n70 -20 l\n70 -70 l\n20 -70 l\nh\nW n\n"), pdf);
		// the colour is set before the path; the full circle starts its own path: no line to its start
		assertTrue(pdf.contains("W n\n.200000003 .400000006 .6000000238 rg\nn\n10 -40 m\n"), pdf);
		assertTrue(pdf.contains("70 -40 m\nf\n"), pdf);
		assertTrue(pdf.contains("10 -100 m\n120 -100 l\n"), pdf);
		assertTrue(pdf.contains("1 0 0 RG\nn\n10 -100 m"), pdf);
		assertTrue(pdf.contains("(Hello) Tj"), pdf);
		assertTrue(pdf.trim().endsWith("%%EOF"), pdf);
	}

	@Test
	void numbersKeepAPointInAnyLocale() {
		Locale locale = Locale.getDefault();
		// The German default format uses a comma as the decimal separator, so this fails if the
		// writer formats numbers with the default locale; the finally block puts the old locale
		// back for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			PdfGc gc = new PdfGc(new ByteArrayOutputStream(), null);
			gc.beginPath();
			gc.moveTo(12.5f, 0.25f);
			gc.fill(0);
			// drawBuffer already holds the path after fill, before any end call; -.25 shows y
			// negated and the leading zero dropped.
			assertTrue(gc.drawBuffer.toString().contains("12.5 -.25 m"), gc.drawBuffer.toString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
