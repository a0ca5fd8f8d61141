package com.lanvebex.elorn.ngcemf.enumerations;

import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

/**
 * Every stock handle has the high bit set, so as a Java int it is negative; WHITE_BRUSH is
 * Integer.MIN_VALUE. A sign test separates these from any non-negative index. No constant is
 * 0x80000009.
 */
public interface EmfStockObject {
    /**
     * White brush
     */
    public static final int WHITE_BRUSH = 0x80000000;
    /**
     * Light gray brush
     */
    public static final int LTGRAY_BRUSH = 0x80000001;
    /**
     * Gray brush
     */
    public static final int GRAY_BRUSH = 0x80000002;
    /**
     * Dark gray brush
     */
    public static final int DKGRAY_BRUSH = 0x80000003;
    /**
     * Black brush
     */
    public static final int BLACK_BRUSH = 0x80000004;
    /**
     * Null brush
     */
    public static final int NULL_BRUSH = 0x80000005;
    /**
     * White pen
     */
    public static final int WHITE_PEN = 0x80000006;
    /**
     * Black pen
     */
    public static final int BLACK_PEN = 0x80000007;
    /**
     * Null pen, which draws nothing
     */
    public static final int NULL_PEN = 0x80000008;
    /**
     * OEM dependent fixed-pitch (monospace) font
     */
    public static final int OEM_FIXED_FONT = 0x8000000A;
    /**
     * Windows fixed-pitch (monospace) system font
     */
    public static final int ANSI_FIXED_FONT = 0x8000000B;
    /**
     * Windows variable-pitch (proportional space) system font
     */
    public static final int ANSI_VAR_FONT = 0x8000000C;
    /**
     * System font. By default, Windows uses the system font to draw menus, dialog box controls, and text. In Windows versions 3.0 and earlier this is a proportionally spaced font; in later versions, this is a fixed-pitch. SYSTEM_FONT is a font dependent on video display and resolution
     */
    public static final int SYSTEM_FONT = 0x8000000D;
    /**
     * Device-dependent font
     */
    public static final int DEVICE_DEFAULT_FONT = 0x8000000E;
    /**
     * Default palette. This palette consists of the static colors in the system palette (Windows 2000 and Windows 98: and an approximation to the Microsoft Windows color cube)
     */
    public static final int DEFAULT_PALETTE = 0x8000000F;
    /**
     * These four have no descriptor object below. Neither do NULL_BRUSH, NULL_PEN, OEM_FIXED_FONT,
     * DEVICE_DEFAULT_FONT and DEFAULT_PALETTE.
     */
    public static final int SYSTEM_FIXED_FONT = 0x80000010;
    public static final int DEFAULT_GUI_FONT = 0x80000011;
    public static final int DC_BRUSH = 0x80000012;
    public static final int DC_PEN = 0x80000013;

    /**
     * Each descriptor is a single instance, shared by every user of this interface.
     */
    public static final EmfBrush whitebrush = new EmfBrush(0,0xFFFFFF,0);
    public static final EmfPen blackPen = new EmfPen(1,0,0);
    public static final EmfFont systemFont = new EmfFont("Tahoma",10);

    /**
     * The grays step by 0x40 and repeat the same byte in all three channels, so they read the same
     * whichever byte order the color uses.
     */
    public static final EmfBrush dkGrayBrush = new EmfBrush(0,0x404040,0);
    public static final EmfBrush grayBrush = new EmfBrush(0,0x808080,0);
    public static final EmfBrush ltGrayBrush = new EmfBrush(0,0xC0C0C0,0);
    public static final EmfBrush blackBrush = new EmfBrush(0,0x000000,0);

    public static final EmfFont ansiFont = new EmfFont("Courier",10);
    public static final EmfFont ansiVarFont= new EmfFont("MS Sans Serif",10);

    public static final EmfPen whitePen = new EmfPen(1,0xFFFFFF,0);
}
