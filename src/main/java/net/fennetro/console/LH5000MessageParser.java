/*
 * Polls an LH5000 spreader controller over a binary dialog protocol. Each update() call checks for
 * a timeout and sends three 4-byte requests: implement state, current dose and work width. Replies
 * arrive through onData, which tries to parse a frame at every buffer offset. A frame is one error
 * byte, a big-endian 2-byte request id, a payload length byte, the payload and a checksum. The
 * implement reply sets isSpreading, which is false at first; width and dose values are stored only
 * while it is true. When the implement reports off, zeros are written for both.
 */
package net.fennetro.console;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.lang3.ArrayUtils;

public class LH5000MessageParser extends ConsoleDataParserBase {

    /* Response telegram flags */
    private static final byte LH5K_ERROR_OK = 0x00;              /* OK                    */
    private static final byte LH5K_ERROR_COMPORT = 0x40;         /* Communication Error   */
    private static final byte LH5K_ERROR_CHECKSUM = 0x20;        /* Checksum error        */
    private static final byte LH5K_ERROR_IDENTIFIER = (byte) 0x80;       /* Identifier unknown    */
    private static final byte LH5K_ERROR_DATA = 0x12;            /* Data incorrect        */
    private static final byte LH5K_ERROR_IMPLEMENT = 0x11;       /* Implement not running */
    private static final byte LH5K_ERROR_GENERAL = 0x10;         /* General fault         */
    private static final byte LH5K_ERROR_DATA_LENGTH = 0x02;     /* Length incorrect      */

    /* LH5000 request IDs */
    private static final short LH5K_GET_WORK_WIDTH = 0x011e;     /* 286 */
    private static final short LH5K_GET_CURR_DOSE = 0x011f;      /* 287 */
    private static final short LH5K_GET_TRIP_HA = 0x0120;        /* 288 */
    private static final short LH5K_GET_IMPLEMENT = 0x0121;      /* 289 */
    private static final short LH5K_GET_TRIP_TIME = 0x0122;      /* 290 */

    private static final int LH5K_TIMEOUT_SEC = 6;

    /**
     * max. payload length in bytes
     */
    private static final int LH5K_MAX_PAYLOAD_LENGTH = 8;

    /**
     * Number of trailing bytes kept in the buffer when no later frame was parsed.
     */
    private static final int LH5K_MAX_LENGTH = 8;

    private static final int LH5K_MIN_LENGTH = 1;

    private static final int LH5K_REQUEST_MILLIS = 1000;

    /**
     * Bytes received but not yet discarded. They are trimmed at the end of each onData call.
     */
    private byte[] buffer = new byte[0];
    /**
     * Spreading state from the last implement reply. It persists across calls and gates the width
     * and dose values.
     */
    private boolean isSpreading;

    public LH5000MessageParser() {
        super(null, null);
    }

    protected LH5000MessageParser(I_SerialComm serialComm, I_ConsoleDataCallback callback) {
        super(serialComm, callback);
    }

    @Override
    public String getProtocol() {
        return "LH5000";
    }

    @Override
    public TelematicsType getTelematicsPoiUniqueId() {
        return TelematicsType.WINTERDIENST;
    }

    @Override
    public GpsData parseMessage(byte[] protocolMessage, int offset, int len, GpsData initialData) {
        // Rejects a null array or fewer than LH5K_MIN_LENGTH bytes after offset.
        if ((protocolMessage == null) || (protocolMessage.length - offset < LH5K_MIN_LENGTH)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Expected LH5K message, received nothing");
        }

        if (protocolMessage.length < offset + len) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Data too short for offset + len");
        }

