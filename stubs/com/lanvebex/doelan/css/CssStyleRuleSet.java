/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import java.util.ArrayList;
import java.util.List;

/** Rules in sheet order; medias is empty for top-level rules and holds the media list of an @media block. */
public class CssStyleRuleSet {
	public final List<String> medias = new ArrayList<>();
	public final List<CssStyleRule> rules = new ArrayList<>();
}
