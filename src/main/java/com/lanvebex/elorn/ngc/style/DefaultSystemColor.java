/*
 * Maps lowercase CSS system color keywords to fixed 24-bit RGB values; Colors.parseCssColor looks
 * them up with valueOf on the lowercased text after the named colors fail.
 */
package com.lanvebex.elorn.ngc.style;

/**
 * System colors.
 */
public enum DefaultSystemColor {
	activeborder(0xB4B4B4),
	activecaption(0x99B4D1),
	appworkspace(0xABABAB),
	background(0x787878),
	buttonface(0xF0F0F0),
	buttonhighlight(0xFFFFFF),
	buttonshadow(0xA0A0A0),
	buttontext(0x000000),
	captiontext(0x000000),
	graytext(0x6D6D6D),
	highlight(0x3399FF),
	highlighttext(0xFFFFFF),
	inactiveborder(0xF4F7FC),
	inactivecaption(0xBFCDDB),
	inactivecaptiontext(0x434E54),
	infobackground(0xFFFFE1),
	infotext(0x000000),
	menu(0xF0F0F0),
	menutext(0x000000),
	scrollbar(0xC8C8C8),
	threeddarkshadow(0x696969),
	/** =ButtonFace */
	threedface(0xF0F0F0),
	/** =ButtonHighlight */
	threedhighlight(0xFFFFFF),
	threedlightshadow(0xE3E3E3),
	/** = ButtonShadow */
	threedshadow(0xA0A0A0),
	window(0xFFFFFF),
	windowframe(0x646464),
	windowtext(0x000000);

	/**
	 * Holds 0xRRGGBB with a zero top byte, which the inverted-alpha convention in Colors treats as
	 * opaque.
	 */
	public final int rgb;

	DefaultSystemColor(int rgb) {
		this.rgb = rgb;
	}
}
