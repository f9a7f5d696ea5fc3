/*
 * Holds one timed entry as key-value pairs in an inherited MapObject. A name and start time are
 * set at construction; an end time, end name, end module, module, iteration count and byte count
 * are optional. The string setters remove the key on null or empty input, so each has method tests
 * for a non-empty stored value. Elapsed time and the ISO strings are derived from the stored
 * millis on every call. nice builds a one-line report that adds a rate when iterations are set,
 * and toJsonStr and parse round-trip the map through Jackson.
 */
package net.fennetro.bbox;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapObject;

/**
 * Named entry with start and end timestamps, stored in the underlying map.
 */
public class WBoxConfig extends MapObject
{
    private static final long serialVersionUID = -4812385650177517316L;
    
    /**
     * Alias of this, so map.put and put reach the same object.
     */
    private MapObject map = this;

    WBoxConfig() {
    }

    /**
     * Wraps a map read from JSON, or a fresh HashMap when none is given. The parse methods in this
     * class and in WBoxConfigs use it.
     */
    WBoxConfig(Map<String, Object> map) {
        super(map==null? new HashMap<String, Object>() : map);
    }
    
    public WBoxConfig(String name) {
        // The start time defaults to the moment of construction.
        this(name, System.currentTimeMillis());
    }

    public WBoxConfig(String name, String module) {
        this(name, System.currentTimeMillis());
        this.setModule(module);
    }
    
    public WBoxConfig(String name, long startMillis) {
        put("name", name);
        
        map.put("startMillis", startMillis);
    }
    
    public WBoxConfig(String name, long startMillis, long endMillis) {
        this(name, startMillis, endMillis, "");
    }
    
