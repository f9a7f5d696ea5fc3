/*
 * Reports status changes of an NTRIP client to a listener. Each status constant carries a fixed
 * readable label, and the listener also gets a free-text message with it.
 */
package net.fennetro.ntrip;

public interface I_NtripStatusUpdate {
    enum Status {
        RUNNING("Running"),
        NOT_RUNNING("Not running"),
        RESTARTED("Restarted"),
        CONNECTED("Connected"),
        DISCONNECTED("Disconnected"),
        STOPPED("Stopped"),
        RTCM_RECEIVED("RTCM data received"),
        NMEA_GGA_SENT("NMEA GGA sent"),
        NMEA_GGA_SET("NMEA GGA set"),
        ERROR("Error");

        /**
         * Set once by the constructor from the constant's label; for example, RTCM_RECEIVED gives
         * "RTCM data received".
         */
        private String message = "";
        Status(String message) {
            this.message=message;
        }
        public String getMessage() {
            return message;
        }
    }

    void onStatusUpdate(Status status, String message);
}
