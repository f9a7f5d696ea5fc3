/*
 * Stand-in for org.geotools.kml.v22.KML (GeoTools, not served by any registry here): names of
 * KML 2.2 elements.
 */
package org.geotools.kml.v22;

import javax.xml.namespace.QName;

public final class KML {

    public static final String NAMESPACE = "http://www.opengis.net/kml/2.2";
    public static final QName Placemark = new QName(NAMESPACE, "Placemark");

    private KML() {
    }
}
