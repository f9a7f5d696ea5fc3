/*
 * Stand-in for org.geotools.api.data.DataStoreFactorySpi (GeoTools, not served by any registry
 * here): opens a data store for the connection parameters it can process.
 */
package org.geotools.api.data;

import java.io.IOException;
import java.util.Map;

public interface DataStoreFactorySpi {

    boolean canProcess(Map<String, ?> params);

    DataStore createDataStore(Map<String, ?> params) throws IOException;
}
