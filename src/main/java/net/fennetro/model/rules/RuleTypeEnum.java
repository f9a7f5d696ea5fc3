/*
 * Lists the alarm and event kinds that rules can react to, each with a tracker alarm code, a
 * description and a flag marking it as a system-preset rule. Strings map to constants by name
 * through valueOf with a default, which also strips "set." or "remove." prefixes and records them
 * on the constant. valueOfTk2000Alarm maps strings by alarm code instead. toActionString reads the
 * recorded prefix back, and each constant also derives a pseudo rule name used for auto rules.
 */
package net.fennetro.model.rules;

public enum RuleTypeEnum {
	GEOFENCE		("gf",			"Geofence enter or leave", false),
	GEOFENCE_LEAVE("+gf",			"Geofence leave", false),
	GEOFENCE_ENTER("-gf",			"Geofence enter", false),
	SOS_BUTTON	("sos",			"SOS button was pressed", true),
	EXTERNAL_CHARGED_ON("+ch",		"External power supply available", true),
	EXTERNAL_CHARGED_OFF("-ch",		"External power supply lost", true),
	SCREEN_ON("+screen",			"Screen turned on (Android only)", false), // propriatery mobile sensor
	SCREEN_OFF("-screen",			"Screen turned off (Android only)", false), // propriatery mobile sensor
	TRACKER_OFFLINE ("Sgprs=0", 	"Alarm if tracker disappears", false),
	BATTERY_LOW("bat",				"Alarm if battery gets low", false),
	OVERSPEED("os",					"Tracker is outside allowed speed", false),
	MOVED("mv", 					"Tracker is moving since last fix position", false),
	GPSSIGNAL_LOST("gpsSignalLost",	"The tracker has no GPS signal (but is online, and probably has CellId informations", true),
	GPSSIGNAL_OK("gpsSignalOK",		"The tracker has got GPS signal again", true),
	GPRS_LOST("gprsLost",			"The tracker has lost the GPRS socket connection", false),
	GPRS_OK("gprsOK",				"The tracker has got a GPRS socket connection again", false),
	SMS_OPERATION("Ssms=1",			"The tracker is auto tracking with SMS (and not GPRS)", true),
	GPRS_OPERATION("Sgprs=1",		"The tracker is auto tracking with GPRS (and not SMS)", true),
	SCHEDULED_EVENT("scheduled",	"A scheduled task has fired", false),
	SCHEDULED_POI_EVENT("scheduledPoi", "A POI has fired after a scheduler check", false),
	ENTER_SLEEPMODE("asleep",		"Enter sleepmode", true),
	ENTER_AWAKE("awake",			"Waking up from sleepmode", true),
	INPUT1_ON("Sin1=1",     		"Input sensor 1 on", false),
	INPUT1_OFF("Sin1=0",     		"Input sensor 1 off", false),
	INPUT2_ON("Sin2=1",     		"Input sensor 2 on", false),
	INPUT2_OFF("Sin2=0",     		"Input sensor 2 off", false),
	INPUT3_ON("Sin3=1",     		"Input sensor 3 on", false),
	INPUT3_OFF("Sin3=0",     		"Input sensor 3 off", false),
	INPUT4_ON("Sin4=1",     		"Input sensor 4 on", false),
	INPUT4_OFF("Sin4=0",     		"Input sensor 4 off", false),
	OUTPUT_CTRL("Sxxxx",			"Tracker output switch", false),
	SETSETTING("set",				"Sending properties to tracker", false),
	POI_TASK("POI_TASK", 			"Sending POI task to smartphone", false),
	POI_CREATE("POI_CREATE", 		"On POI creation", false),
	POI_CHANGE("POI_CHANGE", 		"On POI updated", false),
	POI_DELETE("POI_DELETE", 		"On POI deleted", false),
	POI_CRUD("POI_CRUD", 			"On POI creation, update or delete", false),
	POI_DATE("POI_DATE", 			"On reaching the date configured in a POI field", false), 
	PERIPHERY_OK("Spult=1",			"Peripheral device connected via converter (ExampleVendor Bedienpult et al)", false),
	PERIPHERY_LOST("Spult=0",		"Peripheral device connected via converter removed (ExampleVendor Bedienpult et al)", false),
	CONVERTER_OK("Sconverter=1",	"External converter box connected", false),
	@Deprecated CONVERTER_LOST("Sconverter=0",	"External converter box removed", false),
	CONSOLE_PROTOCOL_FT100("wProtocol", "FT100 sent its current protocol setting p=VPAD", false),
	CONSOLE_OK("Sconsole=1",		"External operator console behind converter box connected as data is arriving (ExampleVendor Bedienpult et al)", false),
	CONSOLE_LOST("Sconsole=0",		"External operator console behind converter box removed, timeout as no data arrives (ExampleVendor Bedienpult et al)", false),
	CONSOLE_PLUGGED_IN("Splug=1",	"External operator console behind converter box serial plugged in (ExampleVendor Bedienpult et al)", false),
	CONSOLE_PLUGGED_OUT("Splug=0",	"External operator console behind converter box serial plugged out (ExampleVendor Bedienpult et al)", false),
	FALLBACK("fb",					"Fallback if no specific rule applies", true),
	TRACKING_ON("Str=1",			"", true),
	TRACKING_OFF("Str=0",			"", true),
	START_EVENT("start",			"", true),
	STOP_EVENT("stop",				"", true),
	LOGIN_EVENT("login",			"Portal login", true),
	LOGOUT_EVENT("logout",			"Portal logout", true),
	REALTIME_ENFORCE_ON("Sreal=1",		"Switched to real time view", true),
	REALTIME_ENFORCE_OFF("Sreal=0",		"Deactivate real time view",true),
	INVALID("",						"Invalid", false)
	;

