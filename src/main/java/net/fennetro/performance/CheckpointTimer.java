package net.fennetro.performance;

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
 * Allows to write performance tests.
 */
public class CheckpointTimer extends MapObject {
	
	/**
	 * Serialization id for this MapObject subclass; changing it breaks reading objects serialized
	 * with the current value.
	 */
	private static final long serialVersionUID = 2394512153040314686L;
	/**
	 * Refers to this object itself, so map.put(...) and put(...) write to the same key/value
	 * storage.
	 */
	private MapObject map = this;
	
	/**
	 * Used by parse(); a null map becomes an empty HashMap, so the getters fall back to their
	 * defaults.
	 */
	CheckpointTimer(Map<String,Object> map) {
		super(map == null ? new HashMap<String,Object>() : map);
	}

	CheckpointTimer() {
	}
	
	/**
	 * Create a timer.
	 * @param name e.g. "myTimer"
	 */
	public CheckpointTimer(String name) {
		// The start time is taken at construction, so create the timer right before the measured
		// work.
		this(name, System.currentTimeMillis());
	}
	
	/**
	 * Create a timer.
	 * @param name e.g. "myTimer"
	 * @param module The module responsible for this timer, or empty string "" if you do not use this, e.g. "US-company.tracking-db"
	 */
	public CheckpointTimer(String name, String module) {
		this(name, System.currentTimeMillis());
		setModule(module);
	}
	
	/**
	 * @param name e.g. "myTimer"
	 * @param millis The start time
	 */
	public CheckpointTimer(String name, long millis) {
		// The "name" key is only set here; setEnd(...) records an end name under "endName" and
		// leaves this one unchanged.
		put("name", name);
		map.put("startMillis", millis);
	}
	
	/**
	 * 
	 * @param name e.g. "myTimer"
	 * @param startMillis start time
	 * @param endMillis end time
	 */
	public CheckpointTimer(String name, long startMillis, long endMillis) {
		this(name, startMillis, endMillis, "");
	}
	
	/**
	 * 
	 * @param name e.g. "myTimer"
	 * @param startMillis start time
	 * @param endMillis end time
	 * @param module The module responsible for this timer, or empty string ""
	 */
	public CheckpointTimer(String name, long startMillis, long endMillis, String module) {
		// The start is set first, then the end; a null or empty module leaves no "module" key at
		// all.
		this(name, startMillis);
		setEndMillis(endMillis);
		setModule(module);
	}

	/**
	 * The module responsible for this timer.
	 * 
	 * @return The module name or an empty string if none is set
	 */
	public String getModule() {
		return get("module", "");
	}
	
	/**
	 * Null or "" removes the key rather than storing an empty value, so the JSON omits it and
	 * getModule() returns "".
	 */
	public void setModule(String module) {
		if (module == null || module.length() == 0)
			remove("module");
		else
			put("module", module);
	}
	
	public boolean hasModule() {
		return getModule().length() > 0;
	}
	
	public long getEndMillis() {
		return map.get("endMillis", 0L);
	}

	/**
	 * Overwrites any earlier end time. The returned value is the same one stored.
	 */
	public long setEnd() {
		long ret = System.currentTimeMillis();
		setEndMillis(ret);
		return ret;
	}
	
	/**
	 * Finish this checkpoint and enhance this checkpoint with the passed endName and end module.<br>
	 * This is useful for tracking requests on the server side where you know the 'end name' not from
	 * the beginning when the request started.<br>
	 * Note that the start name (given in the constructor) stays unchanged.
	 * @param endName For example "myEndName". null or "" removes a previously set end name
	 * @param module The module which triggered this end checkpoint, for example where sending the last message
	 * @return The end time (System.currentTimeMillis()) to calculate elapsed time
	 */
	public long setEnd(String endName, String module) {
		// All three are set from a single clock reading; an empty endName or module removes the
		// earlier value.
		long ret = System.currentTimeMillis();
		setEndMillis(ret);
		setEndName(endName);
		setEndModule(module);
		return ret;
	}

	public void setEndMillis(long endMillis) {
		map.put("endMillis", endMillis);
	}
	
	public void setEndModule(String endModule) {		
		if (endModule == null || endModule.length() == 0)
			remove("endModule");
		else
			put("endModule", endModule);
	}
	
	public String getEndModule() {
		return get("endModule", "");
	}
	
	public boolean hasEndModule() {
		return getEndModule().length() > 0;
	}
	
	/**
	 * Additional content for CheckpointTimer to remember the end.
	 * @param endName For example "myEndName"
	 */
	public void setEndName(String endName) {		
		if (endName == null || endName.length() == 0)
			remove("endName");
		else
			put("endName", endName);
	}
	
	public String getEndName() {
		return get("endName", "");
	}
	
	public boolean hasEndName() {
		return getEndName().length() > 0;
	}
	
	/**
	 * Store the number how often you executed a task having the timer elapsed information available.
	 */
	public void setIterations(long iterations) {
		map.put("iterations", iterations);
	}
	
	public long getIterations() {
		return map.get("iterations", 0L);
	}
	
	/**
	 * Used for rate computation, sets the size, e.g. bytes transfered.
	 */
	public void setBytes(long bytes) {
		map.put("bytes", bytes);
	}
	
	public long getBytes() {
		return map.get("bytes", 0L);
	}
	
	public boolean hasBytes() {
		return getBytes() > 0L;
	}
	
	/**
	 * An end time of 0 (the default when never set) counts as unfinished, so a real end must be
	 * positive.
	 */
	public boolean hasEndMillis() {
		return getEndMillis() > 0L;
	}

	public String getName() {
		return map.get("name", "");
	}

	public long getStartMillis() {
		return map.get("startMillis", 0L);
	}
	
