/*
 * Holds a pen's packed style word, width, colour, brush fields and optional dash array, compares
 * pens by all of these, and converts a pen into StrokeAttrs. getStrokeAttrs unpacks the style word
 * into a dash pattern, a line cap and a line join, picks the stroke width, and caches the result,
 * so every later call returns the same object.
 */
package com.lanvebex.elorn.ngcemf.graphics;

import com.lanvebex.elorn.ngc.StrokeAttrs;

import java.util.Arrays;

public class EmfPen {
    public int penStyle = 0; // style [3:0] cap [11:8] join [15:12]
    public int width = 1;

    public int brushStyle = 0;
    public int color = 0;
    /**
     * Left at 0 by the three-argument constructor.
     */
    public int brushHatch;
    // only valid if PS_USERSTYLE
    public int[] styles = new int[0];
    public byte[] bitmap = new byte[0];

    public EmfPen(final int width, final int color, final int penStyle) {
        this.penStyle = penStyle;
        this.width = width;
        this.color = color;
    }

    /**
     * Keeps the given arrays by reference rather than copying them; styles is read only when the
     * low style nibble is 7.
     */
    public EmfPen(final int penStyle, final int width, final int brushStyle, final int color, final int brushHatch,
            final int[] styles, final byte[] bitmap) {
        this.penStyle = penStyle;
        this.width = width;
        this.brushStyle = brushStyle;
        this.color = color;
        this.brushHatch = brushHatch;
        this.styles = styles;
        this.bitmap = bitmap;
    }

    /**
     * Arrays enter by content through Arrays.hashCode, matching the Arrays.equals checks in
     * equals, so two pens with equal dash lists hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + Arrays.hashCode(this.bitmap);
        result = 31 * result + this.brushHatch;
        result = 31 * result + this.brushStyle;
        result = 31 * result + this.color;
        result = 31 * result + this.penStyle;
        result = 31 * result + Arrays.hashCode(this.styles);
        result = 31 * result + this.width;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final EmfPen other = (EmfPen) obj;
        if (!Arrays.equals(this.bitmap, other.bitmap)) {
            return false;
        }
        if (this.brushHatch != other.brushHatch) {
            return false;
        }
        if (this.brushStyle != other.brushStyle) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        if (this.penStyle != other.penStyle) {
            return false;
        }
        if (!Arrays.equals(this.styles, other.styles)) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        return true;
    }

    /**
     * Built once by getStrokeAttrs and not part of equals or hashCode.
     */
    private StrokeAttrs attrs;

    public StrokeAttrs getStrokeAttrs() {
        if (this.attrs == null) {
            float[] dash;
            boolean usePen = true;
            // Dash lengths are fixed numbers, not scaled by the pen width. Example: style word
            // 0x2201 gives dash {10, 3}, a butt cap and a miter join. Style values without a case
            // here (0, 6 and 8 to 15) draw solid.
            switch (this.penStyle & 0x000f) {
                case 1: // PS_DASH
                    dash = new float[] {
                            10f, 3f
                    };
                break;
                case 2: // PS_DOT
                    dash = new float[] {
                            2f, 3f
                    };
                break;
                case 3: // PS_DASHDOT
                    dash = new float[] {
                            10f, 3f, 2f, 3f
                    };
                break;
                case 4: // PS_DASHDOTDOT
                    dash = new float[] {
                            10f, 3f, 2f, 3f, 2f, 3f
                    };
                break;
                case 5: // PS_NULL
                    usePen = false;
                    dash = StrokeAttrs.NO_DASH;
                break;
                case 7: // PS_USERSTYLE
                    // Each user dash length is copied in order from int to float; an empty styles
                    // array yields an empty dash array.
                    dash = new float[this.styles.length];
                    for (int i = 0; i < this.styles.length; i++) {
                        dash[i] = this.styles[i];
                    }
                break;
                default:
                    dash = StrokeAttrs.NO_DASH;
            }

            final int cap;
            // Cap nibbles without a case here, including zero, give round caps; the join switch
            // below does the same for joins.
            switch (this.penStyle & 0x0f00) {
                case 0x100: // PS_ENDCAP_SQUARE
                    cap = 2; // square cap
                break;
                case 0x200: // PS_ENDCAP_FLAT
                    cap = 0; // butt cap
                break;
                default:
                    cap = 1; // round cap
            }

            final int join;
            switch (this.penStyle & 0xf000) {
                case 0x1000: // PS_JOIN_BEVEL
                    join = 2; // bevel join
                break;
                case 0x2000: // PS_JOIN_MITER
                    join = 0; // miter join
                break;
                default:
                    join = 1; // round join
            }

            final float w;
            // A zero width becomes 1, so a zero-width pen still draws; a null pen gets width 0.
            if (usePen) {
                w = this.width == 0 ? 1 : this.width;
            } else {
                w = 0;
            }
            this.attrs = new StrokeAttrs(w, cap, join, dash);
        }
        return this.attrs;
    }
}
