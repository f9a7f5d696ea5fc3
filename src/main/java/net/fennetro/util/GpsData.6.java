package net.fennetro.util;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import net.fennetro.ble.WboxMessage;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.rtk.GnssDeviceRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple data transfer object containing several geographical data elements.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Serializable, Comparable<GpsData>{	
	
	private static Logger log = LoggerFactory.getLogger("GpsData");
	
	//This value is not persisted.
	private transient String timeSinceLastUpdateTransient;
	
	public String getTimestampUTCIsoStrT(){
		final long ts = getTimestampMillis();
		// Zero or negative timestamps count as unset and produce an empty string.
		if(ts <= 0L){
			return "";
		}
		return IsoDateParser.getTimestampUTCIsoStrT(ts);
	}
	
	/**
	 * Checks whether a distance recording is physically possible, by comparing the distance between two points to the time difference between those two points 
	 * using a constant value corresponding to the maximum possible relative movement between these two points.
	 * 
	 * 
	 * @param previousGPS previous gps data, one before GPSData under test
	 * @param maxPossibleMovingSpeed 83m/sec ==> 300km/h -> when given 83 than finally 83 * timeSecDiff == max distance possible
	 * @return boolean flag indicating whether this relative movement is physically possible
	 */
	public boolean isDistancePossible(GpsData previousGPS, int maxPossibleMovingSpeed) { //TODO take into account car engine power, airplane, etc.
			
		// ensure, that previous is not null - if it is, we can't check, so it is okay
		if (previousGPS == null) {
			return true;
		}
		final long timestampMillisTHIS = getTimestampMillis();
		final long timestampMillisPREV = previousGPS.getTimestampMillis();
		// Records whose previous fix is more than 24 hours older are not checked at all. A
		// previous fix newer than this one is still checked, because the time difference below is
		// taken as an absolute value.
		if(timestampMillisPREV < timestampMillisTHIS - (1000 * 60 * 60 * 24)){ // previousGPS older than 24 hours :-) so no recheck!
			return true;
		}
		
		// now compute the distance that is physically possible during the time span between the two records
		final double limitMeter = (double) maxPossibleMovingSpeed * Math.abs((timestampMillisTHIS - timestampMillisPREV) / 1000);
		
		// now, lets compute the actual distance and compare
		double meter = Math.abs(getDistance(previousGPS) * 1000);
		
		// The limit uses whole seconds, since the millisecond difference is divided as a long
		// before it is widened. Example: speed 83 with fixes 10.9 s apart gives 10 s, so the limit
		// is 830 m.
		if (meter > limitMeter) {
			log.info("INVALID gpsData during recheckHistory, meter=" + meter + " limitMeter=" + limitMeter);
			return false;
		}
		return true;

	}
	
	public Calendar getCalendar(){
		
		final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		final long timestampMillis = getTimestampMillis();
		// A zero timestamp leaves the calendar at the current time instead of the epoch.
		if(timestampMillis != 0){
			date.setTimeInMillis(timestampMillis);
		}
		
		return date;
	}
	
	/**
	 * Sets the timestamp from an NMEA date (ddmmyy) and time of day (hhmmss[.fff]), both in GMT.
	 * @param realDate NMEA date; if <code>null</code>, the current date is used
	 * @param timeofday NMEA time of day
	 * @return the timestamp millis
	 */
	public long setTimestampMillisFromNMEA(final String realDate, final String timeofday){
		
		final Calendar res = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		try {
			if(realDate!=null){
				final String nd = realDate.trim();
				// A date shorter than six characters leaves the date fields of the current time
				// unchanged.
				if(nd.length()>5){
					// The two-digit year is always placed in 20xx. The month is reduced by one
					// because Calendar months start at zero.
					res.set(Calendar.YEAR, Integer.parseInt( nd.substring(4,6))+2000);	
					res.set(Calendar.MONTH, Integer.parseInt( nd.substring(2,4))-1);
					res.set(Calendar.DATE, Integer.parseInt( nd.substring(0,2)));
				}
			}else{
				res.setTime(new Date());
			}
			
			// A missing or short time of day keeps the current time of day.
			if(timeofday!=null && timeofday.trim().length()>5){
				final String nd = timeofday.trim();
				res.set(Calendar.HOUR_OF_DAY, Integer.parseInt( nd.substring(0,2)));
				res.set(Calendar.MINUTE, Integer.parseInt( nd.substring(2,4)));
				res.set(Calendar.SECOND, Integer.parseInt( nd.substring(4,6)));
				
				int dot = nd.indexOf('.');
				if (dot > 0) {
					String milliseconds = nd.substring(dot+1);
					if (milliseconds.length() > 0) {
					    // The fraction is padded to thousandths, so ".5" becomes 500 ms and ".25"
					    // becomes 250 ms.
					    if (milliseconds.length()==2) milliseconds += "0";
					    else if (milliseconds.length()==1) milliseconds += "00";
					    res.set(Calendar.MILLISECOND, Integer.parseInt(milliseconds));
					}
				}
			}
			
			this.setTimestamp(res, true);
			return res.getTimeInMillis();

		} catch (Throwable e) {
			// Any failure, including bad digits or short substrings, surfaces as
			// IllegalArgumentException, and the original cause is not attached.
			throw new IllegalArgumentException("Could not parse date '" + realDate + "' or time '" + timeofday + "'");
		}
	}

	
	/**
	 * Gets the timestamp in a specific timezone.<br/>
	 * Do not modify the calendar, because it will be calculated newly on each call.
	 * @param timeZone Timezone identifier<br/>
	 *        If <code>null</code>, GMT will be used. 
	 * @return Calendar instance or <code>null</code>
	 */
	public Calendar getTimestamp(String timeZone){
		if( ! hasTimestamp()){
			return null;
		}
		
		// TimeZone.getTimeZone returns GMT for an ID it does not recognize, which is how a null ID
		// ends up as GMT.
		final Calendar ret = Calendar.getInstance(TimeZone.getTimeZone(timeZone == null ? "" : timeZone));
		
		if (ret == null) 
			return null;
		ret.setTimeInMillis(getTimestampMillis());
		return ret;	
	}

	/**
	 * Gets the timestamp in a specific timezone.<br/>
	 * Do not modify the calendar, because it will be calculated newly on each call.
	 * @param timeZone TimeZone.
	 *        If <code>null</code>, returns null.
	 * @return Calendar instance or <code>null</code>
	 */
	public Calendar getTimestamp(final TimeZone timeZone){
		if ( ! hasTimestamp()) 
			return null;
		
		if (timeZone == null)
			return null;
		
		final Calendar ret = Calendar.getInstance(timeZone);
		if (ret == null) 
			return null;
		ret.setTimeInMillis(getTimestampMillis());
		return ret;
	}
	
	public Date getTimestampForDbCol(){
		Calendar cal = getTimestampUTC();
		// A missing timestamp is logged and replaced by the current time, so this method never
		// returns a null based on the device time.
		if(cal == null){
			log.error("Timestamp is null: " + makeFennetroString());
			cal = IsoDateParser.getCurrentCalendar();
		}
		Date dbValue = cal.getTime();
		
		// Outdated records that carry an alarm are stored under their received-at time instead of
		// the device time.
		if(this.isOutdatedGpsData() && this.hasAlarm()){
			// switch to the received-at timestamp
			String tmp = getReceivedAtTimestampStr();
			if(tmp != null){
				dbValue = IsoDateParser.parseTimestamp(tmp);
			}
		}
		
		return dbValue;
	}
	/**
	 * Same rule as getTimestampForDbCol. Here an unparsable received-at string keeps the device
	 * timestamp, and a missing timestamp is not replaced by the current time.
	 */
	public long getTimestampForDbColMillis(){
		long timestamp = this.getTimestampMillis();

		if(this.isOutdatedGpsData() && this.hasAlarm()){
			// switch to the received-at timestamp
			String tmp = getReceivedAtTimestampStr();
			if(tmp != null){
				Date dbValue = IsoDateParser.parseTimestamp(tmp);
				if(dbValue != null){
					timestamp = dbValue.getTime();
				}
				
			}
		}
		return timestamp;
	}

	/**
	 * Gets the timestamp in the UTC TimeZone.<br/>
	 * Do not modify the calendar, because it will be calculated newly on each call.
	 */
	public Calendar getTimestampUTC(){
		return getTimestamp("GMT");
	}

    public String getTimeSinceLastUpdate() {
		return timeSinceLastUpdateTransient;
	}

	public void setTimeSinceLastUpdate(String timeSinceLastUpdate) {
		this.timeSinceLastUpdateTransient = timeSinceLastUpdate;
	}

	
	public static String analogInputNumberToKey(int number){
    	if(number == 1) return GpsData.KEY_INANALOG1;
    	if(number == 2) return GpsData.KEY_INANALOG2;
    	// Numbers other than 1 and 2 map to an empty key.
    	return "";
    }
	
	public boolean getInputStatus(int num, boolean defaultValue){
		//TODO test
		final String key = "in" + num;
		if( ! this.hasInfo(key)){
			return defaultValue;
		}
		return this.getInfo(key, false);
	}
	public boolean hasIO(){
		//TODO test
		return this.getCountInputStatus() != 0;
	}
	public boolean isIOAnalog(int num){
		//TODO test
		if( ! this.hasIO()){
			return false;
		}
		final String key = GpsData.analogInputNumberToKey(num);
		return this.hasInfo(key);
	}
	public Double getInputVoltage(int num){
		//TODO test
		final String key = GpsData.analogInputNumberToKey(num);
		String rawVoltage = this.getInfo(key, (String)null);
		if(rawVoltage == null){
			return null;
		}
		Double voltage = FennetroConstants.toDouble(rawVoltage, Double.NaN);
		// Unparsable voltages are reported as missing, never as NaN.
		if(voltage.isNaN()){
			return null;
		}
		return voltage;
	}
	/**
	 * 
	 * @param num 1 for in1 ; 2 for in2
	 * @param factor
	 * @param offset
	 * @param onMissing
	 * @return result from (voltage * factor + offset) or onMissing if voltage value is not available
	 */
	public Double getIOAnalogComputedResult(int num, double factor, double offset, Double onMissing){
		Double value = this.getInputVoltage(num);
		if(value == null){
			return onMissing;
		}
		// Example: voltage 2.5, factor 4 and offset -1 give 9.0.
		return value * factor + offset;
	}
	public static String getInputAliasNameKey(int num, boolean high){
		//TODO test
		final String key = "in" + num;
		// Example: (2, true) gives "in2.labelOn".
		return key + (high ? ".labelOn" : ".labelOff");
	}
	public int getCountInputStatus(){
		// Only the presence of in4 is tested, so the count is either 4 or 0. hasIO and isIOAnalog
		// depend on this.
		if(this.hasInfo(KEY_IN4)){
			return 4;
		}
		return 0;
	}

	public boolean getOutputStatus(int num, boolean defaultValue){
		//TODO test
		final String key = "out" + num;
		if( ! this.hasInfo(key)){
			return defaultValue;
		}
		return this.getInfo(key, false);
	}
	public int getCountOutputStatus(){
		if(this.hasInfo(KEY_OUT4)){
			return 4;
		}
		return 0;
	}
	public String getOutputAliasNameKey(int num, boolean high){
		//TODO test
		final String key = "out" + num;
		return key + (high ? ".labelOn" : ".labelOff");
	}
	  
	private String getTrailingInfo() {
		// The CSV is built while holding valueMapMutex, so it reflects one consistent state of
		// valueMap.
		synchronized (valueMapMutex) {
			return mapToCSV(valueMap);
		}
	}//getTrailingInfo()
	  


	public void addTrailingInfo(final String key, final int value) {

		this.addTrailingInfo(key, "" + value);
	}

	public void addTrailingInfo(final String key, final boolean value) {

		// Booleans are stored as "1"/"0". getInputStatus and getOutputStatus read them back
		// through getInfo(key, false).
		this.addTrailingInfo(key, value ? "1" : "0");
	}
	
	/**
	 * convenience method for (String key, String value) method
	 * 
	 * @param key
	 * @param value
	 */
	public void addTrailingInfo(final String key, final float value) {
		this.addTrailingInfo(key, "" + value);
	}
	
	public void addTrailingInfo(final String key, final double value) {
		this.addTrailingInfo(key, "" + value);
	}
	
	public String removeTrailingInfo(final String key) {
	//TODO test
		this.resetPoiMapCache();
		GpsDataAttribValue removed = this.removeLegacy(key, new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.TRAILING_INFO, true, true));
		return (removed != null) ? removed.toCsvValue() : null;
	}
	
	protected GpsDataAttribValue getRaw(final String name){
		return valueMap.get(name);
	}
	protected GpsDataAttribValue putRaw(final String name, final GpsDataAttribValue object){
		return valueMap.put(name, object);
	}
	
	public static String toImageKey(String guidOptional) {
		return toBlobPoiKey("image", guidOptional);
	}
	
	public static String toSignatureKey(String guidOptional) {
		return toBlobPoiKey("signature", guidOptional);
	}

	public static String toBlobCsvKey(String type, int index) {
		return toBlobPoiKey(type, ""+index);
	}
	
	public static String toBlobPoiKey(String type, String guidOrIndexOptional) {
	
		//Default is blobCsv.
		if (type == null || type.length()==0) {
			type = "blobCsv";
		}
		
		//"blob" is mapped to blobCsv
		if ("blob".equals(type)) {
			type = "blobCsv";
		}
		
		if (guidOrIndexOptional == null) guidOrIndexOptional = "";
		// Index "1" is dropped only for non-Csv types. Example: ("image","1") gives "image",
		// ("image","3") gives "image3", ("blob","1") gives "blobCsv1", and (null,null) gives
		// "blobCsv".
		if (type.contains("Csv") || ! "1".equals(guidOrIndexOptional)) {
			return type + guidOrIndexOptional;
		}
		
		return type;
	}
	
	/**
	 * @deprecated
	 * 
	 * e.g. for images have "image", "imageCsv1", ... "imageCsv#"
	 * e.g. for signatures have "signature", "signatureCsv1", ... 
	 * 
	 * @param key
	 * @return
	 */
	@Deprecated
	public static String toBlobKeyLegacy(final String key) {
		if (key == null || key.length()==0) {
			return "";
		}
		
		//strip everything up to and including "//"
		final String url;
		if (key.contains("//")) {
			url = key.substring(key.indexOf("//")+2);
			
		} else {
			url = key;
		}
		
		if (url.startsWith("image") || url.startsWith("audio") ||url.startsWith("signature")) {
			// The Csv position is searched in the full key, not in the stripped url. Example:
			// "imageCsv3" gives "image3", "imageCsv1" gives "image", and "x//imageCsv2" gives
			// "x//image2".
			final int iCsv = key.indexOf("Csv");
			if (iCsv != -1) {
				final int index = FennetroConstants.toInteger(key.substring(iCsv + "Csv".length()), -1);
				final String r = key.substring(0, iCsv);
				return (index > 1) ? (r + index) : r;
			}
			
			// A trailing "1" is treated as the default index and removed, so "image1" becomes
			// "image".
			if (key.endsWith("1")) return key.substring(0, key.length()-1);
			return key;
		}
		return key;
	}

	public BlobInfo getImageBlobInfoByImageGuid(final String imageGuid) {
		if (imageGuid == null) 
			return null;
		
		for (BlobInfo blob : this.getImageBlobInfos()) {
			if (imageGuid.equals(blob.getGuid())) {
				return blob;
			}
		}
		return null;
	}
	
	public BlobInfo getBlobInfoByGuid(final String imageGuid) {
		if (imageGuid == null) 
			return null;
		
		final List<BlobInfo> all = this.getBlobInfos();
		
		for (BlobInfo blob : all) { 
			if (imageGuid.equals(blob.getGuid())) {
				return blob;
			}
		}
		// Fallback: if no guid matches, a single blob whose guid has at most 8 characters is
		// returned anyway.
		if (all.size() == 1 && all.get(0).hasGuid()) {
			final BlobInfo blob = all.get(0);
			if (blob.getGuid().length() < 1 + 8) {
				return blob;
			}
		}
		
		return null;
	}
	
	/*
	 * gnss
	 */
	public GpsDataAttribValue putGnssInfo(GnssDeviceRole gnssDeviceRole, GnssInfo info){
		// The role is mapped to its newer form before the key is built, so both role generations
		// share one storage key.
		GnssDeviceRole gnssDeviceRoleNew = GnssDeviceRole.getJson2023RoleByJson2022Role(gnssDeviceRole);
		return this.putInfo(GpsData.getGnssInfoKey(gnssDeviceRoleNew), info);
	}
	
	/**
	 * 
	 * 
	 * @param poiKeysubId e.g. "pLoc", "onBoardDiagnostic", or "poi.onBoardDiagnostic"
	 * @param info
	 * @return
	 */
	public GpsDataAttribValue putGnssInfo(String poiKeysubId, GnssInfo info) {
		
		final GnssDeviceRole gnssId = GnssDeviceRole.lookup(poiKeysubId, null);
		if (gnssId != null) {
			return this.putGnssInfo(gnssId, info);
		}
		
		// Ids that are not GNSS roles and contain no dot are placed under "poi.". Example:
		// "onBoardDiagnostic" becomes "poi.onBoardDiagnostic".
		if (! poiKeysubId.contains(".")) {
			poiKeysubId = "poi."+poiKeysubId;
		}
		return this.putInfo(poiKeysubId, info);
	}
	
	public GnssInfo getGnssInfoMain() {
		return this.getGnssInfoMain(true);
	}
	public GnssInfo getGnssInfoMain(boolean insertDefaultIfAbsent) {
		return this.getGnssInfo(GnssDeviceRole.loc, insertDefaultIfAbsent);
	}
	
	public WboxMessage getWboxInfo(String subKey, boolean insertDefaultIfAbsent) {
		
		// The path is always "poi._" plus subKey. With insertDefaultIfAbsent, a value of another
		// type is overwritten by an empty WboxMessage.
		PathId pid = new PathId("poi._"+subKey);
		final GpsDataAttribValue value = get(pid);
		
		if (value instanceof WboxMessage) {
			return (WboxMessage)value;
		}
		
		if (insertDefaultIfAbsent) {
			final WboxMessage infoNew = new WboxMessage();
			put(pid, infoNew);
			return infoNew;
		}
		
		return null;
	}

	public GnssInfo getGnssInfo(final GnssDeviceRole gnssDeviceRole, boolean insertDefaultIfAbsent) {
		final GpsDataAttribValue value = this.getInfo(GpsData.getGnssInfoKey(gnssDeviceRole), (GpsDataAttribValue)null);
		if (value instanceof GnssInfo) {
			return (GnssInfo)value;
		}
		if (value == null && insertDefaultIfAbsent) {
			final GnssInfo infoNew = new GnssInfo();
			this.putGnssInfo(gnssDeviceRole, infoNew);
			return infoNew;
		}
		// A value of another type is replaced here, but this call still returns null. Only the
		// next call returns the GnssInfo.
		if (insertDefaultIfAbsent && value != null) {
			// replace a value of another type by a GnssInfo
			this.putGnssInfo(gnssDeviceRole, value instanceof GpsDataObjectValue ? new GnssInfo((GpsDataObjectValue)value) : new GnssInfo());
		}
		return null;
	}
	public static String getGnssInfoKey(GnssDeviceRole gnssDeviceRole){
		// A null role falls back to loc, so the key is always "std." plus a role name.
		if(gnssDeviceRole == null){
			gnssDeviceRole = GnssDeviceRole.loc;
		}
		return "std." + gnssDeviceRole.toString();
	}

	/**
	 * Retrieves a GnssInfo; a value of another type is parsed and stored as GnssInfo.
	 * @param gnssInfoKey the info key
	 * @return a GnssInfo instance or <code>null</code>
	 */
	public GnssInfo getGnssInfo(final String gnssInfoKey, boolean insertDefaultIfAbsent){
		final GpsDataAttribValue value = this.getInfo(gnssInfoKey, (GpsDataAttribValue)null);
		if(value == null) {
			if (insertDefaultIfAbsent) {
				GnssInfo infoNew = new GnssInfo();
				this.putInfo(gnssInfoKey, infoNew);
				return infoNew;
			}
			return null;
		}
		if (value instanceof GnssInfo) {
			return (GnssInfo)value;
		}
		
		GnssInfo info = null;
		try {
			// Parse failures are swallowed. A successful parse is stored back, so the next call
			// returns it directly through the instanceof branch.
			info = GnssInfo.parse(value.toString());
		} catch (Throwable e) {
		}
		if (info == null) {
			log.error("GnssInfo for attribId="+gnssInfoKey+" is of wrong type "+ value );
			return null;
		}
		
		this.putInfo(gnssInfoKey, info);
		return info;
	}

	public BlobInfo getBlobInfoByGuidBruteForce(final String guid) {
		if (guid == null) 
			return null;
		
		final BlobInfo blob = this.getBlobInfoByGuid(guid);
		if (blob != null) return blob;
		
		for (GpsDataAttribValue value : this.getInfoMap().values()) {
			if (value instanceof BlobInfo) {
				final BlobInfo tmp = (BlobInfo) value;
				if (guid.equals(tmp.getGuid())) {
					// The guid parent is set on the stored instance itself, not on a copy.
					tmp.setGuidParent(this.getGuid());
					return tmp;
				}
			}
			// Every value, including BlobInfo instances whose guid did not match, is also tried in
			// its CSV form.
			final BlobInfo tmp = BlobInfo.parseString(value.toCsvValue());
			if (tmp != null && tmp.hasGuid() && guid.equals(tmp.getGuid())) {
					tmp.setGuidParent(this.getGuid());
					return tmp;
				}
		}
		return null;
	}
	
	/**
	 * Only considers POI
	 * 
	 * @return
	 */
	public List<BlobInfo> getBlobInfos() {
		final ArrayList<BlobInfo> res = new ArrayList<BlobInfo>();
		final PoiInfo poi = this.getPoi(false);
		if (poi != null) {
			for (Map.Entry<String, GpsDataAttribValue> e : poi.entrySet()) {
				if (e.getValue() instanceof BlobInfo) {
					res.add((BlobInfo) e.getValue());
				}
			}
		}
		return res;
	}
	
	/**
	 * 
	 * @param key
	 * @return "" or guid
	 */
	public String getBlobInfoGuid(final String key) {
		final BlobInfo blob = getBlobInfo(key);
		final String guid = blob != null ? blob.getGuid() : null;
		return guid == null ? "" : guid;
	}
	
	@Deprecated
	private BlobInfo getSignatureBlobInfo(final String keyLegacy) {
		if (keyLegacy != null && keyLegacy.startsWith("signature")) {
			return this.getBlobInfo(keyLegacy);
		}
		return null;
	}
	
	public BlobInfo[] getBlobInfosByType(final String type) {	
		return this.getBlobInfosByType(type, false);
	}
	public BlobInfo[] getBlobInfosByType(final String type, boolean lookUpInParentsRecursively) {
		final ArrayList<BlobInfo> res = new ArrayList<BlobInfo>();
		// Only the own POI is searched unless lookUpInParentsRecursively is set. In that case,
		// every PoiInfo under the parent is searched as well.
		this._collectBlobInfosByType(res, this.getPoi(false), type);
		
		if (lookUpInParentsRecursively) {
			ParentInfo parent = this.getParent(false);
			if (parent != null) {
				for (String poiUniqueIdParent : parent.keySet()) {
					final GpsDataAttribValue value = parent.getDirect(poiUniqueIdParent);
					if (value != null && value instanceof PoiInfo) {
						this._collectBlobInfosByType(res, (PoiInfo)value, type);
					}
				}
			}	
		}
		
		return res.toArray(new BlobInfo[res.size()]);
	}
	private List<BlobInfo> _collectBlobInfosByType(ArrayList<BlobInfo> res, final PoiInfo poi, final String type) {
		
		if (res == null) res = new ArrayList<BlobInfo>();
		
		if (poi != null) {	
			for (String keyTmp : poi.keySet()) {
				final GpsDataAttribValue value = poi.getDirect(keyTmp);
				if (value instanceof BlobInfo) {
					final BlobInfo blob = (BlobInfo) value;
					// A null type collects every blob.
					if (type == null || blob.getType().equals(type) ) {
						res.add(blob);
					}
					else {
						// For well-known blob keys, a key prefix equal to the type also counts as
						// a match.
						if (GpsDataStructureHelper.isWellKnownBlobKey(keyTmp)) {
							if (keyTmp.startsWith(type)) {
								res.add(blob);
							}
						}
					}
				}
			}
		}
		return res;
	}
	
	public BlobInfo[] getSignatureBlobInfos(boolean lookUpInParentsRecursively) {
		final BlobInfo[] res = this.getBlobInfosByType("signature");
		return res;
	}
	
	@Deprecated
	public BlobInfo getAudioBlobInfo(final String keyLegacy) {
		return this.getBlobInfo(keyLegacy);
	}
	public BlobInfo[] getAudioBlobInfos(boolean lookUpInParentsRecursively) {
		final BlobInfo[] res = this.getBlobInfosByType("audio");
		return res;
	}
	
	private BlobInfo getImageBlobInfo(final String key) {
		return this.getBlobInfo(key);
	}
	
	public BlobInfo[] getImageBlobInfos() {
		return this.getBlobInfosByType("image");
	}
	
	/**
	 * @param inputIdOptional the input id, with or without the "_transferCsv" prefix,
	 *   or null or "" if no input id
	 * @return null if not available
	 */
	public TransferInfo getTransferInfo(String inputIdOptional) {
		if (inputIdOptional == null) inputIdOptional = "";
		// The prefix is added only when missing. Example: "" gives "_transferCsv" and "3" gives
		// "_transferCsv3".
		if (! inputIdOptional.startsWith("_transferCsv")) inputIdOptional = "_transferCsv"+inputIdOptional;
		
		final String blobCsv = this.getInfo(inputIdOptional, "");
		// An empty value yields null, and a warning is logged only if the key exists.
		if (blobCsv.length() == 0) {
			if (this.hasInfo(inputIdOptional)) {
				log.warn("TransferInfo inside GpsData with empty blobCsv ignored: "+ this.makeFennetroString());
			}
			return null;
		}
		final TransferInfo ret = TransferInfo.parseCSV(blobCsv, ';', ':');
		return ret;
	}
	
	public boolean hasBlobInfoBinary() {
		final String[] allKey = this.getInfoKeys();
		for (String key : allKey) {
			if (this.isBlobTypeBinary(key)) 
				return true;
		}
		return false;
	}
	
	public boolean isCsvType(final String key) {
		if (key == null || key.length() == 0) 
			return false;
		
		return isCsvType(key, this.getInfo(key, ""));
	}
	public static boolean isCsvType(final String key, final String strValue) {
		if (key == null || key.length() == 0) 
			return false;
		
		if (key.startsWith("imageCsv")) 
			return true;
		if (key.startsWith("signatureCsv")) 
			return true;
		if (key.startsWith("audioCsv")) 
			return true;
		if(key.equals("addr")) 
			return true;
		if(key.equals("addrCsv")) 
			return true;
		if(key.equals("_address")) 
			return true;
		
		if(key.equals("plotNumber"))
			return true;
		if(key.equals("plotCsv"))
			return true;
		
		if(key.startsWith("sibDetails"))
			return true;
		
		if(key.startsWith("sibDetails2"))
			return true;

		
		if(key.equals("sibCsv"))
			return true;
		
		if(key.equals("sibCsv2"))
			return true;
		
		if (key.startsWith("overlay_") && key.endsWith("Csv")) // overlays 
			return true;
		
		if (key.startsWith("overlay_") && key.endsWith("_humanReadableLabel")) // overlays structured geojson
			return true;
		
		if (key.equals("_transferCsv")) // csv
			return true;
		
		if (key.startsWith("blobCsv")) // general
			return true;
		
		// Together with the next check, every key ending in "Csv" is a CSV type. The value-based
		// checks below only matter for other keys.
		if (key.startsWith("@") && key.endsWith("Csv"))
			return true;
		
		if (! key.startsWith("@") && key.endsWith("Csv")) // e.g. "myCostumCsv"
			return true;
		
		if (key.equals("origin"))
			return true;
		
		// "@" keys without the Csv suffix are recognized by their content, which must contain ";",
		// "guid:" and "mimeType:".
		if (key.startsWith("@") && strValue != null && strValue.contains(";") && strValue.contains("guid:") && strValue.contains("mimeType:"))
			return true;
		
		if(strValue != null && (strValue.contains("fennetroType:") || strValue.contains("objectType:")) ) // FennetroObject
			return true;
		
		if(strValue != null && strValue.contains("httpCode:") && strValue.contains("layerKey:") ) // MediaItemFee-Object
			return true;
		
		return false;
	}
	
	public boolean isReferencedBlobType(final String key) {
		if (key == null) 
			return false;
		
		if (key.contains("//image")) 
			return true;
		if (key.contains("//signature")) 
			return true;
		if (key.contains("//audio")) 
			return true;
		
		return false;
	}
	
	public boolean isLegacyBlobType(final String key) {
		// The key must not be null.
		if (key.startsWith("imageCsv")) 
			return true;
		if (key.startsWith("signatureCsv")) 
			return true;
		if (key.startsWith("audioCsv")) 
			return true;
		
		return false;
	}
	
	public boolean isBlobTypeBinary(final String key) {
		if (key == null || key.length() == 0) 
			return false;
		
		if (this.getBlobInfo(key) != null) 
			return true;
		
		return false;
	}
	public String convertBlobNameToCsv(final String key) {
		//TODO feature candidate: legacy overlays, e.g. "myOverlay1
		final String poiUniqueId = this.getPoiUniqueId();
		return convertBlobNameToCsv(key, poiUniqueId);
	}
	public static String convertBlobNameToCsv(final String key, final String poiUniqueId) {
		if (key == null) return null;
		// Keys that already contain "Csv" are returned unchanged.
		if (key.contains("Csv")) return key;
		final String inputId;
		// An "@" key is reduced to its input id only when it belongs to this POI. Otherwise the
		// whole key is used as the input id.
		if (key.startsWith("@") && (poiUniqueId == null ? "" : poiUniqueId).equals(PoiKey.toPoiUniqueIdStripInputId(key))) {
			inputId = PoiKey.parse(key).getInputId();
		} else {
			inputId = key;
		}
		// Example: "pi" and "image" give "imageCsv1", and "image3" gives "imageCsv3".
		if ("pi".equals(inputId)) return "imageCsv1";
		if (inputId.startsWith("image")) {
			final String number = inputId.substring("image".length());
			return "imageCsv"+(number.length()==0 ? "1" : number);
		}
		else if (inputId.startsWith("signature")) {
			final String number = inputId.substring("signature".length());
			return "signatureCsv"+(number.length()==0 ? "1" : number);
		}
		else if (inputId.startsWith("audio")) {
			final String number = inputId.substring("audio".length());
			return "audioCsv"+(number.length()==0 ? "1" : number);
		}
		return inputId;
	}
	
	/**
	 * 
	 * @param inputIdOptional input id, e.g. image3 for poiId _pi:image3
	 * @return null if not available or if no input id is given
	 */
	public BlobInfo getBlobInfo(final String inputIdOptional) {
		if(inputIdOptional == null || inputIdOptional.length() == 0){
			return null;
		}
		
		final PoiInfo poi = this.getPoi(false);
		if (poi == null) return null;

		final GpsDataAttribValue value;
		{
			// There are three lookups in order: the modern path inside the POI, the POI value by
			// raw id, then "blobCsv" plus the id.
			final String inputId = GpsDataStructureHelper.transformPoiKeyToModern(inputIdOptional, null);
			PathId pathIdOptional = new PathId(inputId);
			value = poi.get(pathIdOptional);
		}
		
		final GpsDataAttribValue value2 = value != null ? value : this.getPoiValue(inputIdOptional, (GpsDataAttribValue)null);
		
		final GpsDataAttribValue value3 =  value2 != null ? value2 : poi.getDirect("blobCsv"+inputIdOptional);
		
		// The first non-null value wins even if it is not a BlobInfo. Such a value hides later
		// stages and yields null.
		return value3 != null && value3 instanceof BlobInfo ? (BlobInfo) value3 : null;
	}
	public BlobInfo getBlobInfo(PathId pathIdOptional) {
		final GpsDataAttribValue value = this.get(pathIdOptional);
		return value != null && value instanceof BlobInfo ? (BlobInfo) value : null;
	}
	
	
	public ContactInfo getContactInfo(final String inputIdFull) {
		BlobInfo blobInfo = this.getBlobInfo(inputIdFull);
		if (blobInfo == null) return null;
		
		return new ContactInfo(blobInfo); 
	}
	
	
	/**
	 * adds contact blob + poi
	 * 
	 * @param inputIdFull e.g. contact1
	 */
	public BlobInfo addContactInfo(final ContactInfo contact, final String inputIdFull) {
		if (contact == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "No contactInfo given for addContactInfo "+ inputIdFull);
		}
		if (inputIdFull == null || inputIdFull.length() == 0) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "No inputIdFull given for addContactInfo");
		}
		
		final BlobInfo blob = contact.toBlobInfo();
		// The input id is set on the blob before it is added.
		blob.setPoiInputId(inputIdFull);		

		return this.addBlobInfo(blob, true);
	}
}
