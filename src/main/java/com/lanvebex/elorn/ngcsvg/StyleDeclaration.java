package com.lanvebex.elorn.ngcsvg;

/** Holds the information on a style declaration like 'color: black' */
public class StyleDeclaration {
	/** The name of the style */
	public final String name;

	/** The value of the style */
	public final String value;

	/** Create style */
	public StyleDeclaration(String name, String value) {
		// Both fields are final, so a declaration never changes once built.
		this.name = name;
		this.value = value;
	}

}
