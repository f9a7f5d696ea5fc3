/*
 * Holds the texts for one key, one per language plus an optional language-independent entry under
 * the "default" tag, and picks the best text for a requested language. Instances come from parse,
 * which chooses JSON or a semicolon CSV, or from setText and setTextCsv. They are written back
 * through serialize, toCsvList or the "|" form of getTextCsv. Lookups go from the exact language
 * tag, to the tag cut at '-' or '_', to a prefix match, to the default text and finally to any
 * stored text.
 */
package net.fennetro.genui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PoiTranslations(key, texte,Uebersetzungen)
 */
public class PoiConfigTranslations {
	
	public final static String KEY_DEFAULT_TAG = "default";
	
	
	private String key;
	
	private final boolean useSubtree = true;
	
	/**
	 * When true and the default text is the only entry, serialize writes the key with a plain
	 * string instead of a nested object.
	 */
	private boolean trivalForm = true;
	
	/** als ISO String darstellen, [xx[_yy]] ?  */
	private String userLanguage = Locale.getDefault().toString();
	
	/**
	 * Maps a language tag, or the default tag, to its text; as a HashMap its order is not defined,
	 * which decides the order in getTextCsv and which entry the last fallback of getTranslation
	 * picks.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	
	private final static String quote = "\"";
	private final static char separator = ';';
	private final static char assignChar = ':';
	
	private final String langSep = "|";
	private String langAssign = "=";
	
	
	public PoiConfigTranslations(String key) {
		this.key = key; }

	public PoiConfigTranslations(String key, String defaultText) {
		this.key = key;
		// The text goes under the default tag, not under the user language.
		addTranslation(KEY_DEFAULT_TAG, defaultText, true); }

	
	public String getKey() {
		return key; }
	
	public boolean hasText() {
		for (Entry<String, String> entry : map.entrySet()) {
			String text = entry.getValue();
			if (text != null && text.length() > 0)
				return true; }
		
		return false; }
	
	public boolean hasTextDefaultOnly() {
		String defaultText = map.get(KEY_DEFAULT_TAG);
		return map.size() == 1 && defaultText != null; }
	
	public boolean hasTranslation(String lang) {
		return (lookupStrict(lang) != null); }
	

	/**
	 * kann auch null zurueck geben
	 * @param defaultText
	 */
	public String getDefaultText(String defaultText) {
		String text = map.get(KEY_DEFAULT_TAG);
		if (text != null) 
			return text;
		
		return defaultText; }
	
	/**
	 * Writes the default text first, then "lang=text" joined by '|'. A default of "Hi" plus de
	 * "Hallo" gives "Hi|de=Hallo". With no default text, a single language gets a trailing '|',
	 * as in "de=Hallo|". setTextCsv reads this form back.
	 */
	public String getTextCsv() {
		StringBuilder buffer = new StringBuilder();
		String text = getDefaultText("");
		if (text.length() > 0) {
			buffer.append(text); }
		
		for (String lang : map.keySet()) {
			if (lang.equals(KEY_DEFAULT_TAG)) {
				continue; }
			
			if (buffer.length() > 0) {
				buffer.append(langSep); }
			text = map.get(lang);
			buffer.append(lang).append(langAssign).append(text);
		}
		// With no default text and only one language the buffer has no '|', and setTextCsv would
		// then keep the whole "de=Hallo" as default text, so the separator is appended to keep it
		// parsed as a language entry.
		if (getDefaultText("").length() == 0 && buffer.length() > 0 && buffer.indexOf(langSep) < 0) {
			buffer.append(langSep); }
		
		return buffer.toString(); }
	
	public String getText(String defaultText) {
		return getTranslation(defaultText); }
	public String getTranslation(String defaultText) {
		return getTranslation(getUserLanguage(), defaultText); }
	/**
	 * A null language means the user language. Order: strict lookup, then a non-empty default,
	 * then the first entry in map order, then defaultText. A strict hit is returned even when its
	 * text is empty.
	 */
	public String getTranslation(String lang, String defaultText) {
		if (map.size() == 0) {
			return defaultText; }
		if (lang == null) {
			lang = userLanguage;
		} else {
			lang = lang.trim(); }
		
		String text = lookupStrict(lang);
		if (text != null) {
			return text; }
		
		text = map.get(KEY_DEFAULT_TAG);
		if (text != null && text.length() > 0) {
			return text; }
		
		// Cannot throw, since an empty map returned earlier.
		Entry<String,String> tuple = map.entrySet().iterator().next();
		text = tuple.getValue();
		if (text != null && text.length() > 0) {
			return text; }
		
		return defaultText; }

