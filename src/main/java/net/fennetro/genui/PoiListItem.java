/*
 * Holds one selection-list entry: a key plus an optional label, icon URL, filter, info text,
 * foreign key, sort index and a listsync visibility flag, and converts it to and from three text
 * forms. Labels and info live in PoiConfigTranslations holders so each can carry per-locale texts,
 * while the other attributes are plain fields. parse and parseLegacy choose JSON, XML or
 * colon-separated CSV by inspecting the input, and toCsvList, toXml and toJsonObj write the
 * matching forms, skipping attributes that are unset. Typed readings of the key are computed
 * lazily and cached, and setKey, the only writer of the key, clears those caches so they follow
 * the current key.
 */
package net.fennetro.genui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Item of a selection list.
 * <p>
 * It consists of a key and an optional translatable label, icon URL, filter,
 * translatable info, foreign key, sort index and listsync visibility.
 * </p>
 * <p>It can be serialized as
 * <ul>
 * <li>one CSV-List String (key:label:iconUrl:filter:info:foreignKey:index:listsyncVisible)</li>
 * <li>one XML-String (via PropertyPair)</li>
 * <li>one JSON-Object</li>
 * </ul>
 * </p>
 * @see org.zenviVex.util.StringPairTokenizer
 */
public class PoiListItem {
    private static Logger log = LoggerFactory.getLogger(PoiListItem.class.getName());

    /* Field names used for serialization */
    public static final String KEY = "key";
    public static final String LABEL = "label";
    public static final String ICON_URL = "iconUrl";
    public static final String FILTER = "filter";
    public static final String INFO = "info";
    public static final String FOREIGN_KEY = "fk";
    public static final String SORT_INDEX = "index";
    public static final String TOOLTIP = "tooltip";
    public static final String LISTSYNC_VISIBLE = "listsyncVisible";
    public static final boolean LISTSYNC_INCLUDE_DEFAULT = true;
    public static final boolean LISTSYNC_VISIBLE_DEFAULT = true;

    /**
     * Label and info are delegated to translation holders created with their serialization field
     * names; every label and info getter, setter and serializer below goes through these two
     * objects.
     */
    private PoiConfigTranslations labelTranslations = new PoiConfigTranslations(LABEL);
    private PoiConfigTranslations infoTranslations = new PoiConfigTranslations(INFO);
    private String key;
    private String iconUrl;
    /** Format: variable=value */
    private String filter;
    private String foreignKey;
    /**
     * Defaults to visible; every serializer writes this flag only when it is false, and every
     * parser falls back to true when it is absent.
     */
    private boolean listsyncVisible = LISTSYNC_VISIBLE_DEFAULT;
    /**
     * Separator for key/label tuples in setKeyLabelTuple and for the joined text from getKeyLabel;
     * only the three-argument constructor changes it.
     */
    private String listLabelSeparator = ":";
    /**
     * Integer.MIN_VALUE marks an unset sort index; hasSortIndex also treats 0 as unset.
     */
    private int index = Integer.MIN_VALUE;
    private String loggingPrefix = "";
    /**
     * Arbitrary caller data; none of the serializers here writes it.
     */
    private transient Object userData;

    /**
     * Lazily filled typed readings of the key, where null means not yet computed; setKey resets
     * all four.
     */
    private Boolean keyBooleanCached;
    private Integer keyIntegerCached;
    private Double keyDoubleCached;
    private Double keyDoubleRelaxedCached;


    public PoiListItem(String key) {
        setKey(key);
    }

    public PoiListItem(String key, Object label) {
        this(key);
        setLabel(label);
    }

    public PoiListItem(String key, String label) {
       this(key);
       setLabel(label);
    }

    /**
     * The tuple is split with the default separator, the given separator is used afterwards.
     */
    public PoiListItem(String keyToLabel, String iconUrl, char listLabelSeparator) {
        setKeyLabelTuple(keyToLabel);
        this.iconUrl = iconUrl;
        this.listLabelSeparator = listLabelSeparator+"";
    }

