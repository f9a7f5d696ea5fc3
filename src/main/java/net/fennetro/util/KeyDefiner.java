/*
 * Keeps a registry from key names to KeyDetail entries with default labels and descriptions,
 * filled by initialize, and answers label and description lookups for a language or Locale through
 * the shared Translations. Any lookup for an unregistered key returns the key name itself.
 */
package net.fennetro.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Defines JSON keys and helper methods to describe them
 */
public class KeyDefiner {
	private Map<String, KeyDetail> keyDetailMap = new HashMap<String, KeyDetail>();
	private Translations translations;
	
	public KeyDefiner(Translations translations) {
		this.translations = translations;
	}

	/**
	 * Must run before lookups; until then every getter returns the key name and getAllKeys is
	 * empty.
	 */
	public void initialize() {
		addKeyDetail("alarm", "Alarm Type");
		addKeyDetail(GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M, "Height [m]", "Height above sea level in meters");
	}
	
	private void addKeyDetail(String keyName, String shortLabelDefault) {
		// The description defaults to the short label, so "alarm" gets "Alarm Type" for both.
		addKeyDetail(keyName, shortLabelDefault, shortLabelDefault);
	}

	private void addKeyDetail(String keyName, String shortLabelDefault, String descDefault) {
		// The translation id prefixes the key, e.g. "alarm" becomes "KeyDefiner.alarm".
		String id = "KeyDefiner." + keyName;
		KeyDetail detail  = new KeyDetail(this, keyName, id, shortLabelDefault, descDefault);
		keyDetailMap.put(keyName, detail);
	}
	
	public KeyDetail getKeyDetail(String keyName) {
		return keyDetailMap.get(keyName); 
	}
	
	public String getDescription(String lang, String keyName) {
		KeyDetail detail = getKeyDetail(keyName);
		if (detail == null) return keyName;
		return detail.getDescription(lang);
	}
	
	public String getDescription(Locale locale, String keyName) {
		KeyDetail detail = getKeyDetail(keyName);
		if (detail == null) return keyName;
		return detail.getDescription(locale);
	}
	
	public String getShortLabel(String lang, String keyName) {
		KeyDetail detail = getKeyDetail(keyName);
		if (detail == null) return keyName;
		return detail.getShortLabel(lang);
	}
	
	public String getShortLabel(Locale locale, String keyName) {
		KeyDetail detail = getKeyDetail(keyName);
		if (detail == null) return keyName;
		return detail.getShortLabel(locale);
	}
	
	public Translations getTranslations() {
		return translations;
	}

	/**
	 * Taken from a HashMap, so the keys come in no defined order.
	 */
	public String[] getAllKeys() {
		return keyDetailMap.keySet().toArray(new String[keyDetailMap.size()]);
	}
}