	/**
	 * Returns null on an empty map, a null tag or a tag under two characters. It tries the exact
	 * tag, then the part before '-', then the part before '_', then the first non-default key
	 * starting with what is left. Example: "de_AT" against {default, de=Hallo} misses exactly, is
	 * cut to "de" and returns "Hallo".
	 */
	private String lookupStrict(String lang) {
		if (map.size() == 0) {
			return null; }
		
		if (lang == null) {
			return null; }
		
		lang = lang.trim();
		if (lang.length() < 2) {
			return null; }
	
		String value = map.get(lang);
		if (value != null) {
			return value; }
		int idx;
		idx = lang.indexOf("-");
		if (idx > 0) {
			lang = lang.substring(0, idx);
			value = map.get(lang);
			if (value != null) {
				return value; } }
		// Works on the tag already cut at '-', so the two cuts stack.
		idx = lang.indexOf("_");
		if (idx > 0) {
			lang = lang.substring(0, idx);
			value = map.get(lang);
			if (value != null) {
				return value; } }
		
		for (Entry<String,String> entry : map.entrySet()) {
			String key = entry.getKey();
			// Without this skip a short tag like "de" would match "default" as a prefix.
			if (key.equals(KEY_DEFAULT_TAG)) {
				continue; }
			else if (key.startsWith(lang)) {
				return entry.getValue(); } }
		
		return null; }
		

	/**
	 * A null language counts as present. Unlike lookupStrict, this cuts only at '_' and then needs
	 * an exact key.
	 */
	public boolean hasLanguage(String cl) {
		if (cl == null) {
			return true; }
		cl = cl.trim();
		int idx = cl.indexOf("_");
		if (idx > 0) {
			cl = cl.substring(0, idx); }
			
		return map.containsKey(cl); }

	/**
	 * Returns the live map, so changes to it change this object.
	 */
	public Map<String, String> getTranslations() {
		return map; }
	
	public void setText(String text) {
		addTranslation(null, text, true); }
	
	/**
	 * Splits only when both '|' and '=' occur, so "Hi|de=Hallo" gives default "Hi" and de "Hallo".
	 * A segment without '=' becomes the default text, and the split limit of 2 lets a text contain
	 * '='. Any other input is stored whole as default text. String.split drops the trailing empty
	 * segment of "de=Hallo|".
	 */
	public void setTextCsv(String csv) {
		if (csv.contains(langSep) && csv.contains(langAssign)) {
			String[] segments = csv.split("\\"+langSep);
			for (String segment : segments) {
				String[] langAndText = segment.split(langAssign, 2);
				if (langAndText.length == 1) {
					addTranslation(KEY_DEFAULT_TAG, langAndText[0], true);
				} else {
					addTranslation(langAndText[0], langAndText[1], false); } }
		
		} else {
			addTranslation(null, csv, true); } }
	
	public void addTranslation(String lang, String text) {
		addTranslation(lang, text, false); }
	
	/**
	 * With as_default set the language is ignored and the default entry is written. Otherwise a
	 * null or blank tag falls back to the user language. A null text is stored as "", and a
	 * repeated tag replaces its earlier text.
	 */
	public void addTranslation(String lang, String text, boolean as_default) {
		if (lang == null) {
			lang = getUserLanguage();
		} else {
			lang = lang.trim(); }
		
		if (lang.length() == 0) {
			lang = getUserLanguage(); }
		
		if (text == null) {
			text = ""; }
		
		if (as_default) {
			map.put(KEY_DEFAULT_TAG, text);
		} else {
			map.put(lang, text); } }
	
	/**
	 * Returns null for null or empty input; FennetroConstants.isJson decides whether the JSON or
	 * the CSV parser reads it.
	 */
	public static PoiConfigTranslations parse(String txt) {
		if (txt == null || txt.length() == 0) {
			return null; }
		
		if (FennetroConstants.isJson(txt)) {
			return parseJson(txt); 
		} else  {
			return parseCsv(txt); } }
	
	public String toJsonStr(int indent) {
		JSONObject jo = new JSONObject();
		serialize(jo);
		return jo.toString(indent);
	}


	/**
	 * Writes nothing when no entry has non-empty text. In the trivial form with only a default it
	 * writes key to string; otherwise it writes key to an object holding every entry, empty ones
	 * included.
	 */
	public void serialize(JSONObject jo) {
		if (hasText()) {
			if (trivalForm && hasTextDefaultOnly()) {
				String txt = getText("");
				jo.put(getKey(), txt);
			} else {
				JSONObject map = new JSONObject((Map)this.map);
				for (String lang : map.keySet()) {
					Object value = map.opt(lang);
					if (value != null && value.toString().length() > 0) {
						jo.put(key, map); 
						break; } } } } }
	
