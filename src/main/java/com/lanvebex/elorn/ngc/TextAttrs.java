package com.lanvebex.elorn.ngc;

/**
 * Class to declare GC FontRenderContext attributes. This class has a value semantic, GCs
 * use this class to compare with current attributes but do not change it from
 * constructor array given, so you can freely recreated a new one and again for the same
 * GC.
 */
public class TextAttrs {
	/**
	 * Font Height, in points unit.
	 */
	public final float fontHeight;
	/**
	 * Font family name.
	 */
	public  final String fontFamily;

	/**
	 * Whether font is bold.
	 */
	public  final boolean bold;

	/**
	 * Whether font is italic.
	 */
	public  final boolean italic;

	/**
	 * the plain style constructor, neither bold nor italic
	 * @param s the font family
	 * @param h the font height
	 */
	public TextAttrs(String s, float h) {
		fontFamily = s;
		fontHeight = h;
		bold = false;
		italic = false;
	}

	/**
	 * the complete constructor
	 * @param s the font family
	 * @param h the font height
	 * @param b whether bold
	 * @param i whether italic
	 */

	public TextAttrs(String s, float h, boolean b, boolean i) {
		fontFamily = s;
		fontHeight = h;
		bold = b;
		italic = i;
	}
	@Override
	public boolean equals(Object o) {


		if (this == o) {
			return true;
		}
		// Uses getClass rather than instanceof, so a TextAttrsFamilies never equals a plain
		// TextAttrs with the same values.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TextAttrs that = (TextAttrs) o;

		if (that.fontHeight != this.fontHeight) {
			return false;
		}
		if (this.bold != that.bold) {
			return false;
		}
		if (this.italic != that.italic) {
			return false;
		}
		// fontFamily must be non-null, because both equals and hashCode dereference it.
		if (!this.fontFamily.equals(that.fontFamily)) {
			return false;
		}


		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = fontFamily.hashCode();
		// Zero heights hash to 0 so that 0.0 and -0.0, equal under !=, hash alike.
		result = 31 * result + (fontHeight != 0 ? Float.floatToIntBits(fontHeight) : 0);
		result = 31 * result + (bold ? 1 : 0);
		result = 31 * result + (italic ? 1 : 0);
		return result;
	}
}
