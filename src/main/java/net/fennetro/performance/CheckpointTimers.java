package net.fennetro.performance;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.MapObject;

import org.zenviVex.util.Timestamp;

/**
 * Allows to store multiple checkpoints in one map, which can be later deliver as JSON string.<br>
 * A 'map' (collection of unique keys with values belonging to the keys) can be easily converted into a JSON string.
 */
public class CheckpointTimers extends MapObject {
	
	private static final long serialVersionUID = 1886454212555414558L;
	/**
	 * Shared by every sort of this instance; the comparator holds no state.
	 */
	private SortByStartMillis sortByStartMillisAsc = new SortByStartMillis();

	public final static String KEY = "CheckpointTimers";
	
	public CheckpointTimers() {
	}
	
	/**
	 * The module goes through setModule, so "" stores no "module" key.
	 */
	public CheckpointTimers(String name, String module) {
		put("name", name);
		setModule(module);
	}
	
	/**
	 * Used by parse(); a null map becomes an empty HashMap.
	 */
	private CheckpointTimers(Map<String, Object> map) {
		super(map == null ? new HashMap<String, Object>() : map);
	}

	/**
	 * Create a list of timer checkpoints.
	 * @param name e.g. "myTimers1"
	 */
	public CheckpointTimers(String name) {
		this(name, "");
	}

	public String getName() {
		return get("name", "");
	}
	
	public String getModule() {
		return get("module", "");
	}
	
	public void setModule(String module) {
		if (module == null || module.length() == 0)
			remove("module");
		else
			put("module", module);
	}
	
	public boolean hasModule() {
		return getModule().length() > 0;
	}

	/**
	 * The full list of timers
	 * 
	 * @param sort
	 *            true: Sort list on startTime
	 * @return The list of timers
	 */
	public ArrayList<CheckpointTimer> getCheckpointTimerList(boolean sort) {
		// The list is created and stored in the map on first access, so a later add() is kept and
		// serialized.
		@SuppressWarnings("unchecked")
		ArrayList<CheckpointTimer> checkpointTimerList = (ArrayList<CheckpointTimer>) get("checkpointTimerList");
		if (checkpointTimerList == null) {
			checkpointTimerList = new ArrayList<CheckpointTimer>();
			put("checkpointTimerList", checkpointTimerList);
		}
		// Sorting is in place and changes the stored order for good, which also changes what
		// getCheckpointTimerStartWith() finds first.
		if (sort) {
			Collections.sort(checkpointTimerList, sortByStartMillisAsc);
		}
		return checkpointTimerList;
	}

	/**
	 * Add a timer
	 * @param checkpointTimer The timer to add
	 * @return The added timer or null if none was given
	 */
	public CheckpointTimer addCheckpointTimer(CheckpointTimer checkpointTimer) {
		if (checkpointTimer == null) return null;
		getCheckpointTimerList(false).add(checkpointTimer);
		return checkpointTimer;
	}

	/**
	 * Add a timer
	 * 
	 * @param timerName The name of the new timer
	 * @return The newly created timer
	 */
	public CheckpointTimer addCheckpointTimer(String timerName) {
		return addCheckpointTimer(new CheckpointTimer(timerName));
	}

	/**
	 * Add a timer
	 * @param timerName The name of the new timer
	 * @param module The module responsible for this timer, or empty string "" if you do not use this, e.g. "US-company.tracking-db"
	 * @return The newly created timer
	 */
	public CheckpointTimer addCheckpointTimer(String timerName, String module) {
		return addCheckpointTimer(new CheckpointTimer(timerName, module));
	}

	/**
	 * Get a timer object by name, the order is NOT relevant
	 * 
	 * @param timerName The name of the timer
	 * @return The timer or null if not found
	 */
	public CheckpointTimer getCheckpointTimer(String timerName) {
		ArrayList<CheckpointTimer> arr = getCheckpointTimerList(false);
		// Names need not be unique; the first match in the current list order wins, and later
		// timers with the same name are never found here.
		for (CheckpointTimer checkpointTimer : arr) {
			if (checkpointTimer.getName().equals(timerName)) {
				return checkpointTimer;
			}
		}
		return null;
	}

	/**
	 * Get first timer object whose name starts with the given name<br>
	 * Note: the order of timers is important to evaluate first!
	 * 
	 * @param timerName
	 *            e.g. "SoyKvpResponse"
	 * @return Can be null
	 */
	public CheckpointTimer getCheckpointTimerStartWith(String timerName) {
		// Guarded because startsWith(null) would throw; an empty prefix matches the first timer in
		// the list.
		if (timerName == null)
			return null;
		ArrayList<CheckpointTimer> arr = getCheckpointTimerList(false);
		for (CheckpointTimer checkpointTimer : arr) {
			if (checkpointTimer.getName().startsWith(timerName)) {
				return checkpointTimer;
			}
		}
		return null;
	}

	public boolean hasCheckpointTimer(String timerName) {
		return getCheckpointTimer(timerName) != null;
	}

	/**
	 * Set end time of checkpoint
	 * @param checkPoint The name of the checkpoint
	 * @return The timer object with the checkPoint name or null if not found
	 */
	public CheckpointTimer setEnd(String checkPoint) {
		 return setEnd(checkPoint, "", "");
	}
	
