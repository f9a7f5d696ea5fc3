/*
 * Mutable settings passed along with the replacement beans to steer how they read and render
 * values. They cover the list separator and keys-versus-labels output, namespace prefixing,
 * JavaScript-style numbers, locale, zero-padding for sorting, and behavior on missing values.
 * Beans built from one another hold the same instance, so a setter call is seen by all of them;
 * the list bean's getLabel relies on this by setting and then restoring the locale. Every flag
 * starts false and every string starts null, except throwException, which starts true.
 */
package net.fennetro.poireplacevariable;

public class PoiReplaceOptions {
	private String escapeToken;

	private boolean returnListKeysByDefault;

	private String usingNamespace; // Example: GpsData eg. speed -> GpsData.speed
	private boolean allowRecursive;
	private boolean onNotFoundKeepBraces;
	private boolean convertToJavascript;
	private String localeId;
	private boolean numericSortingCheck;
	private String separator;

	private boolean throwException = true;

	private String returnValueOnMissing;


	public PoiReplaceOptions() {
	}

	/**
	 * Sets only these two flags; everything else keeps its default.
	 */
	public PoiReplaceOptions(boolean numericSortingCheck, boolean returnListKeysByDefault) {
		this.numericSortingCheck = numericSortingCheck;
		this.returnListKeysByDefault = returnListKeysByDefault;
	}

	/**
	 * An empty separator counts as none, so the list bean falls back to the attribute's configured
	 * list separator.
	 */
	public boolean hasSeparator() {
		return ((separator != null) && (separator.length() > 0));
	}

	public String getSeparator() {
		return separator;
	}

	/**
	 * The list bean hands this to String.split as a regular expression, so characters such as "|"
	 * or "." need escaping.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public boolean isNumericSortingCheck() {
		return numericSortingCheck;
	}

	public PoiReplaceOptions setNumericSortingCheck(boolean numericSortingCheck) {
		this.numericSortingCheck = numericSortingCheck;
		return this;
	}

	public boolean isReturnListKeysByDefault() {
		return returnListKeysByDefault;
	}

	public boolean isOnNotFoundKeepBraces() {
		return onNotFoundKeepBraces;
	}

	public void setOnNotFoundKeepBraces(boolean onNotFoundKeepBraces) {
		this.onNotFoundKeepBraces = onNotFoundKeepBraces;
	}

	public String getUsingNamespace() {
		return usingNamespace;
	}

	public boolean hasUsingNamespace() {
		return (usingNamespace != null && usingNamespace.length() > 0);
	}

	public void setUsingNamespace(String usingNamespace) {
		this.usingNamespace = usingNamespace;
	}

	/**
	 * Namespace "GpsData" and rest "speed" give "GpsData.speed", and "GpsData." gives the same.
	 * Without a namespace, rest is returned unchanged.
	 */
	public String getUsingNamespaceAppend(String rest) {
		if (!hasUsingNamespace()) {
			return rest;
		}
		String result = getUsingNamespace();
		// Auto-append "." if needed to the namespace
		if (!result.endsWith(".")) {
			result += ".";
		}
		return result + rest;
	}

	public boolean isAllowRecursive() {
		return allowRecursive;
	}

	public void setAllowRecursive(boolean allowRecursive) {
		this.allowRecursive = allowRecursive;
	}

	public boolean isConvertToJavascript() {
		return convertToJavascript;
	}

	public void setConvertToJavascript(boolean convertToJavascript) {
		this.convertToJavascript = convertToJavascript;
	}

	public String getEscapeToken() {
		return escapeToken;
	}

	public void setEscapeToken(String escapeToken) {
		this.escapeToken = escapeToken;
	}

	public boolean hasLocaleId() {
		return (localeId != null && localeId.length() > 0);
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	@Override
	public String toString() {
		String result = "";
		result += "usingNamespace=" + usingNamespace;
		result += " allowRecursive=" + allowRecursive;
		result += " convertToJavascript=" + convertToJavascript;
		result += " escapeToken=" + escapeToken;
		return result;
	}

	public String getReturnValueOnMissing() {
		return returnValueOnMissing;
	}

	public void setReturnValueOnMissing(String returnValueOnMissing) {
		this.returnValueOnMissing = returnValueOnMissing;
	}

	public boolean isThrowException() {
		return throwException;
	}

	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}
}
