/*
 * Holds the UI settings of one POI attribute as named entries in one PropertyCollection, which
 * also stores the ui-key, such as "ui.android". Each typed getter reads its entry with a default
 * that applies while the entry is absent. The typed string setters other than setEventJavascript
 * replace null or empty input with that same default, so they never store an empty option. parse,
 * parseCSV and the JSON entry points build an instance by passing each known key through its
 * setter and copying unknown keys as plain strings. toCSV writes the collection back with the same
 * ':' and ';' characters, so its output can be fed to parseCSV again.
 */
package net.fennetro.genui;

import java.util.Iterator;
import java.util.Map;

import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.json.JSONObject;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * The UI configuration of a POI attribute, held as key/value pairs.
 */
public class PoiAttribUiConfig {
	
	/**
	 * The only state. Every accessor, the generic getValue/setValue pair and the CSV output go
	 * through it, and toPropertyCollection hands out this same instance.
	 */
	private PropertyCollection propertyCollection;
	
	public static final int DEFAULT_LABELWIDTH = 0;
	
	/**
	 * Shared by toCSV and parseCSV: ':' joins a key to its value and ';' separates entries.
	 */
	private static char csvAssign = ':';
	private static char csvSep = ';';
	
	/**
	 * The ui-key is stored as an ordinary entry, so it counts in the size that hasData checks and
	 * appears in the CSV output.
	 */
	public PoiAttribUiConfig(String uiKey) {
		this.propertyCollection = new PropertyCollection("net.fennetro.PoiAttribUiConfig", "all");
		this.propertyCollection.put("uiKey", uiKey);
	}
	
	/**
	 * Whether a ui-key is set
	 * @return
	 */
	public boolean hasUiKey() {
		// Uses a null default, so an absent key and a key stored as null both read as not set.
		return this.propertyCollection.getValue("uiKey", (String)null) != null;
	}
	
	/**
	 * The ui-key
	 * @return
	 */
	public String getUiKey() {
		return this.propertyCollection.getValue("uiKey", (String)null);
	}

	/**
	 * The ui-key with dots replaced by underscores
	 * @return "ui_tourWeb" for "ui.tourWeb"
	 */
	public String getUiKeyAsIdentifier() {
		String uiKeyAsIdentifier = getUiKey().replace(".", "_");
		return uiKeyAsIdentifier;
	}

	/**
	 * The ui-prefix of the key
	 * @return
	 */
	public String getUiPrefix() {
		// Constant and independent of the stored key; getUiPostfix does not check that the key
		// starts with it.
		return "ui";
	}
	
	/**
	 * The ui-postfix of the key
	 * @return "tourWeb" for "ui.tourWeb"
	 */
	public String getUiPostfix() {
		// Returns everything after the first dot, so "ui.tour.web" gives "tour.web". A key with no
		// dot, or whose only dot is at index 0, gives "".
		String ret = "";
		String uiKey = getUiKey();
		if (uiKey == null)
			return ret;
		
		int pos1 = uiKey.indexOf(".");
		if (pos1 > 0) {
			ret = uiKey.substring(pos1+1); 
		}
		
		return ret;
	}

	/**
	 * @return
	 * false means, said device can only read the value
	 */
	public boolean isEditable() {
		// Defaults to true when never set, so only an explicit false makes the attribute
		// read-only.
		boolean isEditable = this.propertyCollection.getValue("editable", true);
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.propertyCollection.put("editable", isEditable);
	}
	
	public boolean isMandatory() {
		boolean mandatory = this.propertyCollection.getValue("mandatory", false);
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.propertyCollection.put("mandatory", mandatory);
	}
	
	public boolean isShowHoliday() {
		boolean isShowHoliday = this.propertyCollection.getValue("showHoliday", false);
		return isShowHoliday;
	}
	
	public void setShowHoliday(boolean isShowHoliday) {
		this.propertyCollection.put("showHoliday", isShowHoliday);
	}

	/**
	 * Null or empty input is stored as "timestampMedium", the same value the getters fall back to,
	 * so a read after this setter never yields an empty string.
	 */
	public void setDateTimeFormatModifier(String displayMode) {
		if (displayMode == null || displayMode.length() == 0)
			displayMode = "timestampMedium";
		this.propertyCollection.put("dateTimeFormatModifier", displayMode);
	}

