/*
 * Renders one fixed drawing twice through the Gc abstraction. It goes once into an EMF file via
 * EmfWriter and EmfGc, and once into a 1024×768 PNG via AwtGc, both under ../EmfFiles, so the two
 * outputs can be compared. The EMF header and body bytes are buffered in separate streams and
 * joined only when the file is written.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngcawt.AwtGc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class EmfTest {

    /**
     * Takes any Gc, so both backends receive the same call sequence, including the rotate before
     * the rectangle and the translate before the text.
     */
    static void draw(Gc gc) {
        TextAttrs attrs = new TextAttrs("Arial", 12);
        gc.save();
        gc.beginPath();
        gc.rotate(.2);
        gc.rect(10, 10, 100, 100);
        gc.fill(0xFF0000);
        gc.stroke(0x00FF00, StrokeAttrs.SQUARE_FINE);
        gc.translate(20, 20);
        gc.text("Toto fait du velo", 0, 0, 0, attrs);
    }

    public static void main(String[] args) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        EmfWriter writer = new EmfWriter(header, os);
        EmfGc gc = new EmfGc(writer);
        draw(gc);
        // Called after drawing and before any bytes are copied out, because the file is built from
        // the two buffers as they stand afterwards.
        gc.end(10);
        try {
            // If ../EmfFiles does not exist this constructor throws, and the catch below only
            // prints the error, so the PNG step still runs.
            FileOutputStream outputStream = new FileOutputStream("../EmfFiles/test.emf");
            // Order counts: the file is the bytes of header followed by those of os.
            header.writeTo(outputStream);
            os.writeTo(outputStream);
            outputStream.close();
            // Prints the total file size in bytes, the two buffers combined.
            System.out.println(header.size() + os.size());

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Declared outside the try so that finally can dispose it. It stays null if image or
        // graphics creation throws first.
        Graphics2D g2d = null;
        try {
            BufferedImage image=new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB_PRE);
            g2d = image.createGraphics();
            BaseImageResolver imageResolver = new BaseImageResolver();
            AwtGc gcAWT = new AwtGc(g2d);
            gcAWT.setImageResolver(imageResolver);

            draw(gcAWT);

            ImageIO.write(image, "png", new File("../EmfFiles/test.png"));

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if(g2d != null) {
                g2d.dispose();
            }
        }
    }
}
