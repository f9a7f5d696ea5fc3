/*
 * Presents one GNSS position record to scripts as a JsGeoPoint, with most reads and writes passed
 * straight to the wrapped GnssInfo. Latitude and longitude are overridden, so the point's
 * coordinates always come from, and go to, that GnssInfo. The device role string is kept beside
 * the record and carried into clones. JSON output, attribute lookups with typed fallbacks,
 * distance and bearing helpers, and a geoid height read that is bounded in time on the UI thread
 * are built on top of this.
 */
package net.fennetro.android.js;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.CountDownLatchFennetro;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsGnssInfo extends JsGeoPoint {
  private static Logger log = LoggerFactory.getLogger("JsGnssInfo");
  private final GnssInfo gnssInfo;
  /**
   * Never null: a null role string is stored as the empty string.
   */
  private final String gnssDeviceRole;

  public JsGnssInfo(String gnssDeviceRoleStr/*eg "loc"*/, GnssInfo gnssInfo) {
    this.gnssDeviceRole = gnssDeviceRoleStr != null ? gnssDeviceRoleStr : "";
    this.gnssInfo = gnssInfo;
  }

  public JsGnssInfo(GnssDeviceRole gnssDeviceRole, GnssInfo gnssInfo) {
    this(gnssDeviceRole.toString(), gnssInfo);
  }

  /**
   * Takes the main GnssInfo of the GpsData and always uses the loc role.
   */
  public JsGnssInfo(GpsData gpsData) {
    this(GnssDeviceRole.loc, gpsData.getGnssInfoMain(true));
  }

  public GnssInfo getGnssInfo() {
    return gnssInfo;
  }

  public boolean hasBaseId() {
    return gnssInfo.hasBaseId();
  }

  public String getBaseId() {
    return gnssInfo.getBaseId();
  }

  public double getBaselineM() {
    return gnssInfo.getBaselineM();
  }

  public boolean hasHeightEllipsoid() {
    return gnssInfo.hasHeightEllipsoid();
  }

  public double getHeightEllipsoid() { // also see .hasHeightEllipsoid()
    return gnssInfo.getHeightEllipsoid();
  }

  public double getHeightEllipsoid(double defaultHeightEllipsoidM) { // also see .hasHeightEllipsoid()
    return gnssInfo.getHeightEllipsoid(defaultHeightEllipsoidM);
  }

  public boolean hasHeightGeoidPrecise() {
    return gnssInfo.hasHeightGeoidPrecise();
  }

  public double getHeightGeoidPrecise(float defaultHeightGeoidM) {
    // On the main looper, the height is computed on a new worker thread and the caller waits at
    // most one second. If the worker has not finished by then, the latch still holds its initial
    // 0.0, so 0.0 is returned and the worker keeps running in the background.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // compute off the main thread, waiting at most one second
      final CountDownLatchFennetro latch = new CountDownLatchFennetro(1, Double.valueOf(0.0d));
      new Thread(new Runnable() {
        @Override
        public void run() {
          latch.setUserObject(gnssInfo.getHeightGeoidPreciseIncludingSurveyGear(defaultHeightGeoidM));
          latch.countDown();
        }
      }).start();
      latch.awaitNoThrow(1L, TimeUnit.SECONDS);
      // Only this path passes the result through FennetroConstants.round with 3. The
      // off-main-thread path below returns the raw value.
      return FennetroConstants.round(((Double)latch.getUserObject()).doubleValue(), 3);
    }
    return gnssInfo.getHeightGeoidPreciseIncludingSurveyGear(defaultHeightGeoidM);
  }

  public void setSurveyGearCorrectionHeightM(float heightCorrectionM){ // also see .getHeightGeoidPrecise()
    gnssInfo.setSurveyGearCorrectionHeightM(heightCorrectionM);
  }

  public float getSurveyGearCorrectionHeightM(float defaultHeightM) {
    return gnssInfo.getSurveyGearCorrectionHeightM(defaultHeightM);
  }

  public double getHeightM(double defaultHeightM) {
    return gnssInfo.getHeightM(defaultHeightM);
  }

  public String getHeightGeoidCalcMode() {
    return gnssInfo.getHeightGeoidCalcMode();
  }

  public double getHeightGeoidUndulationM() {
    return gnssInfo.getHeightGeoidUndulationM();
  }

  public void increaseHeight(double heightM) {
    gnssInfo.increaseHeight(heightM);
  }

  @JSFunction
  @JavascriptInterface
  public String getTimestamp() {
    return gnssInfo.getGpsTimestamp();
  }

  @Override
  public double getLatitude() {
    // Coordinates are read from the GnssInfo and not from JsGeoPoint state, so the setters below
    // change the wrapped record itself.
    return gnssInfo.getLatitudeDecimal();
  }

  @Override
  public double getLongitude() {
    return gnssInfo.getLongitudeDecimal();
  }

  @Override
  public void setLatitude(double latitude) {
    gnssInfo.setLatitudeDecimal(latitude);
  }

  @Override
  public void setLongitude(double longitude) {
    gnssInfo.setLongitudeDecimal(longitude);
  }

  public double getHAccM() {
    return gnssInfo.getHaccM();
  }

  public String getHaccNice() {
    return gnssInfo.getHaccNice(Locale.getDefault());
  }

  public double getVAccM() {
    return gnssInfo.getVaccM();
  }

  public String getFixQuality() {
    return gnssInfo.getQuality().toString();
  }

  public boolean isQualityFixedRtk() {
    return gnssInfo.isQualityFixedRtk();
  }

  public boolean isQualityFloatRtk() {
    return gnssInfo.isQualityFloatRtk();
  }

  public boolean isQualityRtk() {
    return gnssInfo.isQualityRtk();
  }

  public boolean isQualityRoyalFix() {
    return gnssInfo.isQualityRoyalFix();
  }

  public int getNumSats() {
    return gnssInfo.getNumSatellites();
  }

  public float getHDop() {
    return gnssInfo.getHdop();
  }

  public String getLocationProvider() {
    // Reads the raw "provider" entry and returns the empty string when it is absent.
    return gnssInfo.get("provider", "");
  }

  public String getLocationDeviceId() {
    return gnssInfo.getLocDeviceId();
  }

  public int getNumLocationSamples() {
    return gnssInfo.getLocSamples();
  }

  public String getGnssDeviceRoleStr() { // e.g. "loc"
    return gnssDeviceRole;
  }

  @Override
  public boolean equals(Object o) {
    // Equality compares only the wrapped GnssInfo objects. The role string is ignored, so two
    // wrappers with different roles but equal records are equal.
    if (o == null || !(o instanceof JsGnssInfo))
      return false;

    GnssInfo other = ((JsGnssInfo)o).gnssInfo;
    return other != null && other.equals(gnssInfo);
  }

  @Override
  public String toJson() {
    // The no-argument form always uses the JSON2023 options. The overload below builds its own
    // options instead.
    return gnssInfo.toJsonStr(GpsDataSerializationOptions.JSON2023);
  }

  @JSFunction
  @JavascriptInterface
  public String toJson(NativeObject optionsMap) {
    // Starts from an indent of 2 plus fixed flags. Only the "indent" key of the script map is
    // read, and its string form is parsed with the current indent as the fallback. Every other key
    // is ignored.
    GpsDataSerializationOptions options = new GpsDataSerializationOptions(2, true, false, false, false, false);

    if (optionsMap != null)
      for (final Object key : optionsMap.keySet()) {
        String keyStr = key.toString();
        if (keyStr.equals("indent")) {
          options.setIndent(FennetroConstants.toInteger(optionsMap.get(key).toString(), options.getIndent()));
        }
      }

    return gnssInfo.toJsonStr(options);
  }

  public String toStringGoogleGeoid() {
    return gnssInfo.toStringGoogleGeoid();
  }

  public JsGnssInfo getClone() {
    // Builds a new GnssInfo from the current one and keeps the same role string.
    GnssInfo gnssInfoClone = new GnssInfo(gnssInfo);
    return new JsGnssInfo(gnssDeviceRole, gnssInfoClone);
  }

  @JavascriptInterface
  @JSFunction
  @Override
  public String toString() {
    // Gives the same text as toJson(), that is, the JSON2023 form.
    return toJson();
  }

  @JavascriptInterface
  @JSFunction
  public Set<String> getAttributeNames() {
    // Returns the fixed key set from GnssInfoKeys, whatever values this record actually holds.
    return GnssInfoKeys.USED_KEYS;
  }

  @JavascriptInterface
  @JSFunction
  public boolean hasAttribute(String key) {
    // A null or empty key is reported as absent.
    if ((key == null) || (key.length() == 0))
      return false;

    if (gnssInfo == null)
      return false;

    return gnssInfo.has(key);
  }

  @JavascriptInterface
  @JSFunction
  public Object getAttribute(String key, Object defaultValue) {
    if ((key == null) || (key.length() == 0))
      return defaultValue;

    if (gnssInfo == null)
      return defaultValue;

    // Checks has() before get(), so a missing key gives the default without a lookup.
    if (!gnssInfo.has(key))
      return defaultValue;

    GpsDataAttribValue value = gnssInfo.get(key);
    if (value == null)
      return defaultValue;

    // Returns the GpsDataAttribValue object itself. The typed getters below convert it.
    return value;
  }

  @JavascriptInterface
  @JSFunction
  public String getAttributeString(String key, String defaultValue) {
    if ((key == null) || (key.length() == 0))
      return defaultValue;

    if (gnssInfo == null)
      return defaultValue;

    if (!gnssInfo.has(key))
      return defaultValue;

    GpsDataAttribValue value = gnssInfo.get(key);
    if (value == null)
      return defaultValue;

    return value.toString();
  }

  @JavascriptInterface
  @JSFunction
  public boolean getAttributeBoolean(String key, boolean defaultValue) {
    // Uses getAttribute with a null default, so a missing key, null value or null record all fall
    // back to defaultValue. Types are then tried in order: GpsDataTrivialValue, Boolean, String.
    // Anything else is logged and replaced by the default.
    Object value = getAttribute(key, null);
    if (value == null)
      return defaultValue;

    if (value instanceof GpsDataTrivialValue)
      return ((GpsDataTrivialValue)value).asBoolean().booleanValue();

    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();

    if (value instanceof String)
      return FennetroConstants.toBooleanRelaxed((String)value, defaultValue);

    log.error("key=" + key + ", value " + value + " is of unknown type ignored");
    return defaultValue;
  }

  @JavascriptInterface
  @JSFunction
  public double getAttributeNumber(String key, double defaultValue) {
    // Same lookup and fallback as the boolean form. Conversion order is GpsDataTrivialValue, any
    // Number, then String parsing with defaultValue.
    Object value = getAttribute(key, null);
    if (value == null)
      return defaultValue;

    if (value instanceof GpsDataTrivialValue)
      return ((GpsDataTrivialValue)value).asDouble();

    if (value instanceof Number)
      return ((Number)value).doubleValue();

    if (value instanceof String)
      return FennetroConstants.toDouble((String)value, defaultValue);

    log.error("key=" + key + ", value " + value + " is of unknown type ignored");
    return defaultValue;
  }
  
  public double getDistanceM(JsGnssInfo otherGnssInfo) {
    // A missing other point gives a distance of 0 instead of an exception.
    if (otherGnssInfo == null)
      return 0.0d;
    return GnssHelper.getDistanceHaversineM(getLatitude(), getLongitude(), otherGnssInfo.getLatitude(), otherGnssInfo.getLongitude());
  }

  public double getDistanceM(double latitude, double longitude) {
    // The pair (0, 0) is treated as "no point", so getDistanceM(0, 0) returns 0 even when this
    // record lies far from that spot.
    if ((latitude == 0.0d) && (longitude == 0.0)) // is also the numeric "jsGpInfo == null" check
      return 0.0d;
    
    return GnssHelper.getDistanceHaversineM(getLatitude(), getLongitude(), latitude, longitude);
  }
  
  public double getBearingDeg(JsGnssInfo otherGnssInfo) {
    if (otherGnssInfo == null)
      return 0.0d;
    // Like getDistanceM, a null other point gives 0 degrees.
    return GnssHelper.getBearingDeg(getLatitude(), getLongitude(), otherGnssInfo.getLatitude(), otherGnssInfo.getLongitude());
  }
  
  public int getRtcmElapsedS() {
    return gnssInfo.getRtcmElapsedS();
  }

  @Override
  public boolean isValid() {
    // Reports valid no matter what coordinates or fix quality the record holds.
    return true;
  }
}
