/*
 * Names the integer type ids of EMF records, grouped by purpose rather than in numeric order. Ids
 * run from 1 to 122, and each value in that range appears once except 69, 107 and 117, which have
 * no name here. NB_RECORD_TYPE equals the highest id. A table indexed directly by id therefore
 * needs NB_RECORD_TYPE + 1 entries, while one indexed by id − 1 needs exactly NB_RECORD_TYPE.
 */
package com.lanvebex.elorn.ngcemf.enumerations;

/**
 * Holds only constants, so it is used by implementing it or through static imports. No instance of
 * it exists.
 */
public interface EmfRecordType {
    public static final int NB_RECORD_TYPE = 122;
    /**
     * An EMF stream opens with the HEADER record and closes with the EOF record. These two
     * correspond to the header and eof callbacks of EmfHandler.
     */
    public static final int EMR_HEADER = 1;
    public static final int EMR_EOF = 14;
    /**
     * Object-creation records, whose ids are scattered from 38 (CREATEPEN) to 122
     * (CREATECOLORSPACEW), so they cannot be picked out with a single range test.
     */
    public static final int EMR_CREATEBRUSHINDIRECT = 39;
    public static final int EMR_CREATECOLORSPACE = 99;
    public static final int EMR_CREATECOLORSPACEW = 122;
    public static final int EMR_CREATEDIBPATTERNBRUSHPT = 94;
    public static final int EMR_CREATEMONOBRUSH = 93;
    public static final int EMR_CREATEPALETTE = 49;
    public static final int EMR_CREATEPEN = 38;
    public static final int EMR_EXTCREATEFONTINDIRECTW = 82;
    public static final int EMR_EXTCREATEPEN = 95;
    /**
     * Path records fill the contiguous range 59 to 68, so the test 59 <= type && type <= 68
     * selects exactly this group.
     */
    public static final int EMR_BEGINPATH = 59;
    public static final int EMR_ENDPATH = 60;
    public static final int EMR_CLOSEFIGURE = 61;
    public static final int EMR_FILLPATH = 62;
    public static final int EMR_STROKEANDFILLPATH = 63;
    public static final int EMR_STROKEPATH = 64;
    public static final int EMR_FLATTENPATH = 65;
    public static final int EMR_WIDENPATH = 66;
    public static final int EMR_SELECTCLIPPATH = 67;
    public static final int EMR_ABORTPATH = 68;
    /**
     * Polyline and polygon records with 32-bit points, ids 2 to 8. For these ids the 16-bit form
     * below is the id plus 83: POLYGON 3 becomes POLYGON16 86, and POLYPOLYGON 8 becomes
     * POLYPOLYGON16 91. POLYDRAW (56) and POLYDRAW16 (92) do not follow that rule.
     */
    public static final int EMR_POLYBEZIER = 2;
    public static final int EMR_POLYGON = 3;
    public static final int EMR_POLYLINE = 4;
    public static final int EMR_POLYBEZIERTO = 5;
    public static final int EMR_POLYLINETO = 6;
    public static final int EMR_POLYPOLYLINE = 7;
    public static final int EMR_POLYPOLYGON = 8;
    /**
     * Window and viewport mapping records run from 9 to 12, and the brush origin record is 13. EOF
     * at 14 falls inside this numeric run but is listed above.
     */
    public static final int EMR_SETWINDOWEXTEX = 9;
    public static final int EMR_SETWINDOWORGEX = 10;
    public static final int EMR_SETVIEWPORTEXTEX = 11;
    public static final int EMR_SETVIEWPORTORGEX = 12;
    public static final int EMR_SETBRUSHORGEX = 13;
    /**
     * Device-context attribute setters, 15 to 25 with no gaps.
     */
    public static final int EMR_SETPIXELV = 15;
    public static final int EMR_SETMAPPERFLAGS = 16;
    public static final int EMR_SETMAPMODE = 17;
    public static final int EMR_SETBKMODE = 18;
    public static final int EMR_SETPOLYFILLMODE = 19;
    public static final int EMR_SETROP2 = 20;
    public static final int EMR_SETSTRETCHBLTMODE = 21;
    public static final int EMR_SETTEXTALIGN = 22;
    public static final int EMR_SETCOLORADJUSTMENT = 23;
    public static final int EMR_SETTEXTCOLOR = 24;
    public static final int EMR_SETBKCOLOR = 25;
    /**
     * Clip and extent-scaling records take 26 to 32, with MOVETOEX (27) and SETMETARGN (28) mixed
     * in among them.
     */
    public static final int EMR_OFFSETCLIPRGN = 26;
    public static final int EMR_MOVETOEX = 27;
    public static final int EMR_SETMETARGN = 28;
    public static final int EMR_EXCLUDECLIPRECT = 29;
    public static final int EMR_INTERSECTCLIPRECT = 30;
    public static final int EMR_SCALEVIEWPORTEXTEX = 31;
    public static final int EMR_SCALEWINDOWEXTEX = 32;
    public static final int EMR_SAVEDC = 33;
    public static final int EMR_RESTOREDC = 34;
    public static final int EMR_SETWORLDTRANSFORM = 35;
    public static final int EMR_MODIFYWORLDTRANSFORM = 36;
    /**
     * SELECTOBJECT is 37 but DELETEOBJECT is 40, because the creation records 38 and 39 sit
     * between them.
     */
    public static final int EMR_SELECTOBJECT = 37;
    public static final int EMR_DELETEOBJECT = 40;
    /**
     * Shape records defined by a bounding rectangle, 41 to 47.
     */
    public static final int EMR_ANGLEARC = 41;
    public static final int EMR_ELLIPSE = 42;
    public static final int EMR_RECTANGLE = 43;
    public static final int EMR_ROUNDRECT = 44;
    public static final int EMR_ARC = 45;
    public static final int EMR_CHORD = 46;
    public static final int EMR_PIE = 47;
    public static final int EMR_SELECTPALETTE = 48;
    public static final int EMR_SETPALETTEENTRIES = 50;
    public static final int EMR_RESIZEPALETTE = 51;
    public static final int EMR_REALIZEPALETTE = 52;
    public static final int EMR_EXTFLOODFILL = 53;
    /**
     * LINETO through SETMITERLIMIT take 54 to 58 and lead directly into the path range, which
     * starts at 59.
     */
    public static final int EMR_LINETO = 54;
    public static final int EMR_ARCTO = 55;
    public static final int EMR_POLYDRAW = 56;
    public static final int EMR_SETARCDIRECTION = 57;
    public static final int EMR_SETMITERLIMIT = 58;
    public static final int EMR_COMMENT = 70;
    /**
     * Region records take 71 to 75 and bit-block transfers take 76 to 81. EXTCREATEFONTINDIRECTW
     * (82) lies between these and the text records.
     */
    public static final int EMR_FILLRGN = 71;
    public static final int EMR_FRAMERGN = 72;
    public static final int EMR_INVERTRGN = 73;
    public static final int EMR_PAINTRGN = 74;
    public static final int EMR_EXTSELECTCLIPRGN = 75;
    public static final int EMR_BITBLT = 76;
    public static final int EMR_STRETCHBLT = 77;
    public static final int EMR_MASKBLT = 78;
    public static final int EMR_PLGBLT = 79;
    public static final int EMR_SETDIBITSTODEVICE = 80;
    public static final int EMR_STRETCHDIBITS = 81;
    /**
     * The ANSI (A) and wide-character (W) forms of text output have consecutive ids, 83/84 here
     * and 96/97 for the poly variants.
     */
    public static final int EMR_EXTTEXTOUTA = 83;
    public static final int EMR_EXTTEXTOUTW = 84;
    public static final int EMR_POLYBEZIER16 = 85;
    public static final int EMR_POLYGON16 = 86;
    public static final int EMR_POLYLINE16 = 87;
    public static final int EMR_POLYBEZIERTO16 = 88;
    public static final int EMR_POLYLINETO16 = 89;
    public static final int EMR_POLYPOLYLINE16 = 90;
    public static final int EMR_POLYPOLYGON16 = 91;
    public static final int EMR_POLYDRAW16 = 92;
    public static final int EMR_POLYTEXTOUTA = 96;
    public static final int EMR_POLYTEXTOUTW = 97;
    /**
     * CREATECOLORSPACE (99) is listed with the creation group above, which leaves 100 and 101 here
     * for setting and deleting a color space.
     */
    public static final int EMR_SETICMMODE = 98;
    public static final int EMR_SETCOLORSPACE = 100;
    public static final int EMR_DELETECOLORSPACE = 101;
    public static final int EMR_GLSRECORD = 102;
    public static final int EMR_GLSBOUNDEDRECORD = 103;
    public static final int EMR_PIXELFORMAT = 104;
    public static final int EMR_DRAWESCAPE = 105;
    public static final int EMR_EXTESCAPE = 106;
    public static final int EMR_SMALLTEXTOUT = 108;
    public static final int EMR_FORCEUFIMAPPING = 109;
    public static final int EMR_NAMEDESCAPE = 110;
    public static final int EMR_COLORCORRECTPALETTE = 111;
    public static final int EMR_SETICMPROFILEA = 112;
    public static final int EMR_SETICMPROFILEW = 113;
    public static final int EMR_ALPHABLEND = 114;
    public static final int EMR_SETLAYOUT = 115;
    public static final int EMR_TRANSPARENTBLT = 116;
    /**
     * GRADIENTFILL is 118, one past the unnamed 117. It matches the gradientFill callback of
     * EmfHandler by name.
     */
    public static final int EMR_GRADIENTFILL = 118;
    public static final int EMR_SETLINKEDUFIS = 119;
    public static final int EMR_SETTEXTJUSTIFICATION = 120;
    public static final int EMR_COLORMATCHTOTARGETW = 121;
}