	/**
	 * Set end time of checkpoint
	 * @param checkPoint The name of the checkpoint
	 * @param endName The endName or empty string if not known
	 * @param endModule The module triggering the end of the checkpoint or empty string if not known
	 * @return The timer object with the checkPoint name or null if not found
	 */
	public CheckpointTimer setEnd(String checkPoint, String endName, String endModule) {
		CheckpointTimer checkpointTimer = getCheckpointTimer(checkPoint);
		if (checkpointTimer != null)
			checkpointTimer.setEnd(endName, endModule);
		return checkpointTimer;
	}
	
	/**
	 * Set end checkpoint, but do this only (and do nothing otherwise) if no end time was set before.
	 * @param checkPoint The name of the checkpoint
	 * @param endName The endName or empty string if not known
	 * @param endModule The module triggering the end of the checkpoint or empty string if not known
	 * @return The timer object with the checkPoint name or null if not found
	 */
	public CheckpointTimer setEndIfMissing(String checkPoint, String endName, String endModule) {
		CheckpointTimer checkpointTimer = getCheckpointTimer(checkPoint);
		// hasEndMillis() counts an end of 0 as missing, so a timer already ended at a positive
		// time is left untouched.
		if (checkpointTimer != null && !checkpointTimer.hasEndMillis())
			checkpointTimer.setEnd(endName, endModule);
		return checkpointTimer;
	}
	
	/**
	 * 
	 * @param checkPointName The name of the checkpoint
	 * @return The removed checkpoint timer or null if not found
	 */
	public CheckpointTimer removeCheckpointTimer(String checkPointName) {
		// Read with get() so that removing from an empty object does not create an empty list.
		@SuppressWarnings("unchecked")
		ArrayList<CheckpointTimer> checkpointTimerList = (ArrayList<CheckpointTimer>) get("checkpointTimerList");
		if (checkpointTimerList == null) return null;
		for (CheckpointTimer checkpointTimer : checkpointTimerList) {
			if (checkpointTimer.getName().equals(checkPointName)) {
				// Returning right after the removal means the for-each loop never advances over
				// the modified list.
				checkpointTimerList.remove(checkpointTimer);
				return checkpointTimer;
			}
		}
		return null;
	}
	
	public CheckpointTimer[] getCheckpointTimerArr() {
		// Sorts the stored list in place by start time before copying it.
		ArrayList<CheckpointTimer> arrayList = getCheckpointTimerList(true);
		return arrayList.toArray(new CheckpointTimer[arrayList.size()]);
	}
	
	public int getCountCheckpoints() {
		ArrayList<CheckpointTimer> arrayList = getCheckpointTimerList(false);
		return arrayList.size();
	}
		
	public String toJsonStr() {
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
	 * 
	 * @param json A valid JSON string
	 * @return The converted object or null on error
	 */
	public static CheckpointTimers parse(String json) {
		
		try {
			ObjectMapper mapper = new ObjectMapper(); // can be reused
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)mapper.readValue(json, Map.class);
			// The raw list holds plain maps from JSON. It is taken out first so the map handed to
			// the constructor keeps no entries that are not CheckpointTimer objects, and then each
			// entry is rebuilt and added.
			ArrayList<?> checkpointTimerList = (ArrayList<?>)map.remove("checkpointTimerList");
			CheckpointTimers cp = new CheckpointTimers(map);
			if (checkpointTimerList != null) {
				for (Object obj : checkpointTimerList) {
					@SuppressWarnings("unchecked")
					Map<String, Object> m = (Map<String, Object>)obj;
					cp.addCheckpointTimer(new CheckpointTimer(m));
				}
			}
			return cp;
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
	
	public long getStartMillis() {
		// The earliest start across all timers, or 0 when there are none.
		ArrayList<CheckpointTimer> arr = this.getCheckpointTimerList(true);
		if (arr.size() == 0) return 0L;
		CheckpointTimer begin = arr.get(0);
		return begin.getStartMillis();
	}
	
	public long getEndMillis() {
		CheckpointTimer[] arr = this.getCheckpointTimerArr();
		if (arr.length == 0)
			return 0L;
		// This is the end of the timer that started last, not the largest end. Example: timers
		// 100..500 and 200..300 give 300. It is 0 if that timer is unfinished.
		CheckpointTimer last = arr[arr.length-1];
		return last.getEndMillis();
	}
	
	/**
	 * Get the elapsed time between the first and the last checkpoint
	 *  
	 * @return The elapsed time in milli seconds
	 */
	public long getElapsed() {
		// Clamped to 0 when the last-started timer has no end or ended before the first start.
		long elapsed = getEndMillis() - getStartMillis();
		return (elapsed < 0L) ? 0L : elapsed;
	}
	
	public final String nice() {
		
		StringBuilder buf = new StringBuilder(512);
		buf.append(getName()).append(" total elapsed").append(Timestamp.millisToNice(getElapsed()));
		
		CheckpointTimer[] cpArr = getCheckpointTimerArr();
		for (CheckpointTimer cp : cpArr) {
			buf.append("\n  ").append(cp.nice(true, true));
		}
		
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return toJsonStr(2);
	}

	class SortByStartMillis implements Comparator<CheckpointTimer>, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Compare on start time
		 */
		@Override
		public int compare(CheckpointTimer o1, CheckpointTimer o2) {
			// Long.compare avoids the overflow that subtracting two longs could cause.
			// Collections.sort is stable, so timers with equal start times keep their insertion
			// order.
			return Long.compare(o1.getStartMillis(), o2.getStartMillis());
		}
	}
}