	public String getDateTimeFormatModifier() {
		return getDateTimeFormatModifier("timestampMedium");
	}
	
	/**
	 * The fallback is normalised too, so getDateTimeFormatModifier("") returns "timestampMedium"
	 * when no mode is stored.
	 */
	public String getDateTimeFormatModifier(String defaultVal) {
		if (defaultVal == null || defaultVal.length() == 0)
			defaultVal = "timestampMedium";
		String displayMode = this.propertyCollection.getValue("dateTimeFormatModifier", defaultVal);
		return displayMode;
	}

	/**
	 * Same normalisation as the date-time setter, with "label" as the value that
	 * getListDisplayMode also falls back to.
	 */
	public void setListDisplayMode(String listDisplayMode) {
		if (listDisplayMode == null || listDisplayMode.length() == 0)
			listDisplayMode = "label";
		this.propertyCollection.put("listDisplayMode", listDisplayMode);
	}
	
	public String getListDisplayMode() {
		String listDisplayMode = this.propertyCollection.getValue("listDisplayMode", "label");
		return listDisplayMode;
	}

	public boolean isTextFilterExcludeItems() {
		boolean isTextFilterExcludeItems = this.propertyCollection.getValue("textFilterExcludeItems", true);
		return isTextFilterExcludeItems;
	}
	
	public void setTextFilterExcludeItems(boolean isTextFilterExcludeItems) {
		this.propertyCollection.put("textFilterExcludeItems", isTextFilterExcludeItems);
	}

	/**
	 * The caller picks the default. parse passes -1 here when it computes the fallback for
	 * FennetroConstants.toInteger.
	 */
	public int getViewWidth(int defaultVal) {
		int viewWidth = this.propertyCollection.getValue("viewWidth", defaultVal);
		return viewWidth;
	}

	/**
	 * Only parse stores a width through this method.
	 */
	private void setViewWidth(int viewWidth) {
		this.propertyCollection.put("viewWidth", viewWidth);
	}
	
	public int getViewHeight(int defaultVal) {
		int viewHeight = this.propertyCollection.getValue("viewHeight", defaultVal);
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.propertyCollection.put("viewHeight", viewHeight);
	}
	
	/**
	 * The sorting order of list entries, defaults to "displayed".
	 * @return
	 */
	public String getListSortingOrder() {
		String listSortingOrder = this.propertyCollection.getValue("listSortingOrder", "displayed");
		return listSortingOrder;
	}

	public void setListSortingOrder(String listSortingOrder) {
		if (listSortingOrder == null || listSortingOrder.length() == 0)
			listSortingOrder = "displayed";
		this.propertyCollection.put("listSortingOrder", listSortingOrder);
	}

	public boolean isAcceptFreeInput() {
		return this.propertyCollection.getValue("acceptFreeInput", true);
	}

	public void setAcceptFreeInput(boolean acceptFreeInput) {
		this.propertyCollection.put("acceptFreeInput", acceptFreeInput);
	}

	/**
	 * This getter and setFilterType both map null or empty to "wordStartsWith".
	 */
	public String getFilterType(String defaultVal) {
		if (defaultVal == null || defaultVal.length() == 0)
			defaultVal = "wordStartsWith";
		String filterType = this.propertyCollection.getValue("filterType", defaultVal);
		return filterType;
	}

	public void setFilterType(String filterType) {
		if (filterType == null || filterType.length() == 0)
			filterType = "wordStartsWith";
		this.propertyCollection.put("filterType", filterType);
	}

	/**
	 * When nothing was set, the literal text "on|off" is returned as the mode.
	 */
	public String getFilterMode() {
		String filterMode = this.propertyCollection.getValue("filterMode", "on|off");
		return filterMode;
	}

	public void setFilterMode(String filterMode) {
		if (filterMode == null || filterMode.length() == 0)
			filterMode = "on|off";
		this.propertyCollection.put("filterMode", filterMode);
	}

	public String getEventJavascript() {
		String javaScript = this.propertyCollection.getValue("eventJavaScriptPoiAttrib", "");
		return javaScript;
	}
	
