/*
 * Stand-in for org.geotools.api.referencing.crs.CoordinateReferenceSystem (GeoTools, not served by
 * any registry here): a coordinate reference system, held by proj4j.
 */
package org.geotools.api.referencing.crs;

public class CoordinateReferenceSystem {

    private final org.locationtech.proj4j.CoordinateReferenceSystem proj4j;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem proj4j) {
        this.proj4j = proj4j;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4j() {
        return proj4j;
    }
}
