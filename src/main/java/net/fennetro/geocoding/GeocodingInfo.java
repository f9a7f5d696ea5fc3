/*
 * Holds one reverse-geocoding result as a map of string-valued attributes (the inherited valueMap,
 * guarded by valueMapMutex). Position, country code, HTTP status, snap-in position, layer name and
 * display template are map entries. Output, raw response bytes, url, computedBy, inputId, user
 * slots and the cache flag are plain fields. Writes go through putCsvMapValue, which removes the
 * key for null or "null" and otherwise formats the value via putDirect; reads go through
 * getCsvMapValue, which returns toCsvValue strings. Constructors and loaders set "objectType" to
 * the concrete subclass name and drop "fennetroType". Subclasses supply the layer key, the result
 * check and the CSV form, which cloning and equals depend on.
 */
package net.fennetro.geocoding;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.fennetro.client.http.RestStandardCient;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.BackwardsCompatibleObjectTypeHolder_I;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataArrayValue;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

public abstract class GeocodingInfo extends GpsDataObjectValue implements BackwardsCompatibleObjectTypeHolder_I, GeocodingInfoKeys  {

	/**
	 * Scale for cache-key rounding: multiplying by 1e6, rounding and dividing back keeps six
	 * decimals.
	 */
	private static final int numDigits = 1000000;
	private static Logger log = LoggerFactory.getLogger(GeocodingInfo.class.getName());

	/**
	 * Kept outside the map but part of the cache key; getOutput turns null into "".
	 */
	private String output; 

	/**
	 * Raw server reply, decoded as UTF-8 by getResponseStr and searched by isOutOfRange for
	 * address results.
	 */
	protected byte [] response;

	/**
	 * Caller-owned slots; nothing else in this class reads them.
	 */
	private int userInt;
	private String userStr;
	private Object userObject;

	/**
	 * Only set and read through setUrl/getUrl; getGeocodingUrl builds a new buffer and does not
	 * store it here.
	 */
	private String url;
	/**
	 * The value "mapsforge" makes isComplete return false; a non-empty value is also copied into
	 * property collections.
	 */
	private String computedBy;
	/**
	 * When non-empty, getInternalAttribName returns it instead of the name derived from the layer
	 * key.
	 */
	private String inputId;

	private boolean fromCache;

	/**
	 * Clears the whole map first, so attributes missing from csvMap disappear. Values are stored
	 * through putDirect, so formatters apply, but unlike putCsvMapValue a null or "null" value is
	 * stored rather than removed.
	 */
	protected void setCsvMap(Map<String,String> csvMap) {
		synchronized(valueMapMutex) {
			valueMap.clear();
			valueMap.put("objectType", new GpsDataTrivialValue(getClass().getSimpleName()));
			valueMap.remove("fennetroType");
			// Entries go in after objectType is set, so a csv "objectType" or "fennetroType" entry
			// overrides or restores it.
			for (Entry<String,String> e : csvMap.entrySet())
				putDirect(e.getKey(), new GpsDataTrivialValue(e.getValue()));
		}
	}

	// for derived classes to fill via SQL result
	public GeocodingInfo(String countryCode, String lat, String lon, String output) {
		// Each setter goes through putCsvMapValue, so a null country code, lat or lon just leaves
		// that key absent; no "de" default is applied on this path.
		setCountryCode(countryCode);
		setLat(lat);
		setLon(lon);
		setOutput(output);
		// Written after the setters so the map always names the concrete subclass. The legacy
		// "fennetroType" key is dropped so only "objectType" remains.
		valueMap.put("objectType", new GpsDataTrivialValue(getClass().getSimpleName()));
		valueMap.remove("fennetroType");
	}

	// Creating an empty version, to be build further...
	public GeocodingInfo(String lat, String lon, String output) {
		// Passes a null country code, so no countryCode entry is created.
		this(null, lat, lon, output);
	}

	/**
	 * Copies the other object's attributes via fromAttribMap, so countryCode becomes "de" when
	 * missing; plain fields such as output and response stay unset.
	 */
	public GeocodingInfo(GpsDataObjectValue geoInfo) {
		super();
		
		fromAttribMap(geoInfo.getValueMap());
		valueMap.put("objectType", new GpsDataTrivialValue(getClass().getSimpleName()));
		valueMap.remove("fennetroType");
	}

	/**
	 * Lat and lon keys are skipped by the diff, but the snap-in comparison falls back to lat/lon.
	 * Two results at different positions without snap-in values therefore still differ.
	 */
	public boolean isSameResult(GeocodingInfo other) {
		Map<String,String> diff = getDiffResultMap(other, false);
		int diffCount = diff.size();
		return diffCount == 0;
	}

