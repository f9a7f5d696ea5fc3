/*
 * Stand-in for org.geotools.xsd.StreamingParser (GeoTools, not served by any registry here):
 * hands out, one per call, the objects its configuration makes from the wanted elements of a
 * document; the document is read at the first call.
 */
package org.geotools.xsd;

import java.io.InputStream;
import java.util.Iterator;

public class StreamingParser {

    private final Configuration configuration;
    private final InputStream input;
    private final Object element;
    private Iterator<Object> parsed;

    public StreamingParser(Configuration configuration, InputStream input, Object element) {
        this.configuration = configuration;
        this.input = input;
        this.element = element;
    }

    /** The next object, or null at the end of the document. */
    public Object parse() throws Exception {
        if (parsed == null) {
            try (InputStream in = input) {
                parsed = configuration.parse(in, element).iterator();
            }
        }
        return parsed.hasNext() ? parsed.next() : null;
    }
}
