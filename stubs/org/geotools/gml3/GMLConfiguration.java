/*
 * Stand-in for org.geotools.gml3.GMLConfiguration (GeoTools, not served by any registry here). A
 * plain stand-in: reading GML is not part of this build, so a parser with it fails.
 */
package org.geotools.gml3;

import java.io.InputStream;
import java.util.List;

import org.geotools.xsd.Configuration;

public class GMLConfiguration extends Configuration {

    @Override
    protected List<Object> parse(InputStream input, Object element) {
        throw new UnsupportedOperationException("Reading GML is not part of this build");
    }
}
