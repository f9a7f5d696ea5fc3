/*
 * Stand-in for org.geotools.data.DataUtilities (GeoTools, not served by any registry here): a
 * reader over a feature collection, and a data store over features held in memory.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.FeatureReader;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;

public final class DataUtilities {

    private DataUtilities() {
    }

    public static FeatureReader<SimpleFeatureType, SimpleFeature> reader(SimpleFeatureCollection collection) {
        Iterator<SimpleFeature> iterator = collection.iterator();
        return new FeatureReader<SimpleFeatureType, SimpleFeature>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public SimpleFeature next() {
                return iterator.next();
            }

            @Override
            public void close() {
            }
        };
    }

    /** A store with one feature type holding the given features; disposing it frees nothing. */
    public static DataStore dataStore(String typeName, List<SimpleFeature> features) {
        SimpleFeatureSource source = () -> features::iterator;
        return new DataStore() {
            @Override
            public String[] getTypeNames() {
                return new String[] {typeName};
            }

            @Override
            public SimpleFeatureSource getFeatureSource(String name) throws IOException {
                if (!typeName.equals(name)) {
                    throw new IOException("No feature type " + name);
                }
                return source;
            }

            @Override
            public void dispose() {
            }
        };
    }
}
