package net.fennetro.gis.kml;

import java.util.List;

import net.fennetro.util.GpsDataArrayValue;

/**
 * A box given by its north and south latitude and its east and west longitude, in degrees.
 */
public class KmlBoundingBox implements Cloneable {

	public static final KmlBoundingBox WHOLE_WORLD = new KmlBoundingBox(WebMercator.MaxLatitude, WebMercator.MaxLongitude,
			WebMercator.MinLatitude, WebMercator.MinLongitude);

	private double latNorth;
	private double lonEast;
	private double latSouth;
	private double lonWest;

	public KmlBoundingBox(double latNorth, double lonEast, double latSouth, double lonWest) {
		this.latNorth = latNorth;
		this.lonEast = lonEast;
		this.latSouth = latSouth;
		this.lonWest = lonWest;
	}

	public KmlBoundingBox(KmlGeoPoint bottomLeft, KmlGeoPoint topRight) {
		this(topRight.getLatitude(), topRight.getLongitude(), bottomLeft.getLatitude(), bottomLeft.getLongitude());
	}

	/** @return the box around the points, null if there are none */
	public static KmlBoundingBox fromPoints(List<KmlGeoPoint> points) {
		if (points == null || points.isEmpty()) {
			return null;
		}
		double n = -90, s = 90, e = -180, w = 180;
		for (KmlGeoPoint p : points) {
			n = Math.max(n, p.getLatitude());
			s = Math.min(s, p.getLatitude());
			e = Math.max(e, p.getLongitude());
			w = Math.min(w, p.getLongitude());
		}
		return new KmlBoundingBox(n, e, s, w);
	}

	/** @param arr the four numbers lonWest, latSouth, lonEast, latNorth (as GeoJSON writes a bbox) */
	public static KmlBoundingBox fromGpsDataArr(GpsDataArrayValue arr) {
		if (arr == null || arr.size() < 4) {
			return null;
		}
		return new KmlBoundingBox(arr.get(3).asDouble(0), arr.get(2).asDouble(0), arr.get(1).asDouble(0), arr.get(0).asDouble(0));
	}

	public double getLatNorth() {
		return latNorth;
	}

	public double getLatSouth() {
		return latSouth;
	}

	public double getLonEast() {
		return lonEast;
	}

	public double getLonWest() {
		return lonWest;
	}

	public KmlGeoPoint getTopRight() {
		return new KmlGeoPoint(latNorth, lonEast);
	}

	public KmlGeoPoint getBottomLeft() {
		return new KmlGeoPoint(latSouth, lonWest);
	}

	/** Widens this box so that it also holds other; a null other changes nothing. */
	public void merge(KmlBoundingBox other) {
		if (other == null) {
			return;
		}
		latNorth = Math.max(latNorth, other.latNorth);
		latSouth = Math.min(latSouth, other.latSouth);
		lonEast = Math.max(lonEast, other.lonEast);
		lonWest = Math.min(lonWest, other.lonWest);
	}

	@Override
	public KmlBoundingBox clone() {
		return new KmlBoundingBox(latNorth, lonEast, latSouth, lonWest);
	}

	@Override
	public String toString() {
		return "N:" + latNorth + " E:" + lonEast + " S:" + latSouth + " W:" + lonWest;
	}
}
