/*
 * Stand-in for org.geotools.data.simple.SimpleFeatureCollection (GeoTools, not served by any
 * registry here): features to iterate over.
 */
package org.geotools.data.simple;

import org.geotools.api.feature.simple.SimpleFeature;

public interface SimpleFeatureCollection extends Iterable<SimpleFeature> {
}