    /**
     * The label goes through the String constructor and the info through setInfo, so both land in
     * their translation holders; the index is stored as given, so 0 or Integer.MIN_VALUE leave
     * hasSortIndex false.
     */
    public PoiListItem(String key, String label, String iconUrl, String filter, String info, String fk, int index) {
        this(key, label);
        this.iconUrl = iconUrl;
        this.filter = filter;
        setInfo(info);
        this.foreignKey = fk;
        this.index = index;
    }

    public void setLoggingPrefix(String prefix) {
        // A null or empty prefix yields no prefix at all; otherwise ": " is appended so log
        // messages read "prefix: ...".
        this.loggingPrefix = prefix!=null && prefix.length() > 0 ? (prefix+": ") : "";
    }

    /**
     * The key field is assigned only here, which keeps the typed caches consistent with it.
     */
    public void setKey(String key) {
        this.key = key;
        // Invalidate typed caches
        this.keyBooleanCached = null;
        this.keyIntegerCached = null;
        this.keyDoubleCached = null;
        this.keyDoubleRelaxedCached = null;
    }

    public void setKeyLabelTuple(String keyToLabel) {
        // The separator is matched literally. A null tuple throws a
        // NullPointerException. Parts after the second are ignored, so "a:b:c" gives key "a" and
        // label "b".
        String[] parts = keyToLabel.split(Pattern.quote(listLabelSeparator));
        if (parts.length > 0) setKey(parts[0]);
        if (parts.length > 1) setLabel(parts[1]);
    }

    /**
     * An item is usable if it has a key
     */
    public boolean hasUsableValue() {
        return hasKey();
    }

    public boolean hasKey() {
        return key != null && key.length() > 0;
    }

    public String getKey(String defaultVal) {
        if (!this.hasKey()) return defaultVal;
        return key;
    }

    /**
     * Rather for multi selects, splits the key at ';'
     */
    public String[] getKeys(String defaultVal) {
        // The default replaces a missing or empty key before splitting on ';', so key "a;b;" gives
        // ["a","b",""], and no key with a null default gives an empty array.
        return keyCsvMultiSelectArr(this.getKey(defaultVal), null);
    }

    /**
     * Null safe split
     * 
     * @param keyCsvValueArr The value to split
     * @param sep Separator regex. If null or empty it defaults to a semicolon.
     * @return An empty array for null or empty input
     */
    public static String[] keyCsvMultiSelectArr(String keyCsvValueArr, String sep) {
        if (keyCsvValueArr == null || keyCsvValueArr.length() == 0) return new String[0];
        // sep is used as a regular expression by String.split, so a separator such as '|' must be
        // passed escaped.
        String sepFix = (sep == null || sep.length() < 1) ? ";" : sep;
        // -1 = empty strings at the end are included
        return keyCsvValueArr.split(sepFix, -1);
    }

    /**
     * @see #keyCsvMultiSelectArr(String, String)
     */
    public static List<String> keyCsvMultiSelectList(String keyCsvValueArr) {
        // Always splits on ';' and copies the parts into a modifiable ArrayList, so null or empty
        // input yields an empty list.
        String sep = ";";
        String[] valueStrArr = PoiListItem.keyCsvMultiSelectArr(keyCsvValueArr, sep);
        List<String> valuesList = new ArrayList<String>();
        for (String item : valueStrArr) {
            valuesList.add(item);
        }
        return valuesList;
    }

    /**
     * @return Only an exact key as is without defaultVal
     */
    public String getKey() {
        return key;
    }

    /**
     * Maps a type name to a typed key: null, "string" and unknown names give the raw key, "bool" a
     * Boolean, "float" and "double" the relaxed double, and "long" and "int" an Integer, never a
     * Long.
     */
    public Object getKeyTyped(String keyType) {
        if (keyType == null || "string".equals(keyType)) {
            return getKey();
        } if ("bool".equals(keyType)) {
            return getKeyBoolean();
        } else if ("float".equals(keyType) || "double".equals(keyType)) {
            return getKeyDoubleRelaxed();
        } else if ("long".equals(keyType) || "int".equals(keyType)) {
            return getKeyInteger();
        } else {
            return getKey();
        }
    }

