/*
 * Holds a user's choice for one vector overlay, identified by a POI unique id and an input id,
 * together with its style script, enabled flag and opacity. It converts to and from a JSON object
 * using fixed key names.
 */
package net.fennetro.android.ui.shard.layer;

import java.util.Objects;

import org.json.JSONObject;

public class VectorOverlaySelection {


    /**
     * These key names must stay the same in fromJsonObject and toJsonObject, or stored selections
     * stop reading back.
     */
    private static final String KEY_POIUNIQUEID = "poiUniqueId";
    private static final String KEY_INPUTIDCOMPLETE = "inputIdComplete";
    private static final String KEY_STYLESCRIPT = "styleScript";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_OPACITY = "opacity";

    private String poiUniqueId;
    private String inputIdComplete;
    private String styleScript;
    private boolean enabled;
    private float opacity;


    public VectorOverlaySelection(String poiUniqueId, String inputIdComplete, String styleScript, boolean enabled, float opacity) {
        this.poiUniqueId = poiUniqueId;
        this.inputIdComplete = inputIdComplete;
        this.styleScript = styleScript;
        this.enabled = enabled;
        this.opacity = opacity;
    }

    /**
     * Missing keys give null ids and style, disabled, and full opacity 1.
     */
    public static VectorOverlaySelection fromJsonObject(JSONObject obj) {
        return new VectorOverlaySelection(
                obj.optString(KEY_POIUNIQUEID, null),
                obj.optString(KEY_INPUTIDCOMPLETE, null),
                obj.optString(KEY_STYLESCRIPT, null),
                obj.optBoolean(KEY_ENABLED, false),
                (float) obj.optDouble(KEY_OPACITY, 1));
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out and read back as null.
     * Any exception is swallowed, which returns the object filled up to that key.
     */
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_POIUNIQUEID, poiUniqueId);
            obj.put(KEY_INPUTIDCOMPLETE, inputIdComplete);
            obj.put(KEY_STYLESCRIPT, styleScript);
            obj.put(KEY_ENABLED, enabled);
            obj.put(KEY_OPACITY, (double) opacity);
        } catch (Throwable t) {
        }
        return obj;
    }

    public String getPoiUniqueId() {
        return poiUniqueId;
    }

    public void setPoiUniqueId(String poiUniqueId) {
        this.poiUniqueId = poiUniqueId;
    }

    public String getInputIdComplete() {
        return inputIdComplete;
    }

    public void setInputIdComplete(String inputIdComplete) {
        this.inputIdComplete = inputIdComplete;
    }

    public String getStyleScript() {
        return styleScript;
    }

    public void setStyleScript(String styleScript) {
        this.styleScript = styleScript;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Uses null-safe equality, so a selection whose two ids are both null matches a query for two
     * nulls.
     */
    public boolean matches(String poiUniqueId, String inputIdComplete) {
        return Objects.equals(this.poiUniqueId, poiUniqueId) &&
               Objects.equals(this.inputIdComplete, inputIdComplete);
    }
}
