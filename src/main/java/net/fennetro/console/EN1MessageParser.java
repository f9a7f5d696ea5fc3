package net.fennetro.console;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates data which is received from a telematics module in EN1 format.
 */
public class EN1MessageParser extends ConsoleDataParserBase
{
    private static final int EN1_MAX_LENGTH = 512;
    private static final int EN1_MIN_LENGTH = 10;
    private static final char EN1_ENDCHAR = (char)4;

    public static final char EN1_STARTCHAR = (char)0x01;

    public static final byte CODE_NODATA_NETWAKE = 0;
    public static final byte CODE_TIMESYNC = '0';
    
    /** Weather data, carries the road temperature */
    public static final byte CODE_WEATHER = '5';
    
    public static final byte CODE_SALT = '8';
    
    /** 0x36=54 */
    public static final byte CODE_PLOUGH = '6';
    
    /** Fräse (milling), not evaluated */
    public static final byte CODE_FRAESE = '9';

    /** Sent to the console when a frame could not be parsed. */
    public static final byte EN1_NAK_BYTE = 21;
    
    /** Sent to the console after a frame was handled successfully. */ 
    public static final byte EN1_ACK_BYTE = 6;
    
    public static final char[] EN1_STARTCHARS_TIMESYNC = { EN1_STARTCHAR, (char) CODE_TIMESYNC };
    
    /** Startup sentence of a VPAD-2FM unit, it is answered with an ACK when detected. */
    public static final byte[] VPAD_2FM_TIMESYNC_STRANGE = {1, 48, 59, 32, 32, 32, 32, 48, 32, 32, 32, 49, 48, 59, 49, 54};

    private static final int UINT16_INVALID_VALUE = 0xFFFF;

    private static Logger log = LoggerFactory.getLogger(EN1MessageParser.class);

    private boolean enableCrcCheck = true;
    private List<Byte> buffer = new ArrayList<>();
    
    public EN1MessageParser() {
        super(null, null);
    }

    public EN1MessageParser(I_SerialComm serialComm, I_ConsoleDataCallback callback){
        super(serialComm, callback);
    }
    
    public static String toCodeStr(byte typ) {
        String ret = (typ == 0x30) ? "CODE_TIMESYNC" : 
            (typ == 0x38) ? "CODE_SALT" : 
                (typ == 0x36) ? "CODE_PLOUGH" : 
                    (typ == 0x39) ? "CODE_FRAESE" : 
                        (typ == 0x35) ? "CODE_WEATHER" : 
                            (typ == 0) ? "CODE_NODATA_NETWAKE" : 
                                "CODE";
        ret += "=";
        ret += (char)typ;
        return ret;
    }
    
    @Override
    public String getProtocol() {
        return "EN1";
    }
    
    public boolean isEnableCrcCheck() {
        return enableCrcCheck;
    }

    public void setEnableCrcCheck(boolean enableCrcCheck) {
        this.enableCrcCheck = enableCrcCheck;
    }

    @Override
    public TelematicsType getTelematicsPoiUniqueId() {
        return TelematicsType.WINTERDIENST;
    }
    
    @Override
    public int getProtocolTimeoutSecs() {
        return 122;
    }

    @Override
    public GpsData parseMessage(byte message[], int offset, int length, GpsData gd) {
       if (message == null || message.length - offset < EN1_MIN_LENGTH) {
           throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Expected sentence, received nothing");
       }
       
       if (message.length < offset + length) {
           throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence data too short for offset + len");
       }
       
       if (message[offset] != EN1_STARTCHAR) {
           throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unexpected sentence start char " + message[0]);
       }
       
       if (message[offset + length - 1] != (byte)EN1_ENDCHAR) {
           throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " Unexpected end char " + message[offset + length - 1]);
       }
       
       byte[] crLf = new byte[] { (byte)'\r' , (byte)'\n' };
       
       int endNameAndDataIndex = indexOf(message, crLf, offset);
       if (isEnableCrcCheck()) {
           if (endNameAndDataIndex < 0) {
               throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, getProtocol() + " sentence too short, no newline found");
           }
           
           boolean crcOk = false;
           
           try {
               // the CRC follows the CR LF as 4 hex digits
               crcOk = computeCrc16(message, 1, endNameAndDataIndex + 1) == Integer.parseInt(new String(message, endNameAndDataIndex + 2, 4), 16);
           } catch (Throwable ignore) {
               crcOk = false;
           }