	/**
	 * @return The time in UTC timezone like "2011-01-21T17:48:06.312Z" or if no start time is set an empty string.
	 */
	public String getStartIsoTimestampUTC() {
		long val = getStartMillis();
		// A start of 0 or less means unset and gives "" instead of a timestamp at the epoch.
		if (val <= 0) return "";
		return IsoDateParser.getIsoTimestampStrT(new Timestamp(val), true);
	}

	/**
	 * @return The time in UTC timezone like "2011-01-21T17:48:06.312Z" or if no end time is set an empty string.
	 */
	public String getEndIsoTimestampUTC() {
		long val = getEndMillis();
		if (val <= 0) return "";
		return IsoDateParser.getIsoTimestampStrT(new Timestamp(val), true);
	}
	
	/**
	 * @return The time in UTC timezone like "17:48:06.312Z" or if no start time is set an empty string.
	 */
	public String getStartIsoTimeUTC() {
		long val = getStartMillis();
		if (val <= 0) return "";
		return IsoDateParser.getIsoTimeStr(val, true);
	}

	/**
	 * @return The time in UTC timezone like "17:48:06.312Z" or if no end time is set an empty string.
	 */
	public String getEndIsoTimeUTC() {
		long val = getEndMillis();
		if (val <= 0) return "";
		return IsoDateParser.getIsoTimeStr(val, true);
	}
	
	/**
	 * Get the elapsed time between start and end.
	 *  
	 * @return The elapsed time in milli seconds, 0 if not yet finished
	 */
	public long getElapsedMillis() {
		// While unfinished this returns 0, not a running duration. Once finished the value is not
		// clamped, so an end before the start gives a negative result.
		if (!hasEndMillis()) return 0L; // not yet finished
		return getEndMillis() - getStartMillis();
	}
	
	/**
	 * Get a human readable string of this checkpoint, with times in UTC.
	 * @param withName true: add the module and name information
	 * @param withTime true: add start and end time
	 * @return The name, times, elapsed time and iteration rate if available
	 */
	public final String nice(boolean withName, boolean withTime) {
		return nice(withName, withTime, true);
	}

	/**
	 * @param localTimezone true: show only the time of day, false: show the full timestamp
	 */
	public final String nice(boolean withName, boolean withTime, boolean localTimezone) {
		StringBuilder ret = new StringBuilder();
		if (withName) {			
			if (hasModule())
				ret.append(getModule()).append("/");
			
			ret.append(getName());
			if (hasEndName()) {
				ret.append(" -> ");
				if (hasEndModule())
					ret.append(getEndModule()).append("/");
				ret.append(getEndName());
			}
		}
		if (withTime) {
			if (localTimezone) {
				ret.append(" ").append(getStartIsoTimeUTC()).append(" -> ").append(getEndIsoTimeUTC());
			}
			else {
				ret.append(" ").append(getStartIsoTimestampUTC()).append(" -> ").append(getEndIsoTimestampUTC());
			}
		}
		String first = ret.toString();
		long elapsedMillis = getElapsedMillis();
		// Zero or negative elapsed time leaves out the rate, and this check also keeps the
		// division below from seeing a zero divisor.
		if (elapsedMillis <= 0)
			return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis);
		
		long iterations = getIterations();
		if (iterations <= 0)
			return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis);
		
		// Example: 50000 iterations in 2 ms gives 25000 per ms, which takes the branch below and
		// prints "25 iterations/microsecond".
		double iterationsPerMilli = (double)iterations / (double)elapsedMillis;
		// The format comes from the default locale, so the decimal separator follows the JVM
		// locale.
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance();
		if (iterationsPerMilli > 10000.0) {
			// iterations/microsecond
			decimalFormat.applyPattern("########");
			return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis) + " for "
					+ iterations +  " iterations -> "
					+ decimalFormat.format(iterationsPerMilli/1000.0) + " iterations/microsecond";
		}
		
		// The branches for more than 100 per ms (whole numbers) and more than 10 per ms (one
		// decimal) only set the pattern and fall through to the per-millisecond return at the end.
		if (iterationsPerMilli > 100.0) {
			decimalFormat.applyPattern("########");
		}
		else if (iterationsPerMilli > 10.0) {
			decimalFormat.applyPattern("######.#");
		}
		else if (iterationsPerMilli > 0.1) {
			// iterations/second
			decimalFormat.applyPattern("######.#");
			return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis) + " for "
					+ iterations +  " iterations -> "
					+ decimalFormat.format(iterationsPerMilli*1000.0) + " iterations/second";
		}
		else { // still <= 0.1
			decimalFormat.applyPattern("##########");
			return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis) + " for "
					+ iterations +  " iterations -> "
					+ decimalFormat.format(iterationsPerMilli*1000.0) + " iterations/second";
		}
		// iterations/millisecond
		return first + org.zenviVex.util.Timestamp.millisToNice(elapsedMillis) + " for "
				+ iterations +  " iterations -> "
				+ decimalFormat.format(iterationsPerMilli) + " iterations/millisecond";
	}
	
	public String toJsonStr() {
		// A new mapper per call. On failure the stack trace is printed and "" is returned, never
		// null.
		ObjectMapper mapper = new ObjectMapper(); // can be reused
		try {
			return mapper.writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * @param json A valid JSON string, e.g. '{"name":"preKvp","startMillis":1411902487101,"endMillis":1411902487108}'
	 * @return The converted object or null on error
	 */
	public static CheckpointTimer parse(String json) {
		// Any failure, including malformed JSON or a null argument, is printed and gives null;
		// callers must check for null.
		try {
			ObjectMapper mapper = new ObjectMapper(); // can be reused
			Map map = mapper.readValue(json, Map.class);
			return new CheckpointTimer(map);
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
		return toJsonStr(2);
	}
}
