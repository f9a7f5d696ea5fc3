/*
 * Turns the latest location, satellite info and BLE device info into display strings for the UI.
 * update(Location) always leaves gpsData non-null: it takes the GpsData carried by a
 * LocationGpsData, converts any other Location, and falls back to an empty placeholder. The
 * satellite SNR and RTCM bar views are created lazily and are refreshed by
 * update(SatellitesManager) once they exist. The RTK device details come from the configuration
 * map of the main device of the Bluetooth location provider.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.text.NumberFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.location.I_LocationProvider;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.util.Helper;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.ublox.UbloxConfigure;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationUiInfo {

	private final Logger log = LoggerFactory.getLogger("LocationUiInfo");

	private GpsData gpsData;
	private Location location;
	private BleFennetroInfo bleFennetroInfo;
	/**
	 * Kept so that a SNR view created later can be filled at once by getSnrBarView.
	 */
	private SatellitesManager satInfo;
	private SatelliteSnrBarView snrBarView;
	private RtcmMessageBarView rtcmBarView;

	private Context context;

	/**
	 * Shared by all instances, since it is static.
	 */
	private static CoordTransformation coordTransform = new CoordTransformation();
	
	public LocationUiInfo(Context context) {
		this.context = context;
		// Seeds gpsData from the last known location, so the formatters have data before the first
		// live update.
		update(FennetroLocationManager2.getInstance().getLastKnownLocation());
	}

	public Location getLocation(){
		return location;
	}

	public void update(Location location) {
		this.location = location;
		// A LocationGpsData already carries its parsed GpsData; any other Location goes through
		// Helper.convert.
		if (location instanceof LocationGpsData) {
			LocationGpsData locGps = (LocationGpsData)location;
			gpsData = locGps.getGpsData();
		}
		else {
			gpsData = Helper.convert(location);
		}
		// The placeholder keeps gpsData non-null, even when the location itself is null.
		if(gpsData == null) {
			gpsData = new GpsData("$FENNETRO");
		}
	}

	public void update(SatellitesManager satInfo){
		this.satInfo = satInfo;
		// Only views that already exist are refreshed; a null satInfo is stored but not pushed to
		// the SNR view.
		if(snrBarView!=null && satInfo!=null) {
			snrBarView.updateSatelliteInfo(satInfo);
		}
		if(rtcmBarView!=null){
			rtcmBarView.update();
		}
	};

	public void update(BleFennetroInfo ble){
		this.bleFennetroInfo = ble;
	}

	/**
	 * The BLE getters return false, 0 or an empty string until BLE info has arrived.
	 */
	public boolean hasBatteryVoltage(){
		if(bleFennetroInfo==null){
			return false;
		}
		return bleFennetroInfo.hasBatteryVoltage();
	}
	public float getBatteryVoltageF(){
		if(bleFennetroInfo==null){
			return 0;
		}
		return bleFennetroInfo.getBatteryVoltageF();
	}
	public String getBleFirmwareVersionNice(){
		if(bleFennetroInfo==null){
			return "";
		}
		return bleFennetroInfo.getFirmwareVersionNice();
	}
	public String getBleHardwareVersionNice(){
		if(bleFennetroInfo==null){
			return "";
		}
		return bleFennetroInfo.getHardwareVersionNice();
	}
	public String getBatteryVoltageNice() {
		if(bleFennetroInfo==null){
			return "";
		}
		return bleFennetroInfo.getBatteryVoltageNice();
	}
	public boolean hasSatInfo(){
		return satInfo!=null;
	}
	public SatelliteSnrBarView getSnrBarView(){
		if(snrBarView==null){
			snrBarView = new SatelliteSnrBarView(context);
		}
		if(satInfo!=null){
			snrBarView.updateSatelliteInfo(satInfo);
		}
		return snrBarView;
	}

	public RtcmMessageBarView getRtcmBarView() {
		if(rtcmBarView==null){
			rtcmBarView = new RtcmMessageBarView(context);
		}
		return rtcmBarView;
	}

	/**
	 * The GPS timestamp is rendered in the device's default time zone, as the ISO date, a space,
	 * then the time.
	 */
	public String getTimestampFormatted() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(gpsData.getGpsTimestampMillis());
		return IsoDateParser.getIsoDateStr(cal)+" "+IsoDateParser.getIsoTimeStr(cal, false);
	}

	public String getLongitudeFormatted() {
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 7).format(gpsData.getLongitudeDecimal())+"° "+gpsData.getLongitudeNmeaNice();
	}

	public String getLatitudeFormatted() {
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 7).format(gpsData.getLatitudeDecimal())+"° "+gpsData.getLatitudeNmeaNice();
	}

	public String getUtmZoneFormatted() {
		// Result is the EPSG code chosen for the position minus 25800, shown as text; this throws
		// if location is null.
		return ""+(CoordTransformation.determineBestUtmEPSG(location.getLongitude(), location.getLatitude()) - 25800);
	}

	public String getUtmFormatted(boolean showZone) {
		// Any failure in the body, a null location included, is turned into "?".
		try {
			double lon = location.getLongitude();
			double lat = location.getLatitude();
			int utmEPSG = CoordTransformation.determineBestUtmEPSG(lon, lat);
			// Converts the position from EPSG 4326 into the UTM system chosen for it, formatted to
			// two decimals with the default locale.
			Coordinate coordUtm = coordTransform.transform(lon, lat, 4326, utmEPSG);
			NumberFormat nf = FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2);
			if(showZone) {
				return CoordTransformation.determineUtmZone(lon, lat) +"U "+ nf.format(coordUtm.getRechts()) + " " + nf.format(coordUtm.getHoch());
			} else {
				return nf.format(coordUtm.getRechts()) + " " + nf.format(coordUtm.getHoch());
			}
		} catch (Throwable t) {
			return "?";
		}
	}

	/**
	 * Each part is added only when present: the counts when available, and a DOP value only when
	 * above 0.01, so zero counts as absent; e.g. 12 used and 18 in view gives "12/18".
	 */
	public String getSatellitesFormatted() {
		String result = "";
		if(gpsData.getNumSatellites()!=null)
			result+=""+gpsData.getNumSatellites();

		if(gpsData.getNumInView()!=0)
			result+="/"+gpsData.getNumInView();

		if(gpsData.getHdop()>0.01)
			result+=" HDOP="+gpsData.getHdopNice(null);

		if(gpsData.getVdop()>0.01)
			result+=" VDOP="+gpsData.getVdopNice(null);

		if(gpsData.getGdop()>0.01)
			result+=" GDOP="+gpsData.getGdopNice(null);

		return result;
	}

	public String getPrecisionFormatted() {
		String result;
		if (location == null) {
			return "?";
		}
		// Picks the unit by size; e.g. 12.7 gives "12 m", 4.5 gives "4.50 m", and 0.034 gives "3.4
		// cm", since each later test overrides the earlier result.
		float accuracyM = location.getAccuracy();
		result = Integer.toString((int)accuracyM) + " m";
		if(accuracyM < 10) {
			result = String.format("%.2f", accuracyM) + " m";
		}
		if(accuracyM < 1) {
			result = String.format("%.1f", accuracyM * 100.0) + " cm";
		}
		// Vertical accuracy is appended only below 10 m; e.g. 0.05 gives " VACC=5 cm" and 3.2
		// gives " VACC=3 m".
		if (null != gpsData && gpsData.hasVacc()) {
			float vaccM = gpsData.getVaccM();
			if (vaccM < 1) {
				result += " VACC="+String.format("%.0f", vaccM * 100.0) + " cm";
			} else if (vaccM < 10) {
				result += " VACC="+String.format("%.0f", vaccM) + " m";
			}
		}
		if(gpsData!=null&&gpsData.hasNmeaPrecision()){
			// Reports the NMEA precision plus two; e.g. 5 is shown as "(7 digits)".
			result+=" ("+(gpsData.getNmeaPrecision()+2)+" digits)";
		}
		return result;
	}

	public String getHeightGeoidGNSSFormatted() {
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2).format(gpsData.getHeightM()) + "m";
	}

	public String getHeightEllipsoidFormatted() {
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2).format(gpsData.getHeightEllipsoid()) + "m";
	}

	/**
	 * True only when the geoid height was calculated in "DHHN2016" mode.
	 */
	public boolean hasHeightGeoidPrecise() {
		return (gpsData != null && "DHHN2016".equals(gpsData.getHeightGeoidCalcMode()));
	}

	public boolean hasSurveyGearCorrectionHeightM()  {
		if (gpsData == null)
			return false;
		return gpsData.hasSurveyGearCorrectionHeightM();

	}
	public String getHeightGeoidCalcMode() {
		return gpsData.getHeightGeoidCalcMode();
	}

	/**
	 * Maps the "DHHN2016" mode to "GCG2016" for display; other modes are passed through unchanged.
	 */
	public String getHeightGeoidCalcModeNicer() {
		String heightGeoidCalcMode = getHeightGeoidCalcMode();
		if ("DHHN2016".equals(heightGeoidCalcMode)) {
			return "GCG2016";
		}
		return heightGeoidCalcMode;
	}

	public String getHeightGeoidPreciseFormatted() {

		double heightGeoidPrecise = gpsData.getHeightGeoidPrecise();
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2).format(heightGeoidPrecise) + "m";
	}

	public String getHeightGeoidPreciseWithSurveyGearFormatted() {
		// Uses 0 as the fallback correction height and adds it to the precise geoid height before
		// formatting.
		float surveyGearCorrectionHeightM = gpsData.getSurveyGearCorrectionHeightM(0);
		double heightGeoidPrecise = gpsData.getHeightGeoidPreciseIncludingSurveyGear(surveyGearCorrectionHeightM);
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2).format(heightGeoidPrecise) + "m";
	}

	public String getSurveyGearCorrectionHeightMFormatted() {
		double correctionHeight = gpsData.getSurveyGearCorrectionHeightM(0);
		return FennetroConstants.toNumberFormatFixed(Locale.getDefault(), 2).format(correctionHeight) + "m";
	}

	public String getSpeedCourseFormatted(String speedUnit) {
		return getSpeedFormatted(speedUnit) + " " + getCourseFormatted();
	}
	public String getSpeedFormatted(String speedUnit) {
		String speedUnitNice = speedUnit;
		if(speedUnitNice == null) {
			speedUnitNice = "km/h";
		}
		// The number of decimals follows the km/h speed whatever unit is shown: above 50 gives 0,
		// below 5 gives 2, otherwise 1; e.g. 3 km/h gives two decimals.
		int speedKmhInt = gpsData.getSpeedKmhInt();
		int digits = 1;
		if (speedKmhInt > 50) {
			digits = 0;
		}
		else if (speedKmhInt < 5) {
			digits = 2;
		}
		if ("kn".equals(speedUnit)) {
			return gpsData.getSpeedKnFloat(digits) + speedUnitNice;
		}
		else if ("mph".equals(speedUnit)) {
			return gpsData.getSpeedMph() + speedUnitNice;
		}
		else if ("m/s".equals(speedUnit)) {
			return gpsData.getSpeedMeterPerSec(digits) + speedUnitNice;
		}
		else {
			return gpsData.getSpeedKmh(digits) + speedUnitNice;
		}
	}

	public String getCourseMagneticFormatted(){
		int courseMInt = Math.round(gpsData.getCourseMagneticFloat());
		// Rounded values of zero or below show "---°".
		if(courseMInt<=0){
			return "---°";
		}
		return (courseMInt+"°");
	}

	public boolean hasCourseMagnetic(){
		return gpsData.hasCourseMagnetic();
	}

	public String getCourseFormatted() {
		int courseInt = gpsData.getCourseInt();
		// Zero or a negative course shows "---°".
		if (courseInt <= 0) {
			return "---°";
		}
		return (courseInt + "°");
	}
	
	public String getProviderFormatted() {
		// An empty or null provider becomes "---". The known providers are replaced by localized
		// names, and the Bluetooth provider shows the fix quality instead. The device name is
		// added when it is known.
		String provider = location.getProvider();
		if (provider == null || provider.length() == 0) provider = "---";
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			provider = context.getResources().getString(R.string.lang_provider_gps);
			String btName = getRemoteBtName();
			if(btName.length()>0){
				provider+=" ("+btName+")";
			}
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			provider = context.getResources().getString(R.string.lang_provider_network);
		} else if (provider.equals("wifi") || provider.equals("wlan")) {
			provider = context.getResources().getString(R.string.lang_provider_wifi);
		} else if (provider.equals(FennetroLocationManager2.LOCATION_PROVIDER_BT)) {
			provider = gpsData.getQuality().toString();
			String btName = getRemoteBtName();
			if(btName.length()>0){
				provider+=" ("+btName+")";
			}
		} else if ("fused".equals(provider)) {
			provider = context.getResources().getString(R.string.lang_provider_fused);
		}
		return provider;
	}
	/**
	 * The device id reported in the GNSS info takes precedence over the provider's main device
	 * name; it returns "" when the Bluetooth provider is not an RtkLocationProvider.
	 */
	public String getRemoteBtName() {
		I_LocationProvider locProviderBt = FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
		if (locProviderBt != null && locProviderBt instanceof RtkLocationProvider) {
			RtkLocationProvider rtkLoc = (RtkLocationProvider) locProviderBt;
			if(rtkLoc!=null) {
				String mainRtkDeviceName = rtkLoc.getMainRtkDeviceName("");
				String locDeviceName = gpsData.getGnssInfoMain().getLocDeviceId();
				if(locDeviceName.length()>0){
					mainRtkDeviceName = locDeviceName;
				}
				return mainRtkDeviceName;
			}
		}
		return "";
	}

	/**
	 * Returns null when there is no Bluetooth provider or it has no main device; the callers below
	 * then return null too.
	 */
	private Map<String, String> getRtkConfig() {
		RtkLocationProvider locationProviderBt = (RtkLocationProvider)FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
		if (locationProviderBt != null && locationProviderBt.getMainRtkDevice() != null) {
			return locationProviderBt.getMainRtkDevice().getDeviceConfiguration();
		}
		return null;
	}

	public String getBtHwVersionFormatted() {
		Map<String, String> map = getRtkConfig();
		if(map != null) {
			return map.get("UBX.MON.VER.hw");
		}
		return null;
	}

	public String getBtHwVersionObfuscated() {
		return UbloxConfigure.getBtHwVersionObfuscated(getBtHwVersionFormatted());
	}

	public String getBtSwVersionFormatted() {
		Map<String, String> map = getRtkConfig();
		if(map != null) {
			return map.get("UBX.MON.VER.sw");
		}
		return null;
	}

	public String getBtSwVersionShort() {
		Map<String, String> map = getRtkConfig();
		if(map != null) {
			return map.get("UBX.MON.VER.FWVER");
		}
		return null;
	}

	public String getBtSwVersionObfuscated() {
		return UbloxConfigure.getBtSwVersionObfuscated(getBtSwVersionShort());
	}

	/**
	 * Joins the software version and its detail with a newline; it returns "" when the device
	 * reports neither, and null when there is no device.
	 */
	public String getBtSwVersionWithDetailsFormatted() {
		Map<String, String> map = getRtkConfig();
		if(map != null) {
			String value = "";
			String sw = map.get("UBX.MON.VER.sw");
			if(sw != null) {
				value += sw;
			}
			String detail = map.get("UBX.MON.VER.detail");
			if(detail != null) {
				value += "\n"+detail;
			}
			return value;
		}
		return null;
	}
}