    public boolean getKeyBoolean() {
        // Computed once per key with false as the fallback, then reused until the next setKey.
        if (this.keyBooleanCached == null) this.keyBooleanCached = FennetroConstants.toBooleanRelaxed(this.getKey(), false);
        return this.keyBooleanCached;
    }

    public int getKeyInteger() {
        // The conversion gets 0 as its fallback and the logging prefix; the result is cached until
        // the next setKey.
        if (this.keyIntegerCached == null) this.keyIntegerCached = FennetroConstants.toInteger(this.getKey(), 0, this.loggingPrefix);
        return this.keyIntegerCached;
    }

    public double getKeyDouble() {
        if (this.keyDoubleCached == null) this.keyDoubleCached = FennetroConstants.toDouble(this.getKey(), 0, false);
        return this.keyDoubleCached;
    }

    /**
     * A blank key gives 0, a plain number is parsed and rounded with precision argument 5, and
     * anything else is retried after rewriting separators. For "3,5" there is no dot, so ','
     * becomes '.' and the result is 3.5; for "1.234,5" a dot is present, so ',' is removed and the
     * result is 1.2345. A null key throws a NullPointerException at trim.
     */
    public double getKeyDoubleRelaxed() {
        if (this.keyDoubleRelaxedCached == null) {
            String keyLiteral = this.getKey().trim();
            if (keyLiteral.length() == 0) {
                this.keyDoubleRelaxedCached = 0.;
            } else {
                try {
                    this.keyDoubleRelaxedCached = Double.valueOf(keyLiteral);
                    this.keyDoubleRelaxedCached = FennetroConstants.round(keyDoubleRelaxedCached, 5);
                } catch (NumberFormatException e) {
                    boolean hasComma = keyLiteral.contains(".");
                    // With a dot present the other separators are dropped, otherwise they become the decimal dot
                    if (hasComma) keyLiteral = keyLiteral.replace("-", "").replace(",", "").replace("/", "");
                    else keyLiteral = keyLiteral.replace('-', '.').replace(',', '.').replace('/', '.');

                    // A lone separator such as "-" ends up as ".", which is blanked so the second
                    // parse fails and the value falls back to 0 with a warning.
                    if (".".equals(keyLiteral)) keyLiteral = "";
                    try {
                        this.keyDoubleRelaxedCached = Double.valueOf(keyLiteral);
                        this.keyDoubleRelaxedCached = FennetroConstants.round(keyDoubleRelaxedCached, 5);
                    } catch (NumberFormatException e2) {
                        this.keyDoubleRelaxedCached = 0.;
                        // The warning shows the rewritten literal together with the whole item in
                        // CSV form.
                        log.warn(this.loggingPrefix + " Can't parse key=" + keyLiteral + " from " + this.toCsvList() + ": " + e2.getMessage());
                    }
                }
            }
        }
        return this.keyDoubleRelaxedCached;
    }

    public boolean hasLabel() {
        return this.labelTranslations.hasText();
    }

    /**
     * Looks the label up under the empty locale id.
     */
    public String getLabel(String defaultValue) {
        return getLabel(defaultValue, "");
    }

    public String getLabel(String defaultValue, String localeId) {
        return this.labelTranslations.getTranslation(localeId, defaultValue);
    }

    public String getLabelCsv() {
        return this.labelTranslations.getTextCsv();
    }

    public String getLabel() {
        return this.labelTranslations.getText("");
    }

    public void setLabel(String label) {
        this.labelTranslations.setText(label);
    }

    public void setLabel(String label, String localeId) {
        this.labelTranslations.addTranslation(localeId, label, false);
    }

    public void setLabelCsv(String labelCsv) {
        this.labelTranslations.setTextCsv(labelCsv);
    }

