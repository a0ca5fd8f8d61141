/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.parsing;

public class StringParserInput implements ParserInput {

	private final String text;
	private int position;

	public StringParserInput(String text) {
		this.text = text;
	}

	@Override
	public char peek(int k) {
		int i = position + k;
		return i < text.length() ? text.charAt(i) : 0;
	}

	@Override
	public String peek(int from, int to) {
		int end = Math.min(text.length(), position + to);
		int start = Math.min(end, position + from);
		return text.substring(start, end);
	}

	@Override
	public void skip(int n) {
		position = Math.min(text.length(), position + n);
	}

	@Override
	public int getPosition() {
		return position;
	}
}
