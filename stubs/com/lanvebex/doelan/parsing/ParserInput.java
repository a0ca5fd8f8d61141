/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.parsing;

import java.io.IOException;

/**
 * Input read by looking ahead from the current position.
 */
public interface ParserInput {

	/** The character k places ahead, or 0 past the end of the input. */
	char peek(int k) throws IOException;

	/** The text between the offsets from and to ahead, cut at the end of the input. */
	String peek(int from, int to) throws IOException;

	void skip(int n) throws IOException;

	/** The absolute offset of the current position. */
	int getPosition();
}
