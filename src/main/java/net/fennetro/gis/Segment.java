/*
 * Geometry type for segments; its containment test always returns false.
 */
package net.fennetro.gis;

public class Segment extends GeometryBase {

	public String getGeometryType() {
		return "SEGMENT";
	}

	public boolean isInside(Coordinate coord) {
		return false;
	}

}