	public static final String AUTO_RULE_NAME_PREFIX = "__";
	/**
	 * Written by valueOf(String, RuleTypeEnum) on the constant it returns; because enum constants
	 * are single shared instances, every holder of that constant sees the flags from the most
	 * recent parse.
	 */
	private boolean removeAction, setAction;
	/**
	 * Matched by exact equality in valueOfTk2000Alarm. INVALID carries an empty code, which that
	 * method never compares because empty input returns the default first.
	 */
	private final String tk2000AlarmString;
	private final String description;
	/**
	 * Pseudo rule name built from {@link #AUTO_RULE_NAME_PREFIX __}, the type name and {@link #AUTO_RULE_NAME_PREFIX __}.
	 */
	private final String autoRuleName;
	/**
	 * Auto rules are not defined by user interactions, but are preset by the system.
	 */
	private final boolean autoRule;
	
	private RuleTypeEnum(String tk2000AlarmString, String description, boolean autoRule) {
		this.tk2000AlarmString = tk2000AlarmString;
		this.description = description;
		// toString() is already usable here because the enum's name is set before this body runs;
		// for GEOFENCE this stores "__GEOFENCE__".
		this.autoRuleName = AUTO_RULE_NAME_PREFIX+toString()+AUTO_RULE_NAME_PREFIX;
		this.autoRule = autoRule;
	}

	
	public String getId() {
		return this.toString();
	}
	
