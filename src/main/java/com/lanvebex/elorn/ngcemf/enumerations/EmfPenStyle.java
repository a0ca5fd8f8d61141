package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * A style is the OR of one value per group: line style in the low byte, end cap in 0x0F00, join in
 * 0xF000, pen type in 0x000F0000. Example: PS_GEOMETRIC | PS_DASH | PS_ENDCAP_FLAT is 0x00010201.
 */
public interface EmfPenStyle {
    /**
     * Cosmetic pen, used to define a line in device units.
     */
    public static final int PS_COSMETIC = 0x00000000;
    /**
     * Round cap, round join, solid and cosmetic all equal 0. They are what an unset group means
     * and cannot be detected with &.
     */
    public static final int PS_ENDCAP_ROUND = 0x00000000;
    public static final int PS_JOIN_ROUND = 0x00000000;
    /**
     * A solid pen.
     */
    public static final int PS_SOLID = 0x00000000;
    /**
     * A dashed pen.
     */
    public static final int PS_DASH = 0x00000001;
    /**
     * A dotted pen.
     */
    public static final int PS_DOT = 0x00000002;
    /**
     * A dashed-dotted pen.
     */
    public static final int PS_DASHDOT = 0x00000003;
    /**
     * A dashed-dotted-dotted pen.
     */
    public static final int PS_DASHDOTDOT = 0x00000004;
    /**
     * No visible pen.
     */
    public static final int PS_NULL = 0x00000005;
    /**
     * A solid pen.
     * When this pen is used in any GDI function that takes a bounding rectangle, the dimensions of the figure
     * are shrunk so that it fits entirely in the bounding rectangle, taking into account the pen width.
     */
    public static final int PS_INSIDEFRAME = 0x00000006;
    /**
     * This field is not used in enhanced metafiles.
     */
    public static final int PS_USERSTYLE = 0x00000007;
    /**
     * This field is not used in enhanced metafiles.
     */
    public static final int PS_ALTERNATE = 0x00000008;
    /**
     * Protrusion End Caps
     */
    public static final int PS_ENDCAP_SQUARE = 0x00000100;
    /**
     * Flat End Caps
     */
    public static final int PS_ENDCAP_FLAT = 0x00000200;
    /**
     * Protrusion between segments is cut off
     */
    public static final int PS_JOIN_BEVEL = 0x00001000;
    /**
     * Segments are joined with a sharp mitered corner
     */
    public static final int PS_JOIN_MITER = 0x00002000;
    /**
     * Geometric pen, whose dimensions are in logical units.
     */
    public static final int PS_GEOMETRIC = 0x00010000;
}
