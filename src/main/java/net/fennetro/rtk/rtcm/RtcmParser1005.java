/*
 * Reads RTCM frames from a byte stream one at a time and keeps the base station position from the
 * latest type 1005 message. Each call skips to the start byte, reads a two-byte length header and
 * that many payload bytes as bits, decodes only type 1005, then consumes three trailing bytes
 * unchecked. The decoded X, Y and Z become a Coordinates object whose geodetic values the getters
 * and toCsv expose. These stay null until a 1005 arrives and keep their value through later frames
 * of other types.
 */
package net.fennetro.rtk.rtcm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.gogpsproject.positioning.Coordinates;
import org.gogpsproject.producer.parser.rtcm3.StationaryAntenna;
import org.gogpsproject.util.Bits;

public class RtcmParser1005 {

    private static Logger log = Logger.getLogger(RtcmParser1005.class.getSimpleName());

    private int messagelength = 0;
    /**
     * Holds InputStream.read values, so 0..255, or -1 where the stream ended; each read step
     * replaces it.
     */
    private int[] buffer;
    private Coordinates coordinatesCurr;

    /**
     * Bits of buffer, eight per byte, rebuilt by each read step; after a full frame they hold the
     * three trailing bytes.
     */
    private boolean[] bits;
    private boolean[] rollbits;
    /**
     * Index of the start byte among bytes read in the current call, or -1 before it is found or
     * after a short frame.
     */
    private int startPos = -1;
    private int endPos = -1;
    /**
     * The first end-of-stream failure is logged once and arms logSuccess. So the success message
     * appears at most once, and only after that failure.
     */
    private boolean firstErrorLog = true;
    private boolean logSuccess;

    private boolean debug = false;
    private final String logPrefix;

    public RtcmParser1005(boolean debug, String logPrefix) {
        this.debug = debug;
        this.logPrefix = logPrefix;
    }

    @Override
    public String toString() {
        return toCsv();
    }

    public String toCsv() {
        StringBuilder sbuf = new StringBuilder();
        if(logPrefix != null && logPrefix.length() > 0) {
            sbuf.append(logPrefix).append(" ");
        }
        sbuf.append("RTCM1005 isValid=" + isValid());
        // Position fields are appended only once a 1005 has been decoded.
        if(coordinatesCurr == null) {
            return sbuf.toString();
        }

        sbuf.append("," + "lat=" + coordinatesCurr.getGeodeticLatitude() + "," +
                "lon=" + coordinatesCurr.getGeodeticLongitude() + "," +
                "h=" + coordinatesCurr.getGeodeticHeight());

        return sbuf.toString();
    }


    public boolean isValid() {
        return coordinatesCurr != null && getLat() != null && getLon() != null;
    }

    public Double getLat() {
        if(coordinatesCurr == null) {
            return null;
        }
        return coordinatesCurr.getGeodeticLatitude();
    }

    public Double getLon() {
        if(coordinatesCurr == null) {
            return null;
        }
        return coordinatesCurr.getGeodeticLongitude();
    }

    public Double getH() {
        if(coordinatesCurr == null) {
            return null;
        }
        return coordinatesCurr.getGeodeticHeight();
    }

