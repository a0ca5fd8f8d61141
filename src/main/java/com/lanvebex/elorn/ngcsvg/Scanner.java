/*
 * A cursor over one string that inspects, consumes and parses characters. match, isLetter and
 * isAlphaNumeric look at the character under the cursor without moving, the accept methods consume
 * one matching character and the acceptAll forms a run, while nextInt and nextFloat skip the
 * whitespace set, take the longest number-shaped run and parse it. reset puts the cursor at the
 * start of new content, which must not be null since its length is read.
 */
package com.lanvebex.elorn.ngcsvg;

public class Scanner {
	public static final String SIGNS = "+-";

	public static final String DIGITS = "0123456789";

	/**
	 * Only nextInt and nextFloat skip these; the two-argument constructor replaces them.
	 */
	public String whitespaces = " \t\r\n";

	protected String s;

	protected int length;

	protected int cursor;

	public Scanner(String s) {
		reset(s);
	}

	public Scanner(String whitespaces, String content) {
		this.whitespaces = whitespaces;
		reset(content);
	}

	public void reset(String content) {
		cursor = 0;
		this.s = content;
		length = content.length();
	}

	public String getString() {
		return s;
	}

	public int getPosition() {
		return cursor;
	}

	/** Return next char and increment cursor */
	public char next() {
		// At the end of the string charAt throws StringIndexOutOfBoundsException, so callers check
		// hasNext first.
		return s.charAt(cursor++);
	}

	public boolean hasNext() {
		return cursor < length;
	}

	/** Check matching without moving the cursor */
	public boolean isLetter() {
		return hasNext() && Character.isLetter(s.charAt(cursor));
	}

	/** Check matching without moving the cursor */
	public boolean isAlphaNumeric() {
		return hasNext() && Character.isLetterOrDigit(s.charAt(cursor));
	}

	/** Check matching without moving the cursor */
	public boolean match(String set) {
		return hasNext() && (set.indexOf(s.charAt(cursor)) != -1);
	}

	public boolean acceptAlphaNumeric() {
		if (isAlphaNumeric()) {
			cursor++;
			return true;
		} else {
			return false;
		}
	}

	public void acceptAllAlphaNumeric() {
		while (acceptAlphaNumeric())
			;
	}

	public boolean acceptLetter() {
		if (isLetter()) {
			cursor++;
			return true;
		} else {
			return false;
		}
	}

	public void acceptAllLetters() {
		while (acceptLetter())
			;
	}

	public boolean accept(String set) {
		if (match(set)) {
			cursor++;
			return true;
		}
		return false;
	}

	public void acceptAll(String set) {
		while (accept(set))
			;
	}

	public int nextInt() throws NumberFormatException {
		acceptAll(whitespaces);
		int start = cursor;
		accept(SIGNS);
		acceptAll(DIGITS);
		// An empty run throws here; a lone sign or a value beyond int range passes this check and
		// is rejected by Integer.parseInt instead.
		if (start == cursor) {
			throw new NumberFormatException("Not a Integer");
		}
		return Integer.parseInt(s.substring(start, cursor));
	}

	public float nextFloat() throws NumberFormatException {
		acceptAll(whitespaces);
		int start = cursor;
		accept(SIGNS);
		acceptAll(DIGITS);// integer part
		if (accept("."))// fraction part
		{
			acceptAll(DIGITS);// fraction digits
		}
		// Accepts forms such as -1.5e3 or .5; in "-1.5e3," the cursor stops at the comma. An e
		// with no digits is consumed and then rejected by Float.parseFloat.
		if (accept("eE")) // exponent part
		{
			accept(SIGNS);// exponent sign
			acceptAll(DIGITS);// exponent digits
		}
		if (start == cursor) {
			throw new NumberFormatException("Not a float");
		}
		return Float.parseFloat(s.substring(start, cursor));
	}

}
