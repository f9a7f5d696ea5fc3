/*
 * Supplies the position taken from an NMEA GGA sentence as a coordinate.
 */
package net.fennetro.ntrip;

import net.fennetro.gis.Coordinate;

public interface I_NmeaGgaData {
    Coordinate getCoordinate();
}
