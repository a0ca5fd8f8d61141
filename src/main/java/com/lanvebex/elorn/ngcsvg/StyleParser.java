/*
 * Hand-written reader for CSS text over a StringParserInput, used for whole style sheets
 * (readStyleRules: selectors, '{', declarations, '}') and for smaller pieces such as a class list,
 * a single character or a number. Each reader looks ahead with peek offsets, consumes with skip,
 * and then calls readSeparators so the next reader starts on a significant character. A peeked 0
 * is treated as end of input. readSeparators is the only code that advances lineNum and
 * beginOfLinePosition, which error uses to report a 1-based line:column with the offending
 * character.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.doelan.parsing.StringParserInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Css style parser
 */
public class StyleParser {

	protected StringParserInput input;
	protected String inputName;
	/**
	 * Zero-based count of newlines consumed so far; error adds one when reporting.
	 */
	protected int lineNum;
	/**
	 * Input position just after the most recent newline, so the current position minus this value
	 * is the zero-based column.
	 */
	protected int beginOfLinePosition;
	public String whitespaces;

	public StyleParser(String input, String inputName) {
		this(new StringParserInput(input), inputName);
	}

	public StyleParser(StringParserInput input, String inputName) {
		whitespaces = " \t\r\n";
		this.input = input;
		this.inputName = inputName;
		beginOfLinePosition = 0;
		lineNum = 0;
	}

	/**
	 * Reads rules until peek returns 0; a rule missing its selectors, '{' or '}' aborts the whole
	 * parse with an IOException instead of skipping to the next rule.
	 */
	public List<StyleRule> readStyleRules() throws IOException {
		ArrayList<StyleRule> styleRules = new ArrayList<StyleRule>();
		readSeparators();
		char ch = this.input.peek(0);
		while (ch != 0) {
			List<String> selectors = readSelectors();
			if (selectors.isEmpty())
				throw error("expect one or more selectors");
			ch = this.input.peek(0);
			if (ch != '{')
				throw error("expect a '{'");
			this.input.skip(1);
			readSeparators();
			List<StyleDeclaration> styleDeclarations = readStyleDeclarations();
			styleRules.add(new StyleRule(selectors, styleDeclarations));
			ch = this.input.peek(0);
			if (ch != '}')
				throw error("expect a '}'");
			this.input.skip(1);
			readSeparators();
			ch = this.input.peek(0);
		}

		return styleRules;
	}

	/**
	 * Splits the text before '{' on commas and collapses each run of whitespace or comments inside
	 * a selector into one space, dropping that space before '{', ',' or end. Example: "a  b , c{"
	 * gives ["a b", "c"]. A trailing comma adds no empty entry because an empty buffer is not
	 * added at the end.
	 */
	protected List<String> readSelectors() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		char ch = this.input.peek(0);
		while (ch != 0 && ch != '{') {

			if ((0x01 <= ch && ch <= 0x20)
					|| (ch == '/' && this.input.peek(1) == '/')
					|| (ch == '/' && this.input.peek(1) == '*')
					/* Support C99 comment style // */) {
				readSeparators();
				ch = this.input.peek(0);
				if (ch != 0 && ch != '{' && ch != ',')
					sb.append(' ');
			} else if (ch == ',') {
				list.add(sb.toString());
				sb = new StringBuilder();
				this.input.skip(1);
				readSeparators();
			} else {
				sb.append(ch);
				this.input.skip(1);
			}
			ch = this.input.peek(0);
		}
		if (sb.length() > 0)
			list.add(sb.toString());

