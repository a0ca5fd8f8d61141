/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches an element against one selector: type, '*', .class, #id, their compounds, and the
 * descendant and '>' combinators. Other selector kinds never match.
 */
public class CssSelectorEvaluator {

	private final DocumentModelAdapters adapter;

	public CssSelectorEvaluator(DocumentModelAdapters adapter) {
		this.adapter = adapter;
	}

	public boolean matchElement(Object element, String selector, CssStyleSheet sheet) {
		List<String> parts = new ArrayList<>(); // compounds with ">" between children
		for (String token : selector.replace(">", " > ").trim().split("\\s+")) {
			if (!token.isEmpty()) {
				parts.add(token);
			}
		}
		return !parts.isEmpty() && matchFrom(element, parts, parts.size() - 1);
	}

	private boolean matchFrom(Object element, List<String> parts, int index) {
		if (!matchCompound(element, parts.get(index))) {
			return false;
		}
		if (index == 0) {
			return true;
		}
		if (">".equals(parts.get(index - 1))) {
			Object parent = adapter.getParent(element);
			return index >= 2 && parent != null && matchFrom(parent, parts, index - 2);
		}
		for (Object ancestor = adapter.getParent(element); ancestor != null; ancestor = adapter.getParent(ancestor)) {
			if (matchFrom(ancestor, parts, index - 1)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchCompound(Object element, String compound) {
		int i = 0;
		int n = compound.length();
		while (i < n && compound.charAt(i) != '.' && compound.charAt(i) != '#') {
			i++;
		}
		String type = compound.substring(0, i);
		if (!type.isEmpty() && !"*".equals(type) && !type.equals(adapter.getName(element))) {
			return false;
		}
		while (i < n) {
			char kind = compound.charAt(i);
			int end = i + 1;
			while (end < n && compound.charAt(end) != '.' && compound.charAt(end) != '#') {
				end++;
			}
			String name = compound.substring(i + 1, end);
			if (!isIdentifier(name)) {
				return false;
			}
			if (kind == '#' ? !name.equals(adapter.getAttribute(element, "id"))
					: !Arrays.asList(adapter.getAttribute(element, "class").trim().split("\\s+")).contains(name)) {
				return false;
			}
			i = end;
		}
		return isIdentifier(type) || "*".equals(type) || type.isEmpty();
	}

	private static boolean isIdentifier(String s) {
		if (s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
				return false;
			}
		}
		return true;
	}
}
