/*
 * Wraps a region's rectangle data as an int array, kept by reference.
 */
package com.lanvebex.elorn.ngcemf.graphics;

public class EmfRegion {

    protected int[] rectangles;

    public EmfRegion(final int[] rectangles) {
        this.rectangles = rectangles;
    }

}
