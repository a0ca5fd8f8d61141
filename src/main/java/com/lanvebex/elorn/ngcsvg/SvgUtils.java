/*
 * Provides one static helper that collapses runs of whitespace in element text into single spaces.
 */
package com.lanvebex.elorn.ngcsvg;

public class SvgUtils {
	/**
	 * Remove double and/or leading space for whitespace.
	 * 
	 * @param value
	 *            element's text.
	 */
	protected static String transformXmlSpace(String value, boolean initialStatus) {
		StringBuilder sb = new StringBuilder();
		// When true, the next whitespace may emit one space. Passing false drops leading
		// whitespace, so "  a \n b" becomes "a b", while true gives " a b".
		boolean lastSpace = initialStatus;
		String whiteSpaces = "\n\t ";

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (whiteSpaces.indexOf(c) == -1) {
				sb.append(c);
				// A non-whitespace character re-arms the flag, so each run of newlines, tabs and
				// spaces collapses into one space.
				lastSpace = true;
			} else if (lastSpace) {
				sb.append(" ");
				lastSpace = false;
			}
		}

		return sb.toString();
	}
}
