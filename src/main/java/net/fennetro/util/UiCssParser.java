package net.fennetro.util;

import java.util.Map;

import org.zenviVex.util.StringPairTokenizer;

/**
 * Parses using separator ";" on scope and css: scope="widget".
 */
public class UiCssParser {

    /**
     * Splits scope entries and drives hasScope. setCss uses its own ';' literal for the css
     * entries.
     */
    public static final String SEP = ";";

    protected Map<String, String> cssMap;

    protected String scope;
    protected String css;

    protected boolean label, value, title;


    protected boolean columns;
    protected boolean listItems;
    /** e.g. "value,v1" for e.g. columns: actionSlider,value,v1, or tabs: overview;settings */ 
    protected String[] listItemKeys; // never null after construction

    public UiCssParser(String scope, String css) {
        this.setScope(scope);
        this.setCss(css);
    }

    /**
     * @param scope The scope, e.g. "label" or "widget"
     */
    public void setScope(String scope) {
        // A null scope is treated as empty, so hasScope() and getScope() never see null.
        if (scope == null)
            scope = "";
        this.scope = scope;
        this.label = false;
        this.value = false;
        this.title = false;
        // Reset to an empty array so getListItemKeys and getColumnAttribIdArr never return null.
        this.listItemKeys = new String[0];
        if (scope.length() != 0) {
            String[] arr = this.scope.split(SEP);
            for (String sIn : arr) {
                if ("label".equals(sIn)) {
                    this.label = true;
                }
                else if ("value".equals(sIn)) {
                    this.value = true;
                }
                else if ("title".equals(sIn)) {
                    this.title = true;
                }
                else if (sIn.contains(":")) {
                    // Only the part after the first ':' is used. For "a:b:c" the keys come from
                    // "b".
                    String[] setting = sIn.split(":");
                    String key = setting[0].trim();
                    if (key.equals("columns")) {
                        this.columns = true;
                    }
                    else if (key.equals("listItems")) {
                        this.listItems = true;
                        // listItems;value,l1;l2
                        // listItems:widgetId
                    }
                    // Any "key:..." entry sets the keys, whatever its key, and a later entry
                    // overwrites an earlier one.
                    if (setting.length > 1) {
                        // The trim applies to the whole list, not to each item, so "value, v1"
                        // gives "value" and " v1".
                        this.listItemKeys = setting[1].trim().split(",");
                    }
                }
            }
        }
    }

    public boolean hasScope() {
        return this.scope.length() > 0;
    }

    /**
     * Checks scope if e.g. "label;columns" contains "label".
     * @param s E.g. "label"
     * @return true if this.scope contains widget (semicolons separated)
     */
    public boolean hasScope(String s) {
        // Matches whole ';'-separated entries only, without trimming. "label;columns" matches
        // "label" but not "lab".
        if (this.scope != null && s != null && s.length() != 0) {
            if (this.scope.equals(s))
                return true;
            if (this.scope.endsWith(SEP+s))
                return true;
            if (this.scope.startsWith(s+SEP))
                return true;
            if (this.scope.contains(SEP+s+SEP))
                return true;
        }
        return false;
    }

    public String getScope() {
        return this.scope;
    }

    public boolean hasCss() {
        // css is never null after setCss, so no null check is needed.
        return this.css.length() > 0;
    }

    public boolean hasUsefulData() {
        return hasScope() && hasCss();
    }
    
    protected boolean containsKey(String key) {
        if (key == null)
            return false;
        return this.cssMap.containsKey(key);
    }

    /**
     * Differs from containsKey only when the map holds a key with a null value. That key counts as
     * contained but not useful.
     */
    protected boolean containsUsefulKey(String key) {
        if (key == null)
            return false;
        String val = this.cssMap.get(key);
        if (val == null)
            return false;
        return true;
    }

    /**
     * Helper if css=backgroundColor:0xFFFFFF1
     * @param defaultVal E.g. ""
     * @return e.g. 0xFFFFFF1
     */
    protected String getNotNull(String key, String defaultVal) {
        if (key != null) {
            String val = this.cssMap.get(key);
            if (val != null)
                return val;
        }
        return defaultVal;
    }

    public boolean containsBackgroundColor() {
        return containsKey("backgroundColor");
    }

    public boolean hasBackgroundColor() {
        return containsUsefulKey("backgroundColor");
    }

    /**
     * Hex String 0xAARRGGBB.
     * @return e.g. 0xFFFF0000 or "" if not set
     */
    public String getBackgroundColor() {
        return getNotNull("backgroundColor", "");
    }

    /**
     * The background color converted with FennetroConstants.toAARRGGBB().
     */
    public String getBackgroundColorJava() {
        String str = getBackgroundColor();
        return FennetroConstants.toAARRGGBB(str);
    }

    /**
     * Hex String 0xRRGGBB.
     */
    public boolean hasColor() {
        return containsUsefulKey("color");
    }

