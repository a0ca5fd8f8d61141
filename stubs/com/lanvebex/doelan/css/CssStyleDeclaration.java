/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

public class CssStyleDeclaration {
	public final String name;
	public final String value;

	public CssStyleDeclaration(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
