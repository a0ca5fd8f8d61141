/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import java.util.ArrayList;
import java.util.List;

public class CssStyleSheet {
	public final List<CssStyleRuleSet> ruleSets = new ArrayList<>();
}
