/*
 * Builds a separator-joined line of values or key=value pairs in one StringBuilder, escaping each
 * value in one of two modes chosen by the quote char. A nonzero quote char wraps values containing
 * the separator in quotes and escapes embedded quotes. A zero quote char replaces separators and
 * control chars with entities such as &comma;, which unEscapeCsv turns back into chars. The add
 * methods write the separator themselves and track whether anything was added, while the append
 * methods write only what they are given, so callers mixing them place separators by hand.
 * toString or getBytes reads the result, and reset clears it for reuse.
 */
package net.fennetro.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

/**
 * A helper class for building and encoding CSV (comma separated value) messages
 */
public final class CsvBuffer {
	public static final String NL_STR = "&nl;";
	public static final String SEMICOLON_STR = "%3B";

	public static final char DEFAULT_SEPARATOR = ',';
	public static final char DEFAULT_ASSIGN_CHAR = '=';

	public static final char DEFAULT_ESCAPE_QUOTE = '\"';
	public static final char DEFAULT_ESCAPE_CHAR_FOR_QUOTE = '\\';

	/**
	 * Entity texts written by entity mode in place of control chars, and in place of the separator
	 * when it is a comma, semicolon, colon or newline; unEscapeCsv maps them back.
	 */
	public static final char[] COMMA = "&comma;".toCharArray();
	public static final char[] SEMICOLON = SEMICOLON_STR.toCharArray();
	public static final char[] COLON = "%3A".toCharArray();
	public static final char[] COLON_ALTERNATIVE = "&colon;".toCharArray();
	public static final char[] NL = NL_STR.toCharArray();
	public static final char[] CR = "&cr;".toCharArray();
	public static final char[] NULL = "&#x0;".toCharArray();
	public static final char[] QUOTE = "%22".toCharArray();

	/**
	 * Set by every add method and cleared only by reset. A first value that wrote nothing still
	 * makes the next add write a separator: add(null) then add("x") gives ",x".
	 */
	private boolean firstIsAdded;

	private final boolean ALLOW_MULTIPLE_SEPS = true;
	private char separator = DEFAULT_SEPARATOR;
	private char assignChar = DEFAULT_ASSIGN_CHAR;
	/**
	 * Zero selects entity mode in append; any other char selects quote mode with this char as the
	 * quote.
	 */
	private char escapeQuote = DEFAULT_ESCAPE_QUOTE;
	private char escapeCharForQuote = DEFAULT_ESCAPE_CHAR_FOR_QUOTE;
	/**
	 * When true, quote mode treats a newline like the separator and quotes the value; entity mode
	 * replaces newlines either way.
	 */
	private boolean newlineEscape = false;

	private StringBuilder buf;

	public CsvBuffer(int initialCapacity, char separator, char asssignChar, char escapeApostroph) {
		this.buf = new StringBuilder(initialCapacity);
		this.separator = separator;
		this.assignChar = asssignChar;
		setEscapeApostrophe(escapeApostroph);
	}

	public CsvBuffer(int initialCapacity) {
		this(initialCapacity, DEFAULT_SEPARATOR, DEFAULT_ASSIGN_CHAR);
	}

	public CsvBuffer(int initialCapacity, char separator, char asssignChar) {
		this(initialCapacity, separator, asssignChar, DEFAULT_ESCAPE_QUOTE);
	}

	public CsvBuffer(int initialCapacity, char separator) {
		this(initialCapacity, separator, DEFAULT_ASSIGN_CHAR, DEFAULT_ESCAPE_QUOTE);
	}

	/**
	 * Only the first char of the string is used; null or empty falls back to the comma.
	 */
	public CsvBuffer(int initialCapacity, String separator) {
		this(initialCapacity, ((separator != null && separator.length() != 0) ? separator.charAt(0) : DEFAULT_SEPARATOR),
				DEFAULT_ASSIGN_CHAR, DEFAULT_ESCAPE_QUOTE);
	}

