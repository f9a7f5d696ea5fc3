package net.fennetro.util;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Tracking configuration read from either positional CSV or key/value CSV. Each optional feature
 * pairs a value with a switch: INACTIVE turns it off, and ACTIVE or NOT_KNOWN leave it on whenever
 * its value is positive.
 */
public class TrackingRate {

	private static Logger log = LoggerFactory.getLogger(TrackingRate.class);

	public static final int NOT_KNOWN = -1;
	public static final int INACTIVE = 0;
	public static final int ACTIVE = 1;

	private int sendIntervalAtMinSpeed=120; // sek senden wenn langsam fährt
	private int sendIntervalAtMaxSpeed=30; // sec (senden wenn schnell fährt)
	/** speed where we start to default to sendIntervalAtMaxSpeed */
	private int speedForMaxInterval=80; // km/h
	/**
	 * At or below this speed the heartbeat interval is used instead of the speed dependent interval.
	 */
	private int speedForMinInterval=2; // km/h
	private int sendIntervalHeartBeat = 4*60; // secondes if it sends heartbeat values even at slowest speed

	// Every time the device gets a position fix with speed > this speed
	// and the true heading of the device has changed by more than <b>this field</b>,
	// the GPS device will send our position.<br>
	// This check is not done if the device is not moving
	// or if the speed is lower than minSpeedForHeadingChangeThreshold.
	private int minSpeedForHeadingChangeThreshold = 4; // km/h
	private int headingChangeThreshold = 30;

	/**
	 * Send every x meters an update. Zero or negative value switches off this feature.
	 */
	private int distanceMeter;
	/**
	 * Compared against distanceMeter/1000 in distanceElapsedAlert, so the sum is handled as
	 * kilometers whatever the name says.
	 */
	private double summedDistanceKmh; // sum up the driven distance from GPS events

	/** Stop and go delay in seconds after switch stopped <br /> */
	private int stopAndGoDelaySec = 4;
	private int countLocations;
	private boolean onlyWithValidGps;
	private int switchDistanceMeter = NOT_KNOWN;
	private int switchSpeed = NOT_KNOWN;
	private int switchIntervalHeartBeat = NOT_KNOWN;
	/** 1 is ON, 0 is OFF, -1 is undefined */
	private int switchHeadingChangeThreshold = NOT_KNOWN;
	// Stop and go configuration field in setTrackingRate()
	private int switchStopAndGo = NOT_KNOWN;
	private boolean switchedOn = true;

	/** Command executed when the tracking timer starts, VOID_CMD if none */
	private String timerStartCmd = VOID_CMD;
	/** Command executed when the tracking timer stops, VOID_CMD if none */
	private String timerStopCmd = VOID_CMD;

	/** Location provider used for tracking */
	private String providerName = PROVIDER_NAME_GPS; // values: "", "gps", "network", "any", "user"
	public static final String PROVIDER_NAME_GPS = "gps";
	public static final String PROVIDER_NAME_NETWORK = "network";
	public static final String PROVIDER_NAME_ANY = "any";
	/** Name of the mock provider */
	public static final String PROVIDER_NAME_MOCK = "mock";
	public static final String PROVIDER_NAME_USER = "user";

	private String wakelockName = WAKELOCK_NAME_PARTIAL; // values: "", "partial"
	public static final String WAKELOCK_NAME_PARTIAL = "partial";
	public static final String WAKELOCK_NAME_OFF = "";

	public TrackingRate() {
		this(null);
	}