	/**
	 * True exactly when getEventJavascript returns a non-empty script.
	 */
	public boolean hasEventJavascript(String withEventParam) {
		String javaScript = getEventJavascript();
		if (javaScript == null || javaScript.length() <= 0)
			return false;
		return true;
	}

	/**
	 * Unlike the other string setters, null or empty input is ignored rather than replaced, so an
	 * existing script stays in place.
	 */
	public void setEventJavascript(String javaScript) {
		if (javaScript == null || javaScript.length() == 0)
			return;
		// quotation marks \" --> "
		javaScript = ReplaceVariable.replaceAll(javaScript, "\\\\\"", "\"");
		this.propertyCollection.put("eventJavaScriptPoiAttrib", javaScript);
	}
	
	public boolean isVisible() {
		return this.propertyCollection.getValue("visible", true);
	}

	public void setVisible(boolean isVisible) {
		this.propertyCollection.put("visible", isVisible);
	}

	public void setEnabled(boolean isEnable) {
		this.propertyCollection.put("enabled", isEnable);
	}

	public boolean isEnabled() {
		boolean isEnable = this.propertyCollection.getValue("enabled", true);
		return isEnable;
	}
	
	public int getColumnWidth() {
		// The default comes from PoiAttribConfigKeys, not from this class.
		return this.propertyCollection.getValue("columnWidth", PoiAttribConfigKeys.KEY_COLUMNWIDTH_DEFAULT);
	}

	public void setColumnWidth(int width) {
		this.propertyCollection.put("columnWidth", width);
	}

	public int getLabelWidth() {
		return this.propertyCollection.getValue("labelWidth", DEFAULT_LABELWIDTH);
	}

	public void setLabelWidth(int labelWidth) {
		this.propertyCollection.put("labelWidth", labelWidth);
	}

	public boolean isWithQrcCodeScanner() {
		boolean isQrcCodeScanner = this.propertyCollection.getValue("withQrcCodeScanner", false);
		return isQrcCodeScanner;
	}
	
	public void setWithQrcCodeScanner(boolean isQrcCodeScanner) {
		this.propertyCollection.put("withQrcCodeScanner", isQrcCodeScanner);
	}

	public boolean isWithVoiceRecognition() {
		return this.propertyCollection.getValue("withVoiceRecognition", false);
	}
	
	public void setWithVoiceRecognition(boolean isWithVoiceRecognition) {
		this.propertyCollection.put("withVoiceRecognition", isWithVoiceRecognition);
	}

	public boolean isMultiSelectCreatesMultiPois() {
		return this.propertyCollection.getValue("multiSelectCreatesMultiPois", false);
	}
	
	/**
	 * Whether a multi selection creates one POI per selected entry.
	 * @param isMultiPois
	 */
	public void setMultiSelectCreatesMultiPois(boolean isMultiPois) {
		this.propertyCollection.put("multiSelectCreatesMultiPois", isMultiPois);
	}
	
	public boolean isEmbeddedEdit() {
		return this.propertyCollection.getValue("embeddedEdit", false);
	}
	
	public void setEmbeddedEdit(boolean isEmbeddedEdit) {
		this.propertyCollection.put("embeddedEdit", isEmbeddedEdit);
	}

	public boolean isAutoMove() {
		boolean autoMove = this.propertyCollection.getValue("autoMove", false);
		return autoMove;
	}
	
	public void setAutoMove(boolean autoMove) {
		this.propertyCollection.put("autoMove", autoMove);
	}

	public boolean isSingleLine() {
		return this.propertyCollection.getValue("singleLine", false);
	}
	
	/**
	 * If the label and the value should be displayed in a single line
	 * @param singleLine
	 */
	public void setSingleLine(boolean singleLine) {
		this.propertyCollection.put("singleLine", singleLine);
	}
	
	public boolean isCopyAttribFromLastAdded() {
		return this.propertyCollection.getValue("copyAttribFromLastAdded", false);
	}

	public void setCopyAttribFromLastAdded(boolean newVal) {
		this.propertyCollection.put("copyAttribFromLastAdded", newVal);
	}
	
	/**
	 * Generic access for keys with no typed accessor, such as the unknown keys parse copies
	 * through. The typed getters read the same entries.
	 */
	public void setValue(String key, boolean newVal) {
		this.propertyCollection.put(key, newVal);
	}
	