	/**
	 * A null collection gives an empty buffer. Each element goes through add, so null or empty
	 * elements still take their own slot between separators.
	 */
	public static CsvBuffer fromCollection(Collection<String> coll, String separator) {
		if (coll == null) {
			return new CsvBuffer(256, separator);
		}
		CsvBuffer buf = new CsvBuffer(256, separator);
		for (String el : coll) {
			buf.add(el);
		}
		return buf;

	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public char getAssignChar() {
		return assignChar;
	}

	public void setAssignChar(char assignChar) {
		this.assignChar = assignChar;
	}

	/**
	 * Switches to entity mode, where no quotes are written and the separator is replaced by an
	 * entity.
	 */
	public void setEscapeSeparatorCharOnly() {
		setEscapeApostrophe((char) 0);
	}

	public char getEscapeApostrophe() {
		return escapeQuote;
	}

	public void setEscapeApostrophe(char escapeApostrophe) {
		this.escapeQuote = escapeApostrophe;
	}

	/**
	 * A null value writes only the escaped key, without the assign char. The separator is written
	 * only when the buffer already holds text; firstIsAdded is not consulted.
	 */
	public CsvBuffer append(String key, String value) {
		appendSep();
		append(buf, key, separator, escapeQuote, escapeCharForQuote, newlineEscape);
		if (value != null) {
			buf.append(assignChar);
			append(buf, value, separator, escapeQuote, escapeCharForQuote, newlineEscape);
		}
		return this;
	}

	/**
	 * Writes the escaped value with no separator before it.
	 */
	public CsvBuffer append(String value) {
		append(buf, value, separator, escapeQuote, escapeCharForQuote, newlineEscape);
		return this;
	}

	public CsvBuffer appendSep() {
		if (buf.length() > 0) {
			buf.append(separator);
		}
		return this;
	}

	/**
	 * The given separator only decides what gets escaped; it is not itself written to the buffer.
	 */
	public CsvBuffer appendWithSep(String value, char separator) {
		append(buf, value, separator, escapeQuote, escapeCharForQuote, newlineEscape);
		return this;
	}

	public CsvBuffer add(String value) {
		if (firstIsAdded || buf.length() > 0) {
			buf.append(separator);
		}
		firstIsAdded = true;
		append(buf, value, separator, escapeQuote, escapeCharForQuote, newlineEscape);
		return this;
	}

	public CsvBuffer add(int value) {
		if (firstIsAdded || buf.length() > 0) {
			buf.append(separator);
		}
		firstIsAdded = true;
		buf.append(value);
		return this;
	}

	public CsvBuffer add(long value) {
		if (firstIsAdded || buf.length() > 0) {
			buf.append(separator);
		}
		firstIsAdded = true;
		buf.append(value);
		return this;
	}

	public CsvBuffer add(boolean value) {
		if (firstIsAdded || buf.length() > 0) {
			buf.append(separator);
		}
		firstIsAdded = true;
		buf.append(value);
		return this;
	}

	public CsvBuffer append(String key, boolean value) {

		return append(key, "" + value);
	}

	public CsvBuffer append(String key, double value) {

		return append(key, "" + value);
	}

	public CsvBuffer append(String key, int value) {

		return append(key, "" + value);
	}

	/**
	 * Writes text unescaped and without a separator, for prebuilt fragments such as a literal
	 * separator.
	 */
	public CsvBuffer appendRaw(String value) {
		buf.append(value);
		return this;
	}

	public CsvBuffer appendRaw(char value) {
		buf.append(value);
		return this;
	}

	/**
	 * Written unescaped and with no separator, unlike add(long).
	 */
	public CsvBuffer append(long value) {
		buf.append(value);
		return this;
	}

	public CsvBuffer append(float value) {
		buf.append("" + value);
		return this;
	}

	public CsvBuffer append(double value) {
		buf.append("" + value);
		return this;
	}

	public CsvBuffer append(boolean value) {
		buf.append(value);
		return this;
	}

	/**
	 * Returns the live builder; writes made through it bypass escaping and firstIsAdded.
	 */
	public StringBuilder getRawBuffer() {
		return buf;
	}

	public int length() {
		return buf.length();
	}

	/**
	 * Clearing firstIsAdded as well means the next add writes no leading separator.
	 */
	public void reset() {
		buf.setLength(0);
		this.firstIsAdded = false;
	}

	public String toString() {

		return buf.toString();
	}

	/**
	 * An unsupported charset name is rethrown as a FennetroRtException with RESOURCE_CONFIGURATION.
	 */
	public byte[] getBytes(String charsetName) throws FennetroRtException {
		try {
			return buf.toString().getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FennetroRtException(ErrorCode.RESOURCE_CONFIGURATION,
					"CsvBuffer.getBytes(" + charsetName + ") fail", e);
		}

	}

	/**
	 * Uses entity mode with the comma separator, so escape("a,b") gives "a&comma;b". The 1.2
	 * factor leaves room for entities, which are longer than the chars they replace.
	 */
	public static String escape(String key) {
		if (key == null || key.length() < 1) {
			return key;
		}
		StringBuilder buf = new StringBuilder((int) (key.length() * 1.2));
		append(buf, key, DEFAULT_SEPARATOR, (char) 0, DEFAULT_ESCAPE_CHAR_FOR_QUOTE, false);
		return buf.toString();
	}

	/**
	 * Appends key to buf, escaped for the given separator; a null key appends nothing.
	 */
	public static void append(StringBuilder buf, String key, char separator, char escapeApostroph,
			char escapeCharForApostroph, boolean newlineEscape) {

		if (key == null) {
			return;
		}

		// Quote mode: a first pass only records whether the separator (or a newline, if enabled)
		// and the quote occur, stopping early once both are found.
		if (escapeApostroph != '\0') {

			int len = key.length();
			boolean containsSep = false;
			boolean containsApostroph = false;
			for (int i = 0; i < len; i++) {
				final char ch = key.charAt(i);
				// A zero escape char stops quotes from being counted, so only separators cause
				// quoting.
				if (ch == escapeApostroph && escapeCharForApostroph != 0) {
					containsApostroph = true;
					if (containsSep) {
						break;
					}
				}
				if (ch == separator || (newlineEscape && ch == '\n')) {
					containsSep = true;
					if (containsApostroph) {
						break;
					}
				}
			}
			// With the defaults, x"y,z holds both a quote and the separator, so it becomes
			// "x\"y,z": a leading quote, the escaped inner quote, then a closing quote.
			if (containsSep || containsApostroph) {
				if (containsSep) {
					// first add leading quote
					buf.append(escapeApostroph);
				}
				if (containsApostroph) {
					// escape each quote not already preceded by the escape char
					char lastChar = 0;
					for (int i = 0; i < len; i++) {
						final char ch = key.charAt(i);
						// A quote already preceded by the escape char is left alone, so a\"b is
						// not escaped twice.
						if (ch == escapeApostroph && lastChar != escapeCharForApostroph) {
							buf.append(escapeCharForApostroph);
						}
						buf.append(ch);
						lastChar = ch;
					}
				} else {
					// only the separator or a newline: quoting is enough
					buf.append(key);
				}
				if (containsSep) {
					// add ending quote
					buf.append(escapeApostroph);
				}
			} else {
				buf.append(key);
			}
		} else {
			// Entity mode: no quotes are written, and each char is copied except those replaced
			// below.
			int len = key.length();
			for (int i = 0; i < len; i++) {
				final char ch = key.charAt(i);
				if (ch == separator) {
					// Only these four separators have entities; any other separator char reaches
					// the switch and is copied unchanged. With separator ';', the input a;b
					// becomes a%3Bb.
					if (separator == ',') {
						buf.append(COMMA);
						continue;
					} else if (separator == ';') {
						buf.append(SEMICOLON);
						continue;
					} else if (separator == ':') {
						buf.append(COLON);
						continue;
					} else if (separator == '\n') {
						buf.append(NL);
						continue;
					}
				}

				switch (ch) {
				case '\n':
					buf.append(NL);
					break;
				case '\r':
					buf.append(CR);
					break;
				case '\0':
					buf.append(NULL);
					break;
				default:
					buf.append(ch);
					break;
				}
			}

		}

	}

	/**
	 * True if match occurs in str at index i. A match that would run past the end of str gives
	 * false.
	 */
	private final static boolean startsWith(String str, char[] match, int i) {
		for (int j = 0; j < match.length; j++) {
			int k = i + j;
			if ((k >= str.length()) || (str.charAt(k) != match[j])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reverses entity mode. Each known entity becomes its char, and i skips the rest of it; the
	 * loop adds the last step. "a&comma;b" gives "a,b". An & or % that starts no known entity is
	 * copied as is. %22 is decoded to a quote as well.
	 */
	public final static String unEscapeCsv(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(s.length() + 2);
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '&' || c == '%') {
				int add = COMMA.length - 1;
				if (startsWith(s, COMMA, i)) {
					buf.append(',');
				} else {
					add = SEMICOLON.length - 1;
					if (startsWith(s, SEMICOLON, i)) {
						buf.append(';');
						add = SEMICOLON.length - 1;
					} else {
						add = COLON.length - 1;
						if (startsWith(s, COLON, i)) {
							buf.append(':');
						} else {
							add = NULL.length - 1;
							if (startsWith(s, NULL, i)) {
								buf.append('\0');
							} else {
								add = NL.length - 1;
								if (startsWith(s, NL, i)) {
									buf.append('\n');
								} else {
									add = CR.length - 1;
									if (startsWith(s, CR, i)) {
										buf.append('\r');
									} else {
										add = QUOTE.length - 1;
										if (startsWith(s, QUOTE, i)) {
											buf.append('\"');
										} else {
											// treat as normal char
											buf.append(c);
											continue;
										}
									}
								}
							}
						}
					}

				}
				i += add;
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Prints $WP+CDMSG=0000,$FW,aKey="a,value",key2="Ha,,llo",aInt=10000. Null values leave out
	 * the assign char, and values holding the comma are quoted.
	 */
	public static void main(String[] args) {
		CsvBuffer csv = new CsvBuffer(256);
		csv.append("$WP+CDMSG=0000", null);
		csv.append("$FW", null);
		csv.appendRaw(",");
		csv.append("aKey");
		csv.append("=");
		csv.append("a,value");
		csv.append("key2", "Ha,,llo");
		csv.append("aInt", 10000);
		String msg = csv.toString();
		System.out.println(msg);
	}

	public char getEscapeCharForQuote() {
		return escapeCharForQuote;
	}

	/**
	 * Setting zero stops quotes from being escaped in quote mode, leaving only separator quoting.
	 */
	public void setEscapeCharForQuote(char escapeCharForQuote) {
		this.escapeCharForQuote = escapeCharForQuote;
	}

	public boolean isNewlineEscape() {
		return newlineEscape;
	}

	/**
	 * Must be called before adding any data.
	 */
	public void setNewlineEscape(boolean newlineEscape) {
		this.newlineEscape = newlineEscape;
	}

}