        // The byte at offset + 3 is the payload length, read unsigned. More than 8 rejects the
        // frame.
        int dataLength = protocolMessage[offset + 3] & 0xFF;
        if (dataLength > LH5K_MAX_PAYLOAD_LENGTH) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Unexpected large data length " + dataLength);
        }

        // The checksum follows the 4 header bytes and the payload: with dataLength 2 at offset 0
        // it sits at index 6, so len must be at least 7.
        int checksumOffset = offset + 4 + dataLength;
        if (checksumOffset >= offset + len) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Data too short to contain checksum at index " + checksumOffset);
        }

        // validate checksum
        byte expectedCrc = protocolMessage[checksumOffset];
        // Computed over the header and payload, from offset up to the byte before the checksum.
        byte actualCrc = computeChecksum(protocolMessage, offset, checksumOffset - offset);

        if (actualCrc != expectedCrc) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION, "Invalid CRC checksum");
        }

        // wrap() sets the position to offset, so the relative reads below start at the frame's
        // error byte.
        ByteBuffer bb = ByteBuffer.wrap(protocolMessage, offset, len);
        bb.order(ByteOrder.BIG_ENDIAN);

        byte errCode = bb.get();
        if (errCode != LH5K_ERROR_OK) {
            throw new FennetroRtException(ErrorCode.WANDLER, "LH5000 error: " + errCode);
        }

        // Read big-endian: bytes 01 21 give 0x0121, the implement request.
        short requestId = bb.getShort();
        // skip the payload length byte
        bb.get();

        Map<String, GpsDataAttribValue> gpsAttribs = new HashMap<>();

        switch (requestId) {
            case LH5K_GET_IMPLEMENT:
                if (dataLength != 1) {
                    throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "LH5K_GET_IMPLEMENT: unexpected payload length");
                }

                // A payload of 1 means the implement is running; any other value clears the state.
                isSpreading = (bb.get() & 0xFF) == 1;

                // If the spreader is removed provide an update of the spread data.
                if (!isSpreading) {
                    // Zeros are written so that consumers see that spreading has stopped.
                    gpsAttribs.put(GpsData.KEY_SPREADING_WIDTH_M, new GpsDataTrivialValue(0));
                    gpsAttribs.put(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, new GpsDataTrivialValue(0));
                }
                break;
            case LH5K_GET_WORK_WIDTH:
                if (dataLength != 2) {
                    throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "LH5K_GET_WORK_WIDTH: unexpected payload length");
                }
                // Unsigned 16-bit centimetres: 0x0258 = 600 becomes 6.0 m.
                int value = bb.getShort() & 0xFFFF;
                if (isSpreading) {
                    gpsAttribs.put(GpsData.KEY_SPREADING_WIDTH_M, new GpsDataTrivialValue(((double) value) / 100.0)); // cm to metres
                }
                break;
            case LH5K_GET_CURR_DOSE:
                if (dataLength != 4) {
                    throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "LH5K_GET_CURR_DOSE: unexpected payload length");
                }
                // Unsigned 32-bit value divided by 10000: 250000 becomes 25.0.
                long ivalue = bb.getInt() & 0xFFFFFFFFL;
                if (isSpreading) {
                    gpsAttribs.put(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, new GpsDataTrivialValue(((double) ivalue) / 10000d));
                }
                break;
            default:
                // Any other request id is rejected, including trip area and trip time.
                throw new FennetroRtException(ErrorCode.WANDLER, "Data looks like valid LH5K message, but was unable to interpret");
        }

        // Values are collected before initialData is touched, so a rejected frame leaves the
        // caller's data unchanged.
        if (initialData == null) {
            initialData = new GpsData();
        }

        PoiInfo wpi = initialData.getPoi(true);
        wpi.putDirect("wProtocol", "LH5000");
        // write gpsData
        for (Map.Entry<String, GpsDataAttribValue> entry : gpsAttribs.entrySet()) {
            wpi.putDirect(entry.getKey(), entry.getValue());
        }

        return initialData;
    }


    /**
     * Sum of the unsigned bytes modulo 256: bytes 21 01 00 give 0x22.
     */
    public static byte computeChecksum(byte[] tlg, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc += tlg[i] & 0xFF;
        }
        return (byte) (crc & 0xFF);
    }


    @Override
    public ProtocolType onData(byte[] buffer, int len, I_SerialAddress sender) {
        this.buffer = ArrayUtils.addAll(this.buffer, ArrayUtils.subarray(buffer, 0, len));

        int lastParsedEnd = -1;
        // Frames have no start marker, so every offset is tried. An exception means no valid frame
        // starts at i.
        for (int i = 0; i < this.buffer.length; i++) {
            try {
                GpsData gpsData = parseMessage(this.buffer, i, this.buffer.length - i, null);
                if (gpsData != null) {
                    try {
                        onConsoleData(this, gpsData);
                    } catch (Throwable e) {
                        // should not happen, but do not interrupt response loop
                    }
                    // Holds the start index of the last frame parsed in this call.
                    lastParsedEnd = i;

                }
            } catch (Throwable e) {
                // probably not a valid msg, continue trying
                continue;
            }
        }

        // Either remove earlier parsed data or remove older data (keep 8 bytes)
        int keepStart = this.buffer.length - LH5K_MAX_LENGTH;
        if (lastParsedEnd > keepStart) {
            keepStart = lastParsedEnd + 1;
        }
        // keepStart of 0 or less means the buffer holds at most 8 bytes, and it is kept whole.
        if ((keepStart > 0) && (keepStart < this.buffer.length)) {
            this.buffer = ArrayUtils.subarray(this.buffer, keepStart, this.buffer.length);
        }

        // Returns null on every call, so this parser never reports a protocol type.
        return null;
    }

    @Override
    public void onConnectLowLevel() {

    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void update() {
        // Timeout handling runs before the new requests are sent.
        super.update();

        // request implement state, current dosage and work width
        writeRequest(LH5K_GET_IMPLEMENT);
        writeRequest(LH5K_GET_CURR_DOSE);
        writeRequest(LH5K_GET_WORK_WIDTH);
    }

    private void writeRequest(short command) {
        // Request frame: id little-endian, length 0, checksum. 0x0121 is sent as 21 01 00 22.
        ByteBuffer req = ByteBuffer.allocate(4);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.putShort(command);
        req.put((byte) 0);

        req.put(computeChecksum(req.array(), 0, 3));
        serialComm.writeAndFlush(null, req.array());
    }


    @Override
    public int getProtocolTimeoutSecs() {
        return LH5K_TIMEOUT_SEC;
    }

    @Override
    public boolean isDialogProtocol() {
        // Data arrives only as replies, so update() must be called regularly to send the requests.
        return true;
    }
}
