/*
 * Stand-in for org.geotools.api.data.DataStore (GeoTools, not served by any registry here): the
 * feature types a source holds and their features.
 */
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    void dispose();
}
