package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * The modes are numbered 1 to 5, with no 0 value. RGN_DIFF is not symmetric, so operand order
 * matters, and RGN_COPY uses only the first region.
 */
public interface EmfRegionMode {
    /**
     * The output is the intersection of the two combined regions.
     */
    public static final int RGN_AND = 1;
    /**
     * The output is the union of the two combined regions.
     */
    public static final int RGN_OR = 2;
    /**
     * The output is the union of the two combined regions minus the intersection of the two combined regions.
     */
    public static final int RGN_XOR = 3;
    /**
     * The output is the part of the first region that does not intersect the second region.
     */
    public static final int RGN_DIFF = 4;
    /**
     * The output is a copy of the first region.
     */
    public static final int RGN_COPY = 5;
}
