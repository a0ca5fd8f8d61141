package com.lanvebex.elorn.ngcwmf;

import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public interface GraphicalObject {

	/**
	 * No-op object: selecting it leaves the device context unchanged.
	 */
	public static final GraphicalObject DUMMY = new GraphicalObject() {
		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
		}
	};
	
	void select(WmfGcHandler.DeviceContext ctx);

	public static abstract class Util {
		// bit-mask operation
		public static boolean check(final int value, final int mask, final int bits) {
			// Compares only the masked bits: check(0x1200, 0x0F00, 0x0200) is true.
			return (value & mask) == bits;
		}
	}

	public static abstract class Color {

		static int BLACK = 0;
		static int WHITE = RGB(255, 255, 255);

		public static int RGB(final int r, final int g, final int b) {
			// Packs 0xRRGGBB with each component cut to 8 bits: RGB(255, 255, 255) is 0xFFFFFF,
			// RGB(256, 0, 0) is 0.
			return ((r << 16) & 0xFF0000) + ((g << 8) & 0xFF00) + (b & 0xFF);
		}

	}

	public static class Pen implements GraphicalObject {

		final int style;
		final int width;
		final int color;
		final StrokeAttrs attrs;
		
		// cosmetic pen specified to be one pixel in width
		static int PS_COSMETIC = 0x0000;
		
		// A comma represents pen pixel on, void pen pixel off.
		static int PS_DASH = 0x0001;
		static int PS_DOT = 0x0002;
		static int PS_DASHDOT = 0x0003;
		static int PS_DASHDOTDOT = 0x0004;
		
		// invisible stroke drawing operations do not leave any mark on the drawing surface
		static int PS_NULL = 0x0005;

		// Specifies a solid pen. When this style is used when drawing with GDI functions that take a bounding
		// rectangle, lineType and geometricPenWidth determine whether the dimensions of the figure are shrunk the
		//correct amount.
		static int PS_INSIDEFRAME = 0x0006;
		// User modifiable custom pen style. It is not supported
		static int PS_USERSTYLE = 0x0007;
		
		static int PS_ALTERNATE = 0x0008;
		// 0x00000000 - 0x00000007 Pen style.
		static int PS_SOLID = 0x0000;

		// Line end caps.
		// 0x00000000 pen with rounded end caps.
		static int PS_ENDCAP_ROUND = 0x0000;
		// 0x00000100 pen with square end caps.
		static int PS_ENDCAP_SQUARE = 0x0100;
		// 0x00000200 pen with flat end caps.
		static int PS_ENDCAP_FLAT = 0x0200;

		// Line joins.
		// 0x00000000 Rounded line-join style.
		static int PS_JOIN_ROUND = 0x0000;
		// 0x00001000 This line-join style is a beveled line-join style
		static int PS_JOIN_BEVEL = 0x1000;
		// 0x00002000 This is a mitered line-join style
		static int PS_JOIN_MITER = 0x2000;

		/**
		 * Solid, width 1, black, which maps to cap code 1 and join code 1.
		 */
		Pen() {
			this(PS_SOLID, 1, Color.BLACK);
		}

		Pen(final int style, final int width, final int color) {
			this.style = style;
			this.width = width;
			this.color = color;
			int cap;
			// Cap bits 0x0F00: square gives 2 and flat gives 0. Round or an unknown value such as
			// 0x0300 gives 1.
			if (Util.check(style, 0x0F00, PS_ENDCAP_SQUARE)) {
				cap = 0x2;
			} else if (Util.check(style, 0x0F00, PS_ENDCAP_FLAT)) {
				cap = 0x0;
			} else {
				cap = 0x01;
			}
			int join;
			// Join bits 0xF000 map the same way: bevel 2, miter 0, round or unknown 1.
			if (Util.check(style, 0xF000, PS_JOIN_BEVEL)) {
				join = 0x2;
			} else if (Util.check(style, 0xF000, PS_JOIN_MITER)) {
				join = 0x0;
			} else {
				join = 0x1;
			}
			this.attrs = new StrokeAttrs(width, cap, join);
		}

		public boolean isNull() {
			// Only the low nibble is tested, so PS_NULL combined with cap or join bits still
			// counts as null.
			return Util.check(style, 0x000F, PS_NULL);
		}

		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
			ctx.pen = this;
		}

		@Override
		public String toString() {
			return String.format("Pen(style: 0x%04x, width: %d, color: 0x%06x)", style, width, color);
		}

	}

	public static class Brush implements GraphicalObject {

		int style;
		int color;
		int hatch;

		static int BS_SOLID = 0;
		static int BS_NULL = 1;
		static int BS_HATCHED = 2;
		static int BS_PATTERN = 3;
		static int BS_INDEXED = 4;
		static int BS_DIBPATTERN = 5;
		static int BS_DIBPATTERNPT = 6;
		static int BS_PATTERN8X8 = 7;
		static int BS_DIBPATTERN8X8 = 8;
		static int BS_MONOPATTERN = 9;
		
		/**
		 * Style BS_NULL, so a default brush reports isNull() true.
		 */
		public Brush() {
			this(BS_NULL, Color.WHITE, 0);
		}

		public Brush(final int style, final int color, final int hatch) {
			this.style = style;
			this.color = color;
			this.hatch = hatch;
		}

		public boolean isNull() {
			// Only the style decides; color and hatch are ignored.
			return this.style == BS_NULL;
		}

		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
			ctx.brush = this;
		}

		@Override
		public String toString() {
			return String.format("Brush(style: 0x%04x, color: 0x%06x)", style, color);
		}

	}

	public static class Region implements GraphicalObject {

		/**
		 * Only stores the reference on the context.
		 */
		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
			// TODO: support Region
			ctx.region = this;
		}

	}

	public static class Font implements GraphicalObject {

		final Charset charset;
		final int height;
		final int width;
		final int escapement;
		final int orientation;
		final int weight;
		final boolean italic;
		final boolean underline;
		final boolean strikeOut;
		final int charSet;
		final int outPrecision;
		final int clipPrecision;
		final int quality;
		final int pitchFamily;
		final String facename;

		private TextAttrs attrs = null;

		/**
		 * Height 10, face "Tahoma", all other fields zero. charSet 0 gives ISO-8859-1.
		 */
		Font() {
			this(10, "Tahoma");
		}

		Font(final int height, final String facename) {
			this(height, 0, 0, 0, 0, false, false, false, 0, 0, 0, 0, 0, facename);
		}

		public Font(final int height, final int width, final int escapement, final int orientation, final int weight,
				final boolean italic, final boolean underline, final boolean strikeOut, final int charSet,
				final int outPrecision, final int clipPrecision, final int quality, final int pitchFamily,
				final String facename) {
			this.height = height;
			this.width = width;
			this.escapement = escapement;
			this.orientation = orientation;
			this.weight = weight;
			this.italic = italic;
			this.underline = underline;
			this.strikeOut = strikeOut;
			this.charSet = charSet;
			this.outPrecision = outPrecision;
			this.clipPrecision = clipPrecision;
			this.quality = quality;
			this.pitchFamily = pitchFamily;
			this.facename = facename;
			// Unlisted charSet codes fall back to ISO-8859-1.
			this.charset = getCharset(this.charSet, StandardCharsets.ISO_8859_1);
		}

		public TextAttrs getTextAttrs(WmfGcHandler wmf) {
			// Computed once and cached, so later calls ignore the passed wmf and a different dpiY
			// is not picked up.
			if (this.attrs == null) {
				// The sign of height is dropped, so negative and positive heights give the same
				// size.
				final float fontHeight = Math.abs(this.height) / wmf.dpiY;
				// Bold when weight is above 400: 700 is bold, 400 is not.
				this.attrs = new TextAttrs(this.facename, fontHeight, this.weight > 400, this.italic);
			}
			return this.attrs;
		}

		// try each name in turn, else return the platform default charset
		static public Charset getCharsetOrDefault(String... names) {
			// Tries the names in order, recursing on the rest after any failure. An empty list
			// returns the platform default. Example: if "Shift_JIS" is unavailable, "SJIS" is
			// tried next.
			try {
				return names.length == 0 ? Charset.defaultCharset() : Charset.forName(names[0]);
			} catch (Exception e) {
				return getCharsetOrDefault(Arrays.copyOfRange(names, 1, names.length));
			}
		}

		// Convert Windows Font char set to Java Charset
		static public Charset getCharset(int charSet, Charset charset) {
			// Unmatched codes return the passed charset unchanged. JOHAB and HANGUL share one
			// mapping.
			switch (charSet) {
			case 0x00: // ANSI_CHARSET:
				charset = StandardCharsets.ISO_8859_1;
				break;
			case 0x80: // SHIFTJIS_CHARSET:
				charset = getCharsetOrDefault("Shift_JIS", "SJIS", "windows-31j", "MS932");
				break;
			case 0x82: // JOHAB_CHARSET:
			case 0x81: // HANGUL_CHARSET:
				charset = getCharsetOrDefault("x-windows-949", "MS949", "EUC-KR", "EUC_KR");
				break;
			case 0x86: // GB2312_CHARSET:
				charset = getCharsetOrDefault("GB2312", "EUC_CN", "x-mswin-936", "MS936");
				break;
			case 0x88: // CHINESEBIG5_CHARSET:
				charset = getCharsetOrDefault("Big5", "x-windows-950", "MS950");
				break;
			case 0xa1: // GREEK_CHARSET:
				charset = getCharsetOrDefault("windows-1253", "Cp1253");
				break;
			case 0xa2: // TURKISH_CHARSET:
				charset = getCharsetOrDefault("windows-1254", "Cp1254");
				break;
			case 0xa3: // VIETNAMESE_CHARSET:
				charset = getCharsetOrDefault("windows-1258", "Cp1258");
				break;
			case 0xb1: // HEBREW_CHARSET:
				charset = getCharsetOrDefault("windows-1255", "Cp1255");
				break;
			case 0xb2: // ARABIC_CHARSET:
				charset = getCharsetOrDefault("windows-1256", "Cp1256");
				break;
			case 0xba: // BALTIC_CHARSET:
				charset = getCharsetOrDefault("windows-1257", "Cp1257");
				break;
			case 0xcc: // RUSSIAN_CHARSET:
				charset = getCharsetOrDefault("windows-1251", "Cp1251");
				break;
			case 0xde: // THAI_CHARSET:
				charset = getCharsetOrDefault("x-windows-874", "MS874");
				break;
			case 0xee: // EASTEUROPE_CHARSET:
				charset = getCharsetOrDefault("windows-1250", "Cp1250");
				break;
			}
			return charset;
		}

		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
			ctx.font = this;
		}

		@Override
		public String toString() {
			return String.format("Font(facename: '%s', height: %d, bold: %b, italic: %b)", this.facename, this.height,
					this.weight > 400, this.italic);
		}

	}

	public static class Palette implements GraphicalObject {

		@Override
		public void select(WmfGcHandler.DeviceContext ctx) {
			// TODO: support Palette
			ctx.palette = this;
		}

	}

}
