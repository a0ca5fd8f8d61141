/*
 * Draws one fixed scene through the Gc drawing interface and sends it to several back ends in
 * turn. main first runs draw against a GcBounds to measure the scene. It then runs draw against an
 * SVG writer filling a StringBuilder, a PDF writer on a file stream, an EMF writer that splits
 * header and records into two buffers, and an AWT wrapper over a BufferedImage. Each back end
 * receives the same sequence of calls from draw.
 */
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngcawt.AwtGc;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;
import com.lanvebex.elorn.ngcemf.EmfGc;
import com.lanvebex.elorn.ngcemf.EmfWriter;
import com.lanvebex.elorn.ngcpdf.PdfGc;
import com.lanvebex.elorn.ngcsvg.SvgGc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Draws one scene through the Gc interface and writes it as SVG, PDF, EMF and PNG.
 * Run after the build: java -cp target/classes examples/Example.java
 */
public class Example {

    /**
     * The first path gets both fill and stroke after closePath with no beginPath between them, so
     * the two calls share one path; the second shape starts a new path before its rect.
     */
    static void draw(Gc gc) {
        gc.beginPath();
        gc.moveTo(20, 20);
        gc.lineTo(180, 20);
        gc.quadTo(200, 60, 160, 100);
        gc.lineTo(20, 100);
        gc.closePath();
        gc.fill(0x3366CC);
        gc.stroke(0x000000, StrokeAttrs.SQUARE_BOLD);

        gc.beginPath();
        gc.rect(20, 120, 180, 40);
        // The gradient runs horizontally from red at x 20 to yellow at x 200. That matches the
        // rectangle's span of 180 from x 20, so the colour changes across the rectangle and not
        // down it.
        gc.fillLinearGradient(0xFF0000, 20, 0, 0xFFFF00, 200, 0);

        // x 110 is the middle of the 0..220 area used by the SVG view box and the PNG image, and
        // the text is centred there on a baseline at y 190.
        gc.text("Hello from Gc", 110, 190, 0x000000, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_BASELINE, -1,
                new TextAttrs("SansSerif", 16));
    }

    public static void main(String[] args) throws Exception {
        GcBounds bounds = new GcBounds(new AwtTextMetric());
        draw(bounds);
        // The box is read only after draw has run, so it reflects every call made on the bounds
        // context.
        float[] box = bounds.getBounds();
        System.out.println("bounds: " + Arrays.toString(box));

        StringBuilder svg = new StringBuilder();
        SvgGc svgGc = new SvgGc(svg);
        // The view box 0,0,220,220 matches the 220 by 220 image below. begin comes before draw and
        // end after it, and the builder is written to the file only once end has run.
        svgGc.begin("Example", null, new float[] {0, 0, 220, 220}, "UTF-8", true);
        draw(svgGc);
        svgGc.end();
        // Encoded as UTF-8 to agree with the encoding named in begin.
        Files.write(Paths.get("example.svg"), svg.toString().getBytes("UTF-8"));

        try (OutputStream out = new FileOutputStream("example.pdf")) {
            PdfGc pdfGc = new PdfGc(out, null);
            draw(pdfGc);
            // end runs inside the try block, so the PDF is finished before the stream is closed.
            pdfGc.end();
        }

        // EmfWriter writes header and records to separate buffers. end(10) runs before either is
        // copied, and the file is the header followed by the records.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        EmfGc emfGc = new EmfGc(new EmfWriter(header, records));
        draw(emfGc);
        emfGc.end(10);
        try (OutputStream out = new FileOutputStream("example.emf")) {
            header.writeTo(out);
            records.writeTo(out);
        }

        BufferedImage image = new BufferedImage(220, 220, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        draw(new AwtGc(g2d));
        // The graphics context is released before the image is encoded.
        g2d.dispose();
        ImageIO.write(image, "png", new File("example.png"));

        System.out.println("wrote example.svg, example.pdf, example.emf, example.png");
    }
}