	/** Old style CSV configuration like '42,20,40,60,241,140,144,30,startproc,stopproc' or with key/value pairs */
	public TrackingRate(String csv) {
		parseOldOrNew(csv);
		// Needs to be allocated before resetHistoryHeading. The fixed length 2 keeps only the two
		// most recent headings.
		lastHeadings = new int[2];
		resetHistoryHeading();
	}
	public String getWakelockName() {
		return wakelockName;
	}
	public void setWakelockName(String wakelockName) {
		this.wakelockName = wakelockName;
	}
	/**
	 * Are we in togglemode (with Wakelock or time heartbeat or both)?
	 * @return false if tracking is OFF or doing GPS on distance (every x meters), on heading change or with tolerance.
	 */
	public boolean isGpsToggleMode() {
		// getSendIntervalHeartBeat returns 0 when the heartbeat switch is off, so a disabled
		// heartbeat always rules out toggle mode.
		return isSwitchedOn() && !useSwitchDistanceMeter() && !useSwitchHeadingChangeThreshold()
				&& !useSwitchToleranceM()
				&& getSendIntervalHeartBeat() >= 150;
	}
	/** Is the network provider used? */
	public boolean isNetworkEnabled() {
		return PROVIDER_NAME_NETWORK.equals(providerName) || PROVIDER_NAME_ANY.equals(providerName);
	}
	/** Is the GPS provider used? */
	public boolean isGpsEnabled() {
		// "user" and "mock" enable neither the GPS nor the network provider.
		return PROVIDER_NAME_GPS.equals(providerName) || PROVIDER_NAME_ANY.equals(providerName);
	}
	/** Are we using a partial WakeLock? */
	public boolean isWakelockEnabled() {
		return WAKELOCK_NAME_PARTIAL.equals(wakelockName);
	}
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * Can be old style ("42,241,40,..") or new style ("Vtrmin=42,..")<br />
	 * @param trackingRateNew Null is ignored
	 */
	public void parseOldOrNew(String trackingRateNew) {
		if (trackingRateNew == null)
			return;
		// Any '=' anywhere selects key/value parsing, including one inside an old style timer
		// command.
		int delim = trackingRateNew.indexOf("=");
		if (delim != -1) {
			// new style: "Vtrmin=5,Vtrmax=30"
			parseKeyValue(trackingRateNew);
		} else
			parseOldStyle(trackingRateNew);
	}

