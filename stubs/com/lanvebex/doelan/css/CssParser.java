/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a style sheet or the declarations of a style attribute. Comments are skipped; at-rules
 * other than @media are skipped whole.
 */
public class CssParser {

	private final String text;
	private final String inputName;
	private int pos;

	public CssParser(String text, String inputName) {
		// comments become blanks of the same length, so positions in errors stay right
		StringBuilder sb = new StringBuilder(text);
		for (int start = sb.indexOf("/*"); start >= 0; start = sb.indexOf("/*", start)) {
			int end = sb.indexOf("*/", start + 2);
			end = end < 0 ? sb.length() : end + 2;
			for (int i = start; i < end; i++) {
				sb.setCharAt(i, ' ');
			}
		}
		this.text = sb.toString();
		this.inputName = inputName;
	}

	public CssStyleSheet readStyleSheet() throws IOException {
		CssStyleSheet sheet = new CssStyleSheet();
		CssStyleRuleSet topLevel = null;
		while (skipSpaces() != 0) {
			if (peek() == '@') {
				String keyword = readUntil("{;").trim();
				if (keyword.startsWith("@media") && peek() == '{') {
					pos++;
					CssStyleRuleSet media = new CssStyleRuleSet();
					for (String m : keyword.substring("@media".length()).split(",")) {
						media.medias.add(m.trim());
					}
					while (skipSpaces() != '}') {
						readRule(media);
					}
					pos++;
					sheet.ruleSets.add(media);
					topLevel = null;
				} else {
					skipAtRule();
				}
			} else {
				if (topLevel == null) {
					topLevel = new CssStyleRuleSet();
					sheet.ruleSets.add(topLevel);
				}
				readRule(topLevel);
			}
		}
		return sheet;
	}

	public List<CssStyleDeclaration> readStyleDeclarations() throws IOException {
		List<CssStyleDeclaration> declarations = readDeclarations();
		if (pos < text.length()) {
			throw error("unexpected '" + peek() + "'");
		}
		return declarations;
	}

	private void readRule(CssStyleRuleSet ruleSet) throws IOException {
		int start = pos;
		String selectors = readUntil("{}").trim();
		if (peek() != '{' || selectors.isEmpty()) {
			pos = start;
			throw error("expect a selector and '{'");
		}
		pos++;
		List<CssStyleDeclaration> declarations = readDeclarations();
		if (peek() != '}') {
			throw error("expect '}'");
		}
		pos++;
		for (String selector : selectors.split(",")) {
			ruleSet.rules.add(new CssStyleRule(selector.trim(), declarations));
		}
	}

	private List<CssStyleDeclaration> readDeclarations() throws IOException {
		List<CssStyleDeclaration> declarations = new ArrayList<>();
		while (skipSpaces() != 0 && peek() != '}') {
			if (peek() == ';') {
				pos++;
				continue;
			}
			String name = readUntil(":;}").trim();
			if (peek() != ':' || name.isEmpty()) {
				throw error("expect a property name and ':'");
			}
			pos++;
			String value = readUntil(";}").trim();
			if (value.isEmpty()) {
				throw error("expect a value for " + name);
			}
			declarations.add(new CssStyleDeclaration(name, value));
		}
		return declarations;
	}

	/** Skips an at-rule up to its ';' or past its block. */
	private void skipAtRule() throws IOException {
		if (peek() == ';') {
			pos++;
			return;
		}
		int depth = 0;
		do {
			char c = peek();
			if (c == 0) {
				throw error("unclosed block");
			}
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			pos++;
		} while (depth > 0);
	}

	/** Reads up to (not including) one of the stop characters outside quotes and parentheses, or the end. */
	private String readUntil(String stops) throws IOException {
		int start = pos;
		int parentheses = 0;
		char quote = 0;
		for (char c = peek(); c != 0; c = peek()) {
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(') {
				parentheses++;
			} else if (c == ')') {
				parentheses--;
			} else if (parentheses <= 0 && stops.indexOf(c) >= 0) {
				break;
			}
			pos++;
		}
		if (quote != 0 || parentheses > 0) {
			throw error("unclosed " + (quote != 0 ? "string" : "parenthesis"));
		}
		return text.substring(start, pos);
	}

	private char skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return peek();
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private IOException error(String msg) {
		return new IOException("Error in " + inputName + " at " + (pos + 1) + " - " + msg);
	}
}
