package net.fennetro.rtk.reader;

import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.RtkLocationData;

/**
 * Receives what an RTK reader takes out of the data stream of a GNSS receiver.
 */
public interface I_RtkData {
   void onDeviceConnected();
   /** Raw RTCM 3 observation frames, to be sent on to an NTRIP server. */
   void onObservation(byte[] obs);
   void onSatelliteInfo(SatellitesManager satInfo);
   void onFennetro(BleFennetroInfo wi);
   void onConnectionClosed();
   void onLocation(RtkLocationData locationData);
}