    /**
     * Accepts whatever parseFromJsonObject reads under "label", which is null when that member is
     * absent; String arguments go to setLabel(String) by overload resolution.
     */
    public void setLabel(Object labelObj) {
        this.labelTranslations.parseJsonObject(labelObj);
    }

    public String getLabelDisplayed(String listDisplayMode, String defaultValue) {
        return getLabelDisplayed(listDisplayMode, defaultValue, null);
    }

    /**
     * @param listDisplayMode "key", "label" or "key+label", defaults to "label"
     */
    public String getLabelDisplayed(String listDisplayMode, String defaultValue, String localeId) {
        // A null or empty mode means "label". Only the "label" mode uses localeId; "key+label"
        // goes through getKeyLabel without a locale, and an unknown mode falls back to the label
        // under the empty locale id.
        if (listDisplayMode == null || listDisplayMode.length() == 0) listDisplayMode = "label";
        if ("key".equals(listDisplayMode)) {
            return this.getKey(defaultValue);
        } else if ("label".equals(listDisplayMode)) {
            return this.getLabel(defaultValue, localeId);
        } else if ("key+label".equals(listDisplayMode)) {
            return this.getKeyLabel(defaultValue);
        } else {
            return this.getLabel(defaultValue);
        }
    }

    /**
     * Uses the key as default value
     */
    public String getLabelDisplayed(String listDisplayMode) {
        return getLabelDisplayed(listDisplayMode, this.getKey());
    }

    /**
     * @param defaultValue used if key or label are missing
     * @return "key:label", or only the key if there is no label or the label equals the key
     */
    public String getKeyLabel(String defaultValue) {
        return getKeyLabel(defaultValue, null);
    }

    public String getKeyLabel(String defaultValue, String localeId) {
        // With the default separator, key "red" and label "red col" give "red:red col"; label
        // "red" gives just "red"; no label gives the key, or defaultValue when the key is empty as
        // well.
        if (!this.hasLabel()) return this.getKey(defaultValue);
        if (this.getKey("").equals(this.getLabel("", localeId))) return this.getKey("");
        return this.getKey(defaultValue) + this.listLabelSeparator + this.getLabel(defaultValue, localeId);
    }

