/*
 * Stand-in for org.gdal.osr.osrConstants (GDAL's Java binding, whose native library is not to be
 * had here): the axis-mapping strategy that says data are in x/y (longitude/latitude) order,
 * whatever the order of the reference system's axes.
 */
package org.gdal.osr;

public interface osrConstants {

    int OAMS_TRADITIONAL_GIS_ORDER = 0;
}
