/*
 * Holds a brush's style, colour and hatch as plain ints, with value equality over exactly those
 * three fields, so equal brushes can serve as one hash-map key.
 */
package com.lanvebex.elorn.ngcemf.graphics;

public class EmfBrush {
    public int brushStyle;
    public int color;
    public int brushHatch;

    public EmfBrush(final int brushStyle, final int color, final int brushHatch) {
        this.brushStyle = brushStyle;
        this.color = color;
        this.brushHatch = brushHatch;
    }

    /**
     * Folds the same three fields that equals compares, using the usual 31 multiplier, so equal
     * brushes always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + this.brushHatch;
        result = 31 * result + this.brushStyle;
        result = 31 * result + this.color;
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
        final EmfBrush other = (EmfBrush) obj;
        if (this.brushHatch != other.brushHatch) {
            return false;
        }
        if (this.brushStyle != other.brushStyle) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        return true;
    }
}
