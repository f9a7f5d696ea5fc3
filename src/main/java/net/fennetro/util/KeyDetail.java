/*
 * Holds one key's name, translation id and default short label and description, and resolves
 * translated text by asking the owning KeyDefiner's Translations, passing the default along.
 * Without an owner or Translations, the defaults are returned unchanged.
 */
package net.fennetro.util;

import java.util.Locale;

/**
 * Descriptive of one key, per key's context 
 */
public class KeyDetail {
	private KeyDefiner keyDefiner;
	private String keyName;
	private String keyLangId;
	private String shortLabelDefault;
	private String descriptionDefault;
	
	/**
	 * @param keyName  Key's unique name (unique within its own context / business domain / application)
	 * @param keyLangId Language key to be used mainly in context of translation entry 
	 */
	public KeyDetail(KeyDefiner keyDefiner, String keyName, String keyLangId, String shortLabelDefault, String descriptionDefault) {
		// keyDefiner may be null; getTranslations then yields null and every getter falls back to
		// the defaults.
		this.keyDefiner = keyDefiner;
		this.keyName = keyName;
		this.keyLangId = keyLangId;
		this.shortLabelDefault = shortLabelDefault;
		this.descriptionDefault = descriptionDefault;
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * Changing the name here does not re-key the entry in the KeyDefiner map, which stays under
	 * the old name.
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyLangId() {
		return keyLangId;
	}

	public void setKeyLangId(String keyLangId) {
		this.keyLangId = keyLangId;
	}

	public String getDescriptionDefault() {
		return descriptionDefault;
	}
	
	public void setDescriptionDefault(String descriptionDefault) {
		this.descriptionDefault = descriptionDefault;
	}

	public String getDescription(String lang) {
		Translations t = getTranslations();
		if (t == null) return getDescriptionDefault();
		// The lookup uses keyLangId, e.g. "KeyDefiner.alarm", not keyName, and hands the default
		// to Translations.
		return t.getTranslation(lang, keyLangId, getDescriptionDefault());
	}

	public String getDescription(Locale locale) {
		Translations t = getTranslations();
		if (t == null) return getDescriptionDefault();
		return t.getTranslation(locale, keyLangId, getDescriptionDefault());
	}
	
	/**
	 * Resolved through the owner on each call rather than stored in this object.
	 */
	public Translations getTranslations() {
		return keyDefiner != null ? keyDefiner.getTranslations() : null;
	}

	public String getShortLabelDefault() {
		return shortLabelDefault;
	}

	public void setShortLabelDefault(String shortLabelDefault) {
		this.shortLabelDefault = shortLabelDefault;
	}
	
	public String getShortLabel(String lang) {
		Translations t = getTranslations();
		if (t == null) return getShortLabelDefault();
		// Short label and description use the same keyLangId, so one translation id serves both,
		// differing only in the default passed.
		return t.getTranslation(lang, keyLangId, getShortLabelDefault());
	}

	public String getShortLabel(Locale locale) {
		Translations t = getTranslations();
		if (t == null) return getShortLabelDefault();
		return t.getTranslation(locale, keyLangId, getShortLabelDefault());
	}
	
}
