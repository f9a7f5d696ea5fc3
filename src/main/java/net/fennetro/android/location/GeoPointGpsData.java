/*
 * Wraps a GpsData as a KmlGeoPoint that takes its latitude and longitude from it, and its height
 * either from its precise geoid height or from a value the caller supplies.
 */
package net.fennetro.android.location;

import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.util.GpsData;

public class GeoPointGpsData extends KmlGeoPoint{

	private GpsData gpsData;
	
	public GeoPointGpsData(GpsData gpsData){
		super(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal(), gpsData.getHeightGeoidPrecise());
		this.gpsData = gpsData;
	}

	public GeoPointGpsData(GpsData gpsData, double height){
		super(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal(), height);
		this.gpsData = gpsData;
	}

	public GpsData getGpsData() {
		return gpsData;
	}
	
}
