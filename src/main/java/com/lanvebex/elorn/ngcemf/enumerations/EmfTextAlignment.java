package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * Combine one horizontal and one vertical choice with OR. TA_LEFT, TA_TOP and TA_NOUPDATECP are 0,
 * so they are defaults that & cannot detect. TA_CENTER (0x6) contains TA_RIGHT's bit and
 * TA_BASELINE (0x18) contains TA_BOTTOM's, so mask and compare, as in (mode & 0x6) == TA_CENTER.
 */
public interface EmfTextAlignment {
    /**
     * The reference point will not be updated after each text output call.
     */
    public static final int TA_NOUPDATECP = 0x0000;
    /**
     * The reference point will be on the left edge of the bounding rectangle.
     */
    public static final int TA_LEFT = 0x0000;
    /**
     * The reference point will be on the top edge of the bounding rectangle.
     */
    public static final int TA_TOP = 0x0000;
    /**
     * The reference point will be updated after each text output call.
     */
    public static final int TA_UPDATECP = 0x0001;
    /**
     * The reference point will be on the right edge of the bounding rectangle.
     */
    public static final int TA_RIGHT = 0x0002;
    /**
     * The reference point will be aligned horizontally with the center of the bounding rectangle.
     */
    public static final int TA_CENTER = 0x0006;
    /**
     * The reference point will be on the bottom edge of the bounding rectangle.
     */
    public static final int TA_BOTTOM = 0x0008;
    /**
     * The reference point will be on the base line of the text.
     */
    public static final int TA_BASELINE = 0x0018;
    /**
     * The text is laid out in right-to-left reading order, as opposed to the default left-to-right order. This value is supported only if the current font is Hebrew or Arabic and the default reading order is set to right to left. Otherwise, it is ignored.
     */
    public static final int TA_RTLREADING = 0x0100;
}
