/*
 * Measures text for the ngc layer with AWT fonts: getFont turns TextAttrs into a java.awt.Font
 * built MUL times larger. Each metric method then reads ascent, descent or string width from that
 * font under the shared render context and divides by MUL to get back to the caller's units.
 */
package com.lanvebex.elorn.ngcawt;

import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.TextAttrsFamilies;
import com.lanvebex.elorn.ngc.TextMetric;

import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class AwtTextMetric implements TextMetric {

    protected static final float MUL = 10f; // fonts are created scaled up by this factor, metrics are scaled back down
    /**
     * Identity transform with antialiasing and fractional metrics on, so measured widths are not
     * rounded to whole pixels.
     */
    protected FontRenderContext frc = new FontRenderContext(new AffineTransform(), RenderingHints.VALUE_TEXT_ANTIALIAS_ON, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    @Override
    public float getAscent(TextAttrs attrs) {
        Font font = getFont(attrs);
        // Ascent and descent belong to the font rather than to the text, so an empty string is
        // enough to get the line metrics.
        LineMetrics lm = font.getLineMetrics("", this.frc);
        return lm.getAscent() / MUL;
    }

    @Override
    public float getDescent(TextAttrs attrs) {
        Font font = getFont(attrs);
        LineMetrics lm = font.getLineMetrics("", this.frc);
        return lm.getDescent() / MUL;
    }

    @Override
    public float getStringWidth(TextAttrs attrs, String text) {
        Font font = getFont(attrs);
        Rectangle2D bounds2D = font.getStringBounds(text, this.frc);
        return (float)bounds2D.getWidth() / MUL;
    }

    protected Font getFont(TextAttrs ta) {
        int style = 0;

        if (ta.bold) {
            style |= Font.BOLD;
        }

        if (ta.italic) {
            style |= Font.ITALIC;
        }

        // Scales by MUL and by 96/72, so a fontHeight of 12 gives round(12*10*96/72) = 160.
        int size = Math.round((ta.fontHeight * MUL * 96) / 72);
        String[] families;

        if (ta instanceof TextAttrsFamilies) {
            families = ((TextAttrsFamilies)ta).fontFamilies;
        } else {
            families = new String[] { ta.fontFamily };
        }
        Font f = null;
        // Stops at the first family whose created font reports the same family name, ignoring
        // case. If none matches, the font for the last family tried is returned, and an empty
        // array returns null.
        for (int i = 0; i < families.length; i++) {
            f = new Font(families[i], style, size);
            if (f.getFamily().equalsIgnoreCase(families[i])) {
                break;
            }
        }
        return f;
    }
}