	/**
	 * Returns the differences between two geocodings
	 * @param other The compare object
	 * @param showOldValueInResult to tell if the returned map should hold the old value as well
	 * @return a map containing the differences. With the true it is "oldValue -> newValue" and with false newValue
	 */
	public Map<String,String> getDiffResultMap(GeocodingInfo other, boolean showOldValueInResult) {
		// Always a fresh map, and empty when an object is compared with itself.
		Map<String,String> result = new HashMap<String,String>();
		if (this == other)
			return result;
		synchronized(valueMapMutex) {
			// With no other object, each own key is reported: as null, or as "value -> null" when
			// old values are requested.
			if (other==null || other.getCsvMap() == null) {
				// other is zero or empty, add all attributes
				if (valueMap == null)
					return result;
				for (String key : valueMap.keySet()) {
					if (showOldValueInResult)
						result.put(key, ""+valueMap.get(key) + " -> null");
					else
						result.put(key, null);
				}
				return result;
			}
			// Reached only when other has attributes; each of its keys is reported as new.
			if (valueMap == null) {
				// Here other is not empty and contains attributes but our is not
				// => add the others values
				String [] keys = other.getCsvMapKeys();
				for (String key : keys) {
					if (showOldValueInResult)
						result.put(key, "null -> " + other.getCsvMapValue(key, null));
					else
						result.put(key, other.getCsvMapValue(key, null));
				}
				return result;
			}

			// Both sides are rounded to 7 decimals and compared within 1e-7. For example, lat 47.1
			// against 47.2 with no snap-ins gives KEY_LAT_SNAPIN "47.1 -> 47.2".
			if (!FennetroConstants.equals(getLatSnapinRounded(), other.getLatSnapinRounded(), 1.E-7)) {
				if (showOldValueInResult)
					result.put(KEY_LAT_SNAPIN, getLatSnapin() + " -> " + other.getLatSnapin());
				else
					result.put(KEY_LAT_SNAPIN, other.getLatSnapin());
			}
			if (!FennetroConstants.equals(getLonSnapinRounded(), other.getLonSnapinRounded(), 1.E-7)) {
				if (showOldValueInResult)
					result.put(KEY_LON_SNAPIN, getLonSnapin() + " -> " + other.getLonSnapin());
				else
					result.put(KEY_LON_SNAPIN, other.getLonSnapin());
			}

			// Walks only this object's keys, so a key present only in other is not reported.
			for (Entry<String,GpsDataAttribValue> entry : valueMap.entrySet()) { 
				String key = entry.getKey();
				GpsDataAttribValue valObj = entry.getValue();

				String myValue = valObj.toCsvValue();
				// Position keys were already handled by the snap-in comparison above.
				if (key.equals(KEY_LAT_SNAPIN) || key.equals(KEY_LON_SNAPIN) ||
						key.equals(KEY_LAT) || key.equals(KEY_LON))
					continue;

				// httpCode gets special handling because other.getHttpCode() yields 0 when absent.
				// An own "200" then reports "200 -> 0" (or "0"), while an own 0 reports nothing.
				if (!other.csvMapContains(key)) {
					if (key.equals(KEY_HTTPCODE)) {
						int httpCodeOther = other.getHttpCode();
						if (httpCodeOther != valObj.asInt().intValue()) {
							if (showOldValueInResult)
								result.put(key, "" + myValue + " -> " + httpCodeOther);
							else
								result.put(key, "" + httpCodeOther);
						}
						continue;
					}

					// A null value marks a key this object has but other lacks.
					result.put(key, null);
					continue;
				}
				String otherValue = other.getCsvMapValue(key, null);
				if (myValue == null && otherValue == null)
					continue;
				if ((myValue == null && otherValue != null) || (myValue != null && otherValue == null)) {
					if (showOldValueInResult)
						result.put(key, "" + myValue + " -> " + otherValue);
					else
						result.put(key, otherValue);
					continue;
				}
				// Exact string comparison, so "1.0" and "1" count as different.
				if (!myValue.equals(otherValue)) {
					if (showOldValueInResult)
						result.put(key, "" + myValue + " -> " + otherValue);
					else
						result.put(key, otherValue);
				}
			}
			return result;
		}
	}

	/**
	 * @return true if it is a valid and usable result for displaying
	 */
	public boolean isComplete() {
		if (computedBy != null && computedBy.equals("mapsforge"))
			return false;
		// A status of 0 (absent or unparsable) counts as OK, so a fresh object is complete unless
		// computedBy is "mapsforge".
		return isHttpCodeOk();
	}

	public abstract boolean hasResult();

	public void setComputedBy(String computedBy) {
		this.computedBy = computedBy;
	}

	public boolean hasComputedBy() {
		return this.computedBy != null && this.computedBy.length() > 0;
	}

	public String getComputedBy() {
		return this.computedBy;
	}

	public void setReverseOptions(ReverseOptions opts) {
		// The options are ignored in this class.
		return;
	}

	public void setLayerKey(String layerKey) { // stores and sets the layerkey as csvMap attribute
		// A null or "null" layer key removes the entry.
		putCsvMapValue("layerKey", layerKey);
	}

	protected boolean hasLayerKeyCached() {
		return this.csvMapContains("layerKey");
	}

