/*
 * Replays a java.awt.geom path on a Gc, turning each PathIterator segment into the matching
 * moveTo, lineTo, quadTo, cubicTo or closePath call.
 */
package com.lanvebex.elorn.ngcawt;

import com.lanvebex.elorn.ngc.Gc;

import java.awt.geom.PathIterator;

public class AwtUtils {

    public static void pathToGc(PathIterator pi, Gc gc) {
        // Six floats hold the most a segment fills, three points for a cubic; SEG_CLOSE fills
        // none.
        float[] ds = new float[6];

        while (!pi.isDone()) {
            switch (pi.currentSegment(ds)) {
                case PathIterator.SEG_MOVETO:
                    gc.moveTo(ds[0], ds[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    gc.lineTo(ds[0], ds[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    gc.quadTo(ds[0], ds[1], ds[2], ds[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    gc.cubicTo(ds[0], ds[1], ds[2], ds[3], ds[4], ds[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    gc.closePath();
                    break;
            }
            // Called after every segment, including any unmatched type, so the loop moves forward
            // each time.
            pi.next();
        }
    }
}