	/**
	 * Reads only the first key in the object's key order. A string value becomes default text in
	 * the trivial form; any other value goes through parseJsonObject in the non-trivial form. An
	 * empty object or malformed JSON (stack trace printed) gives null.
	 */
	public static PoiConfigTranslations parseJson(String jstr) {
		PoiConfigTranslations poiTranslations = null;
		if (jstr == null) {
			return null; }
		

		try {
			JSONObject jo = new JSONObject(jstr);
			Iterator<String> keys = jo.keySet().iterator();
			// only the first key is evaluated
			if (keys.hasNext()) {
				String key = keys.next();
				String txt = null;
				
				Object jsonVal = jo.get(key);
				if (jsonVal instanceof String) {
					txt = (String)jsonVal;
					poiTranslations = new PoiConfigTranslations(key);
					poiTranslations.setText(txt);
					poiTranslations.setTrivalForm(true);
					
					return poiTranslations;
					
				} else {					
					// optJSONObject yields null for a value that is not an object, which
					// parseJsonObject ignores and leaves the translations empty.
					JSONObject jo2 = jo.optJSONObject(key);
					poiTranslations = new PoiConfigTranslations(key);
					poiTranslations.parseJsonObject(jo2);
					poiTranslations.setTrivalForm(false);
					
					return poiTranslations;
				}
				
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return poiTranslations;
	}

	/**
	 * A JSONObject replaces all entries through fromMap. Any other value is turned into a string
	 * and, if non-empty, kept as default text.
	 */
	public void parseJsonObject(Object jsObj) {
		if (jsObj == null) {
			return;		
		}
		
		if (jsObj instanceof JSONObject) {
			JSONObject jo = (JSONObject)jsObj;
			fromMap(jo);
			
		} else {
			if (jsObj == null) {
				jsObj = "";
			}
			String text;
			if (jsObj instanceof String) {			
				text = (String)jsObj;
			} else {
				text = jsObj.toString();
			}
			if (text.length() > 0) {
				setText(text); }
			
						
		}
		
	}
	
	/**
	 * Always clears the existing entries first, so null empties the translations; types other than
	 * String or JSONObject also leave them empty.
	 */
	public void fromMap(Object obj) {
		if (obj == null) {
			map.clear();
			return; }
		
		map.clear();
		if (obj instanceof String) {
			map.put(KEY_DEFAULT_TAG, (String)obj);
		} else if (obj instanceof JSONObject) {
			PoiConfig.toMap(map, (JSONObject)obj, 0); } }

	
	/**
	 * Writes the default text as "key" and every other language as "key_lang", with ';' between
	 * pairs and ':' inside them, e.g. key "title" with de "Hallo" gives "title_de:Hallo"; parseCsv
	 * reads this back.
	 */
	public String toCsvList() {
		CsvBuffer csv = new CsvBuffer(256, separator, assignChar);
		csv.setEscapeSeparatorCharOnly();
		return toCsvList(csv); }
	
	public String toCsvList(CsvBuffer csv) {
		for (Entry<String, String> entry : map.entrySet()) {
			String value = entry.getValue();
			// The language tag is appended to the key name, so a null text is skipped rather than
			// written.
			if (value == null) {
				continue; }
			String nu_lang = entry.getKey();
			String nu_key = getKey();
			if (!nu_lang.equals(KEY_DEFAULT_TAG)) {
				nu_key = nu_key + "_" + nu_lang; }
			
			csv.append(nu_key, value); }
		
		return csv.toString(); }
	
	/**
	 * The first property whose name has no '_' gives the key and its default text, and the
	 * properties picked by the "key_" prefix are then added as translations. It returns null if
	 * every name contains '_', so a key that itself contains '_' cannot be read back.
	 */
	public static PoiConfigTranslations parseCsv(String csvStr) {
		String sep = ""+ separator;
		PropertyCollection poiProps = PropertyCollection.parseCSVsimple(csvStr, sep, quote, assignChar, false);
		PoiConfigTranslations poiTranslations = null;
		
		for (PropertyPair prop : poiProps.getPropertyPairArr()) {
			String key = prop.getKey();
			if (!key.contains("_")) {
				poiTranslations = new PoiConfigTranslations(key);
				poiTranslations.setText(prop.getValue());
				break; } }
		
		if (poiTranslations == null) {
			return null; }
		
		poiProps = poiProps.getStartingWith(poiTranslations.getKey() + "_", true);
		if (poiProps.size() > 0) {
			for (PropertyPair trlProp : poiProps.getPropertyPairArr()) {
				poiTranslations.addTranslation(trlProp.getKey(), trlProp.getValue()); } }
		
		return poiTranslations; }

	

	public String getUserLanguage() {
		return userLanguage; }

	public void setLanguage(String lang) {
		this.userLanguage = lang; }
	
	/**
	 * A null locale is ignored. Locale.toString gives tags like "de_AT", which lookupStrict cuts
	 * at '_'.
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			return; }
		this.userLanguage = locale.toString(); }

	public boolean isTrivalForm() {
		return trivalForm; }

	public void setTrivalForm(boolean trivalForm) {
		this.trivalForm = trivalForm; }

	@Override
	public String toString() {
		return map.toString(); }


}
