/*
 * Stand-in for org.geotools.xsd.Configuration (GeoTools, not served by any registry here): an XML
 * format that a StreamingParser reads the wanted elements of.
 */
package org.geotools.xsd;

import java.io.InputStream;
import java.util.List;

public abstract class Configuration {

    /** The objects made from the elements of the document named by element. */
    protected abstract List<Object> parse(InputStream input, Object element) throws Exception;
}
