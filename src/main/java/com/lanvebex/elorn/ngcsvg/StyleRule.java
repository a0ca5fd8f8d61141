/*
 * Holds one parsed rule: its selectors with either a declaration list or a raw value; the field
 * the chosen constructor skips stays null.
 */
package com.lanvebex.elorn.ngcsvg;

import java.util.List;

public class StyleRule {

	public StyleRule(List<String> selectors, List<StyleDeclaration> styleDeclarations) {
		this.selectors = selectors;
		this.declarations = styleDeclarations;
	}

	public StyleRule(List<String> selectors, String value) {
		this.selectors = selectors;
		this.value = value;
	}

	public List<String> selectors;
	public String value;
	public List<StyleDeclaration> declarations;
}
