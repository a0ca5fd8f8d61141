package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * Values run from 0 to 2. Both rectangle modes read two vertices per entry and ignore the index
 * triple; TRIANGLE reads three indices into the vertex array.
 */
public interface EmfGradientFillMode {
    /**
     * The specified structures contain two vertices. A rectangle is defined using these vertices,
     * and then shaded horizontally using the specified color components.The uIndices member is not used.
     */
    public static final int RECT_H = 0;
    /**
     * The specified structures contain two vertices. A rectangle is defined using these vertices,
     * and then shaded vertically using the specified color components.The uIndices member is not used.
     */
    public static final int RECT_V = 1;
    /**
     * The specified structures contain three vertices, which define a single triangle to shade.
     * For each triangle, members 1, 2 and 3 of the uIndices member define which vertices of the
     * TRIVERTEX structure array form a triangle to shade.
     */
    public static final int TRIANGLE = 2;
}