	/**
	 * Prefixes the constant name with S, e.g. GEOFENCE gives SGEOFENCE.
	 */
	public String getSwitchName() {
		return "S" + this.toString();
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isScheduledEvent(){
		return this == SCHEDULED_EVENT;
	}
	
	public boolean isScheduledPoiEvent(){
		return this == SCHEDULED_POI_EVENT;
	}
	
	public boolean isPoiTask(){
		return this == POI_TASK;
	}
	
	public boolean isPoiOnCreate(){
		return this == POI_CREATE;
	}
	
	public boolean isPoiOnChange(){
		return this == POI_CHANGE;
	}
	
	public boolean isPoiOnDelete(){
		return this == POI_DELETE;
	}
	
	public boolean isPoiOnCrud() {
		return this == POI_CRUD;
	}
	
	public boolean isPoiOnDate() {
		return this == POI_DATE;
	}
	
	/**
	 * True only for POI_TASK, POI_CREATE, POI_CHANGE, POI_DELETE and POI_CRUD.
	 */
	public boolean isPoiType(){
		return isPoiTask() || isPoiOnCreate() || isPoiOnChange() || isPoiOnDelete() || isPoiOnCrud();
	}
	
	public boolean isGeofenceType(){
		return this == GEOFENCE || this == GEOFENCE_ENTER || this == GEOFENCE_LEAVE;
	}
	
	public boolean isFallbackType(){
		return this == FALLBACK;
	}
	
	public boolean isInvalid() {
		return this == INVALID;
	}

	/**
	 * @return the matching type or the default; "set." and "remove." prefixes are accepted and mark the action
	 */
	public static RuleTypeEnum valueOf(String s, RuleTypeEnum de) {
		if (s==null || s.length()<1) {
			return de;
		}
		try {
			boolean sAct=false, rAct=false;

            // set. is checked before remove., so "set.remove.GEOFENCE" sets both flags and yields
            // GEOFENCE. "remove.set.GEOFENCE" instead leaves "set.GEOFENCE", which fails the name
            // lookup and returns de. Example: "set.OVERSPEED" strips four characters to OVERSPEED
            // with setAction true.
            if (s.startsWith("set.")) {
                s = s.substring("set.".length());
                sAct=true;
            }
            if (s.startsWith("remove.")) {
                s = s.substring("remove.".length());
                rAct=true;
            }
            RuleTypeEnum rte = RuleTypeEnum.valueOf(s);
            // Both flags are assigned on every successful parse, so an unprefixed name clears any
            // flags left by an earlier call.
            rte.setAction = sAct;
            rte.removeAction = rAct;
			return rte;
		} catch (IllegalArgumentException iae) {
			return de;
		}
	}

	public static RuleTypeEnum valueOfTk2000Alarm(String tk2000Alarm, RuleTypeEnum de) {
		if (tk2000Alarm==null || tk2000Alarm.length()<1) {
			return de;
		}
		// Scans in declaration order and returns the first constant whose code equals the input
		// exactly, case included; an unknown code returns de.
		for (RuleTypeEnum rte : RuleTypeEnum.values()) {
			if (tk2000Alarm.equals(rte.getTk2000AlarmString())) {
				return rte;
			}
		}
		return de;
	}

	/**
	 * Unlike the defaulting valueOf, this strips no prefixes, so "set.GEOFENCE" reports false. A
	 * null s throws NullPointerException, since only IllegalArgumentException is caught.
	 */
	public static boolean exists(String s) {
		try {
			RuleTypeEnum.valueOf(s);
			return true;
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}
	
	/**
	 * Overloads rather than overrides Object.equals: it compares the constant name with s, so a
	 * null s gives false. Calls typed as Object still use identity equality.
	 */
	public boolean equals(String s) {
		return this.toString().equals(s);
	}

	public String toStringWithDescription() {
		return toString() + " description=" + description;
	}

	public String toAlarmString() {
		return toString();
	}

	public String toSetActionString() {
		return "set." + toString();
	}

	/**
	 * Rebuilds the string valueOf parsed: set. takes precedence over remove. when both flags are
	 * set, and with neither flag the plain name is returned.
	 */
	public String toActionString() {
		if (setAction) {
			return toSetActionString();
		} else if (removeAction) {
			return toRemoveActionString();
		} else {
			return toString();
		}
	}

	public boolean isSetAction() {
		return setAction;
	}

	public boolean isRemoveAction() {
		return removeAction;
	}

	public String toRemoveActionString() {
		return "remove." + toString();
	}

	/**
	 * These static checks only look at the prefix and do not verify that the rest names a
	 * constant.
	 */
	public static boolean isSetAction(String s) {
		return s!=null && s.startsWith("set.");
	}

	public static boolean isRemoveAction(String s) {
		return s!=null && s.startsWith("remove.");
	}

	public String getTk2000AlarmString() {
		return tk2000AlarmString;
	}

	public boolean isAutoRule() {
		return autoRule;
	}

	/**
	 * @return true if tracker configuration must be sent when this alarm enters the fennetro
	 */
	public boolean schedulerNeedsToSendTrackerConfiguration(){
		// True for the three geofence types plus OVERSPEED, MOVED, GPRS_LOST, BATTERY_LOW and
		// SOS_BUTTON.
		return isGeofenceType() || this == OVERSPEED || this == MOVED || this == GPRS_LOST || this == BATTERY_LOW || this == SOS_BUTTON;
	}

	/**
	 * @return if this is an internal pseudo rulename starting with {@link #AUTO_RULE_NAME_PREFIX __}
	 */
	public static boolean isAutoRuleName(String s) {
		if (s==null) {
			return false; // NPE prevention
		}
		// Only the prefix is checked, so "__X" counts even though no constant X exists, and
		// getAutoRuleName values always pass.
		return s.startsWith(AUTO_RULE_NAME_PREFIX);
	}

	/**
	 * Always returns [someprefix][RuleType][someprefix]
	 * @return pseudo name for auto generated rules
	 */
	public String getAutoRuleName() {
		return autoRuleName;
	}

	/**
	 * Prints every constant name, padded or cut to 24 characters, with its description. It then
	 * shows a strict lookup and a defaulting lookup that returns null.
	 */
	public static void main(String[] args) {
		for (RuleTypeEnum rte : RuleTypeEnum.values()) {
			System.out.printf("%24.24s description=%s\n", rte, rte.description);
		}

		RuleTypeEnum rte = RuleTypeEnum.valueOf("GEOFENCE_LEAVE");
		System.out.println(rte.toString() + " -> " + rte.getDescription());
		RuleTypeEnum de = RuleTypeEnum.valueOf("XXFDK21u00", null);
		System.out.println("de is " + de);
	}

	/**
	 * Identity comparison; it overloads Object.equals, which for enum constants is identity as
	 * well.
	 */
	public boolean equals(RuleTypeEnum other) {
		return this == other;
	}
}
