/*
 * Collects AlarmCountTo objects keyed by login name, so there is at most one entry per name. add
 * and getOrCreate fill the map and the getters read it. toJson renders all entries as an org.json
 * array indented by two spaces.
 */
package net.fennetro.alarm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AlarmCountsTo {

    public final static String MIME_TYPE = "application/fennetro.service.alarmCountArr-map+json";

    // Alarm counts keyed by login name

    private Map<String, AlarmCountTo> map = new HashMap<String, AlarmCountTo>();

    /**
     * Default constructor.
     */
    public AlarmCountsTo() {
         super();
    }

    public String getMimeType()  {
        return MIME_TYPE;
    }

    public void add(AlarmCountTo alarmCountTo) {
        // An entry with the same login name replaces the earlier one. The key is whatever
        // getLoginName returns at the moment of insertion.
        map.put(alarmCountTo.getLoginName(), alarmCountTo);
    }

    public Collection<AlarmCountTo> getAlarmCountToSet() {
        // Returns the map's live values view: entries added later show up in it, and its order
        // follows the HashMap, not insertion.
        return map.values();
    }
    
    public AlarmCountTo getByLoginName(String loginName) {
        return map.get(loginName);
    }
    
    /**
     * When the name already exists, the stored object is returned unchanged and the counts passed
     * in are ignored.
     */
    public AlarmCountTo getOrCreate(String loginName, int countAlarms, int countAlarmsAttachedToRules) {
        AlarmCountTo alcTo = map.get(loginName);
        if (alcTo != null)
            return alcTo;
        alcTo = new AlarmCountTo(loginName, countAlarms, countAlarmsAttachedToRules);
        add(alcTo);
        return alcTo;
    }    
    
    public String toJson() {
        // Array order follows HashMap iteration, so it can differ from the order of the add calls.
        return toJsonArrayJsonOrg_().toString(2); // Json org
    }

    private JSONArray toJsonArrayJsonOrg_() {
        JSONArray jsonArr = new JSONArray();
        for (AlarmCountTo alcTo : map.values()) {
            jsonArr.put(alcTo.toJsonOrgObject());
        }
        return jsonArr;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