    /**
     * Reads up to 20 frames while at least 12 bytes remain, returning false at the first frame
     * that cannot be read. It returns true when no frame was attempted, as for fewer than 12
     * bytes.
     */
    public boolean readMessage(byte[] buffer) throws FennetroRtException {
        int i = 0;
        ByteArrayInputStream is = new ByteArrayInputStream(buffer);
        try {
            while (i < 20 && is.available()>=12) {
                //WorkFlow: get header; set buffer accordingly; extract header info and eliminate it;
                // get the rest from buffer and organize message in right order
                if( !readMessage(is, i) ) {
                    return false;
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.RESOURCE_CONFIGURATION, "RTCM parsing failed", e);
        }
        return true;
    }

    public boolean readMessage(InputStream is, int iterIdx) throws IOException {
        return this.readMessage(is, iterIdx, false);
    }

    /**
     * Returns true when a whole frame of any type, with length 5 or more, was consumed, not only
     * when a 1005 was decoded.
     */
    public boolean readMessage(InputStream is, int iterIdx, boolean quietMode) throws IOException {
        this.startPos = -1;
        this.endPos = -1;

        int b = -1;
        do {
            // With the start byte first, startPos becomes 0 and endPos 1; setBits then adds each
            // length read.
            b = is.read();
            if(b == -1) {
                if(firstErrorLog) {
                    firstErrorLog = false;
                    logSuccess = true;
                    log.info(logPrefix + ": RTCM parsing failed while searching for RTCM-1005 sentence (baseStation info), no RTCM_PREAMBLE, got -1 EOF for byteIndex=" + iterIdx +
                        ", this is only logged once. position=" + this.startPos);
                }
                return false;
            }
            endPos = this.startPos + 2;
            startPos++;
        } while( !((byte) b == RtcmBase.RTCM_PREAMBLE)  );

        //buffer data length in bits
        buffer = new int[2];
        buffer[0] = is.read();
        buffer[1] = is.read();

        bits = new boolean[buffer.length * 8];

        rollbits = new boolean[8];
        int e = 0;
        for (int i = 0; i < buffer.length; i++) {
            rollbits = Bits.rollByteToBits(buffer[i]);
            for (boolean bit : rollbits) {
                bits[e] = bit;
                e++;
            }
        }
        // get message length
        messagelength = (int) Bits.bitsToUInt(Bits.subset(bits, 6, 10));
        if (debug) {
            System.out.println();
            System.out.println("Debug message length : " + messagelength);
        }
        // Shorter frames are not read further; the stream is left just after the length header.
        if (messagelength >= 5) {
            setBits(is, messagelength);
            // A -1 in the last slot means the stream ended inside the payload.
            if (buffer[buffer.length - 1] == -1) {
                return false;
            }

            // get message type
            int messageType = (int) Bits.bitsToUInt(Bits.subset(bits, 0, 12));
            if (debug)
                System.out.println("message type : " + messageType);
            // decode
            messagelength = 0;
            Date dt = new Date();
            SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String time_dt = time_format.format(dt);
            if (debug)
                log.info("Received " + messageType + " from " + time_dt);
            //this is the only one we can handle
            if(messageType == 1005 && bits.length >= 152) {
                coordinatesCurr = decode1005(bits);
                coordinatesCurr.computeGeodetic();
                if (debug) {
                    System.out.println("Base station = "
                        + coordinatesCurr.getGeodeticLongitude() + " "
                        +  coordinatesCurr.getGeodeticLatitude() + " "
                        +  coordinatesCurr.getGeodeticHeight() );
                }
            }
            // skip the three trailing CRC bytes
            setBits(is, 3);

            if(logSuccess) {
                logSuccess = false;
                log.info(logPrefix + ": Successfully parsed RTCM-1005 sentence (baseStation info), this is only logged once");
            }

            return true;

        } else {
            //TODO collect bits for next message

            if(!quietMode) {
                log.warning("TODO collect bits for next message");
            }

            startPos = -1;
            return false;
        }
    }
    private void setBits(InputStream is, int len) throws IOException {

        // Reads exactly len values; past end of stream each slot gets -1, which readMessage checks
        // in the last one.
        buffer = new int[len];

        for (int i = 0; i < buffer.length; i++)
            buffer[i] = is.read();

        bits = new boolean[buffer.length * 8];
        int e = 0;
        for (int i = 0; i < buffer.length; i++) {
            rollbits = Bits.rollByteToBits(buffer[i]);
            for (int mm = 0; mm < rollbits.length; mm++) {
                bits[e] = rollbits[mm];
                e++;
            }
        }
        endPos += len;    // indicator for more byte to come
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    /**
     * Fields sit at fixed bit offsets from the payload start: station ID at 12, a 6-bit value at
     * 24, flags at 30..33, and three 38-bit signed values at 34, 74 and 114. Each signed value is
     * scaled by 0.0001, so a raw 12345678 becomes 1234.5678, and only these three build the
     * returned Coordinates.
     */
    private Coordinates decode1005(boolean[] bits) {
        StationaryAntenna stationaryAntenna = new StationaryAntenna();
        stationaryAntenna.setStationID((int) Bits.bitsToUInt(Bits.subset(
            bits, 12, 12)));
        stationaryAntenna.setItrl((int) Bits.bitsToUInt(Bits.subset(bits,
            24, 6)));

        stationaryAntenna.setGpsIndicator((int) Bits.bitsToUInt(Bits.subset(
            bits, 30, 1)));
        stationaryAntenna.setGlonassIndicator((int) Bits.bitsToUInt(Bits
            .subset(bits, 31, 1)));
        stationaryAntenna.setRgalileoIndicator((int) Bits.bitsToUInt(Bits
            .subset(bits, 32, 1)));
        stationaryAntenna.setRstationIndicator((int) Bits.bitsToUInt(Bits
            .subset(bits, 33, 1)));

        stationaryAntenna.setAntennaRefPointX(Bits.bitsTwoComplement(
            Bits.subset(bits, 34, 38)) * 0.0001d);

        stationaryAntenna.setSreceiverOscillator((int) Bits.bitsToUInt(Bits
            .subset(bits, 72, 1)));
        stationaryAntenna.setReserved1((int) Bits.bitsToUInt(Bits.subset(
            bits, 73, 1)));
        stationaryAntenna.setAntennaRefPointY(Bits.bitsTwoComplement(
            Bits.subset(bits, 74, 38)) * 0.0001d);

        stationaryAntenna.setReserved2((int) Bits.bitsToUInt(Bits.subset(
            bits, 112, 2)));
        stationaryAntenna.setAntennaRefPointZ(Bits.bitsTwoComplement(
            Bits.subset(bits, 114, 38)) * 0.0001d);

        return Coordinates.globalXYZInstance(stationaryAntenna.getAntennaRefPointX(), stationaryAntenna.getAntennaRefPointY(), stationaryAntenna.getAntennaRefPointZ());
    }

    public static void main(String[] args) {
        // toBinaryString drops leading zeros, so the value is padded to 8 with spaces turned into
        // zeros; this prints 11010011.
        String bin = String.format("%8s", Integer.toBinaryString(0xD3 & 0xFF)).replace(' ', '0');
        System.out.println(bin);

        byte b = (byte)0xFB;
        String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
        System.out.println("-5: " + s);
        // b is -5, so -b is 5 and prints 00000101, beside 11111011 for b.
        s = String.format("%8s", Integer.toBinaryString(-b & 0xFF)).replace(' ', '0');
        System.out.println(" 5: " + s);
    }
}
