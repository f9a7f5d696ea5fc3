/*
 * Stand-in for org.geotools.data.simple.SimpleFeatureSource (GeoTools, not served by any registry
 * here): the features of one type of a data store.
 */
package org.geotools.data.simple;

import java.io.IOException;

public interface SimpleFeatureSource {

    SimpleFeatureCollection getFeatures() throws IOException;
}
