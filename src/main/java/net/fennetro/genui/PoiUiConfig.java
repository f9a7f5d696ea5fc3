/*
 * Holds the display and permission settings for one UI view of POIs as string-keyed entries in a
 * single PropertyCollection, so each typed getter reads one key with its own default and each
 * setter writes that key. A config is made either by the constructor with a uiKey or by parseCSV,
 * parseFromJsonObjectStr or parseFromJsonObject, which all feed a string map into parse, and parse
 * copies only the keys it knows. toCSV writes the collection back out with the same separator and
 * assignment characters that parseCSV splits on. Some getters derive their result instead of
 * returning the raw entry: window sizes, label templates and the sort order.
 */
package net.fennetro.genui;

import java.util.Map;

import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Container to hold configuration information for an UI (the view of one or more POI's).
 */
public class PoiUiConfig {
    /**
     * Its only use is the warning when a window width value carries a ':' suffix.
     */
    private static Logger log = LoggerFactory.getLogger(PoiUiConfig.class.getName());

    // CSV parsing attributes
    private static char csvAssign = ':';
    /**
     * toCSV and parseCSV share these two characters, so writing and reading agree on ';' between
     * entries and ':' between key and value.
     */
    private static char csvSep = ';';

    /**
     * This collection is the only storage for all settings, uiKey included. A key that was never
     * set makes its getter return the default, which is why hasCanViewLocation can tell an unset
     * value from an explicit one.
     */
    private PropertyCollection propertyCollection;

    /**
     * @param uiKey
     */
    public PoiUiConfig(String uiKey) {
        this.propertyCollection = new PropertyCollection("net.fennetro.PoiUiConfig", "all");
        // Because uiKey is stored as an ordinary entry, it appears in toCSV output, and parse
        // needs it there to rebuild the object.
        this.propertyCollection.put("uiKey", uiKey);
    }
    
    public String getUiKey() {
        return this.propertyCollection.getValue("uiKey", (String)null);
    }

    /**
     * Copy last location from parent POI if POI is created
     * @return Default false
     */
    public boolean isCopyGpsFromParent() {
        return this.propertyCollection.getValue("copyGpsFromParent", false);
    }
    
    /**
     * Default is true
     * @return
     */
    public boolean isCanCreate() {
        return this.propertyCollection.getValue("canCreate", true);
    }
    
    public boolean isCanCreateFromExistingData() {
        return this.propertyCollection.getValue("canCreateFromExistingData", false);
    }

    public void setCopyGpsFromParent(boolean copyGpsFromParent) {
        this.propertyCollection.put("copyGpsFromParent", copyGpsFromParent);
    }

    public void setCanCreate(boolean canCreate) {
        this.propertyCollection.put("canCreate", canCreate);
    }
    
    public void setCanCreateFromExistingData(boolean canCreateFromExistingData) {
        this.propertyCollection.put("canCreateFromExistingData", canCreateFromExistingData);
    }

    /**
     * Can update the Poi on the server. 
     * <p>
     * The getter is getting the UI config property 'canUpdate'.
     * </p>
     * @return false = default
     */
    public boolean isCanUpdate() {
        return this.propertyCollection.getValue("canUpdate", false);
    }

    public void setCanUpdate(boolean canUpdate) {
        this.propertyCollection.put("canUpdate", canUpdate);
    }

    /**
     * If an instance is sent, delete it.
     * @return Default true
     */
    public boolean isDeleteOnSent() {
        return this.propertyCollection.getValue("deleteOnSent", true);
    }

    public void setDeleteOnSent(boolean deleteOnSent) {
        this.propertyCollection.put("deleteOnSent", deleteOnSent);
    }
    
    /**
     * Can delete the Poi on the server
     * @return false = default
     */
    public boolean isCanDelete() {
        return this.propertyCollection.getValue("canDelete", false);
    }

    public void setCanDelete(boolean canDelete) {
        this.propertyCollection.put("canDelete", canDelete);
    }

    /**
     * 
     * @return Default true
     */
    public boolean isCanUpdateLocation() {
        return this.propertyCollection.getValue("canUpdateLocation", true);
    }

    public void setCanUpdateLocation(boolean canUpdateLocation) {
        this.propertyCollection.put("canUpdateLocation", canUpdateLocation);
    }

    /**
     *
     * @return Default is opposite isCanUpdateLocation()
     */
    public boolean isCopyLocationFromLastParent() {
        // This reads the same copyGpsFromParent key as isCopyGpsFromParent, but when the key is
        // unset the default follows canUpdateLocation. With canUpdateLocation at its default of
        // true this returns false, and with canUpdateLocation set to false it returns true.
        return this.propertyCollection.getValue("copyGpsFromParent", !this.isCanUpdateLocation());
    }

    /**
     * Can view the Poi location on the map.
     * <p>
     * The getter is getting the UI config property 'canViewLocation'.
     * </p>
     * @return true = default
     */
    public boolean isCanViewLocation() {
        return this.propertyCollection.getValue("canViewLocation", true);
    }

    public boolean hasCanViewLocation() {
        // This reports only whether the key is present, not its value, so a stored false still
        // gives true here.
        return this.propertyCollection.contains("canViewLocation");
    }

    public void setCanViewLocation(boolean canViewLocation) {
        this.propertyCollection.put("canViewLocation", canViewLocation);
    }

    /**
     * Display notification to user if we receive poi status updates.
     * @return Default is true
     */
    public boolean isNotifyUserOnReceive() {
        return this.propertyCollection.getValue("notifyUserOnReceive", true);
    }

    public void setNotifyUserOnReceive(boolean notifyUserOnReceive) {
        this.propertyCollection.put("notifyUserOnReceive", notifyUserOnReceive);
    }

    /*
     * @return Default true
     */
    public boolean isCanJumpToPoiPosOnMap() {
        return this.propertyCollection.getValue("canJumpToPoiPosOnMap", true);
    }

    public void setCanJumpToPoiPosOnMap(boolean value) {
        this.propertyCollection.put("canJumpToPoiPosOnMap", value);
    }
    
    public boolean isCanShowPoiOnMap() {
        return this.propertyCollection.getValue("canShowPoiOnMap", true);
    }

    /**
     * Whether we should see the Poi icon on the map.
     * @param value default is true
     */
    public void setCanShowPoiOnMap(boolean value) {
        this.propertyCollection.put("canShowPoiOnMap", value);
    }
    
    public boolean isShowPoiLabelOnMap() {
        return this.propertyCollection.getValue("showPoiLabelOnMap", false);
    }

    /**
     * Whether we should see the Poi label on the map.
     * @param value default is false
     */
    public void setShowPoiLabelOnMap(boolean value) {
    	this.propertyCollection.put("showPoiLabelOnMap", value);
    }

    
    public boolean isCanDisplayReport() {
        return this.propertyCollection.getValue("canDisplayReport", true);
    }

    public void setCanDisplayReport(boolean canDisplayReport) {
    	this.propertyCollection.put("canDisplayReport", canDisplayReport);
    }

    /*
     * 
     * as default 60% (0.6)
     * A value containing ':' is cut at the first ':'.
     *   
     * @param density
     * @return
     */
    public float getWindowWidthPercent(float density) {
        // The "" default sends an unset key and an empty value down the same path to 0.6.
        String val = this.propertyCollection.getValue("windowWidthPercent", "");
        if (val == null || val.length() == 0) {
            return 0.6f;
        }
        if (val.contains(":")) {
            log.warn("Parsing formatted shard width per density is not implemented");
            int ind = val.indexOf(":");
            val = val.substring(0,ind);
        }
        // The value is read as a whole percent and scaled down, so "60" gives 0.6 and "75" gives
        // 0.75. The fallback handed to toFloat is 60, which scales to the same 0.6 default.
        return FennetroConstants.toFloat(val, 0.6f*100.0f, 2) / 100.0f;
    }

    /*
     * 
     * as default 70% (0.7), uses the width if it is above 50%
     * 
     * @param density
     * @return
     * @see #getWindowWidthPercent(float)
     */
    public float getWindowHeightPercent(float density) {
        // Height reuses the width. Width "80" gives 0.8 for both, while width "40" gives 0.4 and
        // so falls to 0.7 here. With no width set the width is 0.6, which is above 0.5, so the
        // height is also 0.6 rather than 0.7.
        float val = getWindowWidthPercent(density);
        if (val > 0.5f) {
            return val;
        }
        return 0.7f;
    }

    /**
     * @param value e.g. "60" -> 60%
     * @see #getWindowWidthPercent(float)
     */
    public void setWindowWidthPercent(String value) {
        this.propertyCollection.put("windowWidthPercent", value);
    }

    public String getEventJavascript() {
        return this.propertyCollection.getValue("eventJavascriptPoi", "");
    }

    public boolean hasEventJavascript() {
        // This is true only when a non-empty script is stored, since the getter falls back to ""
        // and setEventJavascript refuses null or empty values.
        return !"".equals(getEventJavascript());
    }

    /**
     * <p />
     * May be like:
     *   caller.setEventJavascript("if (typeof(caller) == 'object' && caller != null) { caller.data(); }");
     * @param value
     */
    public void setEventJavascript(String value) {
        // Null or empty input returns early, so any earlier script stays in place instead of being
        // cleared.
        if (value == null || value.length() == 0) {
            return;
        }
        // Unescape escaped double quotes
        value = ReplaceVariable.replaceAll(value, "\\\\\"", "\"");
        this.propertyCollection.put("eventJavascriptPoi", value);
    }
    
    public String getPoiHeaderTemplate() {
        // With no entry, the header shows the formatted address variable.
        String ret = this.propertyCollection.getValue("poiHeaderTemplate", "${addr.formattedAddress}");
        // The marker "void", in any letter case, switches the header off by returning null, so
        // callers must handle a null template.
        if (ret != null && ret.equalsIgnoreCase("void")) {
            return null;
        }
        return ret;
    }

    public void setPoiHeaderTemplate(String template) {
        this.propertyCollection.put("poiHeaderTemplate", template);
    }

    public void setInstanceMenuLabelTemplate(String template) {
        this.propertyCollection.put("instanceMenuLabelTemplate", template);
    }

    public String getInstanceMenuLabelTemplate() {
        return getInstanceMenuLabelTemplate(null);
    }

    public String getInstanceMenuLabelTemplate(PoiConfig poiConfig) {
        String ret = this.propertyCollection.getValue("instanceMenuLabelTemplate", "");
        // An entry equal to the built-in default text counts as unset, so the per-POI template
        // built below can replace it.
        if (ret != null && ret.length() != 0 && !ret.equals("${_date.dateFull}<br />${_date.timeLong}<br />${addr.formattedAddress}")) {
            return ret;
        }
        // With a POI config, the template is built from its first attribute. If getIdComplete
        // returns "x.y", the result is "${_date.dateFull}<br />${_date.timeLong}<br />${x.y}", and
        // the address line is added only when that POI config allows viewing its location.
        if (poiConfig != null) {
            PoiAttribConfig pAC = poiConfig.getPoiAttribFirst();
            if (pAC != null) {
                ret = "${_date.dateFull}<br />${_date.timeLong}<br />${"
                    + pAC.getIdComplete() + "}";
            } else {
                ret = "${_date.dateFull}<br />${_date.timeLong}";
            }
            if (poiConfig.isCanViewLocation()) {
                ret += "<br />${addr.formattedAddress}";
            }
            return ret;
        }
        // Without a POI config, the fixed three-line default with date, time and address is
        // returned.
        return "${_date.dateFull}<br />${_date.timeLong}<br />${addr.formattedAddress}";
    }

    public boolean hasInstanceMenuLabelTemplate() {
        // This uses the same test as getInstanceMenuLabelTemplate, so an entry equal to the
        // default text reports false.
        String ret = this.propertyCollection.getValue("instanceMenuLabelTemplate", "");
        return ret != null && ret.length() != 0
              && !ret.equals("${_date.dateFull}<br />${_date.timeLong}<br />${addr.formattedAddress}");
    }

    /**
     * 
     * @param labelOrdering e.g. "LABEL-ASC"
     */
    public void setInstanceMenuLabelSorter(String labelOrdering) {
        this.propertyCollection.put("instanceMenuLabelSorter", labelOrdering);
    }

    public String getInstanceMenuLabelSorter() {
        return this.propertyCollection.getValue("instanceMenuLabelSorter", "LABEL-ASC");
    }

    public boolean isMenuLabelOrderingAscending() {
        String ls = this.getInstanceMenuLabelSorter();
        // The order is descending only when "-DESC" occurs in the sorter. "LABEL-DESC" gives
        // false, while the default "LABEL-ASC" and a null sorter give true.
        return ls == null || (ls.indexOf("-DESC") == -1);
    }

    public boolean isMenuLabelOrderingByTimestamp() {
        String ls = this.getInstanceMenuLabelSorter();
        // Timestamp ordering is chosen when "TS-" occurs anywhere in the sorter. "TS-DESC" gives
        // true here and false from isMenuLabelOrderingAscending, and the default "LABEL-ASC" gives
        // false.
        return ls != null && (ls.indexOf("TS-") != -1);
    }

    /**
     * The generic accessors reach any key, including keys without a typed accessor. parse copies
     * only its fixed set of keys, so such extra entries are not read back through parseCSV.
     */
    public void setValue(String key, boolean value) {
        this.propertyCollection.put(key, value);
    }

    public void setValue(String key, String value) {
        this.propertyCollection.put(key, value);
    }

    public boolean getValue(String key, boolean defaultValue) {
        return this.propertyCollection.getValue(key, defaultValue);
    }

    public String getValue(String key, String defaultValue) {
        return this.propertyCollection.getValue(key, defaultValue);
    }

    /**
     * Platform specific navigation prefix
     * @param navigationPrefix
     */
    public void setNavigationPrefix(String navigationPrefix) {
        this.propertyCollection.put("navigationPrefix", navigationPrefix);
    }

    /**
     * @return Default is "google.navigation:q="
     */
    public String getNavigationPrefix() {
        // Only a null result brings in the default; any non-null stored value is returned
        // unchanged.
        String ret = this.propertyCollection.getValue("navigationPrefix");
        if (ret == null) {
            return "google.navigation:q=";
        }
        return ret;
    }

    /**
     * @return the internal PropertyCollection
     */
    public PropertyCollection toPropertyCollection() {
        // This returns the live field rather than a copy, so changes made through it change this
        // config.
        return this.propertyCollection;
    }

    public String toString() {
        return toCSV();
    }

    public String toCSV() {
        StringBuilder builder = new StringBuilder(2048);
        toCSV(builder);
        return builder.toString();
    }

    /**
     * @param builder The StringBuilder: result is appended.
     */
    public void toCSV(StringBuilder builder) {
        // Entries are written with csvSep and csvAssign, the same characters parseCSV splits on.
        toPropertyCollection().toCSVsimple(builder, false, csvSep, csvAssign, true);
    }

    /**
     * @param attribTxt Something like:
     *     uiKey:otherUi;canViewLocation:1
     * @return null if for example "uiKey" is not contained
     */
    public static PoiUiConfig parseCSV(String attribTxt) {
        // The resulting map goes through parse, so the uiKey check and the known-key list apply to
        // CSV input as well.
        Map<String,String> map = StringPairTokenizer.CSVToMap(attribTxt, csvSep, '"', csvAssign, true, true);
        return parse(map);
    }
    
    public static PoiUiConfig parse(Map<String,String> map) {
        // A missing or empty uiKey yields null instead of a config, so every caller of the parse
        // methods must check the result.
        String uiKey = map.get("uiKey");
        if (uiKey == null || uiKey.length() < 1) {
            return null;
        }

        // Parsing starts from the defaults and overwrites only the keys present in the map; keys
        // not handled below are dropped.
        PoiUiConfig uiCon = new PoiUiConfig(uiKey);

        if (map.containsKey("copyGpsFromParent")) {
            // Each boolean passes the getter's current value, which is still the default at this
            // point, as the fallback for toBooleanRelaxed.
            uiCon.setCopyGpsFromParent(FennetroConstants.toBooleanRelaxed(map.get("copyGpsFromParent"), uiCon.isCopyGpsFromParent()));
        }

        if (map.containsKey("canCreate")) {
            uiCon.setCanCreate(FennetroConstants.toBooleanRelaxed(map.get("canCreate"), uiCon.isCanCreate()));
        }

        if (map.containsKey("canCreateFromExistingData")) {
            uiCon.setCanCreateFromExistingData(FennetroConstants.toBooleanRelaxed(map.get("canCreateFromExistingData"), uiCon.isCanCreateFromExistingData()));
        }

        if (map.containsKey("canUpdate")) {
            uiCon.setCanUpdate(FennetroConstants.toBooleanRelaxed(map.get("canUpdate"), uiCon.isCanUpdate()));
        }

        if (map.containsKey("deleteOnSent")) {
        	uiCon.setDeleteOnSent(FennetroConstants.toBooleanRelaxed(map.get("deleteOnSent"), uiCon.isDeleteOnSent()));
        }

        if (map.containsKey("canDelete")) {
            uiCon.setCanDelete(FennetroConstants.toBooleanRelaxed(map.get("canDelete"), uiCon.isCanDelete()));
        }

        if (map.containsKey("canUpdateLocation")) {
            uiCon.setCanUpdateLocation(FennetroConstants.toBooleanRelaxed(map.get("canUpdateLocation"), uiCon.isCanUpdateLocation()));
        }

        if (map.containsKey("canViewLocation")) {
            uiCon.setCanViewLocation(FennetroConstants.toBooleanRelaxed(map.get("canViewLocation"), uiCon.isCanViewLocation()));
        }

        if (map.containsKey("canJumpToPoiPosOnMap")) {
            uiCon.setCanJumpToPoiPosOnMap(FennetroConstants.toBooleanRelaxed(map.get("canJumpToPoiPosOnMap"), uiCon.isCanJumpToPoiPosOnMap()));
        }

        if (map.containsKey("canShowPoiOnMap")) {
            uiCon.setCanShowPoiOnMap(FennetroConstants.toBooleanRelaxed(map.get("canShowPoiOnMap"), uiCon.isCanShowPoiOnMap()));
        }

        if (map.containsKey("showPoiLabelOnMap")) {
        	uiCon.setShowPoiLabelOnMap(FennetroConstants.toBooleanRelaxed(map.get("showPoiLabelOnMap"), uiCon.isCanShowPoiOnMap()));
        }

        if (map.containsKey("canDisplayReport")) {
        	uiCon.setCanDisplayReport(FennetroConstants.toBooleanRelaxed(map.get("canDisplayReport"), uiCon.isCanDisplayReport()));
        }

        if (map.containsKey("notifyUserOnReceive")) {
            uiCon.setNotifyUserOnReceive(FennetroConstants.toBooleanRelaxed(map.get("notifyUserOnReceive"), uiCon.isNotifyUserOnReceive()));
        }

        if (map.containsKey("eventJavascriptPoi")) {
            // The map key is eventJavascriptPoi, the stored key name, not the accessor name. An
            // empty value here is ignored by setEventJavascript.
            uiCon.setEventJavascript(map.get("eventJavascriptPoi"));
        }

        if (map.containsKey("poiHeaderTemplate")) {
            uiCon.setPoiHeaderTemplate(map.get("poiHeaderTemplate"));
        }

        if (map.containsKey("instanceMenuLabelTemplate")) {
            uiCon.setInstanceMenuLabelTemplate(map.get("instanceMenuLabelTemplate"));
        }

        if (map.containsKey("instanceMenuLabelSorter")) {
            uiCon.setInstanceMenuLabelSorter(map.get("instanceMenuLabelSorter"));
        }

        if (map.containsKey("navigationPrefix")) {
            uiCon.setNavigationPrefix(map.get("navigationPrefix"));
        }
        
        if (map.containsKey("windowWidthPercent")) {
        	// The width is kept as text and is turned into a fraction only when
        	// getWindowWidthPercent is called.
        	uiCon.setWindowWidthPercent(map.get("windowWidthPercent"));
        }

        return uiCon;
    }
    
    /**
     * Parse the JSON string to create an UI config object
     * @param json
     * @return null if the json does not supply the attribute "uiKey"
     * @see #parseFromJsonObject(JSONObject)
     */
    public static PoiUiConfig parseFromJsonObjectStr(String json) {
        // The org.json JSONObject constructor throws a JSONException for text that is not a JSON
        // object, so only well-formed input reaches the uiKey check.
        JSONObject jsonObj = new JSONObject(json);
        return parseFromJsonObject(jsonObj);
    }

    public static PoiUiConfig parseFromJsonObject(JSONObject jsonUiConfig) {
        if (jsonUiConfig == null)
            return null;
        // The JSON object is flattened into a string map so that it goes through the same parse
        // rules as CSV input.
        Map<String, String> map = PoiConfig.toMap(jsonUiConfig, 0);
        return parse(map);
    }
    
    private static PoiUiConfig parseFromJsonObjectXXXXXXX(JSONObject jsonUiConfig) {
        if (jsonUiConfig == null)
            return null;
        String uiKey = jsonUiConfig.getString("uiKey");
        if (uiKey == null || uiKey.length() < 1) {
            return null;
        }

        PoiUiConfig uiCon = new PoiUiConfig(uiKey);

        if (jsonUiConfig.has("copyGpsFromParent")) {
            uiCon.setCopyGpsFromParent(PoiConfig.get(jsonUiConfig, "copyGpsFromParent", uiCon.isCopyGpsFromParent()));
        }

        if (jsonUiConfig.has("canCreate")) {
            uiCon.setCanCreate(PoiConfig.get(jsonUiConfig, "canCreate", uiCon.isCanCreate()));
        }

        if (jsonUiConfig.has("canCreateFromExistingData")) {
            uiCon.setCanCreateFromExistingData(PoiConfig.get(jsonUiConfig, "canCreateFromExistingData", uiCon.isCanCreateFromExistingData()));
        }

        if (jsonUiConfig.has("canUpdate")) {
            uiCon.setCanUpdate(PoiConfig.get(jsonUiConfig, "canUpdate", uiCon.isCanUpdate()));
        }

        if (jsonUiConfig.has("deleteOnSent")) {
            uiCon.setDeleteOnSent(PoiConfig.get(jsonUiConfig, "deleteOnSent", uiCon.isDeleteOnSent()));
        }

        if (jsonUiConfig.has("canDelete")) {
            uiCon.setCanDelete(PoiConfig.get(jsonUiConfig, "canDelete", uiCon.isCanDelete()));
        }

        if (jsonUiConfig.has("canUpdateLocation")) {
            uiCon.setCanUpdateLocation(PoiConfig.get(jsonUiConfig, "canUpdateLocation", uiCon.isCanUpdateLocation()));
        }

        if (jsonUiConfig.has("canViewLocation")) {
            uiCon.setCanViewLocation(PoiConfig.get(jsonUiConfig, "canViewLocation", uiCon.isCanViewLocation()));
        }

        if (jsonUiConfig.has("canJumpToPoiPosOnMap")) {
            uiCon.setCanJumpToPoiPosOnMap(PoiConfig.get(jsonUiConfig, "canJumpToPoiPosOnMap", uiCon.isCanJumpToPoiPosOnMap()));
        }

        if (jsonUiConfig.has("canShowPoiOnMap")) {
            uiCon.setCanShowPoiOnMap(PoiConfig.get(jsonUiConfig, "canShowPoiOnMap", uiCon.isCanShowPoiOnMap()));
        }

        if (jsonUiConfig.has("showPoiLabelOnMap")) {
            uiCon.setShowPoiLabelOnMap(PoiConfig.get(jsonUiConfig, "showPoiLabelOnMap", uiCon.isCanShowPoiOnMap()));
        }
        
        if (jsonUiConfig.has("canDisplayReport")) {
            uiCon.setCanDisplayReport(PoiConfig.get(jsonUiConfig, "canDisplayReport", uiCon.isCanDisplayReport()));
        }
        
        if (jsonUiConfig.has("notifyUserOnReceive")) {
            uiCon.setNotifyUserOnReceive(PoiConfig.get(jsonUiConfig, "notifyUserOnReceive", uiCon.isNotifyUserOnReceive()));
        }

        if (jsonUiConfig.has("eventJavascriptPoi")) {
            uiCon.setEventJavascript(PoiConfig.get(jsonUiConfig, "eventJavascriptPoi", ""));
        }

        if (jsonUiConfig.has("poiHeaderTemplate")) {
            uiCon.setPoiHeaderTemplate(PoiConfig.get(jsonUiConfig, "poiHeaderTemplate", ""));
        }

        if (jsonUiConfig.has("instanceMenuLabelTemplate")) {
            uiCon.setInstanceMenuLabelTemplate(PoiConfig.get(jsonUiConfig, "instanceMenuLabelTemplate", ""));
        }

        if (jsonUiConfig.has("instanceMenuLabelSorter")) {
            uiCon.setInstanceMenuLabelSorter(PoiConfig.get(jsonUiConfig, "instanceMenuLabelSorter", ""));
        }

        if (jsonUiConfig.has("navigationPrefix")) {
            uiCon.setNavigationPrefix(PoiConfig.get(jsonUiConfig, "navigationPrefix", ""));
        }
        
        if (jsonUiConfig.has("windowWidthPercent")) {
        	uiCon.setWindowWidthPercent(PoiConfig.get(jsonUiConfig, "windowWidthPercent", "0.6"));
        }
        
        return uiCon;
    }

    public static void main(String[] args) {
        // One config is parsed with an empty navigationPrefix entry and one without that entry,
        // and the resulting prefix is printed each time.
        PoiUiConfig testUiConfig = parseCSV("uiKey:ui.android;navigationPrefix:");
        System.out.println("navigationPrefix=" + testUiConfig.getNavigationPrefix());
        testUiConfig = parseCSV("uiKey:ui.android");
        System.out.println("navigationPrefix=" + testUiConfig.getNavigationPrefix());
    }

}