	protected String getLayerKeyCached() {
		return this.getCsvMapValue("layerKey", null);
	}

	/**
	 * @return the inputId if set, else the internal attribute name derived from the layer key
	 */
	public String getInternalAttribName() {
		// An explicit input id takes precedence over the factory-derived name.
		if (inputId != null && inputId.length() > 0) {
			return this.inputId;
		}
		return GeocodingFactory.instance().toInternalAttribName(getLayerKey(), null); 
	}

	/**
	 * @return the name of this as a key in gpsDataCSV
	 */
	public String getGpsDataCsvKey() {
		return GeocodingFactory.instance().toGpsDataCsvKey(getLayerKey(), null); 
	}

	public int getCsvMapSize() {
		// These map helpers all hold valueMapMutex and treat a null map as empty. Getters return
		// the given default or 0, and removal returns null.
		synchronized(valueMapMutex) {
			if (valueMap == null)
				return 0;
			return valueMap.size();
		}
	}

	public String [] getCsvMapKeys() {
		synchronized(valueMapMutex) {
			if (valueMap == null)
				return new String[0];
			// Returns a snapshot array, so callers such as invalidate can remove keys while
			// looping over it.
			return valueMap.keySet().toArray(new String[valueMap.size()]);
		}
	}

	/**
	 * Returns the stored value's toCsvValue text, or defaultVal when the map or the key is
	 * missing.
	 */
	public String getCsvMapValue(String key, String defaultVal) {
		synchronized(valueMapMutex) {
			if (valueMap == null)
				return defaultVal;

			GpsDataAttribValue obj = valueMap.get(key);
			if (obj == null)
				return defaultVal;

			return obj.toCsvValue();
		}		
	}

	public boolean csvMapContains(String key) {
		synchronized(valueMapMutex) {
			if (valueMap == null)
				return false;

			return valueMap.containsKey(key); 
		}
	}

	public String removeCsvMapKey(String key) {
		synchronized(valueMapMutex) {
			if (valueMap == null)
				return null;

			GpsDataAttribValue attribVal = valueMap.remove(key);
			if (attribVal == null)
				return null;

			return attribVal.toCsvValue();
		}
	}

	public void putCsvMapValue(String key, String val) {

		synchronized(valueMapMutex) {
			// The literal text "null" is treated like null, so a round-tripped CSV containing
			// "null" removes the key instead of storing the word.
			if (val == null || "null".equals(val)) {
				valueMap.remove(key);
				return;
			}

			putDirect(key, new GpsDataTrivialValue(val));
		}
	}

	/**
	 * Removes the result but keeps layer and position, and marks it as not acceptable
	 */
	public void invalidate() {
		// Takes a key snapshot before removing, keeping only layer and position keys.
		String [] keys = getCsvMapKeys();
		for (String key : keys) {
			if (!"layerKey".equals(key) &&
			    !"layerName".equals(key) &&
			    !KEY_LAT.equals(key) &&
			    !KEY_LON.equals(key))
				removeCsvMapKey(key);
		}
		// The 406 status makes isHttpCodeOk and isComplete return false afterwards.
		putCsvMapValue(KEY_HTTPCODE, "406"); // 406=Not acceptable
	}

	/**
	 * Builds the reverse-geocode request from the layer key, position and option parameters, and
	 * asks the server to answer 204 when it has no data, which isOutOfRange reads as no further
	 * info.
	 */
	public UrlBuffer getGeocodingUrl(double latD, double lonD, ReverseOptions reverseOptions) throws FennetroRtException {
		String layerKey = this.getLayerKey();

		UrlBuffer url = null;
		try {
			url = new UrlBuffer(256);
			url.appendHost("gis-root.mapsrv.example");
			url.appendPath("gis/reversegeocode");
			url.append("layerKey", layerKey);
			// lat is left out only when latD equals exactly this constant; lon is always appended.
			if (latD != -3.4566999E07)
				url.append(KEY_LAT, latD);
			url.append(KEY_LON, lonD);
			if (reverseOptions != null) {
				if (reverseOptions.hasCompanyToken()) url.append("companyToken", reverseOptions.getCompanyToken());
				for (Entry<String, String> entry : reverseOptions.getUrlParams().entrySet()) {
					url.append(entry.getKey(), entry.getValue());
				}
			}
			url.append("onNoGisDataCode", 204);
			return url;
		} catch (Throwable e) {
			log.warn(layerKey+" reverse geocode failed: " + e.toString());
			throw new FennetroRtException(ErrorCode.RESOURCE, layerKey+" reverse geocode failed", e);
		}
	}

