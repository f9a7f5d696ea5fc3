/*
 * Stand-in for org.gdal.ogr.Driver (GDAL/OGR's Java binding, whose native library is not to be had
 * here): the in-memory driver, making empty data sources.
 */
package org.gdal.ogr;

public class Driver {

    public DataSource CreateDataSource(String name) {
        return new DataSource();
    }
}
