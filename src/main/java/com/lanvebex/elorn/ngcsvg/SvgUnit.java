/*
 * Converts SVG length strings and font-size keywords to pixels. convertValueToPx splits a value
 * into its numeric prefix and its unit suffix. unitToPx supplies the pixels-per-unit factor from
 * dpi, from the current font size or from a percentage base. convertFontSizeToPx checks for
 * keywords first and passes any other value to convertValueToPx.
 */
package com.lanvebex.elorn.ngcsvg;

import java.io.IOException;

public class SvgUnit {
	public static float convertValueToPx(String value, float dpi, float remSize, float actualSize) throws IOException {
		float magnifier = 1f, floatValue = -1f;
		String unit = "px";
		int numberCount = value.length();

		// The number is the leading run of minus signs, dots and digits: "12.5mm" stops at index
		// 4, giving 12.5 with unit mm, and 12.5 * 96 / 25.4 is about 47.2 px at 96 dpi.
		for (int i = 0; i < value.length(); i++) {
			char d = value.charAt(i);
			if (d == '-' || d == '.' || (d >= '0' && d <= '9'))
				continue;
			numberCount = i;
			break;
		}

		try {
			floatValue = Float.parseFloat(value.substring(0, numberCount));
			// Zero returns before the unit is read, so "0" is 0 whatever its suffix.
			if (floatValue == 0f)
				return 0f;
			if (numberCount < value.length())
				unit = value.substring(numberCount);

			magnifier = SvgUnit.unitToPx(unit, dpi, remSize, actualSize);

		} catch (NumberFormatException e) {
			// An empty or malformed number, such as "mm", comes out as IOException.
			throw new IOException(e);
		}

		return floatValue * magnifier;
	}

	public final static float unitToPx(String unit, float dpi, float remSize, float actualSize) {
		switch (unit) {
		case "em":
			return remSize;
		case "ex":
			return remSize / 2f;

		case "px":
			return 1f;
		case "in":
			return dpi;
		case "cm":
			return dpi / 2.54f;
		case "mm":
			return dpi / 25.4f;
		case "pt":
			return dpi / 72f;
		case "pc":
			return (dpi / 72f) * 12f;

		case "%":
			return actualSize / 100f;
		}

		// An unrecognized unit gets a factor of 1, so the number is taken as pixels.
		return 1f;
	}

	public final static float convertFontSizeToPx(String value, float dpi, float remSize, float actualSize)
			throws IOException {
		switch (value) {
		case "xx-small":
			// Keywords are point sizes converted to pixels: medium is 10pt, which is 13.33 px at
			// 96 dpi.
			return 4f * dpi / 72f;
		case "x-small":
			return 6f * dpi / 72f;
		case "small":
			return 8f * dpi / 72f;
		case "medium":
			return 10f * dpi / 72f;
		case "large":
			return 12f * dpi / 72f;
		case "x-large":
			return 14f * dpi / 72f;
		case "xx-large":
			return 16f * dpi / 72f;
		case "larger":
			return remSize * 1.2f;
		case "smaller":
			return remSize * 0.8f;
		case "inherit":
			return remSize;
		}

		return convertValueToPx(value, dpi, remSize, actualSize);
	}
}