	public void setValue(String key, String newVal) {
		this.propertyCollection.put(key, newVal);
	}
	
	public boolean getValue(String key, boolean defaultVal) {
		return this.propertyCollection.getValue(key, defaultVal);
	}
	
	public String getValue(String key, String defaultVal) {
		return this.propertyCollection.getValue(key, defaultVal);
	}

	public String toCSV() {
		final StringBuilder sb = new StringBuilder(2048);
		toCSV(sb);
		return sb.toString();
	}

	/**
	 * Appends the live collection, uiKey entry included, to the caller's builder, using the ';'
	 * and ':' characters above.
	 */
	public void toCSV(StringBuilder sb) {
		PropertyCollection props = toPropertyCollection();
		props.toCSVsimple(sb, false, csvSep, csvAssign, true);
	}

	/**
	 * Returns the backing collection itself, so changes made through it change this configuration.
	 */
	public PropertyCollection toPropertyCollection() {
		return this.propertyCollection;
	}

	public static PoiAttribUiConfig parseCSV(String content) {
		// Splits on ';' and ':' with '"' as the quote character, then hands the map to parse.
		Map<String, String> config = StringPairTokenizer.CSVToMap(content, csvSep, '"', csvAssign, true, true);
		return parse(config);
	}

	/**
	 * Parse the given config.<p />
	 * Known keys are removed from the given map, the remaining ones are copied unchanged.
	 * @param config The definition of the poiAttrib, it needs to contain the uiKey
	 * @return the parsed configuration, or null if the uiKey is missing
	 */
	public static PoiAttribUiConfig parse(Map<String, String> config) {
		// Checked first: without a non-empty uiKey nothing else is read and the map is left
		// unchanged.
		String uiKey = config.get("uiKey");
		if (uiKey == null || uiKey.length() < 1) {
			return null;
		}
		PoiAttribUiConfig ret = new PoiAttribUiConfig(uiKey);
		// Each known key follows one pattern: read the text, convert it with a fallback, store it
		// through the setter, and remove it from the map so the copy loop at the end skips it.
		// Because ret is new, fallbacks taken from its getters are the class defaults, so
		// "editable" is converted with true as the fallback.
		if (config.containsKey("editable")) {
			String val = config.get("editable");
			ret.setEditable(FennetroConstants.toBooleanRelaxed(val, ret.isEditable()));
			config.remove("editable");
		}
		if (config.containsKey("mandatory")) {
			String val = config.get("mandatory");
			ret.setMandatory(FennetroConstants.toBooleanRelaxed(val, ret.isMandatory()));
			config.remove("mandatory");
		}
		if (config.containsKey("showHoliday")) {
			String val = config.get("showHoliday");
			ret.setShowHoliday(FennetroConstants.toBooleanRelaxed(val, ret.isShowHoliday()));
			config.remove("showHoliday");
		}
		// String options go through their setters, so "dateTimeFormatModifier:" with an empty
		// value is stored as "timestampMedium".
		if (config.containsKey("dateTimeFormatModifier")) {
			String displayMode = config.get("dateTimeFormatModifier");
			ret.setDateTimeFormatModifier(displayMode);
			config.remove("dateTimeFormatModifier");
		}
		if (config.containsKey("listDisplayMode")) {
			String listDisplayMode = config.get("listDisplayMode");
			ret.setListDisplayMode(listDisplayMode);
			config.remove("listDisplayMode");
		}
		if (config.containsKey("textFilterExcludeItems")) {
			String val = config.get("textFilterExcludeItems");
			ret.setTextFilterExcludeItems(FennetroConstants.toBooleanRelaxed(val, ret.isTextFilterExcludeItems()));
			config.remove("textFilterExcludeItems");
		}
		// ret is new, so getViewWidth(-1) yields -1, and that is the fallback handed to toInteger.
		if (config.containsKey("viewWidth")) {
			String viewWidth = config.get("viewWidth");
			ret.setViewWidth(FennetroConstants.toInteger(viewWidth, ret.getViewWidth(-1)));
			config.remove("viewWidth");
		}
		if (config.containsKey("viewHeight")) {
			String viewHeight = config.get("viewHeight");
			ret.setViewHeight(FennetroConstants.toInteger(viewHeight, ret.getViewHeight(-1)));
			config.remove("viewHeight");
		}
		if (config.containsKey("listSortingOrder")) {
			String listSortingOrder = config.get("listSortingOrder");
			ret.setListSortingOrder(listSortingOrder);
			config.remove("listSortingOrder");
		}
		if (config.containsKey("filterType")) {
			String filterType = config.get("filterType");
			ret.setFilterType(filterType);
			config.remove("filterType");
		}
		if (config.containsKey("filterMode")) {
			String filterMode = config.get("filterMode");
			ret.setFilterMode(filterMode);
			config.remove("filterMode");
		}
		if (config.containsKey("eventJavaScriptPoiAttrib")) {
			String javaScript = config.get("eventJavaScriptPoiAttrib");
			ret.setEventJavascript(javaScript);
			config.remove("eventJavaScriptPoiAttrib");
		}
		if (config.containsKey("visible")) {
			String isVisible = config.get("visible");
			ret.setVisible(FennetroConstants.toBooleanRelaxed(isVisible, ret.isVisible()));
			config.remove("visible");
		}
		// The literal fallbacks from here on equal the getters' defaults, so the result is the
		// same as reading them from ret.
		if (config.containsKey("enabled")) {
			String isEnable = config.get("enabled");
			ret.setEnabled(FennetroConstants.toBooleanRelaxed(isEnable, true));
			config.remove("enabled");
		}
		if (config.containsKey("singleLine")) {
			String newVal = config.get("singleLine");
			ret.setSingleLine(FennetroConstants.toBooleanRelaxed(newVal, false));
			config.remove("singleLine");
		}
		if (config.containsKey("labelWidth")) {
			String labelWidth = config.get("labelWidth");
			ret.setLabelWidth(FennetroConstants.toInteger(labelWidth, DEFAULT_LABELWIDTH));
			config.remove("labelWidth");
		}
		if (config.containsKey("copyAttribFromLastAdded")) {
			ret.setCopyAttribFromLastAdded(FennetroConstants.toBooleanRelaxed(config.get("copyAttribFromLastAdded"), false));
			config.remove("copyAttribFromLastAdded");
		}
		if (config.containsKey("embeddedEdit")) {
			String isEmbeddedEdit = config.get("embeddedEdit");
			ret.setEmbeddedEdit(FennetroConstants.toBooleanRelaxed(isEmbeddedEdit, false));
			config.remove("embeddedEdit");
		}
		if (config.containsKey("autoMove")) {
			String autoMove = config.get("autoMove");
			ret.setAutoMove(FennetroConstants.toBooleanRelaxed(autoMove, false));
			config.remove("autoMove");
		}
		if (config.containsKey("multiSelectCreatesMultiPois")) {
			String multiSelectCreatesMultiPois = config.get("multiSelectCreatesMultiPois");
			ret.setMultiSelectCreatesMultiPois(FennetroConstants.toBooleanRelaxed(multiSelectCreatesMultiPois, ret.isMultiSelectCreatesMultiPois()));
			config.remove("multiSelectCreatesMultiPois");
		}
		if (config.containsKey("columnWidth")) {
			String columnWidth = config.get("columnWidth");
			ret.setColumnWidth(FennetroConstants.toInteger(columnWidth, ret.getColumnWidth()));
			config.remove("columnWidth");
		}
		if (config.containsKey("withQrcCodeScanner")) {
			String isWithQrcCodeScanner = config.get("withQrcCodeScanner");
			ret.setWithQrcCodeScanner(FennetroConstants.toBooleanRelaxed(isWithQrcCodeScanner, ret.isWithQrcCodeScanner()));
			config.remove("withQrcCodeScanner");
		}
		if (config.containsKey("withVoiceRecognition")) {
			String withVoiceRecognition = config.get("withVoiceRecognition");
			ret.setWithVoiceRecognition(FennetroConstants.toBooleanRelaxed(withVoiceRecognition, ret.isWithVoiceRecognition()));
			config.remove("withVoiceRecognition");
		}
		if (config.containsKey("displayPhonenumberLauncher")) {
			String isDisplayPhonenumberLauncher = config.get("displayPhonenumberLauncher");
			ret.setDisplayPhonenumberLauncher(FennetroConstants.toBooleanRelaxed(isDisplayPhonenumberLauncher, ret.isDisplayPhonenumberLauncher()));
			config.remove("displayPhonenumberLauncher");
		}
		if (config.containsKey("displaySmsLauncher")) {
			String isDisplaySmsLauncher = config.get("displaySmsLauncher");
			ret.setDisplaySmsLauncher(FennetroConstants.toBooleanRelaxed(isDisplaySmsLauncher, ret.isDisplaySmsLauncher()));
			config.remove("displaySmsLauncher");
		}
		if (config.containsKey("displayEmailLauncher")) {
			String isDisplayEmailLauncher = config.get("displayEmailLauncher");
			ret.setDisplayEmailLauncher(FennetroConstants.toBooleanRelaxed(isDisplayEmailLauncher, ret.isDisplayEmailLauncher()));
			config.remove("displayEmailLauncher");
		}
		if (config.containsKey("acceptFreeInput")) {
			String isAcceptFreeInput = config.get("acceptFreeInput");
			ret.setAcceptFreeInput(FennetroConstants.toBooleanRelaxed(isAcceptFreeInput, ret.isAcceptFreeInput()));
			config.remove("acceptFreeInput");
		}
		// Each key left over is stored as a string under its own name. uiKey is skipped because it
		// is never removed from the map and the constructor already set it. For example,
		// "uiKey:ui.android;color:red" yields the entries uiKey and color, and color can then be
		// read through getValue("color", default).
		Iterator<String> iter = config.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals("uiKey")) continue;
			ret.propertyCollection.put(key, config.get(key));
		}
		return ret;
	}
	
	public static PoiAttribUiConfig parseFromJsonObjectStr(String jsonObjUiConfig) {
		// The org.json constructor throws JSONException for text that is not a JSON object, and
		// that exception is not caught here.
		JSONObject poiUiConfig = new JSONObject(jsonObjUiConfig);
		return parseFromJsonObject(poiUiConfig);
	}
	
	/**
	 * Null yields null. Otherwise the object is flattened by PoiConfig.toMap and parsed like any
	 * other map, so it also needs a uiKey.
	 */
	public static PoiAttribUiConfig parseFromJsonObject(JSONObject jsonObjUiConfig) {
		if (jsonObjUiConfig == null)
			return null;
		Map<String, String> uiConfig = PoiConfig.toMap(jsonObjUiConfig, 0);
		return PoiAttribUiConfig.parse(uiConfig);
	}

	public void setDisplayPhonenumberLauncher(boolean isDisplayPhonenumberLauncher) {
		this.propertyCollection.put("displayPhonenumberLauncher", isDisplayPhonenumberLauncher);
	}
	
	public boolean isDisplayPhonenumberLauncher() {
		return this.propertyCollection.getValue("displayPhonenumberLauncher", false);
	}

	public void setDisplaySmsLauncher(boolean isDisplaySmsLauncher) {
		this.propertyCollection.put("displaySmsLauncher", isDisplaySmsLauncher);
	}
	public boolean isDisplaySmsLauncher() {
		return this.propertyCollection.getValue("displaySmsLauncher", false);
	}
	
	public void setDisplayEmailLauncher(boolean isDisplayEmailLauncher) {
		this.propertyCollection.put("displayEmailLauncher", isDisplayEmailLauncher);
	}
	
	public boolean isDisplayEmailLauncher() {
		return this.propertyCollection.getValue("displayEmailLauncher", false);
	}
	
	/**
	 * Counts stored entries, and setters store even a value equal to the default. A config parsed
	 * from "uiKey:ui.android" alone has one entry and returns false; adding "editable:true" makes
	 * two entries and returns true. With no ui-key set, any stored entry counts as data.
	 */
	public boolean hasData() {
		if (this.propertyCollection.size() == 0) return false;
		if (!hasUiKey()) {
			return true;
		}
		if (this.propertyCollection.size() == 1) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		return toCSV();
	}
	
	/**
	 * Round-trip demo: parses a sample CSV and prints toCSV of the result.
	 */
	public static void main(String args[]) {
		PoiAttribUiConfig cfg = PoiAttribUiConfig.parseCSV("uiKey:ui.android;editable:true;listDisplayMode:label;singleLine:false");
		String tmp = cfg.toCSV();
		System.out.println(tmp);
	}
 
}
