/*
 * Keeps a named collection of WBoxConfig entries, with an optional module, under the key
 * checkpointTimerList in its own inherited map. Entries are added, looked up, ended and removed by
 * name, and each lookup returns the first entry whose name matches. Readers that sort reorder the
 * stored list itself by start time. The collection's start, end and elapsed values therefore come
 * from the earliest and latest started entries. nice prints a total line followed by one line per
 * entry, and toJsonStr and parse round-trip the whole structure through Jackson.
 */
package net.fennetro.bbox;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.MapObject;

import org.zenviVex.util.Timestamp;

/**
 * Named list of {@link WBoxConfig} entries, stored in the underlying map.
 */
public class WBoxConfigs extends MapObject
{
    public static final String KEY="WBoxConfigs";

    private static final long serialVersionUID = -5174923658232613636L;
    
    /**
     * One comparator instance is reused for every sort.
     */
    private SortByStartMillis sortByStartMillisAsc = new SortByStartMillis();

    public WBoxConfigs() {
    }

    public WBoxConfigs(String name, String module) {
        put("name", name);
    	setModule(module);
    }
    
    /**
     * Private, because only parse wraps a parsed map this way, after the entry list has been taken
     * out of it.
     */
    private WBoxConfigs(Map<String, Object> map) {
        super(map==null? new HashMap<String, Object>() : map);
    }
    
    public WBoxConfigs(String name) {
        this(name, "");
    }
    
    public String getName() {
        return get("name", "");
    }

    public String getModule() {
        return get("module", "");
    }

    /**
     * Sets the module, null or empty removes it
     * @param module
     */
    public void setModule(String module) {
        if (module == null || module.length() == 0)
            remove("module");
        else {
            put("module", module);
        }
    }

    public boolean hasModule() {
        return getModule().length() > 0;
    }

    public ArrayList<WBoxConfig> getWBoxConfigList(boolean sort) {
        // The list is created on first access and stored, so later calls and the JSON output see
        // the same list object.
        ArrayList<WBoxConfig> list = (ArrayList<WBoxConfig>)get("checkpointTimerList");
        if (list == null) {
            list = new ArrayList<WBoxConfig>();
            put("checkpointTimerList", list);
        }
        if (sort) {
            // Sorting reorders the stored list in place, so later unsorted reads also see start
            // order. Collections.sort is stable, so entries with equal starts keep their insertion
            // order.
            Collections.sort(list, sortByStartMillisAsc);
        }
        return list;
    }
    
    public WBoxConfig addWBoxConfig(WBoxConfig timer) {
    	// A null entry is ignored and null is returned. Duplicate names are allowed, but name
    	// lookups find only the first.
    	if (timer == null)
    		return null;
        ArrayList<WBoxConfig> list = getWBoxConfigList(false);
        list.add(timer);
        return timer;
    }
    
    public WBoxConfig addWBoxConfig(String name) {
        return addWBoxConfig(new WBoxConfig(name));
    }

    public WBoxConfig addWBoxConfig(String name, String module) {
        return addWBoxConfig(new WBoxConfig(name, module));
    }

    public WBoxConfig getWBoxConfig(String name) {
        ArrayList<WBoxConfig> list = getWBoxConfigList(false);
        for (WBoxConfig timer : list) {
            if (timer.getName().equals(name))
                return timer;
        }
        return null;
    }

    public WBoxConfig getWBoxConfigStartWith(String startWithName) {
    	if (startWithName == null)
    		return null;
        ArrayList<WBoxConfig> list = getWBoxConfigList(false);
        for (WBoxConfig timer : list) {
            if (timer.getName().startsWith(startWithName))
                return timer;
        }
        return null;
    }

    public boolean hasWBoxConfig(String name) {
        return getWBoxConfig(name) != null;
    }

    public WBoxConfig setEnd(String startName) {
    	// The empty end name and module clear any end name and module stored on the entry.
    	return setEnd(startName, "", "");
    }
    
    public WBoxConfig setEnd(String startName, String endName, String endModule) {
    	WBoxConfig timer = getWBoxConfig(startName);
        if (timer != null) {
            timer.setEnd(endName, endModule);
        }
        return timer;
    }

    public WBoxConfig setEndIfMissing(String startName, String endName, String endModule) {
    	WBoxConfig timer = getWBoxConfig(startName);
        // An entry that already has a positive end is left untouched. The entry is returned either
        // way, or null if no name matches.
        if (timer != null && !timer.hasEndMillis()) {
            timer.setEnd(endName, endModule);
        }
        return timer;
    }

    public WBoxConfig removeWBoxConfig(String name) {
        ArrayList<WBoxConfig> list = (ArrayList<WBoxConfig>)get("checkpointTimerList");
        if (list == null)
            return null;
        for (WBoxConfig timer : list) {
            if (timer.getName().equals(name)) {
                // Returning straight after the removal keeps the for-each loop from continuing
                // over the changed list. Only the first entry with that name is removed.
                list.remove(timer);
                return timer;
            }
        }
        return null;
    }

    public WBoxConfig[] getWBoxConfigArr() {
        ArrayList<WBoxConfig> list = getWBoxConfigList(true);
        WBoxConfig[] ret = new WBoxConfig[list.size()];
        return list.toArray(ret);
    }

    public int getCountCheckpoints() {
        ArrayList<WBoxConfig> list = getWBoxConfigList(false);
        return list.size();
    }

    public String toJsonStr() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            WBoxConfigs tmp = this;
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
    
    public static WBoxConfigs parse(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = new ObjectMapper().readValue(json, Map.class);
            
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>)map.remove("checkpointTimerList");
            WBoxConfigs outer = new WBoxConfigs(map);
            if (list != null) for (Map<String, Object> inner : list) {
                outer.addWBoxConfig(new WBoxConfig(inner));
            }
            return outer;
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
    
    /**
     * @return The earliest start timestamp of all entries
     */
    public long getStartMillis() {
    	ArrayList<WBoxConfig> list = getWBoxConfigList(true);
    	if (list.size() == 0)
    		return 0L;
        // After sorting, index 0 holds the earliest start.
        return (Long)list.get(0).getStartMillis();
    }
    
    /**
     * @return The end timestamp of the latest started entry
     */
    public long getEndMillis() {
    	WBoxConfig[] arr = getWBoxConfigArr();
    	if (arr.length == 0)
    		return 0L;
    	// This is the end of the last-started entry, not the largest end, and it is 0 if that
    	// entry has not ended.
    	return arr[arr.length-1].getEndMillis();
    }
    
    public long getElapsed() {
    	long delta = getEndMillis() - getStartMillis();
    	// A negative span, for example when the last-started entry has no end yet, is reported as
    	// 0.
    	if (delta < 0L)
    		return 0L;
    	return delta;
    }
        
    public final String nice() {
    	StringBuilder buf = new StringBuilder(512);
    	buf.append(this.getName()).append(" total elapsed").append(Timestamp.millisToNice(this.getElapsed()));
    	for (WBoxConfig tmp : this.getWBoxConfigArr()) {
    		// Each entry line includes names and times through nice(true, true), which uses the
    		// time-only ISO form.
    		buf.append("\n  ").append(tmp.nice(true, true));
    	}
    	return buf.toString();
    }
    
    @Override
    public String toString() {
        return toJsonStr(2);
    }
    
    class SortByStartMillis implements Comparator<WBoxConfig> {
        @Override
        public int compare(WBoxConfig o1, WBoxConfig o2) {
            return Long.compare(o1.getStartMillis(), o2.getStartMillis());
        }
    }
}
