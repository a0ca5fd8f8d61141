/*
 * Holds one line of text and the size TextDrawer uses to align it.
 */
package com.lanvebex.elorn.ngc.text;

public class TextLine {
	/**
	 * Starts empty, not null, because TextDrawer calls length() on every line's text.
	 */
	public String text = "";
	public float width;
	public float height;
	public int selectionBgn = -1;
	public int selectionEnd = -1;
}
