/*
 * Holds one user's alarm counts in a string-keyed map with the keys loginName, countAlarms and
 * countAlarmsAttachedToRules, and moves that map to and from JSON. The public constructor fills
 * the map through the setters. toJson writes it with Gson pretty printing and toJsonOrgObject
 * wraps it in an org.json object. parseJson reads JSON back into a HashMap and hands it to the
 * private constructor, which turns the numbers into Integers so the int getters can read them.
 */
package net.fennetro.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.json.JSONObject;

public class AlarmCountTo {

    public final static String MIME_TYPE = "application/fennetro.service.alarmCount-map+json";

    private Map<String, Object> map = new HashMap<String, Object>();
    
    public AlarmCountTo(String loginName, int countAlarms, int countAlarmsAttachedToRules) {
        setLoginName(loginName);
        setCountAlarms(countAlarms);
        setCountAlarmsAttachedToRules(countAlarmsAttachedToRules);
    }
    
    /**
     * Keeps the parsed map as its own without copying it. Replacing the value of an existing key
     * is not a structural change to a HashMap, so calling put inside the keySet loop does not
     * break iteration.
     */
    private AlarmCountTo(Map<String, Object> map) {
        this.map = map;

        for (String key : map.keySet()) {
            Object val = map.get(key);
            // Every Double is rounded to the nearest int, so 3.0 becomes 3 and 2.6 becomes 3. This
            // applies to any numeric key, not only the two counts.
            if (val instanceof Double) // GSON deserialization uses Double for all numbers (Integer would be sufficient after our analog Serialization)
                map.put(key, (int) Math.round(((Double) val).doubleValue()));
        }
    }

    public String getMimeType()  {
        return MIME_TYPE;
    }
    
    public String getLoginName()  {
        return (String) map.get("loginName");
    }

    public int getCountAlarms()  {
        return getInt("countAlarms", 0);
    }
    
    public int getCountAlarmsAttachedToRules()  {
        return getInt("countAlarmsAttachedToRules", 0);
    }

    /**
     * Returns the default when the key is missing or holds something other than an Integer, so a
     * count that is absent reads as 0.
     */
    private int getInt(String key, int defaultValue) {
        Object tmp = map.get(key);
        if (tmp == null || !(tmp instanceof Integer))
            return defaultValue;
        return (((Integer) tmp).intValue());
    }

    public void setLoginName(String loginName)  {
        map.put("loginName", loginName);
    }

    public void setCountAlarms(int countAlarms)  {
        map.put("countAlarms", countAlarms);
    }
    
    public void setCountAlarmsAttachedToRules(int countAlarmsAttachedToRules)  {
        map.put("countAlarmsAttachedToRules", countAlarmsAttachedToRules);
    }

    public String toJson() {
        // Level 1 selects pretty printing, so toJson and toString produce multi-line output.
        return toJsonStrUsingGson_(1); // Gson
    }

    private String toJsonStrUsingGson_(int prettyLevel) {
        Gson gson = (prettyLevel >= 1)
            ? new GsonBuilder().setPrettyPrinting().create()
            : new Gson();
        return gson.toJson(map);
    }

    public JSONObject toJsonOrgObject() {
        return new JSONObject(map);
    }

    public static AlarmCountTo parseJson(String jsonStr) {
        return parseJsonGson_(jsonStr);
    }
    
    @SuppressWarnings("unchecked")
    private static AlarmCountTo parseJsonGson_(String jsonStr) {
        try {
            Gson gson = new Gson();
            // Gson maps a JSON object to the raw HashMap with a Double for every number and a
            // String for text; the private constructor then converts the numbers.
            Map<String, Object> map = gson.fromJson(jsonStr, HashMap.class);
            return new AlarmCountTo(map);
        }
        catch (Throwable t) {
            // Any failure while parsing or converting is wrapped in a FennetroRtException with
            // USER_ILLEGALARGUMENT and the MIME type in its message, keeping the original as the
            // cause.
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Wrong " + AlarmCountTo.MIME_TYPE, t);
        }
    }
    
    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Minimum debug information of the alarm counts<br>
     */
    public String toCsvSmall() {
        // Writes the three fields in a fixed order through the getters, so absent counts appear as
        // 0.
        CsvBuffer csv = new CsvBuffer(128);
        csv.append("loginName", getLoginName());
        csv.append("countAlarms", getCountAlarms());
        csv.append("countAlarmsAttachedToRules", getCountAlarmsAttachedToRules());
        return csv.toString();
    }
}
