/*
 * Stand-in for org.gogpsproject.producer.parser.rtcm3.StationaryAntenna (goGPS, not served by any
 * registry here): the fields of an RTCM 1005 station message that the parser sets.
 */
package org.gogpsproject.producer.parser.rtcm3;

public class StationaryAntenna {

    private int stationID;
    private int itrl;
    private int gpsIndicator;
    private int glonassIndicator;
    private int rgalileoIndicator;
    private int rstationIndicator;
    private int sreceiverOscillator;
    private int reserved1;
    private int reserved2;
    private double antennaRefPointX;
    private double antennaRefPointY;
    private double antennaRefPointZ;

    public void setStationID(int stationID) {
        this.stationID = stationID;
    }

    public void setItrl(int itrl) {
        this.itrl = itrl;
    }

    public void setGpsIndicator(int gpsIndicator) {
        this.gpsIndicator = gpsIndicator;
    }

    public void setGlonassIndicator(int glonassIndicator) {
        this.glonassIndicator = glonassIndicator;
    }

    public void setRgalileoIndicator(int rgalileoIndicator) {
        this.rgalileoIndicator = rgalileoIndicator;
    }

    public void setRstationIndicator(int rstationIndicator) {
        this.rstationIndicator = rstationIndicator;
    }

    public void setSreceiverOscillator(int sreceiverOscillator) {
        this.sreceiverOscillator = sreceiverOscillator;
    }

    public void setReserved1(int reserved1) {
        this.reserved1 = reserved1;
    }

    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }

    public double getAntennaRefPointX() {
        return antennaRefPointX;
    }

    public void setAntennaRefPointX(double antennaRefPointX) {
        this.antennaRefPointX = antennaRefPointX;
    }

    public double getAntennaRefPointY() {
        return antennaRefPointY;
    }

    public void setAntennaRefPointY(double antennaRefPointY) {
        this.antennaRefPointY = antennaRefPointY;
    }

    public double getAntennaRefPointZ() {
        return antennaRefPointZ;
    }

    public void setAntennaRefPointZ(double antennaRefPointZ) {
        this.antennaRefPointZ = antennaRefPointZ;
    }
}
