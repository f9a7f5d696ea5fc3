/*
 * Describes one on/off sensor: an inversion flag, labels and icons for both states, a key into
 * GpsData, and attribute maps for each state. It is built either from a JSON node nested in a
 * box's JSON config or from a GpsData record. The two sources differ: the JSON path turns missing
 * strings into "", the GpsData path leaves them null, and only the GpsData path fills the tracking
 * attribute maps.
 */
package net.fennetro.ft300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.PathId;

public class Ft300BboxSensorConfig {

    private boolean inverted;
    
    private String labelOn;
    
    private String labelOff;
    
    private String keyGpsData;
    
    private String iconOn;
    
    private String iconOff;

    /**
     * Both maps start empty, so they stay non-null unless a setter passes null.
     */
    private Map<String, Object> trackingAttributesOn = new HashMap<String, Object>();

    private Map<String, Object> trackingAttributesOff = new HashMap<String, Object>();

    public Ft300BboxSensorConfig() {}

    /**
     * Missing fields become "" or false. The tracking maps stay empty because this source never
     * reads them.
     */
    public Ft300BboxSensorConfig(JsonNode jsNd) {
        inverted = JacksonUtils.optBoolean(jsNd, "inverted", false);
        labelOn = JacksonUtils.optString(jsNd, "labelOn", "");
        labelOff = JacksonUtils.optString(jsNd, "labelOff", "");
        keyGpsData = JacksonUtils.optString(jsNd, "keyGpsData", "");
        iconOn = JacksonUtils.optString(jsNd, "iconOn", "");
        iconOff = JacksonUtils.optString(jsNd, "iconOff", "");
    }
    
    /**
     * The tracking attributes arrive as JSON text inside string fields and are decoded into maps.
     * Absent or empty text keeps the empty map created by the field initializer.
     */
    public static Ft300BboxSensorConfig parse(GpsData gpsData) {
        Ft300BboxSensorConfig ret = new Ft300BboxSensorConfig();
        ret.inverted = gpsData.get(new PathId("poi.inverted"), false);
        ret.labelOn = gpsData.get(new PathId("poi.labelOn"), (String)null);
        ret.labelOff = gpsData.get(new PathId("poi.labelOff"), (String)null);
        ret.keyGpsData = gpsData.get(new PathId("poi.keyGpsData"), (String)null);
        ret.iconOn = gpsData.get(new PathId("poi.iconOn"), (String)null);
        ret.iconOff = gpsData.get(new PathId("poi.iconOff"), (String)null);
        String trackingAttributesOnString = gpsData.get(new PathId("poi.trackingAttributesOn"), (String)null);
        String trackingAttributesOffString = gpsData.get(new PathId("poi.trackingAttributesOff"), (String)null);
        // One try covers both decodes. If the On text fails, the Off text is never parsed, and the
        // error is only printed, so the partly filled object is still returned.
        try {
            if(trackingAttributesOnString != null && trackingAttributesOnString.length() > 0) {
                JsonParser data = GpsDataAttribFactory.JSON_FACTORY.createParser(trackingAttributesOnString);
                // The codec must be set first, because getCodec() on the next line otherwise has
                // no mapper to call readValue on.
                data.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
                ret.trackingAttributesOn = data.getCodec().readValue(data, new TypeReference<Map<String, Object>>(){});
            }
            if(trackingAttributesOffString != null && trackingAttributesOffString.length() > 0) {
                JsonParser data = GpsDataAttribFactory.JSON_FACTORY.createParser(trackingAttributesOffString);
                data.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
                ret.trackingAttributesOff = data.getCodec().readValue(data, new TypeReference<Map<String, Object>>(){});
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
    
    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public String getLabelOn() {
        return labelOn;
    }

    public void setLabelOn(String labelOn) {
        this.labelOn = labelOn;
    }

    public String getLabelOff() {
        return labelOff;
    }

    public void setLabelOff(String labelOff) {
        this.labelOff = labelOff;
    }

    public String getKeyGpsData() {
        return keyGpsData;
    }

    public void setKeyGpsData(String keyGpsData) {
        this.keyGpsData = keyGpsData;
    }

    public String getIconOn() {
        return iconOn;
    }

    public void setIconOn(String iconOn) {
        this.iconOn = iconOn;
    }

    public String getIconOff() {
        return iconOff;
    }

    public void setIconOff(String iconOff) {
        this.iconOff = iconOff;
    }

    public Map<String, Object> getTrackingAttributesOn() {
        return trackingAttributesOn;
    }

    public void setTrackingAttributesOn(Map<String, Object> trackingAttributesOn) {
        this.trackingAttributesOn = trackingAttributesOn;
    }

    public Map<String, Object> getTrackingAttributesOff() {
        return trackingAttributesOff;
    }

    public void setTrackingAttributesOff(Map<String, Object> trackingAttributesOff) {
        this.trackingAttributesOff = trackingAttributesOff;
    }
}
