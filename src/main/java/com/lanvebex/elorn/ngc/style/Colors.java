/*
 * Parses CSS color text into packed 32-bit integers and formats such integers back as CSS. The top
 * byte holds an inverted alpha (0 means opaque, 255 transparent), so plain 0xRRGGBB values read as
 * opaque. The fromInversedARGBtoRGBA and fromRGBAtoInversedARGB pair moves alpha between that top
 * byte and the low byte of the RGBA layout, which is what toCSSColor prints from. Helpers extract,
 * scale and darken channels; parse failures return -1.
 */
package com.lanvebex.elorn.ngc.style;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Colors {

	static Logger logger = Logger.getLogger(Colors.class.getName());

	/**
	 * Parse a CSS color (hexa, rgb(), rgba(), named or system color).
	 * 
	 * @param colorCSS
	 *            CSS color text.
	 * @return the color, or -1 if it cannot be parsed.
	 */
	public static final int parseCssColor(String colorCSS) {
		if (colorCSS == null || colorCSS.length() == 0) {
			return -1;
		}
		try {
			String colorText = colorCSS.trim();
			if (colorText.startsWith("#")) {
				String hexa = colorText.substring(1);
				if (hexa.length() == 3) {
					int r = Integer.parseInt(hexa.substring(0, 1), 16);
					// Repeats the nibble to widen a short hex digit to a byte, so "#a0f" gives
					// 0xAA, 0x00, 0xFF.
					int r2 = r << 4 | r;
					int g = Integer.parseInt(hexa.substring(1, 2), 16);
					int g2 = g << 4 | g;
					int b = Integer.parseInt(hexa.substring(2, 3), 16);
					int b2 = b << 4 | b;
					return toRGBInteger(r2, g2, b2);
				}
				if (hexa.length() == 6) {
					return Integer.parseInt(hexa, 16);
				}
				if (hexa.length() == 8) {
					// Eight digits are read as RRGGBBAA through Long because values above
					// 0x7FFFFFFF overflow Integer.parseInt; the cast keeps the low 32 bits.
					// Example: "#FF000080" becomes 0x7FFF0000 (inverted alpha 0xFF-0x80).
					return fromRGBAtoInversedARGB((int) Long.parseLong(hexa, 16));
				}

				return -1;
			} else if (colorText.startsWith("rgb(")) {
				// Drops "rgb(" and the final character, taken to be ')'; "rgb(255, 0, 10%)" yields
				// 255, 0 and round(25.5)=26.
				String[] rgb = colorText.substring(4, colorText.length() - 1).split(",");
				String r = rgb[0].trim();
				String g = rgb[1].trim();
				String b = rgb[2].trim();
				return toRGBInteger(parseColorComponent(r), parseColorComponent(g), parseColorComponent(b));
			} else if (colorText.startsWith("rgba(")) {
				String[] rgb = colorText.substring(5, colorText.length() - 1).split(",");
				String r = rgb[0].trim();
				String g = rgb[1].trim();
				String b = rgb[2].trim();
				String alphaStr = rgb[3].trim();
				float alpha;
				if (alphaStr.charAt(alphaStr.length() - 1) == '%') {
					alpha = Integer.parseInt(alphaStr.substring(0, alphaStr.length() - 1)) / 100f;
				} else {
					alpha = Float.parseFloat(alphaStr);
				}
				int rr = parseColorComponent(r);
				int gr = parseColorComponent(g);
				int br = parseColorComponent(b);

				int rgb2 = toRGBInteger(rr, gr, br);
				// Stores alpha inverted in the top byte: 0.5 gives round(127.5)=128, so
				// rgba(255,0,0,0.5) returns 0x80FF0000.
				int alpha2 = Math.round(255 * (1 - alpha)) << 24;
				return alpha2 | rgb2;
			} else {
				try {
					// An unknown name makes valueOf throw IllegalArgumentException, which is
					// swallowed so the system color table is tried next.
					CssNamedColor namedColor = CssNamedColor.valueOf(colorText.toLowerCase());
					if (namedColor != null) {
						return namedColor.rgb;
					}
				} catch (Exception e) {
					// nothing
				}
				try {
					DefaultSystemColor systemColor = DefaultSystemColor.valueOf(colorText.toLowerCase());
					return systemColor == null ? -1 : systemColor.rgb;
				} catch (Exception e) {
					return -1;
				}
			}
		} catch (Exception e) {
			// Reached for malformed numbers or fewer components than expected, such as "rgb(1,2)".
			logger.log(Level.WARNING, "Error parsing color", e);
			return -1;
		}
	}

	/** NumberPercentage */
	static final int parseColorComponent(String colorStringValue) {
		if (colorStringValue.endsWith("%")) {
			return Math.round(255 * Float.parseFloat(colorStringValue.substring(0, colorStringValue.length() - 1))
					/ 100);
		} else {
			return Integer.parseInt(colorStringValue);
		}
	}

	public static final int toRGBInteger(int[] rgb) {
		return toRGBInteger(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Each component is masked to its low 8 bits, so 256 wraps to 0 rather than clamping.
	 */
	public static final int toRGBInteger(int r, int g, int b) {
		return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
	}

	public static final int getRed(int rgb) {
		return (rgb & 0x00ff0000) >>> 16;
	}

	public static final int getGreen(int rgb) {
		return (rgb & 0x0000ff00) >>> 8;
	}

	public static final int getBlue(int rgb) {
		return rgb & 0x000000ff;
	}

	/**
	 * Axml color
	 * 
	 * @param rgb
	 *            RGB
	 * @param alpha
	 *            alpha
	 */
	public static final int fromRGBtoRGBA(int rgb, int alpha) {
		return (rgb << 8) | (alpha & 0xFF);
	}

	public static final int fromRGBAToRGB(int rgba) {
		return (rgba & 0xFFFFFF00) >>> 8;
	}

	/**
	 * reverse alpha on MSB.
	 */
	protected static final int fromInversedARGBtoRGBA(int argb) {
		// Moves the inverted top-byte alpha to a normal low-byte alpha: 0x7FFF0000 becomes
		// 0xFF000080.
		return ((argb & 0x00FFFFFF) << 8) | (0xFF - ((argb & 0xFF000000) >>> 24));
	}

	protected static final int fromRGBAtoInversedARGB(int rgba) {
		return (0xFF - (rgba & 0x000000FF)) << 24 | (rgba & 0xFFFFFF00) >>> 8;
	}

	public static final int applyOpacityToRGB(int rgb, int opacity) {
		int alpha = opacity & 0xFF;
		int alpha2 = alpha << 8 | alpha;

		int r = Colors.getRed(rgb);
		int g = Colors.getGreen(rgb);
		int b = Colors.getBlue(rgb);
		// Scales each channel by opacity/255 in 16-bit fixed point, widening c to c*257 and
		// keeping the high byte: r=255, opacity=128 gives 0x8080, so red 0x80. The result carries
		// no alpha byte.
		return ((((r << 8 | r) * alpha2) / 0xFFFF) & 0x0000FF00) << 8
				| (((g << 8 | g) * alpha2) / 0xFFFF) & 0x0000FF00
				| (((((b << 8 | b) * alpha2) / 0xFFFF) & 0x0000FF00) >> 8);
	}

	/**
	 * Print color in CSS format.
	 * 
	 * @param argb
	 *            A ARGB color.
	 * @return the CSS color.
	 */
	public static final String toCSSColor(int argb) {
		StringBuilder buf = new StringBuilder(7);
		try {
			// The StringBuilder never throws IOException, so the empty catch only satisfies the
			// checked signature.
			appendCSSColorFromRGBA(buf, fromInversedARGBtoRGBA(argb));
		} catch (IOException e) {
		}
		return buf.toString();
	}

	/**
	 * Append hexa RGB to buffer.
	 * 
	 * @param buf
	 *            buffer.
	 * @param rgb
	 *            RGB.
	 * @throws IOException
	 */
	public static void appendHexColor(Appendable buf, int rgb) throws IOException {
		String rgbHex = Integer.toHexString(0x00FFFFFF & rgb);
		// Left-pads to six hex digits, since toHexString omits leading zeros: 0xFF is written
		// "0000ff".
		int len = 6 - rgbHex.length();
		while (len > 0) {
			buf.append('0');
			len--;
		}
		buf.append(rgbHex);
	}

	/**
	 * Print color in CSS format.
	 * 
	 * @param buf
	 *            output buffer.
	 * @param rgba
	 *            A RGBA color.
	 */
	protected static void appendCSSColorFromRGBA(Appendable buf, int rgba) throws IOException {
		int r = (rgba & 0xFF000000) >>> 24;
		int g = (rgba & 0x00FF0000) >>> 16;
		int b = (rgba & 0x0000FF00) >>> 8;
		int a = rgba & 0x000000FF;
		if (a != 255) { // a != 255
			buf.append("rgba(");
			buf.append(Integer.toString(r));
			buf.append(',');
			buf.append(Integer.toString(g));
			buf.append(',');
			buf.append(Integer.toString(b));
			buf.append(',');
			// Alpha becomes a two-digit percentage fraction: a=128 gives 50, printed ".50"; a=13
			// gives ".05"; a=254 rounds to 100 and prints "1".
			int a1 = Math.round((a * 100) / 255f);
			switch (a1) {
				case 100:
					buf.append('1');
					break;
				case 0:
					buf.append('0');
					break;
				default:
					buf.append('.');
					if (a1 < 10) {
						buf.append('0');
					}
					buf.append(Integer.toString(a1));
					break;
			}
			buf.append(')');
		} else {
			buf.append('#');
			appendHexColor(buf, toRGBInteger(r, g, b));
		}
	}

	/**
	 * Change luminance.
	 * 
	 * @param argb
	 *            color.
	 * @param scale
	 *            luminance factor (1 => no modification)
	 * @return modified color.
	 */
	public static int changeColorLuminance(int argb, double scale) {
		int r = getRed(argb);
		int g = getGreen(argb);
		int b = getBlue(argb);
		// Scales then clamps each channel to 0..255: 200 at scale 1.5 gives 300, stored as 255.
		// The alpha byte is dropped.
		r = Math.min(Math.max((int) (r * scale), 0), 255);
		g = Math.min(Math.max((int) (g * scale), 0), 255);
		b = Math.min(Math.max((int) (b * scale), 0), 255);
		return toRGBInteger(r, g, b);
	}

}
