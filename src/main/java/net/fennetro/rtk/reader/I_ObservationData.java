package net.fennetro.rtk.reader;

/**
 * Receives RTCM 3 observation data of a base station, for example from a subscription on the
 * messaging server.
 */
public interface I_ObservationData {
   void onObservation(byte[] observationData);
}
