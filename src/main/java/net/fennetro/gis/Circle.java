/*
 * Models a circle as two stored coordinates, the center first and a point on the circle second.
 * The radius is always derived from the haversine distance between them. Containment compares that
 * radius with the haversine distance from the center to the tested point.
 */
package net.fennetro.gis;

import net.fennetro.util.GnssHelper;
import net.fennetro.util.PropertyCollection;

public class Circle extends GeometryBase implements I_Geometry {

	public Circle(Coordinate center, double radiusM) {
		super();

		if (center == null || radiusM <= 0.0)
			throw new IllegalArgumentException("CIRCLE: Missing center=" + center + " radiusM=" + radiusM);

		append(center);

		throw new IllegalArgumentException("CIRCLE: Creating Circle with radiusM=" + radiusM + " is not yet implemented");
	}
	public Circle(Coordinate center, Coordinate pointOnCircle) {
		super();

		if (center == null || pointOnCircle == null)
			throw new IllegalArgumentException("CIRCLE: Missing center=" + center + " pointOnCircle=" + pointOnCircle);

		append(center);
		append(pointOnCircle);
	}

	/**
	 * The KML string is parsed by the base class, and any result with fewer than two coordinates
	 * is rejected, because the center and rim point are read by index.
	 */
	private Circle(String kmlStr) {
		super(kmlStr);

		// Check consistency
		if (size() < 2)
			throw new IllegalArgumentException("Square: Two coordinates must be given and not " + size());
	}

	public static Circle parseKmlStr(String kmlStr) {
		return new Circle(kmlStr);
	}

	public Coordinate getCenter() {
		return getCoordinate(0);
	}

	public Coordinate getPointOnCircle() {
		return getCoordinate(1);
	}

	public double getRadiusM() {
		// The haversine helper returns kilometres, so the result is scaled by 1000 to give metres.
		return 1000*GnssHelper.getDistanceKmHaversine(getCenter(), getPointOnCircle());
	}

	@Override
	public boolean isInside(Coordinate c) {
		if (c == null) return false;

		final Coordinate centerWgs84 = getCenter();
		final double radiusKm = GnssHelper.getDistanceKmHaversine(centerWgs84, getPointOnCircle());
		final double distKm = GnssHelper.getDistanceKmHaversine(centerWgs84, c);
		// The comparison is inclusive, so a point exactly on the rim counts as inside.
		return distKm <= radiusKm;
	}

	@Override
	public String getGeometryType() {
		return "CIRCLE";
	}

	@Override
	public PropertyCollection toPropertyCollection() {
		return super.toPropertyCollection();
	}

}