	@Deprecated
	public UrlBuffer getRestCall(String host, String lat, String lon) {
		if (host == null)
			return null;

		host = host.toLowerCase();
		if (!host.startsWith("http://") && !host.startsWith("https://")) {
			host = "https://" + host;
		}

		String layerKey = this.getLayerKey();

		UrlBuffer restCall = new UrlBuffer(128);
		restCall.appendHost(host);
		// The script name is built from the layer key, e.g. layerKey "parcel" gives
		// "reversegeocode_parcel.php".
		restCall.appendPath("reversegeocode_"+layerKey + ".php");
		if (lat != null)
			restCall.append(KEY_LAT, lat);
		if (lon != null)
			restCall.append(KEY_LON, lon);
		restCall.append("layerKey", layerKey);
		return restCall;
	}

	public void fromAttribMap(Map<String,GpsDataAttribValue> attribsMap) {
		synchronized(valueMapMutex) {
			// A null map empties this object completely; objectType is not written back in that
			// case.
			if (attribsMap == null) {
				valueMap.clear();
				return;
			}

			valueMap.clear();
			// putAll bypasses putDirect, so formatters are not applied to these values, while the
			// countryCode default below goes through putDirect and is formatted.
			valueMap.putAll(attribsMap);
			valueMap.put("objectType", new GpsDataTrivialValue(getClass().getSimpleName()));
			valueMap.remove("fennetroType");
			if (!this.hasCountryCode())
				putDirect("countryCode", new GpsDataTrivialValue("de"));
		}
	}
	

	public void parseMapBase(Map<String,String> map) {
		parseMapBase(map, true);
	}

	/**
	 * Unlike fromAttribMap, this merges into the existing map (except for a null map, which clears
	 * it). Entries go through putCsvMapValue, so a null or "null" value deletes an existing key.
	 */
	public void parseMapBase(Map<String,String> map, boolean setCountryCodeIfNotSet) {
		synchronized(valueMapMutex) {
			if (map == null) {
				valueMap.clear();
				return;
			}
			for (Entry<String, String> entry : map.entrySet())
				putCsvMapValue(entry.getKey(), entry.getValue());
			valueMap.put("objectType", new GpsDataTrivialValue(getClass().getSimpleName()));
			valueMap.remove("fennetroType");
			// Pass false to leave a missing country code absent instead of defaulting to "de".
			if (setCountryCodeIfNotSet && !this.hasCountryCode()) {
				putDirect("countryCode", new GpsDataTrivialValue("de"));
			}
		}
	}

	/**
	 * @return A key used to store it in a cache
	 */
	public String getCacheKey() {
		String layerKey = this.getLayerKey();
		// getLat and getLon return "" when absent, so the static null check does not fire and
		// Double.valueOf("") raises FennetroRtException.
		return getCacheKey(this.getLat(), this.getLon(), this.getCountryCode(), output, layerKey);
	}

	/**
	 * Both coordinates are rounded to 6 decimals (numDigits = 1000000) so nearby positions share
	 * one entry, e.g. lat "47.7823456789" gives round(47782345.6789) = 47782346 / 1e6 = 47.782346.
	 * The key is "lat,lon[,countryCode][,output][,layerKey]"; an absent part leaves no empty slot.
	 * Returns null only when lat or lon is null, and non-numeric input throws FennetroRtException.
	 */
	public static String getCacheKey(String lat, String lon, String countryCode, String output, String layerKey) {
		if (lat != null && lon != null) {
			String lon2, lat2;
			try {
				lon2 = "" + Math.round(Double.valueOf(lon) * numDigits) / (double) numDigits;
				lat2 = "" + Math.round(Double.valueOf(lat) * numDigits) / (double) numDigits;
			} catch (NumberFormatException e) {
				throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Position data lat or lon is not numeric, no geocoding possible", e);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(lat2.trim());
			sb.append(",");
			sb.append(lon2.trim());
			// The country code is normalized first; only a non-empty result is appended.
			countryCode = GeocodingHelper.fixCountryCode(countryCode, countryCode);
			if (countryCode != null && countryCode.length() > 0) {
				sb.append(",");
				sb.append(countryCode);
			}
			if (output != null && output.length() > 0) {
				sb.append(",");
				sb.append(output.trim());
			}

			if (layerKey != null && layerKey.length() > 0) {
				sb.append(",");
				sb.append(layerKey.trim());
			}
			return sb.toString();		
		}
		return null;
	}

	public boolean hasLat() {
		return getCsvMapValue(KEY_LAT, null) != null && getCsvMapValue(KEY_LAT, null).length() > 0;
	}

	public String getLat() {
		return getCsvMapValue(KEY_LAT, "");
	}

	/**
	 * Returns 0 only when lat is absent. A stored empty or non-numeric string throws
	 * FennetroRtException.
	 */
	public double getLatD() {
		String lat = getCsvMapValue(KEY_LAT, null);
		if (lat == null)
			return 0;
		try {
			return Double.valueOf(lat);
		} catch (NumberFormatException e) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Position data lat=" + lat + " is not numeric", e);
		}
	}

	public void setLat(String lat) {
		putCsvMapValue(KEY_LAT, lat);
	}

	public boolean hasLon() {
		return getCsvMapValue(KEY_LON, null) != null && getCsvMapValue(KEY_LON, null).length() > 0;
	}

