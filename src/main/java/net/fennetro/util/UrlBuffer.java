/*
 * Builds a URL in a StringBuilder through chained calls that return this. appendHost, appendPath
 * and appendRaw write raw text, while key/value calls URL-encode their parts. Before each
 * parameter, appendSep inserts '?' for the first one and the separator between later ones.
 */
package net.fennetro.util;

import java.net.URLEncoder;

/**
 * Example to create a URL input buffer.
 * <p>
 * Example usage:
 * 
 * <pre>
 * UrlBuffer buf = new UrlBuffer(256);
 *    buf
 *    .appendHost("https://www.zenviVex.org")
 *    .append("akey", "aValue");
 * String tmp = buf.toString();
 * </pre>
 */
public final class UrlBuffer {

	public static final char DEFAULT_SEPARATOR = '&';
	public static final char DEFAULT_ASSIGN_CHAR = '=';
	private char separator = DEFAULT_SEPARATOR;
	private char assignChar = DEFAULT_ASSIGN_CHAR;
	private StringBuilder buf;
	/**
	 * Holds the buffer length right after a parameter whose value was empty, so appendSep can tell
	 * that trailing '=' from one written some other way; -1 means there is none.
	 */
	private int emptyValueEnd = -1;

	public UrlBuffer(int size) {
		super();
		this.buf = new StringBuilder(size);
	}

	public UrlBuffer append(String key, boolean val) {
		return append(key, "" + val);
	}

	public UrlBuffer append(String key, double val) {
		return append(key, "" + val);
	}
	
	public UrlBuffer append(String key, String val) {
		appendSep();
		append(this.buf, key);
		// A null value writes the key alone, with no assign character.
		if (val != null) {
			this.buf.append(this.assignChar);
			append(this.buf, val);
			if (val.length() == 0)
				this.emptyValueEnd = this.buf.length();
		}
		return this;
	}

	public UrlBuffer appendSep() {
		// Nothing is added to an empty buffer or after a trailing '?'. The first parameter gets
		// '?'. Later ones get the separator, unless the buffer already ends with it or with a '='
		// that is not an empty value's. So append("a", "") then append("b", "1") gives "?a=&b=1".
		if (this.buf.length() > 0 && this.buf.charAt(this.buf.length() - 1) != '?') {
			int ret = this.buf.indexOf("?");
			if (ret == -1)
				this.buf.append('?');
			else {
				if (this.buf.charAt(this.buf.length() - 1) != this.separator &&
					(this.buf.charAt(this.buf.length() - 1) != this.assignChar ||
					 this.buf.length() == this.emptyValueEnd))
					this.buf.append(this.separator);
			}
		}
		return this;
	}

	public UrlBuffer add(String val) {
		appendSep();
		append(this.buf, val);
		return this;
	}

	public UrlBuffer add(int val) {
		appendSep();
		this.buf.append(val);
		return this;
	}
	
	public UrlBuffer add(long val) {
		appendSep();
		this.buf.append(val);
		return this;
	}
	
	public UrlBuffer add(boolean val) {
		appendSep();
		this.buf.append(val);
		return this;
	}
	
	public UrlBuffer append(String key, int val) {
		return append(key, "" + val);
	}

	public UrlBuffer appendHost(String host) {
		if (host != null) {
			String tmp = host.toLowerCase();
			// The scheme check ignores case. A trailing '?' is dropped and a trailing '/' is
			// ensured, so a later parameter starts with "/?".
			if (!tmp.startsWith("http://") && !tmp.startsWith("https://")) {
				host = "https://" + host;
			}
			if (host.endsWith("?")) {
				host = host.substring(0, host.length() - 1);
			}
			appendRaw(host);
			if (!host.endsWith("/")) {
				appendRaw("/");
			}
		}
		return this;
	}

	public UrlBuffer appendPath(String path) {
		if (path == null || path.length() == 0)
			return this;
		if (!path.startsWith("/")) {
			if (buf.charAt(buf.length() - 1) != '/') {
				this.buf.append('/');
			}
		}
		return appendRaw(path);
	}

	public UrlBuffer appendRaw(String str) {
		if (str == null)
			return this;
		this.buf.append(str);
		return this;
	}

	public UrlBuffer appendRaw(char c) {
		this.buf.append(c);
		return this;
	}

	public boolean containsParamKey(String key) {
		if (key == null || key.length() == 0)
			return false;
		if (this.buf == null || this.buf.length() < key.length())
			return false;
		// Plain substring search over the whole buffer, host and path included, not just over
		// parameter names.
		int idx = this.buf.indexOf(key);
		return (idx >= 0);
	}

	public StringBuilder getRawBuffer() {
		return buf;
	}
	
	public int length() {
		return buf.length();
	}
	
	public void reset() {
		this.buf.setLength(0);
		// Clearing emptyValueEnd keeps a stale position from steering appendSep after the buffer
		// is reused.
		this.emptyValueEnd = -1;
	}

	public String toString() {
		return buf.toString();
	}

	public static void append(StringBuilder buf, String val) {
		if (val == null)
			return;
		// URLEncoder uses form encoding, so a space becomes '+'.
		buf.append(URLEncoder.encode(val));
	}

	/**
	 * Invoke: java net.fennetro.util.UrlBuffer
	 */
	public static void main(String[] args) {
		UrlBuffer buf = new UrlBuffer(256);
		buf
			.appendHost("https://www.zenviVex.org")
			.append("akey", "aValue");
		      buf.append("akey2", "aValue2");
		String tmp = buf.toString();
		// Prints the host followed by "/?akey=aValue&akey2=aValue2".
		System.out.println(tmp);
	}

}
