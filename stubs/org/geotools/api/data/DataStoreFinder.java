/*
 * Stand-in for org.geotools.api.data.DataStoreFinder (GeoTools, not served by any registry here):
 * finds a data store among the registered factories (the method name is spelled as the code
 * calls it).
 */
package org.geotools.api.data;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataStoreFinder {

    private static final List<DataStoreFactorySpi> FACTORIES = new CopyOnWriteArrayList<>();

    private DataStoreFinder() {
    }

    public static void registerFactrory(DataStoreFactorySpi factory) {
        FACTORIES.add(factory);
    }

    /** The store of the first registered factory that can process the parameters, else null. */
    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        for (DataStoreFactorySpi factory : FACTORIES) {
            if (factory.canProcess(params)) {
                return factory.createDataStore(params);
            }
        }
        return null;
    }
}