	public String getLon() {
		return getCsvMapValue(KEY_LON, "");
	}

	public double getLonD() {
		// Same rules as getLatD: absent gives 0, unparsable throws.
		String lon = getCsvMapValue(KEY_LON, null);
		if (lon == null)
			return 0;
		try {
			return Double.valueOf(lon);
		} catch (NumberFormatException e) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Position data lon=" + lon + " is not numeric", e);
		}
	}

	public void setLon(String lon) {
		putCsvMapValue(KEY_LON, lon);
	}

	public boolean hasCountryCode() {
		return getCsvMapValue("countryCode", null) != null && getCsvMapValue("countryCode", null).length() > 0;
	}

	public String getCountryCode() {
		String code = getCsvMapValue("countryCode", null);
		// Absent country code reads as "", not null.
		return (code == null) ? "" : code; 
	}

	public void setCountryCode(String countryCode) {
		putCsvMapValue("countryCode", countryCode);
	}

	public String getOutput() {
		return (output == null) ? "" : output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * Returns "" when no response is set; the fallback decodes with the platform default charset.
	 */
	public String getResponseStr() {
		if (response == null)
			return "";
		try {
			return new String(response,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(response);
		}
	}

	public byte[] getResponse() {
		return response;
	}

	public void setResponseRaw(byte[] response) {
		this.response = response;
	}


	/**
	 * @return true if there is a result or the server has no further info for this request
	 */
	public boolean isServerCalculationDone() {
		return hasResult() || isOutOfRange();
	}

	/**
	 * @return true if the server has no further info for this request:
	 * HTTP 204 (No content) or, for addresses, a response containing
	 * <error>Unable to geocode</error>
	 */
	public boolean isOutOfRange() {
		// A 204 reply is final for every subclass; only address results also check the body text.
		if (getHttpCode() == HttpURLConnection.HTTP_NO_CONTENT)
			return true;
		if (this instanceof GeocodingAddrInfo)
			return getResponseStr().contains("<error>Unable to geocode</error>");
		return false;
	}


	public boolean isHttpCodeOk() {
		int httpCode = getHttpCode();
		// 0 stands for no code and is treated as success, along with the whole 2xx range.
		return httpCode == 0 || (httpCode >= 200 && httpCode <= 299);
	}

	public boolean isHttpCodeBadRequest() {
		return getHttpCode() == HttpURLConnection.HTTP_BAD_REQUEST;
	}

	public boolean isHttpCodeNotFound() {
		return getHttpCode() == HttpURLConnection.HTTP_NOT_FOUND;
	}

	public boolean isHttpServiceUnavailable() {
		return getHttpCode() == HttpURLConnection.HTTP_UNAVAILABLE;
	}

	public int getHttpCode() {
		String httpCodeStr = getCsvMapValue(KEY_HTTPCODE, null);
		if (httpCodeStr == null)
			return 0;
		// Any parse failure, e.g. "abc", yields 0, which hasHttpCode reports as no code.
		try {
			return Integer.parseInt(httpCodeStr);
		}
		catch (Throwable t) {
			return 0;
		}
	}

	public String getHttpCodeStr() {
		return RestStandardCient.toHttpStatusStr(getHttpCode(), getHttpCode());
	}

	public boolean hasHttpCode() {
		return getHttpCode() > 0;
	}

	public void setHttpCode(int httpCode) {
		putCsvMapValue(KEY_HTTPCODE, "" + httpCode);
	}

	public void setHttpCode(String httpCode) {
		// A null code stores "0" rather than removing the key, so csvMapContains stays true while
		// hasHttpCode is false.
		String str = (httpCode == null) ? "0" : httpCode;
		putCsvMapValue(KEY_HTTPCODE, str);
	}

	public int getAccuracy() {
		String accuracyStr = getCsvMapValue(KEY_ACCURACY, null);
		if (accuracyStr == null)
			return 0;
		try {
			// Absent or unparsable accuracy reads as 0.
			return Integer.parseInt(accuracyStr);
		}
		catch (Throwable t) {
			return 0;
		}
	}

	public void setAccuracy(int accuracy) {
		putCsvMapValue(KEY_ACCURACY, "" + accuracy);
	}

	public void setAccuracy(String accuracy) {
		// A null accuracy is stored as "0", not removed.
		putCsvMapValue(KEY_ACCURACY, (accuracy == null) ? "0" : accuracy);
	}

	public abstract String toCSV(char entrySeparatorChar, char valueSeparatorChar);

	public GeocodingInfo getClone() {
		// The copy is a new object parsed from this CSV text by the factory for the same layer
		// key, not a field-by-field copy.
		String csv = toCSV(',', '=');
		return GeocodingFactory.instance().getGeocodingInfo(new GeocodingMeta(getLayerKey()), csv, true, null);
	}

	public abstract String toCSV();

	public PropertyCollection toPropertyCollection() {

		return toPropertyCollection(false);
	}

	public PropertyCollection toPropertyCollection(boolean fromValueMap) {
		PropertyCollection pColl = new PropertyCollection("GeocodingInfo", "all");
		return toPropertyCollection(pColl, fromValueMap);
	}

	public PropertyCollection toPropertyCollection(PropertyCollection pColl) {
		return toPropertyCollection(pColl, false);
	}

	public PropertyCollection toPropertyCollection(PropertyCollection pColl, boolean fromValueMap) {
		// With fromValueMap, every stored attribute is copied first, and the named attributes
		// below then overwrite their entries.
		if (fromValueMap) {
			synchronized(valueMapMutex) {
				for (Entry<String,GpsDataAttribValue> e : valueMap.entrySet())
					pColl.put(e.getKey(), e.getValue().asString());
			}
		}
		
		// An existing objectType wins over a legacy fennetroType. Only if neither is stored is the
		// class name used.
		if (this.csvMapContains("objectType")) {
			pColl.put("objectType", getCsvMapValue("objectType", this.getClass().getSimpleName()));
		}
		else if (this.csvMapContains("fennetroType")) {
			pColl.put("fennetroType", getCsvMapValue("fennetroType", this.getClass().getSimpleName()));
		}
		else {
			pColl.put("objectType", this.getClass().getSimpleName()); // new default created by class name
			pColl.remove("fennetroType"); 
		}

		if (hasLat())
			pColl.put(GnssInfo.KEY_LAT, getLat());
		if (hasLon())
			pColl.put(GnssInfo.KEY_LON, getLon());
		if (hasHttpCode())
			pColl.put(KEY_HTTPCODE, getHttpCode());
		// Snap-ins are written only when stored explicitly (not via the lat/lon fallback), rounded
		// to 7 decimals.
		if (hasLatSnapin())
			pColl.put(KEY_LAT_SNAPIN, FennetroConstants.roundDouble(this.getLatSnapin(), 7));
		if (hasLonSnapin())
			pColl.put(KEY_LON_SNAPIN, FennetroConstants.roundDouble(this.getLonSnapin(), 7));
			
		if (hasResource())
			pColl.put("resource", getResource());
		
		if (hasComputedBy())
			pColl.put("computedBy", getComputedBy());

		pColl.put("layerKey", this.getLayerKey());

		return pColl;
	}

	@Override
	public String toString() {
		// Text form is the subclass CSV, which equals also compares.
		return toCSV();
	}

	public String getResource() {
		return getCsvMapValue("resource", "");
	}

	public boolean hasResource() {
		return getCsvMapValue("resource", null) != null && getCsvMapValue("resource", null).length() > 0;
	}

	public void setResource(String resource) {
		putCsvMapValue("resource", resource);
	}

	public int getUserInt() {
		return userInt;
	}

	public void setUserInt(int userInt) {
		this.userInt = userInt;
	}

	public String getUserStr() {
		return userStr;
	}

	public void setUserStr(String userStr) {
		this.userStr = userStr;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean b) {
		this.fromCache = b;
	}

	public void setLatSnapin(String latSnapin) {
		putCsvMapValue(KEY_LAT_SNAPIN, latSnapin);
	}

	public void setLonSnapin(String lonSnapin) {
		putCsvMapValue(KEY_LON_SNAPIN, lonSnapin);
	}

	public boolean hasLatSnapin() {
		return getCsvMapValue(KEY_LAT_SNAPIN, null) != null && getCsvMapValue(KEY_LAT_SNAPIN, null).length() > 0;
	}

	public String getLatSnapin() {
		// Without a stored snap-in, the plain lat is used, which is "" when lat is absent too.
		if (hasLatSnapin() == false)
			return getLat();
		return getCsvMapValue(KEY_LAT_SNAPIN, null); 
	}

	public String getLatSnapinRoundedStr() {
		return FennetroConstants.roundDouble(this.getLatSnapin(), 7);
	}

	public double getLatSnapinRounded() {
		// Parsed and rounded to 7 decimals; getDiffResultMap compares positions with these values.
		String latSnapin = this.getLatSnapin();
		if (latSnapin == null)
			return 0;
		return FennetroConstants.toDouble(latSnapin, 7);
	}

	public boolean hasLonSnapin() {
		return getCsvMapValue(KEY_LON_SNAPIN, null) != null && getCsvMapValue(KEY_LON_SNAPIN, null).length() > 0;
	}

	public String getLonSnapin() {
		// Falls back to lon the same way getLatSnapin falls back to lat.
		if (hasLonSnapin() == false)
			return getLon();
		return getCsvMapValue(KEY_LON_SNAPIN, null);
	}
	
	public String getLonSnapinRoundedStr() {
		return FennetroConstants.roundDouble(this.getLonSnapin(), 7);
	}

	public double getLonSnapinRounded() {
		String lonSnapin = this.getLonSnapin();
		if (lonSnapin == null)
			return 0;
		return FennetroConstants.toDouble(lonSnapin, 7);
	}

	public abstract String getLayerKey();
	
	/**
	 * Get a value from valueMap or by java reflection
	 * @param attribName
	 * @param defaultValue
	 * @return
	 */
	public String getValue(String attribName, String defaultValue) {
		// A stored attribute wins; otherwise the value is looked up by reflection on this object
		// under the same name.
		if (this.csvMapContains(attribName)) {
			return this.getCsvMapValue(attribName, defaultValue);
		}
		return FennetroConstants.getValueByReflection(this, attribName, defaultValue);
	}
	
	/**
	 * Template replacement, variables are resolved with getValue()
	 * @param template the template containing the variables
	 * @return the template with the variables replaced
	 */
	public String getFormattedAddress(String template) {
		// Recursive replacement with errors suppressed; each variable resolves through getValue,
		// so unknown names become "".
		ReplaceVariable repl = new ReplaceVariable();
		repl.setAllowRecursive(true);
		repl.setThrowException(false);
		return repl.replace(template, new I_ReplaceVariable() {
			
			@Override
			public String get(String attribName) {
				return GeocodingInfo.this.getValue(attribName, "");
			}
		});
	}

	public String getHumanReadableLabel() {
		return this.getHumanReadableLabel("MEDIUM");
	}

	public String getHumanReadableLabel(String format) {
		return this.getHumanReadableLabelByTemplate("", format);
	}
	
	public String toLabelFormat(String format) {
		if (format == null || format.length() < 1)
			return "MEDIUM";
		return format;
	}
	
	public boolean isLabelFormatFull(String format) {
		return "FULL".equals(format);
	}
	
	public boolean isLabelFormatLong(String format) {
		return "LONG".equals(format);
	}
	
	public boolean isLabelFormatMedium(String format) {
		return "MEDIUM".equals(format);
	}

	public boolean isLabelFormatShort(String format) {
		return "SHORT".equals(format);
	}
	
	public boolean isLabelFormatLongOrMore(String format) {
		return isLabelFormatLong(format) || isLabelFormatFull(format);
	}
	
	public boolean isLabelFormatMediumOrMore(String format) {
		return isLabelFormatLongOrMore(format) || isLabelFormatMedium(format);
	}
	
	/**
	 * Editable human readable template
	 * @param defVal returned if there is no template or no result
	 * @param format the label format
	 * @return the template with its variables replaced
	 */
	public String getHumanReadableLabelByTemplate(String defVal, String format) {
		// defVal is returned both when no template is stored and when the subclass reports no
		// result.
		if (this.hasHumanReadableTemplate() == false)
			return defVal;
		
		if (this.hasResult() == false)
			return defVal;
		
		String template = this.getHumanReadableTemplate();
		
		// Wraps the live attribute map in a temporary POI for the layer, so the POI template
		// engine can resolve attributes by name.
		GpsData fakePoi = PoiAttribConfigFactory.createFakePoi(this.getLayerKey(), valueMap);
		PoiConfig poiCfg = fakePoi.getPoiConfig();
		PoiReplaceOptions options = new PoiReplaceOptions();
		options.setAllowRecursive(true);
		return new PoiReplaceVariable2(poiCfg, fakePoi, options).replace(template);
	}

	public boolean hasHumanReadableTemplate() {
		return this.getCsvMapValue("humanReadableTemplate", null) != null && this.getCsvMapValue("humanReadableTemplate", null).length() > 0;
	}
	public String getHumanReadableTemplate() {
		return this.getCsvMapValue("humanReadableTemplate", "");
	}
	public void setHumanReadableTemplate(String template) {
		putCsvMapValue("humanReadableTemplate", template);
	}

	public String getLayerName() {
		return this.getCsvMapValue("layerName", null);
	}
	
	public boolean hasLayerName() {
		return this.getCsvMapValue("layerName", null) != null && this.getCsvMapValue("layerName", null).length() > 0;
	}
	
	public void setLayerName(String layerName) {
		putCsvMapValue("layerName", layerName);
	}

	private Map<String,String> getCsvMap() { // internal usage
		synchronized(valueMapMutex) {
			// Builds a new string copy of the map for comparisons, taken under the mutex.
			Map<String,String> map = new HashMap<String, String>();
			for (Entry<String,GpsDataAttribValue> e : valueMap.entrySet())
				map.put(e.getKey(), e.getValue().toCsvValue());
			return map;
		}
	}

	public String getInputId() {
		return inputId;
	}

	public boolean hasInputId() {
		return this.inputId != null && this.inputId.length() > 0;
	}

	public void setInputId(String id) {
		this.inputId = id;
	}

	@Override
	public GpsDataAttribValue format(String attribName, GpsDataAttribValue attribVal) {
		// Applies the FORMATTERS table to a value; putDirect routes every write through this.
		return GpsDataAttribValue.format(FORMATTERS, attribName, attribVal);
	}

	/**
	 * Writes all attributes as a JSON object
	 */
	@Override
	public void writeValue(JsonGenerator generator, GpsDataSerializationOptions serializeOpts) throws IOException {
		generator.writeStartObject();
		// Writes every stored attribute as a field of one JSON object.
		GpsDataAttribFactory.getInstance().writeMap(generator, valueMap, serializeOpts, null);
		generator.writeEndObject();
	}

	/**
	 * @return the CSV with ';' as entry and ':' as value separator
	 */
	@Override
	public String toCsvValue() {
		return toCSV(';', ':');
	}

	/**
	 * Returns a map of all attributes
	 */
	@Override
	public Object toObjectRaw() {
		// Returns the live map itself, so changes made by the caller alter this object.
		return valueMap;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is decided by comparing the full CSV text of both objects.
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (obj instanceof GeocodingInfo)
			return this.toCSV().equals(((GeocodingInfo)obj).toCSV());
		return false;		
	}

	@Override
	public void renameObjectTypeKey(String oldKey, String newKey) {
		// Renames only when oldKey exists and newKey does not, so an existing newKey is never
		// overwritten.
		if (valueMap.containsKey(newKey) == false && valueMap.containsKey(oldKey)) {
			valueMap.put(newKey, valueMap.get(oldKey));
			valueMap.remove(oldKey);
		}
	}

	@Override
	protected GpsDataAttribValue getDirect(String attribName) {
	    return valueMap.get(attribName);
	}

	@Override
	public GpsDataAttribValue putDirect(String attribName, GpsDataAttribValue attribVal) {
		// The value is formatted before storing; the return is the previous value under that key.
		GpsDataAttribValue formattedVal = this.format(attribName, attribVal);
		return valueMap.put(attribName, formattedVal); 
	}

	@Override
	protected GpsDataAttribValue removeDirect(String attribName) {
		return valueMap.remove(attribName);
	}

	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public static String createTestUrl(double lat, double lon, String companyToken, String layerKey) {
		return createTestUrl(lat, lon, -1, -1, companyToken, layerKey);
	}

	/**
	 * maxResults and maxDist are appended only when above 1, so the -1 passed by the short
	 * overload leaves them out; the layer key fills the %s slot.
	 */
	public static String createTestUrl(double lat, double lon, int maxResults, int maxDist, String companyToken, String layerKey) {
		String urlStr = "http://gis-root.mapsrv.example/gis/reversegeocode?lat="+lat+"&lon="+lon+"&layerKey=%s";
		urlStr = String.format(urlStr, layerKey);
		if (maxResults > 1)
			urlStr += "&maxResults=" + maxResults;
		if (maxDist > 1)
			urlStr += "&maxDist=" + maxDist;
		if (companyToken != null && companyToken.length() > 0)
			urlStr += "&companyToken=" + companyToken;
		return urlStr;
	}

	public static String createGoogleLink(double lat, double lon, String title) {
		if (title == null)
			title = "Postition";
		title = "(" + title + ")";
		// Link centered on the position at zoom 17, hybrid map type, with the same point as the
		// query.
		return "https://www.google.com/maps?z=17&maptype=hybrid&ll="
			+lat+","+lon+"&q="+ lat +"," + lon + "";
	}

	public static void main(String[] args) {
		System.out.println(createGoogleLink(47.782,9.1672,"Farm 100"));
	}

	public static boolean isGeocodingId_Guessed(String geocodingId) {
		// Null gives false. Ids with one of the listed prefixes or the "_humanReadableLabel"
		// suffix give true; everything else gives false.
		if (geocodingId == null)
			return false;
		if (geocodingId.startsWith("overlay_"))
			return true;
		if (geocodingId.startsWith("sibDetails"))
			return true;
		if (geocodingId.startsWith("plotNumber"))
			return true;
		if (geocodingId.endsWith("_humanReadableLabel"))
			return true;
		return false;
	}

	public KmlBoundingBox getBoundingBox() {
		// A stored bounding-box array takes precedence over the box built from lat/lon.
		GpsDataAttribValue arr = valueMap.get("boundingBox");
		
		if (arr instanceof GpsDataArrayValue)
			return KmlBoundingBox.fromGpsDataArr((GpsDataArrayValue) arr);
		
		if (hasLat() && hasLon()) { // set a little box of some centimeter around the lat/lon
			// Adds and subtracts 0.00001 degrees on each axis; getLatD/getLonD throw if the stored
			// text is not numeric.
			return new KmlBoundingBox(getLatD() + 0.00001, getLonD() + 0.00001, getLatD() - 0.00001, getLonD() - 0.00001);  
		}
		return null;
	}

	public void setBoundingBox(KmlBoundingBox bb) {
		// A null box removes the attribute.
		if (bb == null) {
			valueMap.remove("boundingBox");
			return;
		}
		// Stored in the order west lon, south lat, east lon, north lat.
		valueMap.put("boundingBox", new GpsDataArrayValue(bb.getLonWest(), bb.getLatSouth(), bb.getLonEast(), bb.getLatNorth()));
	}

}