    /**
     * Hex String 0xRRGGBB.
     * @return e.g. 0xFFFF0000, or "" if not set
     */
    public String getColor() {
        return getNotNull("color", "");
    }

    public boolean hasFontFamily() {
        return containsUsefulKey("font-family");
    }
    public boolean hasWidth() {
        return containsUsefulKey("width");
    }
    /**
     * @return e.g. 100 (== 100 px)
     */
    public String getWidthStr() {
        // "-1" marks an unset width, so the result can always be parsed as a number.
        return getNotNull("width", "-1");
    }
    public boolean hasHeight() {
        return containsUsefulKey("height");
    }
    /**
     * @return e.g. 100 (== 100 px)
     */
    public String getHeightStr() {
        return getNotNull("height", "-1");
    }

    /**
     * Android "font-family" e.g. "sans-serif"
     */
    public String getFontFamily() {
        return getNotNull("font-family", "");
    }

    public boolean hasFontWeight() {
        return containsUsefulKey("font-weight");
    }

    /**
     * Android "font-weight" e.g. "bold"
     */
    public String getFontWeight() {
        return getNotNull("font-weight", "");
    }

    public boolean hasFontStyle() {
        return containsUsefulKey("font-style");
    }

    /**
     * Android "font-style" e.g. "italic"
     */
    public String getFontStyle() {
        return getNotNull("font-style", "");
    }

    public boolean hasFontSize() {
        return containsUsefulKey("font-size");
    }

    /**
     * Android "font-size" e.g. "24" --> means 24px
     */
    public String getFontSizeStr() {
        return getNotNull("font-size", "");
    }

    public boolean containsVisibility() {
        return containsKey("visibility");
    }

    public boolean hasVisibility() {
        return containsUsefulKey("visibility");
    }

    /**
     * @return e.g. "invisible" or "visible", or "" if not specified
     */
    public String getVisibility() {
        return getNotNull("visibility", "");
    }

    public boolean hasEnabled() {
        return containsUsefulKey("enabled");
    }

    /**
     * Use isEnabled() for the end calculated result. 
     * @return e.g. "true" or "false", "true" if not specified
     */
    public String getEnabled() {
        // An unset "enabled" means enabled.
        return getNotNull("enabled", "true");
    }

    /**
     * E.g. @see SimpleButton.css
     */
    public boolean hasContent() {
        return containsUsefulKey("content");
    }

    /**
     * E.g. for SimpleButton.
     */
    public String getContent() {
        return getNotNull("content", "");
    }

    public boolean hasWordWrap() {
        return containsUsefulKey("word-wrap");
    }

    /**
     * @see Text.css, e.g. "normal" or "none"
     */
    public String getWordWrap() {
        return getNotNull("word-wrap", "normal");
    }

    /**
     * Uses css to see if it is enabled.
     * @return Like "true" unless you specified e.g. "false" or "0".
     */
    public boolean isEnabled() {
        String enabled = getEnabled();
        // Only an explicit false-like value disables. Missing or unrecognized values stay true.
        return FennetroConstants.toBooleanRelaxed(enabled, true);
    }

    public boolean hasEditable() {
        return isEditable() != null;
    }

    /**
     * @return The value of the first css key ending with "editable", null if there is none
     */
    public Boolean isEditable() {
        // The first match depends on the map's iteration order. Any key with the suffix counts,
        // e.g. "text-editable".
        for (String keyLooped : this.cssMap.keySet()) {
            if (keyLooped.endsWith("editable")) {
                String val = this.cssMap.get(keyLooped);
                return FennetroConstants.toBooleanRelaxed(val, true);
            }
        }
        return null;
    }

    /**
     * @param css The css
     */
    public void setCss(String css) {
        if (css == null)
            css = "";
        this.css = css;
        // Entries are separated by ';', key and value by ':', and '"' quotes.
        // "backgroundColor:0xFFFF0000;width:100" gives two entries.
        this.cssMap = StringPairTokenizer.CSVToMap(css, ';', '"', ':');
    }
    
    // The rest is in scope subsection
    public boolean isAttribView() {
        return hasScope("attribView");
    }

    public boolean isLabel() {
        return this.label;
    }

    public boolean isValue() {
        return this.value;
    }

    public boolean isTitle() {
        return this.title;
    }

    public String[] getListItemKeys() {
        return this.listItemKeys;
    }

    /**
     * @return true if it is a listItems and has at least one key.
     */
    public boolean hasListItemKeys() {
        if (!this.listItems)
            return false;
        return this.listItemKeys.length > 0;
    }

    /**
     * @return true if it is a columns and has at least one key.
     */
    public boolean hasColumnAttribIds() {
        if (!this.columns)
            return false;
        // Columns and listItems share the same key array. Only the flag decides which of the two
        // reports keys.
        return this.listItemKeys.length > 0;
    }

    /**
     * @return E.g. "value" etc.
     */
    public String[] getColumnAttribIdArr() {
        return this.listItemKeys;
    }

    @Override
    public String toString() {
        return this.scope + ", " + this.css;
    }
}
