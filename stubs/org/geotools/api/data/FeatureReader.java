/*
 * Stand-in for org.geotools.api.data.FeatureReader (GeoTools, not served by any registry here):
 * reads features one after the other.
 */
package org.geotools.api.data;

import java.io.Closeable;
import java.io.IOException;

public interface FeatureReader<T, F> extends Closeable {

    boolean hasNext() throws IOException;

    F next() throws IOException;

    void close() throws IOException;
}
