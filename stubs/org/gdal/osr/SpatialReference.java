/*
 * Stand-in for org.gdal.osr.SpatialReference (GDAL's Java binding, whose native library is not to
 * be had here): a coordinate reference system by EPSG code, handed on to proj4j. Geographic
 * systems take latitude first, as EPSG defines them, unless the axis-mapping strategy is
 * OAMS_TRADITIONAL_GIS_ORDER (data longitude first).
 */
package org.gdal.osr;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class SpatialReference {

    CoordinateReferenceSystem crs;
    private boolean traditionalGisOrder;

    /** 0 on success, else 7 (unsupported SRS), as OGR's error codes go. */
    public int ImportFromEPSG(int code) {
        try {
            crs = new CRSFactory().createFromName("EPSG:" + code);
            return 0;
        } catch (RuntimeException e) {
            return 7;
        }
    }

    public void SetAxisMappingStrategy(int strategy) {
        traditionalGisOrder = strategy == osrConstants.OAMS_TRADITIONAL_GIS_ORDER;
    }

    boolean isLatitudeFirst() {
        return crs != null && crs.getProjection().isGeographic() && !traditionalGisOrder;
    }
}