           if (!crcOk) {
               log.warn("EN1 crc error DEC: " + toUglyStringDump(message));
               log.warn("EN1 crc error HEX: " + FennetroConstants.toHex(message, ", ", true, "EN1"));
               throw new FennetroRtException(ErrorCode.COMMUNICATION, getProtocol() + " Invalid sentence CRC checksum");
           }
       }

       GpsData result = parsePayload(message, offset + 1, endNameAndDataIndex - 1, gd);
       result.put(PathId.POI("wProtocol"), getProtocol());
       return result;
    }
    
    private int indexOf(byte[] fullArray, byte subArray[], int startIndex) {
        int startOffset = startIndex;
        
        while (startOffset < fullArray.length) {
            int i = 0;
            while (i < subArray.length) {
                if (fullArray[startOffset + i] != subArray[i]) {
                    break;
                }
                
                i++;
            }

            if (i == subArray.length) {
                return startOffset;
            }
            
            startOffset++;
        }
        
        return -1;
    }
    
    private int indexOf(List<Byte> byteList, byte search, int offset) {
        int offs = offset;
        if (offs < 0) {
            offs = 0;
        }
        
        while (offs < byteList.size()) {
            if (byteList.get(offs) == search) {
                return offs;
            }
            
            offs++;
        }
        
        return -1;
    }
    
    private GpsData parsePayload(byte[] payload, int offset, int endIndex, GpsData gd) {
        String[] lines = new String(payload, offset, endIndex - offset + 1).split(";");
        
        if (gd == null) {
            gd = new GpsData(); // 1st call without previous data
            gd.setCurrentTimestamp(false);
        }
        
        PoiInfo poiInfo = gd.getPoi(true);
        String manufId = toString(lines, 1, "");
        poiInfo.putDirect("manufId", new GpsDataTrivialValue(manufId));
        String equipId = toString(lines, 2, "");
        poiInfo.putDirect("equipId", new GpsDataTrivialValue(equipId));
        
        boolean isVpad = equipId.contains("VPAD");
        byte code = (lines[0].length() > 0) ? (byte)lines[0].charAt(0) : 0;
        int tRoad;
        
        switch (code) {
        case 0x38: // "8" spreading data
            parseSpreadingData(lines, gd);
            break;
            
        case 0x35: // "5" weather data
            if (lines.length > 14) {
                tRoad = FennetroConstants.toInteger(lines[13], 0xFF, false);
                if (tRoad != 0xFF) {
                    // only VPAD units send the road temperature without the offset of 40
                    if (!isVpad) {
                        tRoad -= 40;
                    }
                    
                    log.info(getProtocol() + " code=" + toCodeStr(code) + " roadTemp=" + tRoad);
                    poiInfo.putDirect(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, new GpsDataTrivialValue(Integer.valueOf(tRoad)));
                }
            }
            else {
                log.warn(getProtocol() + " code=" + toCodeStr(code) + " invalid: " + FennetroConstants.toHex(payload, ", ", true, "EN1"));
            }
            break;
            
        case 0x36: // 0x36=54 "6" plough data
            parsePloughData(lines, gd);
            break;
            
        case 0x39: // 0x39=57 "9" milling
            log.warn("EN1 code=" + toCodeStr(code) + " not implemented, todo");
            break;
            
        default:
            log.info("EN1 code=" + toCodeStr(code) + " not implemented");
            break;
        }
        
        return gd;
    }
    
    public GpsData parsePloughData(String[] lines, GpsData gd) {
        if (gd == null) {
            gd = new GpsData(); // 1st call without previous data
            gd.setCurrentTimestamp(false);
        }
        
        int useData = FennetroConstants.toInteger(lines[7], 0, false);
        int wandlerIdx = FennetroConstants.toInteger(lines[8], 0, false); // index of the plough transducer
        int wpVal = FennetroConstants.toInteger(lines[9], 0, false); // transducer position
        
        if (wandlerIdx > 1 && useData == 0) {
            // keep values as they are
            return gd;
        }
        
        String pattern = "";
        if (wandlerIdx != 1) {
            pattern = "" + wandlerIdx;
        }
        gd.put(PathId.POI(GpsDataKeysTelematicWd.KEY_PLOUGH + pattern), useData > 0);
        gd.put(PathId.POI(GpsDataKeysTelematicWd.KEY_PLOUGHING + pattern), wpVal > 0);
        
        return gd;
    }
    
    public GpsData parseSpreadingData(String[] lines, GpsData gd) {
        if (gd == null) {
            gd = new GpsData("$FENNETRO"); // 1st call without previous data
            gd.setCurrentTimestamp(false);
        }
        
        PoiInfo poiInfo = gd.getPoi(true);

        int mode = Integer.parseInt(lines[7]); // 0 = spreading off
        if (mode == 0) {
            log.info(getProtocol() + " SprMode=" + mode + ", spreading is OFF");
        }

        poiInfo.putDirect("EN1_SprMode", new GpsDataTrivialValue(mode));
        
        Integer rpm = toInt(lines, 8, null);
        if (rpm != null && (rpm / 256) > 0) {
            poiInfo.putDirect("kmhSimul", new GpsDataTrivialValue(rpm / 256));
        }

        String level = toString(lines, 9, "");
        String cap = toString(lines, 10, "");
        Integer width = toInt(lines, 12, null);
        if (width != null) {
            poiInfo.putDirect(GpsData.KEY_SPREADING_WIDTH_M, new GpsDataTrivialValue(0.125 * width));
        }

        Integer sprWiLe = toInt(lines, 13, null);
        if (sprWiLe != null) {
            poiInfo.putDirect("sprWiLe_m", new GpsDataTrivialValue(0.125 * sprWiLe));
        }

        Integer gBrine1 = toInt(lines, 14, 0); // in 1/32 g/qm
        Integer gBrine2 = toInt(lines, 15, 0); // in 1/32 g/qm
        Integer gFl = toInt(lines, 16, 0); // in 1/32 g/qm
        Integer mlQm = toInt(lines, 17, 0); // in 1/32 ml/qm
        
        // 0xFFFF marks a missing value
        if (gBrine1 == UINT16_INVALID_VALUE) {
            gBrine1 = 0;
        }
        if (gBrine2 == UINT16_INVALID_VALUE) {
            gBrine2 = 0;
        }
        if (gFl == UINT16_INVALID_VALUE) {
            gFl = 0;
        }
        if (mlQm == UINT16_INVALID_VALUE) {
            mlQm = 0;
        }

        int gsqmTotal = (int)(0.5 * toInt(lines, 18, 0));
        
        gsqmTotal = gBrine1 + gBrine2 + gFl;
        
        poiInfo.putDirect(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, new GpsDataTrivialValue(0.03125 * gsqmTotal));
        
        if (gFl > 0 || mlQm == 0) {
            poiInfo.putDirect(GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM, new GpsDataTrivialValue(0.03125 * gFl));
        }
        
        if (mlQm > 0) {
            poiInfo.putDirect(GpsData.KEY_SPREADING_LIQUID_ML_SQM, new GpsDataTrivialValue(0.03125 * mlQm));
        }

        if (mode > 0) {
            String mlGcur = toString(lines, 11, "");
            if (mlGcur.length() > 0) {
                poiInfo.putDirect("doseDisplayed", new GpsDataTrivialValue(mlGcur));
            }
        }
        
        Integer solHStr = toInt(lines, 19, null);
        if (solHStr != null && solHStr == 1) {
            poiInfo.putDirect(GpsData.KEY_SPREADING_DOSAGE_MAX, new GpsDataTrivialValue("1"));
        }

        Integer mTKg = toInt(lines, 20, null);
        if (mTKg != null) {
            poiInfo.putDirect(GpsData.KEY_DAYDOSEKG1, new GpsDataTrivialValue(0.5 * mTKg));
        }
        
        Integer mT2Kg = toInt(lines, 21, null);
        if (mT2Kg != null) {
            poiInfo.putDirect(GpsData.KEY_DAYDOSEKG2, new GpsDataTrivialValue(0.5 * mT2Kg));
        }
        
        Integer mTLiter = toInt(lines, 22, null);
        if (mTLiter != null) {
            poiInfo.putDirect(GpsData.KEY_DAYLIQ_LITER, new GpsDataTrivialValue(0.5 * mTLiter));
        }
        
        Integer mTLiterFAct = toInt(lines, 23, null);
        if (mTLiterFAct != null) {
            poiInfo.putDirect(GpsData.KEY_DAYLIQ_KG, new GpsDataTrivialValue(0.5 * mTLiterFAct));
        }

        Integer mStr = toInt(lines, 24, null);
        if (mStr != null) {
            poiInfo.putDirect(GpsData.KEY_DAYSPREADM, new GpsDataTrivialValue(0.001 * mStr));
        }
        
        Integer mAckt = toInt(lines, 26, null);
        if (mAckt != null) {
            poiInfo.putDirect(GpsData.KEY_DAYDRIVEM, new GpsDataTrivialValue(5 * mAckt));
        }
        
        Integer tRoad = toInt(lines, 44, null);
        if (tRoad != null && tRoad != 0xFF) {
          int tRoadCels = tRoad - 40;
          poiInfo.putDirect(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, new GpsDataTrivialValue(tRoadCels));
        }
        
        return gd;
    }

    private Integer toInt(String[] lines, int idx, Integer defaultValue) {
        Integer retVal = defaultValue;

        if (idx < lines.length) {
            try {
                retVal = Integer.parseInt(lines[idx]);
            }
            catch (Throwable ignore) {
                retVal = defaultValue;
            }
        }

        return retVal;
    }
    
    private String toString(String[] lines, int idx, String defaultValue) {
        String retVal = defaultValue;

        if (idx < lines.length) {
            StringBuilder sb = new StringBuilder(16);
            
            try {
                String line = lines[idx];
                for (int i = 0; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    if (ch >= 32 && ch <= 122) {
                        sb.append(ch);
                    }
                }
            }
            catch (Throwable ignore) {
                retVal = defaultValue;
                return retVal;
            }
            
            retVal = sb.toString();
        }

        return retVal;
    }
    
    private int computeCrc16(byte[] buffer, final int startIndex, final int endIndex) 
    {
        // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, bits are processed MSB first
        int crcResult = 0xFFFF;
        
        for (int i = startIndex; i <= endIndex; i++) {
            byte b = buffer[i];
            
            for (int bitCnt = 0; bitCnt < 8; bitCnt++) {
                boolean bit = ((b >> (7 - bitCnt)) & 1) == 1;
                boolean crcHigh = (crcResult >> 15 & 1) == 1;
                crcResult = crcResult << 1;
                
                if (bit ^ crcHigh) {
                    crcResult = crcResult ^ 0x1021;
                }
            }
        }
        
        return crcResult & 0xFFFF;
    }
    
    public static String couldBeEN1(ArrayList<Byte> buffer) {
        int idxSoh = buffer.indexOf((byte)1);
        int idxEot = buffer.indexOf((byte)4);
        
        if (idxSoh != -1 && idxEot != -1) {
            return " Contains SOH and EOT which looks like EN1";
        }
        
        for (int i = 0; i < buffer.size() - 1; i++) {
            if (buffer.get(i) == (byte)1) {
                Byte code = buffer.get(i + 1);
                int codeInt = Byte.toUnsignedInt(code);
                
                if (codeInt ==  EN1MessageParser.CODE_TIMESYNC || codeInt == EN1MessageParser.CODE_SALT) {
                    return " Contains SOH with code " + EN1MessageParser.toCodeStr(code) + ", which looks like EN1";
                }
            }
        }
        
        return "";
    }
    
    public static String couldBeEN1(StringBuilder sb) {
        int idxSoh = sb.indexOf("\u0001");
        int idxEot = sb.indexOf("\u0004");
        
        if (idxSoh != -1 && idxEot != -1) {
            return " Contains SOH and EOT which looks like EN1";
        }
        
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == (char)1) {
                char code = sb.charAt(i + 1);
                
                if (code == (char)EN1MessageParser.CODE_TIMESYNC || code == (char)EN1MessageParser.CODE_SALT) {
                    return " Contains SOH with code " + EN1MessageParser.toCodeStr((byte)code) + ", which looks like EN1";
                }
            }
        }
        
        return "";
    }
    
    private boolean sendACK(String msg) {
        boolean res = true;
        int wroteBytes = serialComm != null ? serialComm.writeAndFlush(null, new byte[] { EN1MessageParser.EN1_ACK_BYTE }) : 0;
        
        if (wroteBytes <= 0) {
            res = false;
        }
        
        if (res) {
            log.info(getProtocol() + msg + " Sent ACK");
        }
        else {
            log.warn(getProtocol() + msg + " ACK sending failed");
        }
        
        return res;
    }
    
    private boolean sendNAK(String msg) {
        boolean res = true;
        int wroteBytes = serialComm != null ? serialComm.writeAndFlush(null, new byte[] { EN1MessageParser.EN1_NAK_BYTE }) : 0;
        
        if (wroteBytes <= 0) {
            res = false;
        }
        
        if (res) {
            log.info(getProtocol() + msg + " Sent NAK");
        }
        else {
            log.warn(getProtocol() + msg + " NAK sending failed");
        }
        
        return res;
    }
    
    @Override
    public ProtocolType onData(final byte[] data, final int len, final I_SerialAddress sender) {
        if (data.length != len) {
            log.warn(getProtocol() + " Unexpected sentence data.len=" + data.length + ", but len=" + len);
        }
        
        for (int i = 0; i < len; i++) {
            buffer.add(data[i]);
        }
        
        if (buffer.size() == 0) {
            return null;
        }
        
        int idxSoh = buffer.indexOf((byte) EN1_STARTCHAR);
        if (idxSoh == -1) {
            // no sentence start
            int idxEot = indexOf(buffer, (byte) EN1_ENDCHAR, 0); 
            if (idxEot >= 0) {
                sendACK("No SOH but EOT");
            }
            
            if ((idxEot >= 0 && idxEot < buffer.size() - 1) || (buffer.size() > 170 && idxEot == -1)) {
                countParserErrors += 3;
            }

            if (countParserErrors >= 3) {
                byte[] bufferDump = toByteArray(buffer);
                log.info(getProtocol() + " Found " + countParserErrors + " sentence errors, no SOH found, is probably other protocol: " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                buffer = new ArrayList<>();
                countParserErrors = 0;
                return ProtocolType.INVALID_DATA;
            }
            
            return null;
        }

        int idxLastSoh = buffer.lastIndexOf((byte) EN1_STARTCHAR);
        if (idxSoh == idxLastSoh) {
            idxLastSoh = -1;
        }

        int idxEot = indexOf(buffer, (byte) EN1_ENDCHAR, idxSoh);

        if (idxEot == -1) {
            if (buffer.size() > idxSoh + 1) {
                byte code = buffer.get(idxSoh + 1);

                if (code == CODE_TIMESYNC) {
                    if (buffer.size() - idxSoh >= VPAD_2FM_TIMESYNC_STRANGE.length) {
                        if (buffer.get(idxSoh + VPAD_2FM_TIMESYNC_STRANGE.length - 1) == CODE_PLOUGH) {
                            // startup sentence of a VPAD-2FM unit
                            onConsoleData(this, null);
                            sendACK(" Got startup sentence " + toCodeStr(code) + " VPAD-2FM k-do-b02");
                            buffer = new ArrayList<>();
                            countParserErrors = 0;
                            return null;
                        }
                    }
                }
                else if (code == CODE_WEATHER || code == CODE_PLOUGH) {
                    return null;
                }
            }
            
            if (idxLastSoh > 0) {
                countParserErrors++;
                byte[] bufferDump = toByteArray(buffer);
                log.warn(getProtocol() + " Two SOH without any EOT: " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                sendACK("");
                if (countParserErrors >= 3) {
                    log.info(getProtocol() + " Found " + countParserErrors + " sentence errors, is probably other protocol: " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                    buffer = buffer.subList(idxLastSoh, buffer.size());
                    countParserErrors = 0;
                    return ProtocolType.INVALID_DATA;
                }
                
                log.info(getProtocol() + " Found sentence SOH but no EOT, error#" + countParserErrors + "/3" + ", len=" + buffer.size() + ": " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                buffer = new ArrayList<>();
                return null;
            }
            
            if (buffer.size() > EN1_MAX_LENGTH) {
                countParserErrors++;
                sendACK("512 len exceeded");
                
                byte[] bufferDump = toByteArray(buffer);
                
                if (countParserErrors >= 3) {
                    log.info(getProtocol() + " Found " + countParserErrors + " sentence errors, is probably other protocol: " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                    buffer = new ArrayList<>();
                    countParserErrors = 0;
                    return ProtocolType.INVALID_DATA;
                }
                
                log.info(getProtocol() + " Found sentence SOH but no EOT, error#" + countParserErrors + "/3" + ", len=" + buffer.size() + ": " + FennetroConstants.toHex(bufferDump, ", ", true, "EN1"));
                buffer = new ArrayList<>();
                return null;
            }
            
            return null; // sentence start found, but no EOT yet
        }

        // first we remove all found sentence frames without data, these would produce parser errors and would never be deleted
        if (idxEot - idxSoh + 1 < EN1_MIN_LENGTH) {
            sendACK("SOH ... EOT Less than 10bytes");

            if (idxEot + 1 >= buffer.size()) {
                buffer = new ArrayList<>();
            }
            else {
                List<Byte> subBuffer = buffer.subList(idxEot + 1, buffer.size());
                buffer = new ArrayList<>(subBuffer);
            }
            
            return null;
        }

        while (idxSoh >= 0 && idxEot >= 0) {
            byte[] message = toByteArray(buffer.subList(idxSoh, idxEot + 1));
            
            int code = message.length > 0 ? message[1] : 0;
            
            try {
                if (code != CODE_SALT && code != CODE_WEATHER && code != CODE_PLOUGH && code != CODE_TIMESYNC) {
                    log.warn(getProtocol() + " Ignoring sentence " + toCodeStr((byte)code) + ", sending ACK to console");
                    sendACK("code=" + toCodeStr((byte)code));
                }
                else if (code == CODE_TIMESYNC) {
                    log.info(getProtocol() + " Got startup sentence " + toCodeStr((byte)code) + ", sending ACK to console");
                    onConsoleData(this, null);
                    sendACK("code=" + toCodeStr((byte)code));
                }
                else {
                    // CODE_SALT
                    // CODE_WEATHER
                    // CODE_PLOUGH 
                    GpsData gd = parseMessage(message, null); // we simulate a 1st call without previous data
                    if (gd != null) {
                        countParserErrors = 0;

                        gd.setTsToCurrentIfMissing(false);
                        log.info(getProtocol() + " Parsing sentence " + toCodeStr((byte)code) + 
                            " SprMode=" + gd.get(new PathId("poi.EN1_SprMode"), "?") + 
                            " spreadingDosageTotal_gsqm=" + gd.get(new PathId("poi.spreadingDosageTotal_gsqm"), "?") +
                            " spreadingWidth_m=" + gd.get(new PathId("poi.spreadingWidth_m"), "?") +
                            " streetTempCels=" + gd.get(new PathId("poi.streetTempCels"), "?") + " " + gd.getGuid()
                        );
                        
                        log.info(getProtocol() + " Dump of good sentence " + FennetroConstants.toHex(message, ", ", true, "EN1"));
 
                        onConsoleData(this, gd);
                        sendACK("For code=" + toCodeStr((byte)code));
                    }
                    else {
                        log.warn(getProtocol() + " Error parsing sentence " + toCodeStr((byte)code) + ", sending NAK to console. messageDump=" + FennetroConstants.toUtf8String(message));
                        sendNAK("For code=" + toCodeStr((byte)code));
                    }
                }
            }
            catch (Throwable e) {
                // the faulty message is removed from the buffer below
                log.warn(getProtocol() + " Error parsing sentence " + toCodeStr((byte)code) + ", sending NAK to console: " + e.getMessage() + ". messageDump=" + FennetroConstants.toUtf8String(message));
                sendNAK("For code=" + toCodeStr((byte)code));
            }
            
            if ((idxEot + 1) >= buffer.size()) {
                buffer = new ArrayList<>();
            }
            else {
                List<Byte> subBuffer = buffer.subList(idxEot + 1, buffer.size());
                buffer = new ArrayList<>(subBuffer);
            }

            idxSoh = buffer.indexOf((byte) EN1_STARTCHAR);
            idxEot = indexOf(buffer, (byte) EN1_ENDCHAR, idxSoh);
        }

        if (buffer.size() > EN1_MAX_LENGTH) {
            List<Byte> subBuffer = buffer.subList(buffer.size() - EN1_MAX_LENGTH, buffer.size());
            buffer = new ArrayList<>(subBuffer);
        }
        
        return null;
    }
    
    public static void main(String[] args) {
        Integer crc = 29657;
        String hex = Integer.toHexString(crc);
        System.out.println("intHex=" + hex);
        Integer c2 = Integer.parseInt(hex, 16);
        System.out.println("crc=" + crc + " -> intHex=" + hex + " -> " + c2);
    }

    @Override
    public void onConnectLowLevel() {}

    @Override
    public void onConnect() {}
    
    @Override
    public void onConnectFailed() {}
    
    @Override
    public void onDisconnect() {}
}
