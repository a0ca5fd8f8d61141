package com.lanvebex.elorn.ngc;

/**
 * Like its superclass, but uses an array of fonts name instead of only one.
 */
public class TextAttrsFamilies extends TextAttrs {

	/**
	 * Only the first family, held in fontFamily, counts in equals and hashCode.
	 */
	public final String[] fontFamilies;

	public TextAttrsFamilies(String[] fams, float h) {
		this(fams, h, false, false);
	}

	public TextAttrsFamilies(String[] fams, float h, boolean bold, boolean italic) {
		// An empty array falls back to Arial.
		super(fams.length > 0 ? fams[0] : "Arial", h, bold, italic);
		this.fontFamilies = fams;
	}

}