    /**
     * @param defaultValueUrl If no url is defined
     * @return url of the icon, protocol-relative urls get "http:" prepended
     */
    public String getIconUrl(String defaultValueUrl) {
        // A value starting with "//" is rewritten in the field itself, so after the first call
        // getIconUrl() and the serializers also see the "http:" prefix.
        if (!hasIconUrl()) return defaultValueUrl;
        if (iconUrl.startsWith("//")) {
            this.iconUrl = "http:" + iconUrl;
        }
        return this.iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean hasIconUrl() {
        return this.iconUrl != null && this.iconUrl.length() > 0;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean hasSortIndex() {
        // Both Integer.MIN_VALUE and 0 count as unset, so an index of 0 is dropped by
        // toPropertyPair and toJsonObj, and by toCsvList while the item is visible.
        int indexAsInt = this.getSortIndex();
        return !(indexAsInt == Integer.MIN_VALUE || indexAsInt == 0);
    }

    public int getSortIndex() {
        return this.index;
    }

    public String getSortIndexStr() {
        // Gives the raw number, including Integer.MIN_VALUE's digits when unset.
        return this.index+"";
    }

    public String getSortIndexStr(String defaultValueIndexStr) {
        return this.hasSortIndex() ? getSortIndexStr() : defaultValueIndexStr;
    }

    public void setSortIndex(String sortIndexStr) {
        // Integer.MAX_VALUE serves as the marker for an unparsable string, in which case the
        // current index is kept and a warning is logged. The second conversion then returns either
        // the parsed number or that kept index, so "12" sets 12 and "abc" leaves the index
        // unchanged.
        int testedInt = FennetroConstants.toInteger(sortIndexStr, Integer.MAX_VALUE, false);
        if (testedInt == Integer.MAX_VALUE) {
            int indexTmp = this.index;
            log.warn(this.loggingPrefix + "sortIndex '" + sortIndexStr + "' is no integer, fallback to " + indexTmp + " for listItemKey=" + this.key + " label="+ this.getLabel());
            testedInt = indexTmp;
        }
        setSortIndex(FennetroConstants.toInteger(sortIndexStr, testedInt, false));
    }

    public void setSortIndex(int index) {
       this.index = index;
    }

    public String toCsvList() {
        // Uses ':' as the field separator, the same default parseCsvList reads.
        CsvBuffer csvBuffer = new CsvBuffer(256, ':', ' ');
        csvBuffer.setEscapeSeparatorCharOnly();
        toCsvList(csvBuffer);
        return csvBuffer.toString();
    }

    /**
     * Reverse of parseCsvList
     * @param csvBuffer
     */
    public void toCsvList(CsvBuffer csvBuffer) {
        csvBuffer.appendWithSep(this.getKey(), ':');
        if (this.hasLabel() || this.hasIconUrl() || this.hasFilter() || this.hasInfo() || this.hasForeignKey() || this.hasSortIndex() || !this.isListsyncVisible())
            csvBuffer.appendRaw(':');
        // Label and info are written in the translation holders' CSV form, and replaceSep turns
        // ';' into "%3B" in each text field.
        if (this.hasLabel()) csvBuffer.appendWithSep(replaceSep(this.getLabelCsv()), ':');
        if (this.hasIconUrl() || this.hasFilter() || this.hasInfo() || this.hasForeignKey() || this.hasSortIndex() || !this.isListsyncVisible())
            csvBuffer.appendRaw(':');
        if (this.hasIconUrl()) csvBuffer.appendWithSep(replaceSep(this.getIconUrl()), ':');
        if (this.hasFilter() || this.hasInfo() || this.hasForeignKey() || this.hasSortIndex() || !this.isListsyncVisible())
            csvBuffer.appendRaw(':');
        if (this.hasFilter()) csvBuffer.appendWithSep(replaceSep(this.getFilter("")), ':');
        if (this.hasInfo() || this.hasForeignKey() || this.hasSortIndex() || !this.isListsyncVisible())
            csvBuffer.appendRaw(':');
        if (this.hasInfo()) csvBuffer.appendWithSep(replaceSep(this.getInfoCsv()), ':');
        if (this.hasForeignKey() || this.hasSortIndex() || !this.isListsyncVisible())
            csvBuffer.appendRaw(':');
        if (this.hasForeignKey()) csvBuffer.appendWithSep(replaceSep(this.getForeignKey()), ':');
        // A hidden item forces the index slot even when no index is set, so the flag stays at
        // position 7; an unset index is then written as Integer.MIN_VALUE's digits, which parse
        // back to the same unset marker.
        if (this.hasSortIndex() || !this.isListsyncVisible()) {
            csvBuffer.appendRaw(':');
            csvBuffer.appendRaw(this.getSortIndexStr());
        }
        if (!this.isListsyncVisible()) {
            csvBuffer.appendRaw(':');
            // Only ever writes "false", since this branch runs only when the flag is false.
            csvBuffer.appendRaw(this.isListsyncVisible()+"");
        }
    }
    
    /**
     * Parses JSON, XML or a CSV list separated by ':'
     */
    public static PoiListItem parse(String csvListStrOrJson) {
        return parseLegacy(csvListStrOrJson, ':', "");
    }

    /**
     * JSON is tried first, then XML, and any other input goes to the CSV parser with the given
     * separator.
     */
    public static PoiListItem parseLegacy(String csvListStrOrJson, char sep, String loggingPrefix) {
        if (FennetroConstants.isJson(csvListStrOrJson)) {
            return parseJson(csvListStrOrJson);
        } else if (FennetroConstants.isXml(csvListStrOrJson)) {
            return parseXml(csvListStrOrJson);
        } else {
            return parseCsvList(csvListStrOrJson, sep, loggingPrefix);
        }
    }

    public static PoiListItem parseCsvList(String csvList) {
        return parseCsvList(csvList, ':', "");
    }

    /**
     * @return null for empty input
     */
    public static PoiListItem parseCsvList(String csvList, char sep, String loggingPrefix) {
        // Also returns null when the tokenizer yields no fields; missing trailing fields keep
        // their defaults, so "red:Red" sets only the key and the label.
        if (csvList == null || csvList.length() == 0) return null;
        String[] keyLabelFkIconArr = StringPairTokenizer.parseLine(csvList, sep, '"', false, true);
        if (keyLabelFkIconArr.length == 0) return null;
        String key = CsvBuffer.unEscapeCsv(keyLabelFkIconArr[0]);
        String label = CsvBuffer.unEscapeCsv(keyLabelFkIconArr.length > 1 ? keyLabelFkIconArr[1] : "");
        // Built with an empty label and then filled through setLabelCsv, because the label slot
        // holds the translation CSV form that toCsvList writes.
        PoiListItem poiListItem = new PoiListItem(key, "");
        poiListItem.setLabelCsv(label);
        // Set before setSortIndex so that method's warning carries the prefix.
        poiListItem.setLoggingPrefix(loggingPrefix);
        if (keyLabelFkIconArr.length > 2) poiListItem.setIconUrl(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[2]));
        if (keyLabelFkIconArr.length > 3) poiListItem.setFilter(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[3]));
        if (keyLabelFkIconArr.length > 4) poiListItem.setInfoCsv(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[4]));
        if (keyLabelFkIconArr.length > 5) poiListItem.setForeignKey(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[5]));
        if (keyLabelFkIconArr.length > 6) poiListItem.setSortIndex(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[6]));
        if (keyLabelFkIconArr.length > 7) poiListItem.setListsyncVisible(CsvBuffer.unEscapeCsv(keyLabelFkIconArr[7]));
        return poiListItem;
    }

    private String replaceSep(String str) {
        return ReplaceVariable.replaceAll(str, ";", "%3B");
    }

    /**
     * Key and label become the pair's key and value, and the info its info text; the other
     * attributes are flags written only when set, with the foreign key under "foreignKey" rather
     * than the "fk" name used in JSON. fromPropertyPair reads the same flag names back.
     */
    public PropertyPair toPropertyPair() {
        PropertyPair pp = new PropertyPair(this.getKey(), this.getLabel(""));
        if (this.hasFilter()) pp.addFlag(FILTER, this.getFilter(""));
        if (this.hasIconUrl()) pp.addFlag(ICON_URL, this.getIconUrl());
        if (this.hasInfo()) pp.setInfo(this.getInfo());
        if (this.hasForeignKey()) pp.addFlag("foreignKey", this.getForeignKey());
        if (this.hasSortIndex()) pp.addFlag(SORT_INDEX, this.getSortIndex());
        if (!this.isListsyncVisible()) pp.addFlag(LISTSYNC_VISIBLE, this.isListsyncVisible());
        return pp;
    }

    public String toXml() {
        return this.toPropertyPair().toXmlStr();
    }

    public static PoiListItem parseXml(String xmlPropertyPairStr) {
        return fromPropertyPair(PropertyPair.parseXml(xmlPropertyPairStr));
    }

    /**
     * Use toJsonObjStr instead.
     */
    @Deprecated
    public String toJsonPropertyPair() {
        return this.toPropertyPair().toJson();
    }

    /**
     * @return jsonStrWithIndention
     */
    public String toJsonObjStr(int indent) {
        return this.toJsonObj().toString(indent);
    }

    /**
     * The key is put unconditionally and every other member only when present; the label and info
     * holders write their own members into the object.
     */
    public JSONObject toJsonObj() {
        JSONObject  objDocument = new JSONObject();
        objDocument.put(KEY, this.getKey());
        if (this.hasLabel()) this.labelTranslations.serialize(objDocument);
        if (this.hasFilter()) objDocument.put(FILTER, this.getFilter(""));
        if (this.hasIconUrl()) objDocument.put(ICON_URL, this.getIconUrl(""));
        if (this.hasInfo()) this.infoTranslations.serialize(objDocument);
        if (this.hasForeignKey()) objDocument.put(FOREIGN_KEY, this.getForeignKey(""));
        if (this.hasSortIndex()) objDocument.put(SORT_INDEX, this.getSortIndex());
        if (!this.isListsyncVisible()) objDocument.put(LISTSYNC_VISIBLE, this.isListsyncVisible());
        return objDocument;
    }

    public static PoiListItem parseFromJsonObject(JSONObject jsonObj) {
        // A missing key becomes "", and a missing label reaches setLabel(Object) as null.
        String key = jsonObj.optString(KEY, "");
        Object objLabel = jsonObj.opt(LABEL);
        PoiListItem poiListItem = new PoiListItem(key, objLabel);
        poiListItem.setFilter(jsonObj.optString(FILTER, ""));
        poiListItem.setIconUrl(jsonObj.optString(ICON_URL, ""));
        // Info is read with get only after has, since get throws on a missing member.
        if (jsonObj.has(INFO)) {
            poiListItem.setInfo(jsonObj.get(INFO));
        }
        poiListItem.setForeignKey(jsonObj.optString(FOREIGN_KEY, ""));
        poiListItem.setListsyncVisible(jsonObj.optBoolean(LISTSYNC_VISIBLE, LISTSYNC_VISIBLE_DEFAULT));
        // The index is set only when the member exists; a value that is not an integer becomes
        // Integer.MIN_VALUE, which counts as unset.
        if (jsonObj.has(SORT_INDEX)) poiListItem.setSortIndex(jsonObj.optInt(SORT_INDEX, Integer.MIN_VALUE));
        return poiListItem;
    }

    public static PoiListItem parseJson(String json) {
        return parseJson(new JSONObject(json));
    }

    public static PoiListItem parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        // A "key" member marks the object form written by toJsonObj; any other object is read as
        // the PropertyPair JSON layout.
        if (jsonObj.has(KEY)) {
            return parseFromJsonObject(jsonObj);
        } else {
            return parseJsonPropertyPair(jsonObj);
        }
    }

    @Deprecated
    public static PoiListItem parseJsonPropertyPair(JSONObject jsonObj) {
        PropertyPair pp = PropertyPair.parseJson(jsonObj, -1);
        return fromPropertyPair(pp);
    }

    public static PoiListItem parseFromJsonObjectStr(String jsonObjStr) {
        return parseFromJsonObject(new JSONObject(jsonObjStr));
    }

    public static PoiListItem fromPropertyPair(PropertyPair pp) {
        PoiListItem poiListItem = new PoiListItem(pp.getKey(), pp.getValue());
        poiListItem.setFilter(pp.getFlag(FILTER, ""));
        poiListItem.setIconUrl(pp.getFlag(ICON_URL, ""));
        poiListItem.setInfo(pp.getInfo());
        poiListItem.setForeignKey(pp.getFlag("foreignKey", ""));
        // Absent flags fall back to "", Integer.MIN_VALUE and true, the same unset values the
        // fields start with.
        poiListItem.setSortIndex(pp.getFlag(SORT_INDEX, Integer.MIN_VALUE));
        poiListItem.setListsyncVisible(pp.getFlag(LISTSYNC_VISIBLE, true));
        return poiListItem;
    }

    public String getFilter(String defaultValue) {
        if (!hasFilter()) return defaultValue;
        return filter;
    }

    public boolean hasFilter() {
        return this.filter != null && this.filter.length() > 0;
    }

    /**
     * The filter "variable=value" matches if the replaced variable equals the value,
     * or if one of its '|' separated parts does.
     * Matches as well if there is no filter, no formula or the replacement is null.
     */
    public boolean filterMatches(ReplaceVariable formula, I_ReplaceVariable replacer) {
        // Filter "${stelleNr}=48" splits into the variable "${stelleNr}" and the value "48"; if
        // the formula replaces the variable with "12|48" the part "48" matches, and with "12" it
        // does not. Only the first two parts of the split are used, so "a=b=c" compares against
        // "b", and a filter without '=' matches only an empty replacement.
        if (!this.hasFilter() || formula == null) return true;
        String[] conditionArr = this.getFilter("").split("=");
        String str = conditionArr.length > 0 ? conditionArr[0] : "";
        String val = conditionArr.length > 1 ? conditionArr[1] : "";
        if (val == null) val = "";
        String templString = formula.replace(str, replacer);
        if (templString == null) {
            return true;
        }
        // Parts are tried first; if none matches, the whole replaced text is still compared
        // against the value.
        if (templString.contains("|")) {
            String[] parts = templString.split("\\|");
            for (String part : parts) {
                if (part != null && part.equals(val)) return true;
            }
        }
        return val.equals(templString);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getInfo(String defaultValue) {
        return getInfo(defaultValue, "");
    }

    public String getInfo(String defaultValue, String localeId) {
        return this.infoTranslations.getTranslation(localeId, defaultValue);
    }

    public String getInfo() {
        return this.infoTranslations.getText("");
    }

    public String getInfoCsv() {
        return this.infoTranslations.getTextCsv();
    }

    public boolean hasInfo() {
        return this.infoTranslations.hasText();
    }

    public void setInfo(String info) {
        this.infoTranslations.setText(info);
    }

    public void setInfoCsv(String infoStrCsv) {
        this.infoTranslations.setTextCsv(infoStrCsv);
    }

    public void setInfo(String info, String localeId) {
        this.infoTranslations.addTranslation(localeId, info, false);
    }

    public void setInfo(Object infoObj) {
        this.infoTranslations.parseJsonObject(infoObj);
    }

    public void setListsyncVisible(boolean listsyncVisible) {
        this.listsyncVisible = listsyncVisible;
    }

    public void setListsyncVisible(String listsyncVisibleStr) {
        // An unparsable string falls back to true, the visible default.
        setListsyncVisible(FennetroConstants.toBooleanRelaxed(listsyncVisibleStr, true));
    }

    public boolean isListsyncVisible() {
        return this.listsyncVisible;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    @Override
    public String toString() {
        // Uses the JSON object form, indented by two spaces.
        return this.toJsonObjStr(2);
    }

    public String getForeignKey() {
        return this.foreignKey;
    }

    public String getForeignKey(String defaultValue) {
        if (!hasForeignKey()) return defaultValue;
        return this.foreignKey;
    }

    public boolean hasForeignKey() {
        return this.foreignKey != null && this.foreignKey.length() > 0;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    
    /**
     * Applied to the label and the info holder alike so both resolve texts for the same locale.
     */
    public void setLocale(Locale locale) {
        labelTranslations.setLocale(locale);
        infoTranslations.setLocale(locale);
    }

    public void setLanguage(String localeId) {
        labelTranslations.setLanguage(localeId);
        infoTranslations.setLanguage(localeId);
    }

    /**
     * Builds an item with German and English texts, parses it back from its JSON form, converts
     * that to XML and back, and prints the label and the CSV form.
     */
    public static void main(String[] args) {
        PoiListItem poiListItem = new PoiListItem("red", "red col");
        poiListItem.setLabel("Rote Farbe", "de");
        poiListItem.setFilter("${stelleNr}=48");
        poiListItem.setIconUrl("http://xxx");
        poiListItem.setInfo("Some Info", "en");
        poiListItem.setInfo("Ein Info", "de");
        poiListItem.setForeignKey("SAP-1");
        PoiListItem poiFromStr = parse(poiListItem.toJsonObjStr(2));
        System.out.println("jsonStr=" + poiFromStr.toJsonObjStr(2));
        
        String xmlStr = poiFromStr.toXml();
        System.out.println(xmlStr);
        PoiListItem poiListItem3 = parseXml(xmlStr);
        System.out.println("Label="+poiListItem3.getLabel());
        System.out.println("CSV="+poiListItem3.toCsvList());
    }

}