		return list;
	}

	/**
	 * Each declaration is an identifier, ':' and a value running to ';' or '}', with inner
	 * whitespace and comments folded to one space as in selectors. The last declaration may omit
	 * ';', and an empty value yields an empty string. It stops at '}' without consuming it,
	 * leaving that check to readStyleRules.
	 */
	public List<StyleDeclaration> readStyleDeclarations() throws IOException {
		ArrayList<StyleDeclaration> list = new ArrayList<StyleDeclaration>();
		readSeparators();
		char ch = this.input.peek(0);
		while (ch != 0 && ch != '}') {
			// readIdentifier also skips the separators after the name, so "fill : red" is
			// accepted.
			String styleId = readIdentifier();
			if (this.input.peek(0) != ':')
				throw error("Expect a ':' here");
			this.input.skip(1);
			readSeparators();
			StringBuilder sb = new StringBuilder();
			ch = this.input.peek(0);
			while (ch != 0 && ch != ';' && ch != '}') {

				if ((0x01 <= ch && ch <= 0x20)
						|| (ch == '/' && this.input.peek(1) == '/')
						|| (ch == '/' && this.input.peek(1) == '*')
						/* Support C99 comment style // */) {
					readSeparators();
					ch = this.input.peek(0);
					if (ch != 0 && ch != ';' && ch != '}')
						sb.append(' ');
				} else {
					this.input.skip(1);
					sb.append(ch);
				}
				ch = this.input.peek(0);
			}
			String value = sb.toString();
			list.add(new StyleDeclaration(styleId, value));
			if (ch == ';') {
				this.input.skip(1);
				readSeparators();
			}
			ch = this.input.peek(0);
		}

		return list;
	}

	/**
	 * Reads whitespace- or comment-separated identifiers to end of input, e.g. "a b" gives ["a",
	 * "b"]; a character that cannot start an identifier throws.
	 */
	public List<String> readClasses() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		readSeparators();
		char ch = this.input.peek(0);
		while (ch != 0) {
			String classId = readIdentifier();
			list.add(classId);
			ch = this.input.peek(0);
		}
		return list;
	}

	/**
	 * Scans ahead without consuming: n ends one past the offset of the first non-matching
	 * character, so n - 1 is the identifier length. For "fill:" the scan stops at ':' with n = 5
	 * and returns "fill". Digits are allowed only after the first character.
	 */
	public String readIdentifier() throws IOException {
		char ch = this.input.peek(0);
		if (ch == '-' || isLetter(ch) || ch == '_' || ch >= 0x80 /* non-ASCII */) {
			int n = 1;
			ch = this.input.peek(n++);
			while (isLetter(ch) || isDigit(ch) || ch == '_' || ch == '-'
					|| ch >= 0x80 /* non-ASCII */)
				ch = this.input.peek(n++);
			String identifier = this.input.peek(0, n - 1);
			this.input.skip(n - 1);
			readSeparators();
			return identifier;
		}

		throw error("identifier expected");
	}

	public static boolean isLetter(char ch) {
		return ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z');
	}

	public static boolean isDigit(char ch) {
		return ('0' <= ch && ch <= '9');
	}

	/**
	 * Consumes exactly the expected character and the separators after it; otherwise it throws
	 * without consuming anything.
	 */
	public void readChar(char expected) throws IOException {
		char ch = this.input.peek(0);
		if (ch != expected)
			throw error(expected + "expected");
		this.input.skip(1);
		readSeparators();
	}

	/**
	 * Lazy parsing of a number
	 */
	public String readNumber() throws IOException {
		// Accepts a leading digit, '-' or '.', then digits, a fractional part and an exponent with
		// an optional '-'. Trace for "1.5e-3": the integer loop stops at '.' (n=2), the fraction
		// loop at 'e' (n=4), and the exponent loop past '3' (n=7), so 6 characters are returned.
		char ch = this.input.peek(0);
		if (isDigit(ch) || ch == '-' || ch == '.') {
			int n = 1;
			ch = this.input.peek(n++);
			while (isDigit(ch))
				ch = this.input.peek(n++);
			if (this.input.peek(n - 1) == '.') {
				ch = this.input.peek(n++);
				while (isDigit(ch))
					ch = this.input.peek(n++);
			}
			ch = this.input.peek(n - 1);
			if (ch == 'E' || ch == 'e') {
				ch = this.input.peek(n++);
				if (ch == '-')
					ch = this.input.peek(n++);
				while (isDigit(ch))
					ch = this.input.peek(n++);
			}
			String number = this.input.peek(0, n - 1);
			this.input.skip(n - 1);
			readSeparators();
			return number;
		}

		throw error("number expected");
	}

	/**
	 * Loops over whitespace (any control character 0x01 to 0x20), block comments and line comments
	 * until none is left. A line comment stops before its '\n' so the whitespace branch counts
	 * that line. A block comment counts its own newlines, and an unterminated one throws.
	 */
	public void readSeparators() throws IOException {
		char ch;
		for (;;) {
			ch = this.input.peek(0);
			if ((0x01 <= ch && ch <= 0x20) /* whitespace? */) {
				this.input.skip(1);
				if (ch == '\n') {
					this.lineNum++;
					this.beginOfLinePosition = this.input.getPosition();
				}
			} else if (ch == '/' && this.input.peek(1) == '*') {
				for (int i = 2;; i++) {
					ch = this.input.peek(i);
					if (ch == 0)
						throw error("The comment need to end with '*/'");
					if (ch == '*' && this.input.peek(i + 1) == '/') {
						this.input.skip(i + 1 + 1);
						break;
					}
					if (ch == '\n') {
						this.lineNum++;
						// The skip has not happened yet, so the character after this newline is at
						// offset i + 1 from the current position.
						this.beginOfLinePosition = this.input.getPosition() + i + 1;
					}
				}
			} else if (ch == '/' && this.input.peek(1) == '/') {
				int i = 2;
				ch = this.input.peek(i);
				while (ch != '\n' && ch != '\r' && ch != 0)
					ch = this.input.peek(++i);
				this.input.skip(i);
			} else
				break;
		}
	}

	/**
	 * The lexeme reported by the one-argument overload is the single character at the current
	 * position.
	 */
	protected IOException error(String msg, String lexeme) throws IOException {
		int startPosition = this.input.getPosition();
		return new IOException("Error in " + this.inputName + " at "
				+ (this.lineNum + 1) + ":"
				+ (startPosition - this.beginOfLinePosition + 1) + " '"
				+ lexeme + "' - " + msg);
	}

	protected IOException error(String msg) throws IOException {
		String lexeme = this.input.peek(0, 1);
		return error(msg, lexeme);
	}

}
