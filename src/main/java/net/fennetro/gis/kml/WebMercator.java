/*
 * Web Mercator bounds in degrees; latitude stops short of the poles, which the projection cannot
 * reach.
 */
package net.fennetro.gis.kml;

public class WebMercator {
	public static final double MaxLatitude  = 85.05112877980658;
	public static final double MinLatitude  = -85.05112877980658;
	public static final double MaxLongitude = 180.0;
	public static final double MinLongitude = -180.0;
}
