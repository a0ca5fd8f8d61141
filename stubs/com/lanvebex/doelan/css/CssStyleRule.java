/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import java.util.List;

/** One selector (not a group) and its declarations. */
public class CssStyleRule {
	public final String selector;
	public final List<CssStyleDeclaration> declarations;

	public CssStyleRule(String selector, List<CssStyleDeclaration> declarations) {
		this.selector = selector;
		this.declarations = declarations;
	}
}
