/*
 * Stores a sensor mapping as key-value pairs in an inherited MapObject. A sensor number and key
 * name are set at construction, and labels for the on and off states can be added. The string
 * setters remove the key on null or empty input. toJsonStr and parse round-trip the map through
 * Jackson, returning an empty string or null on failure.
 */
package net.fennetro.bbox;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.MapObject;

public class WBoxSensorMapping extends MapObject
{
    private static final long serialVersionUID = 1075714349147911819L;

    /**
     * Alias of this, so both put forms write to the same object.
     */
    private MapObject map = this;

    WBoxSensorMapping() {
    }

    WBoxSensorMapping(WBoxConfig timer, Map<String, Object> map) {
        // Wraps the given map, or a fresh HashMap when it is null. parse uses this with a null
        // timer.
        super(map==null? new HashMap<String, Object>() : map);
    }

    public WBoxSensorMapping(WBoxConfig timer, int sensorNumber, String keyName) {
        // sensorNumber is stored boxed as an Integer, matching the Integer cast in
        // getSensorNumber.
        put("sensorNumber", sensorNumber);
        map.put("keyName", keyName);
    }

    public String getLabelOn() {
        return get("labelOn", "");
    }

    /**
     * Label shown if switch is ON
     * @param labelOn
     */
    public void setLabelOn(String labelOn) {
        if (labelOn == null || labelOn.length() == 0)
            remove("labelOn");
        else {
            put("labelOn", labelOn);
        }
    }
    
    public boolean hasLabelOn() {
        return getLabelOn().length() > 0;
    }

    /**
     * @return The label shown if switch is OFF
     */
    public String getLabelOff() {
        return map.get("labelOff", "");
    }
    
    /**
     * Label shown if switch is OFF
     * @param labelOff
     */
    public void setLabelOff(int labelOff) {
        map.put("labelOff", labelOff);
    }

    public void setKeyName(String keyName) {
        if (keyName == null || keyName.length() == 0)
            remove("keyName");
        else {
            put("keyName", keyName);
        }
    }
    
    public String getKeyName() {
        return get("keyName", "");
    }

    public boolean hasKeyName() {
        return getKeyName().length() > 0;
    }

    public int getSensorNumber() {
        // Falls back to 0 when no sensor number is stored.
        return (Integer)map.get("sensorNumber", 0);
    }
    
    public String toJsonStr() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            WBoxSensorMapping tmp = this;
            return mapper.writeValueAsString(tmp);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    public static WBoxSensorMapping parse(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = new ObjectMapper().readValue(json, Map.class);
            // Any parse failure is printed and turned into a null result below.
            return new WBoxSensorMapping(null, map);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }    
    
    @Override
    public String toString() {
        // Uses the inherited toJsonStr overload that takes an int.
        return toJsonStr(2);
    }
}
