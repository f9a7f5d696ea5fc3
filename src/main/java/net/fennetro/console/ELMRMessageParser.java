/*
 * Parses the ELMR text protocol. onData collects received text, picks out candidates that start at
 * '#', end at ";;" and are exactly 118 characters long, parses each one and hands the result to
 * onConsoleData. parseMessage accepts two sentence kinds. Standard sentences ("#BH-KL" or
 * "#SPDOT", fixed 118 characters) carry time, date, speed and spreading values. Extended sentences
 * ("#BH-KE", 25 tokens) carry time, date and surface temperature. After three erroneous onData
 * calls without a successful parse in between, onData clears its buffer and returns INVALID_DATA.
 */
package net.fennetro.console;

import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELMRMessageParser extends ConsoleDataParserBase {
    private static final String ELMR_START_STANDARD = "#BH-KL";
    private static final String ELMR_START_STANDARD_SPRINGER = "#SPDOT";
    private static final String ELMR_START_EXTENDED = "#BH-KE";

    private static final char ELMR_START = '#';
    private static final String DELIMITER = ";";
    private static final String ELMR_END = DELIMITER + DELIMITER;
    /**
     * Length of a standard sentence including the leading '#' and the closing ";;". It is also the
     * most text onData keeps between calls.
     */
    private static final int ELMR_MSG_LEN = 118;

    private static Logger log = LoggerFactory.getLogger(ELMRMessageParser.class);
    /**
     * Text received but not yet consumed. It is cut to at most ELMR_MSG_LEN characters at the end
     * of each onData call.
     */
    private StringBuilder buffer = new StringBuilder();

    public ELMRMessageParser() {
        super(null, null);
    }

    public ELMRMessageParser(I_SerialComm serialComm, I_ConsoleDataCallback callback) {
        super(serialComm, callback);
    }

    @Override
    public String getProtocol() {
        return "ELMR";
    }

    @Override
    public TelematicsType getTelematicsPoiUniqueId() {
        return TelematicsType.WINTERDIENST;
    }

    /**
     * Parses an ELMR sentence into GpsData, including the speed reported by the console.
     */
    @Override
    public GpsData parseMessage(byte[] elmr, int offset, int len, GpsData gpsData) {
        if (elmr == null) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Received null sentence");
        }
        // Decoded with the platform default charset. trim() removes leading and trailing chars up
        // to ' ', so a trailing CR/LF does not fail the end check.
        String elmrString = new String(elmr, offset, len).trim();

        if (!elmrString.endsWith(ELMR_END)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence expected, but doesn't end with " + ELMR_END);
        }

        // After trimming, every char must be printable ASCII (32 to 126), so embedded control or
        // non-ASCII chars reject the sentence.
        for (int i = 0; i < elmrString.length(); i++) {
            if (!isPrintableChar(elmrString.charAt(i))) {
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unprintable character " + elmrString.charAt(i) + " in sentence");
            }
        }

        if (gpsData == null) {
            gpsData = new GpsData();
        }
        // String.split drops trailing empty strings, so the closing ";;" adds no tokens, while
        // empty fields in the middle remain as "".
        String[] tokenArray = elmrString.split(DELIMITER);

        if (ELMR_START_STANDARD.equals(tokenArray[0]) || ELMR_START_STANDARD_SPRINGER.equals(tokenArray[0])) {
            // Applies to the trimmed text. Extended sentences have no length check here, but
            // onData only passes on 118-character candidates.
            if (elmrString.length() != ELMR_MSG_LEN) {
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence len=" + elmr.length + ", expected: " + ELMR_MSG_LEN);
            }
            return parseStandard(tokenArray, gpsData);
        } else if (ELMR_START_EXTENDED.equals(tokenArray[0])) {
            return parseExtended(tokenArray, gpsData);
        } else {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unexpected wrong sentence start");
        }
    }

    /**
     * Parse V1 (standard, short).
     * Only some of the tokens are relevant for us.
     */
    private GpsData parseStandard(String[] tokens, GpsData data) {
        // At least 21 tokens are required because index 20 is read.
        if (tokens.length < 21) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unexpected standard sentence with " + tokens.length + " instead of 21 tokens");
        }
        String hhmmss = tokens[3];
        String ddmmyy = tokens[4];
        String rearSansState = tokens[20];

        PoiInfo wpi = data.getPoi(true);
        // remember the source for dumps
        wpi.putDirect("wProtocol", getProtocol());

        fillTimestamp(ddmmyy, hhmmss, data);

        // speed in km/h
        // fix decimal separator first
        tokens[5] = tokens[5].replace(',', '.');
        // The comma is replaced first so that a console value such as "12,5" is read as 12.5.
        wpi.putDirect(GpsData.KEY_KMH_CONSOLE, FennetroConstants.toFloat(tokens[5], 2));

        // spreading data
        tokens[7] = tokens[7].replace(',', '.');
        tokens[8] = tokens[8].replace(',', '.');
        // A token 7 value greater than 0 means spreading. Otherwise no spreading keys are written,
        // and any already in data stay unchanged.
        boolean isSpreading = (FennetroConstants.toInteger(tokens[7]) > 0);
        if (isSpreading) {
            float width_m = FennetroConstants.toFloat(tokens[8], 2);
            wpi.putDirect(GpsData.KEY_SPREADING_WIDTH_M, width_m);

            tokens[9] = tokens[9].replace(',', '.');
            tokens[10] = tokens[10].replace(',', '.');
            float dosage_fluid_gsqm = FennetroConstants.toFloat(tokens[9], 2);
            float dosage_solid_gsqm = FennetroConstants.toFloat(tokens[10], 2);

            // Total is fluid plus solid. The stored fluid value is recomputed from the total and
            // the percentage in token 11, not taken from token 9: fluid 10 + solid 20 = 30, and
            // with 25 % the stored fluid dosage is 7.5.
            float dosage_total_gsqm = dosage_fluid_gsqm + dosage_solid_gsqm;
            wpi.putDirect(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, dosage_total_gsqm);

            // Mixed value - bad style!
            tokens[11] = tokens[11].replace(',', '.');
            float percentage_fluid = FennetroConstants.toFloat(tokens[11], 2);
            float dosage_fluid_gsqmValue = dosage_total_gsqm * percentage_fluid / 100.0f;
            wpi.putDirect(GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM, dosage_fluid_gsqmValue);
        }

        return data;
    }

    /**
     * Parse V2 (extended).
     * Only some of the tokens are relevant for us.
     *
     * In case of comma (instead of dot) as decimal separator for surface temp, take the second value
     */
    private GpsData parseExtended(String[] tokens, GpsData data) {
        // Exactly 25 tokens; any other count is rejected.
        if (tokens.length != 25) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unexpected standard sentence with " + tokens.length + " instead of 25 tokens");
        }

        String hhmmss = tokens[1];
        String ddmmyy = tokens[2];

        // speed from console (not evaluated)
        String kmh = tokens[9];

        String temperature_surface_C = tokens[14];
        String temperature2_surface_C = tokens[15];

        PoiInfo wpi = data.getPoi(true);
        // remember the source for dumps
        wpi.putDirect("wProtocol", getProtocol());

        fillTimestamp(ddmmyy, hhmmss, data);

        String streetTemp;
        // If the second temperature field contains a comma it wins: with tokens 14 = "4" and 15 =
        // "3,5", the stored value is 3.5. Otherwise token 14 is used.
        if (temperature2_surface_C.contains(",")) {
            streetTemp = temperature2_surface_C.replace(',', '.');
        } else {
            streetTemp = temperature_surface_C.replace(',', '.');
        }
        float streetTempFloat = FennetroConstants.toFloat(streetTemp, 2);
        wpi.putDirect(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, streetTempFloat);

        return data;
    }

    private void fillTimestamp(String dateStr, String timeStr, GpsData gpsData) {
        PoiInfo wpi = gpsData.getPoi(true);

        // Format hhMM -> hh:MM
        if (timeStr.length() == 4 && timeStr.trim().length() > 0) {
            timeStr = timeStr.substring(0, 2) + ":" + timeStr.substring(2);
            wpi.putDirect("wti", timeStr);
        }

        // Six digits as three pairs, leading blanks replaced by '0', written as "20" + pair3 + "-" + pair2 + "-" + pair1
        if (dateStr.length() == 6 && dateStr.trim().length() > 0) {
            String day = dateStr.substring(0, 2);
            day = day.charAt(0) == ' ' ? "0" + day.substring(1) : day;
            String month = dateStr.substring(2, 4);
            month = month.charAt(0) == ' ' ? "0" + month.substring(1) : month;
            String year = dateStr.substring(4);
            year = year.charAt(0) == ' ' ? "0" + year.substring(1) : year;
            dateStr = "20" + year + "-" + month + "-" + day;
            // "wts" is written only when the date is six chars. It joins the rebuilt date, 'T',
            // the time and ":00" seconds, so time "0930" ends in "T09:30:00".
            String wts = dateStr + "T" + timeStr + ":00";
            wpi.putDirect("wts", wts);
        }
    }

    @Override
    public ProtocolType onData(byte[] buffer, int len, I_SerialAddress sender) {
        // Decoded with the platform default charset and appended after any leftover text from
        // earlier calls.
        this.buffer.append(new String(buffer, 0, len));

        // A non-empty string returned here marks this call as erroneous and is used as the logged
        // reason.
        String why = EN1MessageParser.couldBeEN1(this.buffer);
        boolean exception = why.length() > 0;

        ProtocolType gestureUi = null;
        // Finds the first '#', then the first ";;" at or after it. The length includes both
        // closing chars: start 0 with end 116 gives 118.
        int start = this.buffer.indexOf(ELMR_START + "");
        int end = this.buffer.indexOf(ELMR_END, start);
        int sentenceLength = end - start + ELMR_END.length();

        // More than 118 chars without any '#' also counts as an error for this call.
        if (start == -1 & this.buffer.length() > ELMR_MSG_LEN) {
            exception = true;
        }

        // Only candidates of exactly 118 chars are parsed. Any other length stops the loop, and
        // the text waits for more data or is trimmed.
        while ((start >= 0) && (end >= 0) && (sentenceLength == ELMR_MSG_LEN)) {
            String elmrSentence = this.buffer.substring(start, end + ELMR_END.length());

            try {
                GpsData data = parseMessage(elmrSentence.getBytes(), null);
                if (data != null) {
                    // A successful parse resets the error count, so only errors without a success
                    // in between add up to MAX_PARSE_ERRORS.
                    countParserErrors = 0;
                    data.setTsToCurrentIfMissing(false);
                    log.info(getProtocol() + " Parsing sentence spreadingDosageTotal_gsqm=" + data.get(new PathId("poi.spreadingDosageTotal_gsqm"), "?") + " " + data.getGuid());
                    onConsoleData(this, data);
                }
            } catch (Throwable e) {
                log.warn(getProtocol() + " Error parsing sentence: " + e.getMessage());
                why = e.getMessage();
                exception = true;
            }

            // Drops everything up to and including the current '#', so the next search starts
            // after it.
            this.buffer = new StringBuilder(this.buffer.substring(start + 1));
            start = this.buffer.indexOf(ELMR_START + "");
            end = this.buffer.indexOf(ELMR_END, start);
            sentenceLength = end - start + ELMR_END.length();
        }

        // The count rises at most once per onData call, however many sentences failed in it.
        if (exception) {
            countParserErrors++;
            if (countParserErrors >= MAX_PARSE_ERRORS) {
                // some other sentence that begins with # is probable
                log.info(getProtocol() + " Found " + countParserErrors + " sentence errors, is probably other protocol: " + why);
                countParserErrors = 0;
                this.buffer.setLength(0);
                gestureUi = ProtocolType.INVALID_DATA;
            }
        }

        // Remove leading 'garbage' after max message length is reached
        if (this.buffer.length() > ELMR_MSG_LEN) {
            this.buffer = new StringBuilder(this.buffer.substring(this.buffer.length() - ELMR_MSG_LEN));
        }
        return gestureUi;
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

    private boolean isPrintableChar(char c) {
        return c >= 32 && c < 127;
    }

    @Override
    public int getProtocolTimeoutSecs() {
        // ELMR times out after 20 s without a parsed sentence.
        return 20;
    }

}
