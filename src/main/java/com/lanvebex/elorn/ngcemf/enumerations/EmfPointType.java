package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * MOVETO (0x06) holds the bits of both LINETO and BEZIERTO, so compare (type & ~CLOSEFIGURE) for
 * equality rather than testing single bits. CLOSEFIGURE is the bit that is ORed onto another type.
 */
public interface EmfPointType {
    /**
     * A vertex that closes the region joined with this vertex and the next vertex in the figure
     */
    public static final byte CLOSEFIGURE = 0x01;
    /**
     * A vertex that specifies a point to which line should be drawn.
     */
    public static final byte LINETO = 0x02;
    /**
     * A vertex that specifies a point to which a bezier curve should be drawn.
     * Every bezierto must be preceded by two other bezierto vertices:
     * the beginning of the curve, and the first bezier control point that defines the shape of the curve.
     */
    public static final byte BEZIERTO = 0x04;
    /**
     * A vertex that starts a figure and specifies the starting point for a line or bezier curve. A moveto vertex appears only following a closefigure vertex or at the beginning of the path.
     */
    public static final byte MOVETO = 0x06;
}