	private void parseOldStyle(String trackingRateNew) {
		if (trackingRateNew == null)
			return;
		// Old style carries no switches, so they go back to undefined and each feature follows its
		// value alone. switchStopAndGo and switchedOn are not reset.
		switchDistanceMeter = NOT_KNOWN;
		switchHeadingChangeThreshold = NOT_KNOWN;
		switchIntervalHeartBeat = NOT_KNOWN;
		switchSpeed = NOT_KNOWN;
		switchToleranceM = NOT_KNOWN;
		
		log.info("Handling setTrackingRate '" + trackingRateNew + "' configuration");
		String[] tokens = StringPairTokenizer.toArray(trackingRateNew, ",");
		int curr = 0;
		// Positional order is Vtrmin,Vtrmax,Vtrvmax,Vtrt,Vtrcvmin,Vtrc,Vtrd,Vtrs,start,stop.
		// Missing trailing tokens and unparsable numbers keep the current value.
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], sendIntervalAtMinSpeed);
			setSendIntervalAtMinSpeed(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], sendIntervalAtMaxSpeed);
			setSendIntervalAtMaxSpeed(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], speedForMaxInterval);
			setSpeedForMaxInterval(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], sendIntervalHeartBeat);
			setSendIntervalHeartBeat(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], minSpeedForHeadingChangeThreshold);
			setMinSpeedForHeadingChangeThreshold(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], headingChangeThreshold);
			setHeadingChangeThreshold(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], distanceMeter);
			setDistanceMeter(val);
		}
		if (tokens.length > curr) {
			int val = toInt(tokens[curr++], stopAndGoDelaySec);
			setStopAndGoDelaySec(val);
		}
		if (tokens.length > curr) {
			// Stored as given. An empty token becomes VOID_CMD.
			setTimerStartCmd(tokens[curr++]);
		}
		if (tokens.length > curr) {
			setTimerStopCmd(tokens[curr++]);
		}
		// Runs after all setters so the cross-field rules see the final values.
		verify();
	}
	
	private int getInt(Map<String, String> props, String token, int defaultValue) {
		if (props == null || token == null)
			return defaultValue;
		String valueStr = props.get(token);
		if (valueStr == null)
			return defaultValue;
		try {
			// No trim here, unlike toInt. " 5" falls back to the default.
			return Integer.valueOf(valueStr);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	private float getFloat(Map<String, String> props, String token, float defaultValue) {
		if (props == null || token == null)
			return defaultValue;
		String valueStr = props.get(token);
		if (valueStr == null)
			return defaultValue;
		try {
			return Float.valueOf(valueStr);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	private String getStr(Map<String, String> props, String token, String defaultValue) {
		if (props == null || token == null)
			return defaultValue;
		String valueStr = props.get(token);
		if (valueStr == null)
			return defaultValue;
		return valueStr;
	}
	
	private boolean getBool(Map<String, String> props, String token, boolean defaultValue) {
		if (props == null || token == null)
			return defaultValue;
		String valueStr = props.get(token);
		if (valueStr == null)
			return defaultValue;
		try {
			// Only true/false (any case) and 1/0 are understood. Anything else keeps the default.
			if (valueStr.equalsIgnoreCase("true") || valueStr.equals("1"))
				return true;
			else if (valueStr.equalsIgnoreCase("false") || valueStr.equals("0"))
				return false;
		} catch (NumberFormatException e) {
		}
		return defaultValue;
	}
	
	/**
	 * Parse CSV formated key/value configuration.<br />
	 * For example: 'Vtrmin=120,Vtrmax=30,Vtrvmax=80'
	 * @param trackingRateNew
	 */
	public void parseKeyValue(String trackingRateNew) {
		if (trackingRateNew == null)
			return;
		Map<String, String> props = StringPairTokenizer.CSVToMap(trackingRateNew);
		log.info("Handling setTrackingRate '" + trackingRateNew + "' configuration");
		parseKeyValue(props);
	}

	/**
	 * Parse the key/value configuration Map.<br />
	 * For example: Map<String, String> props=new HashMap<String, String>(); props.put("Vtrmin", "120");
	 * @param props
	 */
	public void parseKeyValue(Map<String, String> props) {
		// An absent switch key resets that switch to undefined, while an absent value key keeps
		// the current value.
		setSwitchSpeed(getInt(props, "Strv", NOT_KNOWN));
		setSendIntervalAtMinSpeed(getInt(props, "Vtrmin", sendIntervalAtMinSpeed));
		setSendIntervalAtMaxSpeed(getInt(props, "Vtrmax", sendIntervalAtMaxSpeed));
		setSpeedForMaxInterval(getInt(props, "Vtrvmax", speedForMaxInterval));

		setSwitchIntervalHeartBeat(getInt(props, "Strt", NOT_KNOWN));
		setSendIntervalHeartBeat(getInt(props, "Vtrt", sendIntervalHeartBeat));

		setSwitchHeadingChangeThreshold(getInt(props, "Strc", NOT_KNOWN));
		setMinSpeedForHeadingChangeThreshold(getInt(props, "Vtrcvmin", minSpeedForHeadingChangeThreshold));
		setHeadingChangeThreshold(getInt(props, "Vtrc", headingChangeThreshold));

		setSwitchDistanceMeter(getInt(props, "Strd", NOT_KNOWN));
		setDistanceMeter(getInt(props, "Vtrd", distanceMeter));

		setStopAndGoDelaySec(getInt(props, "Vtrs", stopAndGoDelaySec));
		setSwitchStopAndGo(getInt(props, "Strs", NOT_KNOWN));

		setCountLocations(getInt(props, "Vtrn", countLocations));
		setOnlyWithValidGps(getBool(props, "Vtrg", onlyWithValidGps));
		// Unlike the other keys, an absent Vtrstart or Vtrstop clears the command to VOID_CMD.
		setTimerStartCmd(props.get("Vtrstart"));
		setTimerStopCmd(props.get("Vtrstop"));
		setSwitchedOn(getBool(props, "Str", isSwitchedOn()));
		
		setProviderName(getStr(props, "VproviderName",this.providerName));
		setWakelockName(getStr(props, "VwakelockName",this.wakelockName));
		
		setSwitchToleranceM(getInt(props, "StoleranceM", NOT_KNOWN));
		setTrackingToleranceM(getFloat(props, "VtoleranceM", this.toleranceM));
		verify();
	}

	/**
	 * Returns the key/value configuration like Vtrmin=5, Vtrmax=30 as a sorted map.
	 */
	public Map<String, String> toKeyValue() {
		Map<String, String> props = new TreeMap<String, String>();
		toKeyValue(props);
		return props;
	}

	/** Fills the given map with the key/value configuration like Vtrmin=5, Vtrmax=30 */
	public void toKeyValue(Map<String, String> props) {
		// Switch keys are written as resolved 1/0: "1" when explicitly on, or when undefined and
		// the value is positive. Parsing the output back therefore yields explicit switches rather
		// than undefined ones.
		int distanceMeterIt = distanceMeter;
		// Strv uses useSwitchSpeed, so it is also "0" when speedForMaxInterval is not positive.
		props.put("Strv", useSwitchSpeed()?"1":"0");
		props.put("Vtrmin", ""+getSendIntervalAtMinSpeed());
		props.put("Vtrmax", ""+getSendIntervalAtMaxSpeed());
		props.put("Vtrvmax", ""+getSpeedForMaxInterval());
		props.put("Strt", (getSwitchIntervalHeartBeat() > 0 || (getSwitchIntervalHeartBeat() < 0 && getSendIntervalHeartBeat() > 0)) ? "1" : "0");
		// Writes the effective heartbeat, which is 0 when switched off, not the raw value.
		props.put("Vtrt", ""+getSendIntervalHeartBeat());
		props.put("Vtrcvmin", ""+getMinSpeedForHeadingChangeThreshold());
		props.put("Vtrc", ""+getHeadingChangeThreshold());
		props.put("Strc", (getSwitchHeadingChangeThreshold() > 0 || (getSwitchHeadingChangeThreshold() < 0 && getHeadingChangeThreshold() > 0)) ? "1" : "0");
		props.put("Vtrd", ""+distanceMeterIt);
		props.put("Strd", (getSwitchDistanceMeter() > 0 || (getSwitchDistanceMeter() < 0 && distanceMeterIt > 0)) ? "1" : "0");
		props.put("Vtrs", ""+getStopAndGoDelaySec());
		props.put("Strs", useSwitchStopAndGo()?"1":"0");
		props.put("Vtrn", ""+getCountLocations());
		props.put("Vtrg", isOnlyWithValidGps()?"1":"0");
		props.put("VtoleranceM", ""+getTrackingToleranceM());
		// Tolerances below 0.001 m count as off when the switch is undefined.
		props.put("StoleranceM", (getSwitchToleranceM() > 0 || (getSwitchToleranceM() < 0 && getTrackingToleranceM() >= 0.001f)) ? "1" : "0");
		// Omitted when unset. Parsing treats an absent key as VOID_CMD anyway.
		if (!VOID_CMD.equals(getTimerStartCmd()))
			props.put("Vtrstart", getTimerStartCmd());
		if (!VOID_CMD.equals(getTimerStopCmd()))
			props.put("Vtrstop", getTimerStopCmd());
		props.put("Str", isSwitchedOn()?"1":"0");

		// Empty names are omitted, so parsing keeps the current provider or wakelock.
		if (getProviderName() != null && getProviderName().length() > 0)
			props.put("VproviderName", getProviderName());
		if (getWakelockName() != null && getWakelockName().length() > 0)
			props.put("VwakelockName", getWakelockName());
	}
	
	/**
	 * Returns a CSV configuration like 'Vtrmin=5,Vtrmax=30'
	 */
	public String toCSV() {
		Map<String, String> props = toKeyValue();
		return StringPairTokenizer.mapToCSV(props);
	}

	public void verify() {
		// The interval at max speed may never exceed the interval at min speed. For example,
		// Vtrmin=20 with Vtrmax=60 leaves both at 20.
		if (sendIntervalAtMaxSpeed > sendIntervalAtMinSpeed)
			sendIntervalAtMaxSpeed = sendIntervalAtMinSpeed;
		// Keeps the denominator of getM positive. With speedForMinInterval at 2, a zero or
		// negative speedForMaxInterval does not survive parsing.
		if (speedForMaxInterval <= speedForMinInterval)
			speedForMaxInterval = 80; // reset to default
	}

	/**
	 * Returns a simple CSV configuration like '42,241,40,30,50,90,180,4,1.0'
	 */
	public String toString() {
		return toCsvSimple();
	}

	/**
	 * Returns a simple CSV configuration like '42,44,40,240,3,180,0,4,1.0'<br>
	 * @return "Vtrmin,Vtrmax,Vtrvmax,Vtrt,Vtrcvmin,Vtrc,Vtrd,Vtrs[,startproc,stopproc],VtoleranceM"
	 */
	private String toCsvSimple() {
		// The first eight fields follow the old style positional order. If either command is set,
		// both are written, and an unset one appears as "void".
		StringBuffer buf = new StringBuffer(126);
		buf.append(sendIntervalAtMinSpeed);
		buf.append(","+sendIntervalAtMaxSpeed);
		buf.append(","+speedForMaxInterval);
		buf.append(","+sendIntervalHeartBeat);
		buf.append(","+minSpeedForHeadingChangeThreshold);
		buf.append(","+headingChangeThreshold);
		buf.append(","+distanceMeter);
		buf.append(","+stopAndGoDelaySec);
		if (hasStartCmd() ||
			hasStopCmd()) {
			buf.append(","+timerStartCmd);
			buf.append(","+timerStopCmd);
		}
		buf.append(","+toleranceM);
		return buf.toString();
	}

	/*
	 * BEGIN SPEED LIMIT HELPERS
	 */
	
	private int[] lastHeadings;

	/** Make an empty heading history */
	public void resetHistoryHeading() {
		// -1 marks an empty slot, which no heading in 0..360 can collide with.
		int len = lastHeadings.length;
		for (int i=0; i<len; i++) {
			lastHeadings[i] = TrackingRate.NOT_KNOWN;
		}
	}

	/** Save the last n last heading. */
	public void setCurrHeading(int heading) {
		// Shifts left so the newest heading sits at the last index.
		int len = lastHeadings.length;
		for (int i=0; i<len-1; i++) {
			lastHeadings[i] = lastHeadings[i+1];
		}
		lastHeadings[len-1] = heading;
	}

	/**
	 * Returns true if the summed distance exceeds distanceMeter
	 * (and clears the sum in this case)
	 */
	public boolean distanceElapsedAlert(GpsData data) {
		if (!useSwitchDistanceMeter()) {
			return false;
		}
		// Example: distanceMeter 500 gives a threshold of 0.5, so an alert fires once the sum
		// passes 0.5 and the sum restarts at 0.
		int dkm = this.distanceMeter;
		if (dkm < 1) return false;
		if (this.summedDistanceKmh > ((double)dkm/1000)) {
			clearSummedDistanceKmh();
			return true;
		}
		return false;
	}

	/**
	 * Compare the n last headings with the current one and return true if it
	 * has changed (let's send an update in this case)
	 * @param heading Current heading in 0 to 360 degree
	 * @param elapsed seconds since last check
	*/
	public boolean headingChangedAlert(int speed, int heading, int elapsed) {
		// History is not updated while heading alerts are off.
		if (!useSwitchHeadingChangeThreshold() || getHeadingChangeThreshold() <= 0) {
			log.info("GPS TRACK IS OFF " + speed + "km/h " + heading + "° elapsed="+elapsed);
			return false;
		}
		boolean bearingChanged = false;
		if (speed >= getMinSpeedForHeadingChangeThreshold()) {
			if (log.isDebugEnabled()) {
				log.debug("GPS CHECK " + speed + "km/h>thresh=" + getMinSpeedForHeadingChangeThreshold() + " " + heading
						+ "° elapsed="+elapsed);
			}
			int len = lastHeadings.length;
			// Walks from newest to oldest. After the first change is found, older entries are
			// cleared too, so one turn gives a single alert.
			for (int i=len-1; i>=0; i--) {
				int hist = lastHeadings[i];
				if (hist != TrackingRate.NOT_KNOWN) {
					if (bearingChanged) {
						lastHeadings[i] = TrackingRate.NOT_KNOWN; // the sensor is too sensitive and we just have to notify once
					}
					else {
						// No wrap at 360: headings 355 and 5 differ by 350 here.
						int diff = Math.abs(heading - hist);
						if (diff > getHeadingChangeThreshold()) {
							lastHeadings[i] = TrackingRate.NOT_KNOWN; // consider it for the signal but clear the history
							bearingChanged = true;
						}
					}
				}
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("GPS SLOW: " + speed + "km/h < thresh=" + getMinSpeedForHeadingChangeThreshold() + " " + heading
						+ "° elapsed="+elapsed);
			}
		}
		// Recorded even when slow or too soon, so the history always follows the latest heading.
		setCurrHeading(heading);
		// A change detected this soon is still cleared from the history above, so it will not
		// trigger on the next call either.
		if (elapsed < HEADING_MIN_INTERVAL) { // not too fast
			return false;
		}
		if (!bearingChanged && log.isDebugEnabled()) {
			log.debug("GPS NOT SEND! " + speed + "km/h " + heading + "° elapsed="+elapsed + "<2");
		}
		return bearingChanged;
	}

	/*
	 * END SPEED LIMIT HELPERS
	 */

	public int calcIntervalFromSpeed(int currentSpeedKmh) {
		int elapsedSec;
		if (currentSpeedKmh >= getSpeedForMaxInterval()) {
			elapsedSec = getSendIntervalAtMaxSpeed();
		}
		else if (currentSpeedKmh <= getSpeedForMinInterval()) {
			elapsedSec = getSendIntervalHeartBeat();
			if (elapsedSec <= 0) {
				elapsedSec = getSendIntervalAtMinSpeed();
			}
		}
		else {
			elapsedSec = getIntervalSecFromSpeed(currentSpeedKmh);
		}
		if (elapsedSec < getMinInterval()) {
			elapsedSec = getMinInterval();
		}
		return elapsedSec;
	}

	public int getSendIntervalAtMinSpeed() {
		return sendIntervalAtMinSpeed;
	}

	public int getSendIntervalAtMaxSpeed() {
		return sendIntervalAtMaxSpeed;
	}

	public int getSpeedForMaxInterval() {
		return speedForMaxInterval;
	}

	public int getSpeedForMinInterval() {
		return speedForMinInterval;
	}
	
	public void setSpeedForMinInterval(int speed) {
		speedForMinInterval = speed;
	}

	/**
	 * @return The absolute value of a negative speedForMaxInterval, else 0
	 */
	public int getSendEveryMeter() {
		// A negative speedForMaxInterval doubles as a meter distance. For example, -500 gives 500.
		if (getSpeedForMaxInterval() < 0) {
			return Math.abs(getSpeedForMaxInterval());
		}
		return 0;
	}

	public int getMinSpeedForHeadingChangeThreshold() {
		return minSpeedForHeadingChangeThreshold;
	}

	public int getHeadingChangeThreshold() {
		return headingChangeThreshold;
	}

	public String getTimerStartCmd() {
		return timerStartCmd;
	}

	public String getTimerStopCmd() {
		return timerStopCmd;
	}

	/**
	 * Lowest allowed send interval in seconds
	 */
	public static final int MIN_INTERVAL = 4;

	/** Minimum seconds between two heading change checks */
	public static final int HEADING_MIN_INTERVAL = 2;

	public int getMinInterval() {
		return MIN_INTERVAL;
	}

	public int getHeadingChangeCompareIntervalSec() {
		return HEADING_MIN_INTERVAL;
	}

	/** Returns the switched time from setSendIntervalHeartBeat() */
	public int getSendIntervalHeartBeat() {
		// 0 when the heartbeat switch is off or the raw value is not positive.
		if (!useSwitchIntervalHeartBeat())
			return 0;
		return sendIntervalHeartBeat;
	}
	/** Returns the RAW time for heartbeat from setSendIntervalHeartBeat() */
	public int getSendIntervalHeartBeatRaw() {
		return sendIntervalHeartBeat;
	}
	/** Stores heartbeat in seconds into instance */
	public void setSendIntervalHeartBeat(int sec) {
		this.sendIntervalHeartBeat = sec;
	}
	/**
	 * 0 is switched off, -1 is undefined, positiv is always on
	 */
	public int getSwitchIntervalHeartBeat() {
		return switchIntervalHeartBeat;
	}
	public boolean useSwitchIntervalHeartBeat() {
		return this.switchIntervalHeartBeat != INACTIVE && this.sendIntervalHeartBeat > 0;
	}
	/** 
	 * Sets the switched heartbeat.<br />
	 * The negative values are regarded as undefined (which is per default positiv, switched ON).
	 * We need the undefined else we cannot see if it was overwritten to be positiv by next parser by accident.
	 */
	public void setSwitchIntervalHeartBeat(int secs) {
		// Any positive value maps to ACTIVE and any negative value to NOT_KNOWN, so callers can
		// pass the configured number directly.
		if (secs > 0)
			switchIntervalHeartBeat = ACTIVE;
		else if (secs < 0)
			switchIntervalHeartBeat = NOT_KNOWN;
		else
			switchIntervalHeartBeat = INACTIVE;
	}

	public static final String VOID_CMD = "void";

	/** Tolerance in meters, default 1 meter */
	private float toleranceM = 1.0f;
	// 0 is switched off, -1 is undefined, positiv is on
	private int switchToleranceM = NOT_KNOWN;
	public void setTrackingToleranceM(float meters) {
		toleranceM = meters;
	}
	public float getTrackingToleranceM() {
		return toleranceM;
	}
	// 0 is switched off, -1 is undefined, positiv is on
	public int getSwitchToleranceM() {
		return switchToleranceM;
	}
	public boolean useSwitchToleranceM() {
		return this.switchToleranceM != INACTIVE && this.toleranceM > 0.0f;
	}
	public void setSwitchToleranceM(int secs) {
		if (secs > 0)
			switchToleranceM = ACTIVE;
		else if (secs < 0)
			switchToleranceM = NOT_KNOWN;
		else
			switchToleranceM = INACTIVE;
	}

	/**
	 * Is the speed dependent interval switched on (speedForMaxInterval &gt; 0)?
	 */
	public boolean isSwitchIntervalSpeedOn() {
		return this.speedForMaxInterval > 0;
	}

	/**
	 * Values less than MIN_INTERVAL are raised to MIN_INTERVAL<br>
	 * @param seconds Send interval at min speed
	 */
	public void setSendIntervalAtMinSpeed(int seconds) {
		this.sendIntervalAtMinSpeed = seconds;
		if (this.sendIntervalAtMinSpeed < MIN_INTERVAL) {
			this.sendIntervalAtMinSpeed = MIN_INTERVAL;
		}
	}

	/** @param sec Send interval at max speed, values less than MIN_INTERVAL are raised to MIN_INTERVAL */
	public void setSendIntervalAtMaxSpeed(int sec) {
		this.sendIntervalAtMaxSpeed = sec;
		if (this.sendIntervalAtMaxSpeed < MIN_INTERVAL) {
			this.sendIntervalAtMaxSpeed = MIN_INTERVAL;
		}
	}

	public void setSpeedForMaxInterval(int kmh) {
		this.speedForMaxInterval = kmh;
	}

	public void setMinSpeedForHeadingChangeThreshold(int speed) {
		this.minSpeedForHeadingChangeThreshold = speed;
	}

	public void setHeadingChangeThreshold(int headingChangeInDegree) {
		this.headingChangeThreshold = headingChangeInDegree;
	}

	// 0 is switched off, -1 is undefined, positiv is on
	public int getSwitchDistanceMeter() {
		return switchDistanceMeter;
	}

	public boolean useSwitchDistanceMeter() {
		return this.switchDistanceMeter != INACTIVE && this.distanceMeter > 0;
	}

	/**
	 * @param _SwitchDistanceMeter &gt; 0 switches on, 0 switches off, negative is undefined
	 */
	public void setSwitchDistanceMeter(int _SwitchDistanceMeter) {
		if (_SwitchDistanceMeter > 0)
			this.switchDistanceMeter = ACTIVE;
		else if (_SwitchDistanceMeter < 0)
			this.switchDistanceMeter = NOT_KNOWN;
		else
			this.switchDistanceMeter = INACTIVE;
	}

	public double getSummedDistanceMeters() {
		return this.summedDistanceKmh;
	}

	/**
	 * @param distance Only positive values are added
	 */
	public void addToSummedDistanceKmh(double distance) {
		if (distance <= 0)
			return;
		this.summedDistanceKmh += distance;
	}

	/** Set distance to 0.0 */
	public void clearSummedDistanceKmh() {
		// The long literal widens to 0.0.
		this.summedDistanceKmh = 0L;
	}

	public int getDistanceMeter() {
		return distanceMeter;
	}

	/**
	 * @param _distanceMeter Is measured in Meters
	 */
	public void setDistanceMeter(int _distanceMeter) {
		this.distanceMeter = _distanceMeter;
	}

	public int getCountLocations() {
		return countLocations;
	}

	public void setCountLocations(int countLocations) {
		this.countLocations = countLocations;
	}

	// 0 is switched off, -1 is undefined, positiv is on
	public int getSwitchHeadingChangeThreshold() {
		return switchHeadingChangeThreshold;
	}
	public boolean useSwitchHeadingChangeThreshold() {
		return this.switchHeadingChangeThreshold != INACTIVE && this.headingChangeThreshold > 0;
	}
	/**
	 * @param val &gt; 0 switches on, 0 switches off, negative is undefined
	 */
	public void setSwitchHeadingChangeThreshold(int val) {
		if (val > 0)
			this.switchHeadingChangeThreshold = ACTIVE;
		else if (val == INACTIVE)
			this.switchHeadingChangeThreshold = INACTIVE;
		else
			this.switchHeadingChangeThreshold = NOT_KNOWN;
	}
	
	/** Drop locations if low accuracy */
	public boolean isOnlyWithValidGps() {
		return this.onlyWithValidGps;
	}
	/** Drop locations if low accuracy */
	public void setOnlyWithValidGps(boolean onlyWithValidGps) {
		this.onlyWithValidGps = onlyWithValidGps;
	}

	/**
	 * @param startProcName Null or empty to disable (stored as VOID_CMD), or start command
	 */
	public void setTimerStartCmd(String startProcName) {
		// The literal "void" is also read as no command by hasStartCmd.
		this.timerStartCmd = (startProcName == null || startProcName.length() < 1) ? VOID_CMD : startProcName;
	}

	/**
	 * @param stopProcName Null or empty to disable (stored as VOID_CMD), or stop command
	 */
	public void setTimerStopCmd(String stopProcName) {
		this.timerStopCmd = (stopProcName == null || stopProcName.length() < 1) ? VOID_CMD : stopProcName;
	}

	/**
	 * Returns true if a start command is set
	 */
	public boolean hasStartCmd() {
		return !VOID_CMD.equals(this.timerStartCmd);
	}

	/**
	 * Returns true if a stop command is set
	 */
	public boolean hasStopCmd() {
		return !VOID_CMD.equals(this.timerStopCmd);
	}

	/** Is the tracking on? */
	public boolean isSwitchedOn() { return this.switchedOn; }
	/** Toggle tracking ON/OFF */
	public void setSwitchedOn(boolean onOff) { this.switchedOn = onOff; }

	/**
	 * Slope in seconds per km/h. With the defaults, (30-120)/(80-2) ≈ -1.154. Equal speeds give a
	 * float division by zero, which verify prevents after parsing.
	 */
	public float getM() {
		return (float) (sendIntervalAtMaxSpeed - sendIntervalAtMinSpeed)
				/ (speedForMaxInterval - speedForMinInterval);
	}

	/**
	 * Chooses the offset so the line passes through (speedForMaxInterval, sendIntervalAtMaxSpeed).
	 * With the defaults it is ≈ 122.3, and 2 km/h maps back to 120 s.
	 */
	public float getOffset() {
		float tmp = getM() * speedForMaxInterval;
		return sendIntervalAtMaxSpeed - tmp;
	}

	public boolean useSwitchSpeed() {
		return this.switchSpeed != INACTIVE && this.speedForMaxInterval > 0;
	}
	/** 1 is ON, 0 is OFF, -1 is undefined */
	public int getSwitchSpeed() {
		return this.switchSpeed;
	}
	/**
	 * @param val Higher than 0 switches it on, 0 is off, negative is undefined
	 */
	public void setSwitchSpeed(int val) {
		if (val > 0)
			this.switchSpeed = ACTIVE;
		else if (val == INACTIVE)
			this.switchSpeed = INACTIVE;
		else
			this.switchSpeed = NOT_KNOWN;
	}
	
	// Stop and go configuration field in setTrackingRate()
	public boolean useSwitchStopAndGo() {
		return this.switchStopAndGo != INACTIVE && this.stopAndGoDelaySec > 0;
	}
	public int getSwitchStopAndGo() {
		return this.switchStopAndGo;
	}
	public void setSwitchStopAndGo(int val) {
		if (val > 0)
			this.switchStopAndGo = ACTIVE;
		else if (val == INACTIVE)
			this.switchStopAndGo = INACTIVE;
		else
			this.switchStopAndGo = NOT_KNOWN;
	}
	/** Stop and go delay in seconds after switch stopped */
	public int getStopAndGoDelaySec() {
		return stopAndGoDelaySec;
	}
	public void setStopAndGoDelaySec(int stopAndGoDelaySec) {
		this.stopAndGoDelaySec = stopAndGoDelaySec;
	}
	
	/**
	 * Linear interpolation of the send interval between min and max speed
	 */
	public int getIntervalSecFromSpeed(int speed) {
		// A negative speedForMaxInterval means distance mode, where no speed interval applies.
		// calcIntervalFromSpeed raises the 0 to MIN_INTERVAL.
		if (getSpeedForMaxInterval() < 0)
			return 0;
		// Truncated toward zero: 76.15 becomes 76.
		return (int) (getM() * speed + getOffset());
	}

	public static int toInt(String strVal, int defaultVal) {
		if (strVal == null) {
			return defaultVal;
		}
		int retVal = defaultVal;
		try {
			// Trims first. On a parse failure the stack trace is printed and the default returned.
			retVal = Integer.valueOf(strVal.trim()).intValue();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Prints the default configuration as key/value CSV.
	 */
	public static void main(String[] args) {
		TrackingRate tracking = new TrackingRate();
		System.out.println("trackingRateCSV="+tracking.toCSV());
	}
	
}
