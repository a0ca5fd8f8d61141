/*
 * Builds a CSS font shorthand of the form "[bold ][italic ]<size>pt <families>" and resolves
 * font-size keywords or dimensioned values. A family string is split on commas and unquoted, then
 * names containing spaces are re-quoted with single quotes, so "'Times New Roman', serif" at size
 * 12 gives "12.0pt 'Times New Roman', serif".
 */
package com.lanvebex.elorn.ngc.style;

import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.TextAttrsFamilies;

import java.util.Arrays;

public class Fonts {
	public final static String cssFontValue(String fontFamilyQuotedCSS, float fontSize, boolean bold, boolean italic) {
		String[] fontNames = fontFamilyQuotedCSS.split(",");
		for (int i = 0; i < fontNames.length; i++) {
			// Removes one leading and one trailing quote of either kind, so "\"Arial\"" becomes
			// Arial.
			fontNames[i] = fontNames[i].trim().replaceAll("^(\"|')|(\"|')$", "").trim();
		}
		return cssFontValue(fontNames, fontSize, bold, italic);
	}

	/**
	 * Return a CSS font property value.
	 * 
	 * @param fontNames
	 *            list of font names (contains space inside need quotes)
	 * @param fontSize
	 *            fontSize.
	 * @param bold
	 *            normal or bold
	 * @param italic
	 *            normal or italic
	 * @return font value.
	 */
	private static String cssFontValue(String[] fontNames, float fontSize, boolean bold, boolean italic) {
		StringBuilder buf = new StringBuilder();
		if (bold)
			buf.append("bold ");
		if (italic)
			buf.append("italic ");
		buf.append(fontSize);
		buf.append("pt ");
		// Quoting works on a copy so the caller's array, such as the family array of
		// TextAttrsFamilies, stays unchanged.
		String[] fontNamesStr = Arrays.copyOf(fontNames, fontNames.length);
		for (int i = 0; i < fontNamesStr.length; i++) {
			String fontNameI = fontNamesStr[i];
			boolean hasSpaces = fontNameI.indexOf(' ') != -1;
			if (hasSpaces)
				fontNamesStr[i] = "'" + fontNameI + "'";
		}
		buf.append(String.join(", ", fontNamesStr));
		return buf.toString();
	}

	/**
	 * @return the font css.
	 */
	public final static String cssFontValue(TextAttrs textAttrs) {
		// TextAttrsFamilies supplies its fontFamilies directly; other attributes go through the
		// single fontFamily string.
		if (textAttrs instanceof TextAttrsFamilies) {
			return cssFontValue(
					((TextAttrsFamilies) textAttrs).fontFamilies,
					textAttrs.fontHeight, textAttrs.bold, textAttrs.italic);
		}
		return cssFontValue(textAttrs.fontFamily,
				textAttrs.fontHeight, textAttrs.bold, textAttrs.italic);
	}

	public final static float parseFontSize(String fontSize, float defaultFontSize, String defaultFontSizeUnit) {
		switch (fontSize) {
		case "medium":
			return 10f;
		case "larger":
			return defaultFontSize * 1.2f;
		case "smaller":
			return defaultFontSize * 0.8f;
		case "large":
			return 12f;
		case "x-large":
			return 14f;
		case "xx-large":
			return 16f;
		case "xx-small":
			return 4f;
		case "x-small":
			return 6f;
		case "small":
			return 8f;
		case "inherit":
			return defaultFontSize;
		}
		// Any other value is parsed as a number with a unit and converted to defaultFontSizeUnit:
		// "16px" into "pt" gives 16 / (96/72) = 12.
		return CssUnit.parseValueUnit(fontSize, defaultFontSizeUnit);
	}
}
