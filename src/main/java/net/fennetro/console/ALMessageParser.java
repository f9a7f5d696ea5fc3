/*
 * Turns raw serial bytes into GpsData records for the AL console sentence format. onData collects
 * incoming bytes, finds each 'I' start byte and waits until the length byte says the sentence is
 * complete, then hands a copy to parseMessage. parseMessage checks the start byte, the length and
 * the checksum. parseHeader then stores the time, and parsePayload splits the rest into id/value
 * fields using fieldLenMap and maps the known fields onto POI values. Each parsed record goes to
 * onConsoleData, and repeated failures across onData calls make it return INVALID_DATA.
 */
package net.fennetro.console;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for AL console sentences.
 * <p>
 * A sentence starts with 'I', followed by its total length and the time (hours, minutes, seconds).
 * After the header of {@link #AL_HEADER_LEN} bytes the payload follows as a sequence of field id and value,
 * the length of each value is taken from {@code fieldLenMap}.
 * The sum of all bytes of the sentence modulo 256 must be 0.
 */
public class ALMessageParser extends ConsoleDataParserBase {
    public static final byte AL_STARTCHAR = 'I';
    public static final byte AL_COLON = ':';
    /**
     * Shortest accepted sentence (9 bytes); onData also needs more than this many bytes after a
     * start byte before it reads the length byte.
     */
    private static final int AL_MIN_LENGTH = 3 + 6;
    /**
     * The payload starts this many bytes (8) after the start byte: start byte, length, three time
     * bytes, and further bytes of which only the one at index 7 is read.
     */
    private static final int AL_HEADER_LEN = 3 + 5;
    /**
     * Cap on buffered bytes; also the limit past which a buffer with no start byte counts as an
     * error.
     */
    private static final int AL_MAX_LENGTH = 265;
    private static final int AL_CODE_VARIABLE_COUNTER_VALUES = 0x55;
    private static Logger log = LoggerFactory.getLogger(ALMessageParser.class);
    /**
     * Value length in bytes per field id. An id that is missing here, or mapped to 0, ends payload
     * parsing. Id 0x55 is not listed because its length is worked out per value.
     */
    private static final Map<Integer, Integer> fieldLenMap = new HashMap<Integer, Integer>();
    /**
     * Bytes received so far that are not yet parsed or dropped; onData replaces it after each
     * sentence.
     */
    private ArrayList<Byte> buffer = new ArrayList<Byte>();

    static {
        fieldLenMap.put(0x00, 4);  // Date: day, month, year
        fieldLenMap.put(0x01, 2);  // Total quantity
        fieldLenMap.put(0x02, 3);
        fieldLenMap.put(0x03, 1);
        fieldLenMap.put(0x04, 10); // Serial number
        fieldLenMap.put(0x05, 2);
        fieldLenMap.put(0x06, 4);
        fieldLenMap.put(0x07, 3);
        fieldLenMap.put(0x08, 3);
        fieldLenMap.put(0x09, 2);
        fieldLenMap.put(0x0A, 2);
        fieldLenMap.put(0x20, 15);
        fieldLenMap.put(0x21, 1);
        fieldLenMap.put(0x22, 2);  // Spreading width left, right
        fieldLenMap.put(0x23, 1);  // Spreading width
        fieldLenMap.put(0x24, 2);
        fieldLenMap.put(0x25, 1);
        fieldLenMap.put(0x26, 1);
        fieldLenMap.put(0x27, 1);
        fieldLenMap.put(0x28, 1);  // Liquid rate in percent
        fieldLenMap.put(0x40, 1);
        fieldLenMap.put(0x41, 1);
        fieldLenMap.put(0x42, 1);
        fieldLenMap.put(0x43, 1);
        fieldLenMap.put(0x44, 1);
        fieldLenMap.put(0x45, 1);
        fieldLenMap.put(0x46, 1);
        fieldLenMap.put(0x47, 1);
        fieldLenMap.put(0x48, 1);
        fieldLenMap.put(0x4A, 1);
        fieldLenMap.put(0x4B, 1);
        fieldLenMap.put(0x4C, 1);  // Street surface state
        fieldLenMap.put(0x4D, 2);  // Street temperature x 10
        fieldLenMap.put(0x4E, 1);
        fieldLenMap.put(0x4F, 16);
        // A length of 0 makes parsePayload stop at this id, so no later field in the same sentence
        // is read.
        fieldLenMap.put(0x50, 0);  // length not known, parsing stops here
        fieldLenMap.put(0x51, 2);
        fieldLenMap.put(0x52, 2);
    }

    /**
     * Builds a parser with no serial link and no callback.
     */
    public ALMessageParser() {
        super(null, null);
    }

    public ALMessageParser(I_SerialComm serialComm, I_ConsoleDataCallback consoleParserBase) {
        super(serialComm, consoleParserBase);
    }

    @Override
    public String getProtocol() {
        return "AL";
    }

    @Override
    public TelematicsType getTelematicsPoiUniqueId() {
        return TelematicsType.WINTERDIENST;
    }

    /**
     * Validates and parses one complete sentence held in data[offset, offset + len). Fills o if
     * given, otherwise a new GpsData. Every failure surfaces as a FennetroRtException with
     * INTERNAL_ILLEGALARGUMENT.
     */
    @Override
    public GpsData parseMessage(byte[] data, int offset, final int len, GpsData o) {
        // The checks run in order and each throws before any GpsData is touched. Example: with len
        // 20, byte 1 must be 20 and the sum of all 20 bytes must be a multiple of 256.
        if (data == null || data.length < 2) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence expected, received nothing");
        }
        if (data.length < offset + len) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence too short for offset + len");
        }
        if (data[offset] != AL_STARTCHAR) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " wrong sentence STARTCHAR " + data[offset] + ", should be: " + AL_STARTCHAR);
        }
        if (len < AL_MIN_LENGTH) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence too short");
        }
        // The length byte is read unsigned, so values 128 to 255 stay positive.
        final int sentenceLen = data[offset + 1] & 0xff;
        if (sentenceLen != len) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " invalid sentence length. Expected=" + sentenceLen + ", got: " + len);
        }
        if (!verifyChecksum(data, offset, len)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " invalid sentence, wrong checksum");
        }
        // The header must be parsed before the payload, because the date field builds its
        // timestamp from the "wti" time that parseHeader stores.
        try {
            if (o == null) {
                o = new GpsData();
            }
            o.put(PathId.POI("wProtocol"), getProtocol());
            parseHeader(data, offset, o);

            final int payloadOffset = offset + AL_HEADER_LEN;
            final int payloadLen = sentenceLen - AL_HEADER_LEN;
            parsePayload(data, payloadOffset, payloadLen, o);
        } catch (FennetroRtException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " failed to parse sentence", ex);
        }

        return o;
    }

    /**
     * Adds all bytes as unsigned values and keeps the low 8 bits. Example: bytes summing to 512
     * give 0 and pass, while a sum of 513 gives 1 and fails.
     */
    private boolean verifyChecksum(final byte[] data, final int offset, int len) {
        int sum2 = 0;
        for (int i = offset; i < offset + len; ++i) {
            sum2 = sum2 + (data[i] & 0xff);
        }
        sum2 = sum2 & 0xff;
        return sum2 == 0;
    }

    private GpsData parseHeader(final byte[] data, final int offset, GpsData o) {
        if (o == null) {
            o = new GpsData();
        }
        final int len = data[offset + 1] & 0xff;
        if (len != data.length) {
            log.warn("AL unexpected data.length=" + data.length + ", expected=" + len);
        }
        // The three time bytes are signed and are printed with %02d, so a byte value 7 becomes
        // "07" and the result reads like "07:05:09".
        final String time = String.format("%02d", data[offset + 2]) + ":" + String.format("%02d", data[offset + 3]) + ":" + String.format("%02d", data[offset + 4]);
        o.put(PathId.POI("wti"), time);

        final int msgType = data[offset + 7];// not evaluated
        return o;
    }

    private String toString(List<ByteBuffer> val) {
        // The relative get calls below read each ByteBuffer from its position and move that
        // position forward, so each field buffer is read only once here.
        StringBuilder builder = new StringBuilder(val.size() + 10);
        for (ByteBuffer b : val) {
            for (int i = b.position(); i < b.limit(); i++) {
                builder.append((char) b.get(i));
            }
        }
        return builder.toString();
    }

    private String toString(ByteBuffer v) {
        StringBuilder builder = new StringBuilder(20);
        final byte[] bytes = v.array();
        for (byte aByte : bytes) {
            builder.append((char) aByte);
        }
        return builder.toString();
    }


    /**
     * Fields are collected first into a map from id to every value seen for that id, and then
     * interpreted. The values are ByteBuffers that wrap the sentence array, so nothing is copied.
     * For most ids only the first value is used; every 0x55 value is used.
     */
    private GpsData parsePayload(final byte[] data, final int offset, final int len, GpsData o) {
        if (o == null) o = new GpsData();
        PoiInfo poi = o.getPoi(true);
        Map<Integer, List<ByteBuffer>> map = new HashMap<Integer, List<ByteBuffer>>();

        int pos = offset;
        // The loop stops one byte before the end, so the last byte of the sentence is never read
        // as a field id.
        while (pos < offset + len - 1) {
            final int id = data[pos++] & 0xff;
            Integer valueLen = fieldLenMap.get(id);

            // Counter values have a variable length:
            //   - Byte 0: Counter index
            //   - Byte 1: Channel, only present for index 0 and 1
            //   - following 3 bytes: 24-bit number of value (MSB first)
            if (id == AL_CODE_VARIABLE_COUNTER_VALUES) {
                // Peeks at the counter index without moving pos, because the index byte is part of
                // the value itself.
                final int valueIndex = data[pos];
                if (valueIndex == 0 || valueIndex == 1) {
                    valueLen = 6;
                } else {
                    valueLen = 5;
                }
            }

            if (valueLen == null || valueLen == 0) {
                log.warn(getProtocol() + " unknown field length for field code " + id + ". Ignoring further values");
                break;
            }
            if (!map.containsKey(id)) {
                map.put(id, new ArrayList<ByteBuffer>());
            }
            // The buffer's position starts at pos and its limit is pos + valueLen, so relative
            // reads stay inside this field's bytes.
            map.get(id).add(ByteBuffer.wrap(data, pos, valueLen));
            pos += valueLen;
        }

        if (map.containsKey(0x00)) {
            final ByteBuffer dateRaw = map.get(0x00).get(0);
            final int day = (int) dateRaw.get() & 0xFF;
            final int mo = (int) dateRaw.get() & 0xFF;
            // getShort uses the ByteBuffer default of big-endian, so the two year bytes are read
            // MSB first.
            final short year = dateRaw.getShort();
            // Month and day are padded by hand to two digits, e.g. day 5 and month 9 give
            // "-09-05", and the time stored by parseHeader is added after "T".
            final String ts = year + "-" + ((mo < 10) ? "0" + mo : mo) + "-" + ((day < 10) ? "0" + day : day) + "T" + o.getInfo("wti", "");
            o.put(PathId.STD("ts"), new GpsDataTrivialValue(ts));
        }

        if (map.containsKey(0x04)) {
            // Joins every 0x04 value, byte by byte as chars, reading by absolute index so buffer
            // positions do not change.
            final String serial = toString(map.get(0x04));
            poi.putDirect("serial", new GpsDataTrivialValue(serial));
        }

        if (map.containsKey(0x01)) {
            // The signed short is in tenths, e.g. a raw value of 125 gives 12.5.
            final short totalQuantity = map.get(0x01).get(0).getShort();
            poi.putDirect(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, new GpsDataTrivialValue(((double) totalQuantity) / 10));
        }
        if (map.containsKey(0x22)) {
            final ByteBuffer buffer = map.get(0x22).get(0);
            // The first byte is the left width and the second is added to it for the total, in
            // tenths. Example: 35 and 40 give sprWiLe_m 3.5 and a width of 7.5.
            final int widthLeft = (int) buffer.get() & 0xFF;
            final int width = (int) buffer.get() & 0xFF;
            poi.putDirect("sprWiLe_m", new GpsDataTrivialValue(((double) widthLeft) / 10));
            poi.putDirect(GpsData.KEY_SPREADING_WIDTH_M, new GpsDataTrivialValue(((double) (width + widthLeft)) / 10));
        } else if (map.containsKey(0x23)) {
            final int width = (int) map.get(0x23).get(0).get() & 0xFF;
            poi.putDirect(GpsData.KEY_SPREADING_WIDTH_M, new GpsDataTrivialValue(((double) width) / 10));
        }
        if (map.containsKey(0x28)) {
            final int liquidRate = (int) map.get(0x28).get(0).get() & 0xFF;
            // The liquid share is a percentage of the total dosage set above (0 if that is
            // absent). Example: total 12.5 and rate 30 give 3.75. This step must stay after the
            // 0x01 block.
            poi.putDirect(GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM, new GpsDataTrivialValue(o.getInfo(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, 0d) * liquidRate / 100));
        }
        if (map.containsKey(0x4B)) {
            map.get(0x4B).get(0).get();
        }
        if (map.containsKey(0x4C)) {
            final byte surfaceState = map.get(0x4C).get(0).get();
            // The byte is signed, so values above 127 become negative ints.
            poi.putDirect("streetSurfaceState", new GpsDataTrivialValue((int) surfaceState));
        }
        if (map.containsKey(0x4D)) {
            // A signed short in tenths of a degree, e.g. a raw value of -25 gives -2.5.
            final double temperature = map.get(0x4D).get(0).getShort() / 10d;
            poi.putDirect(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, new GpsDataTrivialValue(temperature));
        }

        if (map.containsKey(AL_CODE_VARIABLE_COUNTER_VALUES)) {
            final List<ByteBuffer> list = map.get(AL_CODE_VARIABLE_COUNTER_VALUES);
            if (list != null) {
                for (ByteBuffer counterBuffer : list) {
                    // A negative index byte matches none of the cases below, and its value is read
                    // but not stored.
                    int index = counterBuffer.get();
                    if (index == 0 || index == 1){
                        counterBuffer.get(); // skip channel
                    }
                    // Builds an unsigned 24-bit number MSB first, e.g. bytes 0x01 0x02 0x03 give
                    // 66051.
                    final int value = (counterBuffer.get() & 0xFF) << 16 | (counterBuffer.get() & 0xFF) << 8 | (counterBuffer.get() & 0xFF);
                    // Only indexes 1, 3 and 4 are stored; other indexes are read and dropped.
                    if (index == 1) {
                        poi.putDirect(GpsData.KEY_DAYLIQ_LITER, new GpsDataTrivialValue(value));
                    } else if (index == 3) {
                        poi.putDirect(GpsData.KEY_DAYDRIVEM, new GpsDataTrivialValue(value));
                    } else if (index == 4) {
                        poi.putDirect(GpsData.KEY_DAYSPREADM, new GpsDataTrivialValue(value));
                    }
                }
            }
        }
        return o;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onConnectLowLevel() {
    }

    @Override
    public ProtocolType onData(byte[] data, int len, I_SerialAddress serialComm) {
        // Appends only the first len bytes of data; the EN1 check result is kept as the error text
        // used if this protocol is given up.
        for (int i = 0; i < len; i++) buffer.add(data[i]);
        String msgErr = EN1MessageParser.couldBeEN1(buffer);

        boolean error = false;
        int idx = buffer.indexOf(AL_STARTCHAR);

        // With no start byte anywhere and more than 265 bytes buffered, the call counts as an
        // error.
        if (idx == -1 && buffer.size() > AL_MAX_LENGTH) {
            error = true;
            msgErr = " Buffer > " + AL_MAX_LENGTH;
        }
        // Needs more than AL_MIN_LENGTH bytes after the start byte, so the length byte at idx + 1
        // always exists.
        while (idx >= 0 && idx < buffer.size() - AL_MIN_LENGTH) {
            final int sentenceLen = buffer.get(idx + 1) & 0xff;

            final int endIdx = idx + sentenceLen;
            // The sentence is not complete yet. The loop breaks with the buffer left as it is, so
            // the next onData call tries again from the same start byte.
            if (endIdx > buffer.size()) break; // wait for more data

            // By default only the start byte is dropped, so after a failed parse the search
            // resumes at the next 'I', which may lie inside the bad sentence. A successful parse
            // drops the whole sentence.
            int removeTo = idx + 1;
            try {
                GpsData pos = parseMessage(toByteArray(buffer.subList(idx, endIdx)), null);
                removeTo = endIdx;
                if (pos != null) {
                    // A good sentence resets the count of failing calls, so only three calls in a
                    // row that contain errors give up the protocol.
                    countParserErrors = 0;
                    pos.setTsToCurrentIfMissing(false);
                    log.info(getProtocol() + " Parsing sentence spreadingDosageTotal_gsqm=" + pos.get(new PathId("poi.spreadingDosageTotal_gsqm"), "?") + " " + pos.getGuid());
                    onConsoleData(this, pos);
                }
            } catch (Throwable t) {
                log.warn(getProtocol() + " Error parsing sentence: " + t.getMessage());
                msgErr = t.getMessage();
                error = true;
            }
            // remove data
            buffer = new ArrayList<Byte>(buffer.subList(removeTo, buffer.size()));
            idx = buffer.indexOf(AL_STARTCHAR);
        }
        if (error) {
            // Counts at most one error per onData call, however many sentences failed in it.
            ++countParserErrors;
            if (countParserErrors >= 3) {
                log.info(getProtocol() + " Found " + countParserErrors + " sentence errors, is probably other protocol." + msgErr);
                buffer.clear();
                countParserErrors = 0;
                // The buffer and the counter are reset before this result is returned.
                return ProtocolType.INVALID_DATA;
            }
        }
        // keep only the most recent bytes
        if (buffer.size() > AL_MAX_LENGTH) {
            List<Byte> lastBytes = buffer.subList(buffer.size() - AL_MAX_LENGTH, buffer.size() - 1);
            buffer = new ArrayList<Byte>(lastBytes);
        }
        // null means neither success nor failure has been decided for this call.
        return null;
    }

    @Override
    public int getProtocolTimeoutSecs() {
        // 130 seconds.
        return 60 + 10 + 60;
    }

}