    public WBoxConfig(String name, long startMillis, long endMillis, String module) {
        // Delegates so that the start is stored before the end and module. An empty module stores
        // nothing.
        this(name, startMillis);
        
        this.setEndMillis(endMillis);
        this.setModule(module);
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
    
    public long getEndMillis() {
        // Reads with 0 as the fallback, so an entry with no end reports 0 and hasEndMillis is
        // false.
        return (Long)map.get("endMillis", 0L);
    }
    
    /**
     * @return the current time millis
     */
    public long setEnd() {
        // Stamps the end with the current clock and returns that same value, so a caller needs no
        // second clock read.
        long cur = System.currentTimeMillis();
        setEndMillis(cur);
        return cur;
    }
    
    /**
     * @return the current time millis
     */
    public long setEnd(String name, String module) {
        // An empty or null name or module here clears any end name or end module stored earlier.
        long cur = System.currentTimeMillis();
        setEndMillis(cur);
        setEndName(name);
        setEndModule(module);
        return cur;
    }

    public void setEndMillis(long endMillis) {
        map.put("endMillis", endMillis);
    }
    
    public void setEndModule(String endModule) {
    	if (endModule == null || endModule.length() == 0)
            remove("endModule");
        else {
            put("endModule", endModule);
        }
    }
    
    public String getEndModule() {
        return get("endModule", "");
    }
    
    public boolean hasEndModule() {
        return getEndModule().length() > 0;
    }
    
    public void setEndName(String endName) {
        if (endName == null || endName.length() == 0)
            remove("endName");
        else {
            put("endName", endName);
        }
    }
    
    public String getEndName() {
        return get("endName", "");
    }
    
    public boolean hasEndName() {
        return getEndName().length() > 0;
    }
    
    public void setIterations(long iterations) {
        map.put("iterations", iterations);
    }
    
    public long getIterations() {
        return (Long)map.get("iterations", 0L);
    }
    
    public void setBytes(long bytes) {
        map.put("bytes", bytes);
    }
    
    public long getBytes() {
        return (Long)map.get("bytes", 0L);
    }
    
    public boolean hasBytes() {
        return getBytes() > 0L;
    }
    
    public boolean hasEndMillis() {
    	return getEndMillis() > 0L;
    }
    
    public String getName() {
        return map.get("name", "");
    }
    
    /**
     * @return The start time in millis
     */
    public long getStartMillis() {
        return (Long)map.get("startMillis", 0L);
    }
    
    /**
     * @return The start time as UTC ISO timestamp, empty if not set
     */
    public String getStartIsoTimestampUTC() {
        long tmpStart = getStartMillis();
        // A start of zero or below counts as unset and yields an empty string instead of
        // formatting the epoch.
        if (tmpStart <= 0L)
        	return "";
        return IsoDateParser.getIsoTimestampStrT(new Timestamp(tmpStart), true);
    }
    
    /**
     * @return The end time as UTC ISO timestamp, empty if not set
     */
    public String getEndIsoTimestampUTC() {
        long tmpEnd = getEndMillis();
        if (tmpEnd <= 0L)
        	return "";
        return IsoDateParser.getIsoTimestampStrT(new Timestamp(tmpEnd), true);
    }
    
    /**
     * @return The start time as UTC ISO time, empty if not set
     */
    public String getStartIsoTimeUTC() {
        long tmpStart = getStartMillis();
        if (tmpStart <= 0L)
        	return "";
        return IsoDateParser.getIsoTimeStr(tmpStart, true);
    }
    
    /**
     * @return The end time as UTC ISO time, empty if not set
     */
    public String getEndIsoTimeUTC() {
        long tmpEnd = getEndMillis();
        if (tmpEnd <= 0L)
        	return "";
        return IsoDateParser.getIsoTimeStr(tmpEnd, true);
    }
    
    /**
     * @return Time in millis
     */
    public long getElapsedMillis() {
        // Without an end the result is 0. With one it is end minus start, which is negative if the
        // stored end precedes the start.
        if (!hasEndMillis())
        	return 0L;
        return getEndMillis()-getStartMillis();
    }
    
    /**
     * Dump statistics intro nicely formatted string
     * @param withName TRUE adds start and endName (if set)
     * @param withTimestamp False: just print elapsed times in ms, true: print also start and end timestamps
     */
    public final String nice(boolean withName, boolean withTimestamp) {
    	return nice(withName, withTimestamp, true);
    }

    /**
     * Dump statistics intro nicely formatted string
     * @param withName TRUE adds start and endName (if set)
     * @param withTimestamp False: just print elapsed times in ms, true: print also start and end timestamps
     * @param optimizeHumanReadable True: print ISO times only, otherwise full ISO timestamps
     */
    public final String nice(boolean withName, boolean withTimestamp, boolean optimizeHumanReadable) {
    	StringBuilder buf = new StringBuilder();
    	// With names, the output reads module/name -> endModule/endName, and each module prefix
    	// appears only when it is set.
    	if (withName) {
    		if (hasModule())
    			buf.append(getModule()).append("/");
    		buf.append(getName());
    		if (hasEndName()) {
    			buf.append(" -> ");
        		if (hasEndModule())
        			buf.append(getEndModule()).append("/");
    			buf.append(getEndName());
    		}
    	}
    	if (withTimestamp) {
    		if (optimizeHumanReadable) {
    			// Unset times come out empty, leaving only " -> " between them.
    			buf.append(" ").append(getStartIsoTimeUTC()).append(" -> ").append(getEndIsoTimeUTC());
    		}
    		else {
    			buf.append(" ").append(getStartIsoTimestampUTC()).append(" -> ").append(getEndIsoTimestampUTC());
    		}
    	}
    	String msg = buf.toString();
        
        long delta = getElapsedMillis();
        // With no positive elapsed time or no iterations, no rate is computed, which also keeps a
        // zero delta out of the divisor.
        if (delta <= 0L)
        	return msg + org.zenviVex.util.Timestamp.millisToNice(delta);
        
        long iterations = getIterations();
        if (iterations <= 0L)
        	return msg + org.zenviVex.util.Timestamp.millisToNice(delta);
        
        // The unit is chosen by the size of the rate. Example: 50000 iterations in 2000 ms is 25
        // per ms, which takes the "######.#" branch and the per-millisecond message at the end.
        // 100 iterations in 2000 ms is 0.05 per ms, reported as 50 iterations/second.
        double iterationsPerMilli = (double)iterations/(double)delta;
        // NumberFormat.getInstance uses the default locale, so the decimal separator follows that
        // locale. The cast assumes a DecimalFormat is returned.
        DecimalFormat form = (DecimalFormat)NumberFormat.getInstance();
        // The boundaries are strict, so exactly 10000 per ms falls to the next branch and is
        // printed per millisecond.
        if (iterationsPerMilli > 10000.) { // more than 10 iterations/microsec
          form.applyPattern("########");
          double iterationsPerMicrosec = iterationsPerMilli/1000.0;
          return msg + org.zenviVex.util.Timestamp.millisToNice(delta) +
            " for " + iterations + " iterations -> " +
            form.format(iterationsPerMicrosec) + " iterations/microsecond";
        }
        else if (iterationsPerMilli > 100.) { // more than 100 iterations per millisec
          form.applyPattern("########");
        }
        else if (iterationsPerMilli > 10.) { // between 10 and 100 iterations per millisec
          form.applyPattern("######.#");
        }
        else if (iterationsPerMilli > 0.1) { // between 10 and 0.1 iterations per millisec
          form.applyPattern("######.#");
          double iterationsPerSecond = iterationsPerMilli * 1000.0;
          return msg + org.zenviVex.util.Timestamp.millisToNice(delta) +
            " for " + iterations + " iterations -> " +
            form.format(iterationsPerSecond) + " iterations/second";
        }
        else {
          form.applyPattern("##########");
          double iterationsPerSecond = iterationsPerMilli * 1000.0;
          return msg + org.zenviVex.util.Timestamp.millisToNice(delta) +
            " for " + iterations + " iterations -> " +
            form.format(iterationsPerSecond) + " iterations/second";
        }

        // Reached only from the above-100 and above-10 branches, which set the pattern and fall
        // through to here.
        return msg + org.zenviVex.util.Timestamp.millisToNice(delta) +
          " for " + iterations + " iterations -> " +
          form.format(iterationsPerMilli) + " iterations/millisecond";
    }
        
    public String toJsonStr() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            WBoxConfig tmp = this;
            // Jackson serializes this object. Any failure prints the stack trace and returns an
            // empty string.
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
    
    public static WBoxConfig parse(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = new ObjectMapper().readValue(json, Map.class);
            return new WBoxConfig(map);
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
        // Uses the inherited toJsonStr overload that takes an int, not the no-argument one here.
        return toJsonStr(2);
    }
}
