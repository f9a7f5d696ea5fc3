/*
 * Collects reverse-geocoding options in two sorted maps. opt_options holds settings that typed
 * getters read back with defaults, and urlParams is handed out whole by getUrlParams. Setters skip
 * null or out-of-range values, so the getters then fall back to defaults: a timeout of 5000 ms,
 * maxDist 350, maxResults 1, country code "en" and no separate thread.
 */
package net.fennetro.geocoding;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.util.FennetroConstants;

public class ReverseOptions {

	/**
	 * TreeMap keeps keys sorted, so toString lists them in a stable order.
	 */
	final Map<String, String> opt_options = new TreeMap<String, String>();
	final Map<String, String> urlParams = new TreeMap<String, String>();

	public ReverseOptions() {
		// Nothing
	}
	public ReverseOptions(String cc, int timeout, Boolean isolatedThread) {
		// A null or empty cc leaves countryCode unset, and getCountryCode then returns "en".
		if (cc != null && cc.length() > 0)
			opt_options.put("countryCode", cc);
		setTimeoutMillis(timeout);
		setSeparateThread(isolatedThread);
	}
	public ReverseOptions(String cc, int timeout) {
		this(cc, timeout, null);
	}

	public void setSeparateThread(Boolean isolatedThread) {
		// The value is stored as the text "true" or "false" and parsed back by toBooleanRelaxed. A
		// null leaves any earlier setting in place.
		if (isolatedThread != null)
			opt_options.put("separateThread", "" + isolatedThread);
	}

	/** Values of 500 milliseconds or less are ignored */
	public void setTimeoutMillis(int milliseconds) {
		if (milliseconds > 500)
			opt_options.put("timeoutMillis", "" + milliseconds);
	}

	public String getAccessToken() { return opt_options.get("access_token"); }
	/**
	 * This is true for any non-null token, including "".
	 */
	public boolean hasAccessKey() { return getAccessToken() != null; }

	public String put(String key, String value) {
		return opt_options.put(key, value);
	}
	/**
	 * The default is returned both when the key is absent and when it was put with a null value.
	 */
	public String get(String key, String defaultValue) {
		if (opt_options.containsKey(key)) {
			final String ret = opt_options.get(key);
			if (ret != null)
				return ret;
		}
		return defaultValue;
	}
	public Set<String> keySet() {
		return opt_options.keySet();
	}

	public Map<String, String> getUrlParams() {
		return urlParams;
	}

	public void putUrlParam(String key, String value) {
		urlParams.put(key, value);
	}

	/**
	 * maxDist and maxResults go into urlParams, but the two filter strings go into opt_options.
	 * Values of zero or below are not stored, so the defaults of 350 and 1 apply.
	 */
	public void putSib(int maxDist, int maxResults, String includedKostentraeger, String excludedKostentraeger) {
		if (maxDist > 0)
			urlParams.put("maxDist", "" + maxDist);
		if (maxResults > 0)
			urlParams.put("maxResults", "" + maxResults);
		if (includedKostentraeger != null)
			put("includedKostentraeger", includedKostentraeger);
		if (excludedKostentraeger != null)
			put("excludedKostentraeger", excludedKostentraeger);
	}

	public boolean hasIncludedKostentraeger() {
		return opt_options.containsKey("includedKostentraeger");
	}

	public boolean hasExcludedKostentraeger() {
		return opt_options.containsKey("excludedKostentraeger");
	}

	public boolean hasFilterKostentraeger() {
		return hasIncludedKostentraeger() || hasExcludedKostentraeger();
	}

	/** Returns true if the code is included */
	public boolean isIncludedKostentraeger(String code) {
		// The match is a substring test on the stored text: with "12,34" stored, both "12" and "2"
		// return true.
		if (code == null || code.length() == 0) return false;
		final String token = get("includedKostentraeger", null);
		if (token == null || token.length() == 0) return false;
		return token.contains(code);
	}

	/** Returns true if the code is excluded */
	public boolean isExcludedKostentraeger(String code) {
		// This uses the same substring test as isIncludedKostentraeger, but against the excluded
		// list.
		if (code == null || code.length() == 0) return false;
		final String token = get("excludedKostentraeger", null);
		if (token == null || token.length() == 0) return false;
		return token.contains(code);
	}

	public int getMaxDist() {
		return FennetroConstants.toInteger(urlParams.get("maxDist"), 350);
	}

	public int getMaxResults() {
		return FennetroConstants.toInteger(urlParams.get("maxResults"), 1);
	}

	public boolean isSeparateThread() {
		return FennetroConstants.toBooleanRelaxed(opt_options.get("separateThread"), false);
	}

	public int getTimeoutMillis() {
		return FennetroConstants.toInteger(opt_options.get("timeoutMillis"), 5000);
	}

	public String getCountryCode() {
		return get("countryCode", "en");
	}

	public String getCountryCodeFixed() {
		// The country code, or its default "en", is handed to GeocodingHelper.fixCountryCode with
		// "en" as the second argument.
		return GeocodingHelper.fixCountryCode(getCountryCode(), "en");
	}

	public String getCompanyToken() {
		return get("companyToken", "");
	}

	public boolean hasCompanyToken() {
		// Both a missing key and a null value fall back to "", so either one counts as no token.
		return getCompanyToken().length() > 0;
	}

	public void setCompanyToken(String companyToken) {
		put("companyToken", companyToken);
	}

	public void setAccessToken(String accessToken) {
		put("access_token", accessToken);
	}

	@Override
	public String toString() {
		return urlParams.toString() + " -- " + opt_options.toString();
	}

}
