package net.fennetro.gis.kml;

import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.util.FennetroConstants;

// geopoint

public class KmlGeoPoint {
	private static final double DEG2RAD = 0.01745329251994329576923690768489;

    private static final int RADIUS_EARTH_METERS = 6378137;
	private double lat;
    private double lon;
    
    private double alt;
    
    public KmlGeoPoint(double lat, double lon, double alt) {
    	this.lat = lat;
    	this.lon = lon;
    	this.alt = alt;
    }

    public KmlGeoPoint(double lat, double lon) {
    	this(lat, lon, 0.0);
    }
    
    public KmlGeoPoint(KmlGeoPoint copy){
    	this.lat = copy.lat;
    	this.lon = copy.lon;
    	this.alt = copy.alt;
    }
    
    public void clampToValid(){
    	if(this.lon < WebMercator.MinLongitude) this.lon = WebMercator.MinLongitude;
    	if(this.lon > WebMercator.MaxLongitude) this.lon = WebMercator.MaxLongitude;
    	if(this.lat < WebMercator.MinLatitude) this.lat = WebMercator.MinLatitude;
    	if(this.lat > WebMercator.MaxLatitude) this.lat = WebMercator.MaxLatitude;
    }

    public String toInvertedDoubleString() {
        // Longitude comes first, matching the KML coordinate tuple order.
        return lon + "," + lat + "," + alt;
    }

	public double getLatitude() {
		return lat;
	}
	
	public double getLongitude() {
		return lon;
	}
	
	public double getAltitude(){
		return alt;
	}
	
	public void setLongitude(double d) {
		lon = d;
	}
	
	public void setLatitude(double d) {
		lat = d;
	}
	
	public void setAltitude(double d) {
		alt = d;
	}
	
    public int getLatitudeE6() {
        // The int cast truncates toward zero, so 12.3456789 becomes 12345678.
        return (int)(getLatitude()*1e6);
    }

    public int getLongitudeE6() {
        return (int)(getLongitude()*1e6);
    }
    
    @Override
    public KmlGeoPoint clone(){
    	return new KmlGeoPoint(this);
    }

	/**
	 * Great-circle distance in meters (haversine formula).
	 */
	public double distanceToAsDouble(KmlGeoPoint dest) {
        double a1 = DEG2RAD * getLatitude();
        double a2 = DEG2RAD * dest.getLatitude();
        double b1 = DEG2RAD * getLongitude();
        double b2 = DEG2RAD * dest.getLongitude();

        double h = Math.pow(Math.sin((a2 - a1) / 2.0), 2.0)
                + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin((b2 - b1) / 2.0), 2.0);

        // Clamping sqrt(h) to 1.0 keeps asin from returning NaN when rounding pushes the value
        // slightly above 1 for nearly antipodal points.
        double tt = Math.asin(Math.min(1.0, Math.sqrt(h)));


        // For two points one degree of latitude apart on one meridian, asin(sqrt(h)) is 0.008727
        // rad, which times 12756274 m gives about 111319 m.
        return tt * (2.0 * RADIUS_EARTH_METERS);
    }
	
	  /**
     * Calculates the position along the line where the this point is nearest to.
     * We consider the Lat/Lon position as planar coordinates, so this only makes
     * sense if the Points are near.
     *
     * @param start start of the line
     * @param end end of the line
     * @return the nearest point on the line segment
     */
    public KmlGeoPoint closestPointOnLine(KmlGeoPoint start, KmlGeoPoint end) {

        // Endpoints equal at 1e-6 degree resolution would make the divisor below zero, so the
        // start instance itself is returned.
        if (start.getLatitudeE6() == end.getLatitudeE6()
                && start.getLongitudeE6() == end.getLongitudeE6()) {
            return start;
        }

        double dx = end.getLongitude() - start.getLongitude();
        double dy = end.getLatitude() - start.getLatitude();

        // t is the projection parameter in plain degree space: 0 at start, 1 at end, with values
        // outside that range clamped to the endpoints.
        double t = ((this.getLongitude()-start.getLongitude()) * dx + (this.getLatitude()-start.getLatitude()) * dy)
                / (dx * dx + dy * dy);

        if (t <= 0) {
            return start;
        }

        if (t >= 1d) {
                return end;
        }

        return new KmlGeoPoint(start.getLatitude() + t*dy, start.getLongitude() + t *dx);
    }


    /**
     * Calculates the distance from this position to the nearest point on the given line.
     * @param lineStart The start KmlGeoPoint of the given line.
     * @param lineEnd The end KmlGeoPoint of the given line.
     * @return The distance in meters to the nearest point on the line segment.
     */
    public double distanceToLine(KmlGeoPoint lineStart, KmlGeoPoint lineEnd) {

       KmlGeoPoint point = this.closestPointOnLine(lineStart, lineEnd);

        return point.distanceToAsDouble(this);
    }
	
	public double bearingTo(KmlGeoPoint p2) {
        double a1 = Math.toRadians(lat);
        double b1 = Math.toRadians(lon);
        double a2 = Math.toRadians(p2.getLatitude());
        double b2 = Math.toRadians(p2.getLongitude());

        double deltaB = b2 - b1;

        double y = Math.sin(deltaB) * Math.cos(a2);
        double x = Math.cos(a1) * Math.sin(a2) -
                Math.sin(a1) * Math.cos(a2) * Math.cos(deltaB);

        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps it into [0,
        // 360), so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
	
	public void reproject(int fromSRID, int toSRID){
    	CoordTransformation trafo = new CoordTransformation();
    	// Longitude is passed first, and altitude is replaced by the ellipsoid height.
    	Coordinate c = trafo.transform(getLongitude(), getLatitude(), getAltitude(), "EPSG:" + fromSRID, "EPSG:" + toSRID);
    	this.lon = c.getLng();
    	this.lat = c.getLat();
    	this.alt = c.getHeightEllipsoid();
	}

	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof KmlGeoPoint)) return false;
		KmlGeoPoint p = (KmlGeoPoint)obj;
		// Each of lat, lon and alt must match within 1e-8.
		return (FennetroConstants.equals(lat, p.lat, 0.00000001) && (FennetroConstants.equals(lon, p.lon, 0.00000001) && (FennetroConstants.equals(alt, p.alt, 0.00000001))));
	}
}
