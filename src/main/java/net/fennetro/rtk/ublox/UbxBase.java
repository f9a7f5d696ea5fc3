/*
 * Shared base for parsed UBX binary messages, with static helpers for framing, byte decoding and
 * checksums. A caller passes a raw frame to factory, which reads class and id from bytes 2 and 3
 * and returns an empty instance of the matching subclass, or null. factoryParsed then calls the
 * subclass parse, which uses checkCrc to confirm the length field and checksum before decoding and
 * records the outcome in valid. The length helpers tell a reader how many bytes a frame takes,
 * from either its own length field or the payload length the matching subclass expects.
 */
package net.fennetro.rtk.ublox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UbxBase
{
    public static final int HEADER_SYNC_LEN = 2;
    public static final int HEADER_LEN = 6;
    public static final int CRC_LEN = 2;
    public static final int LENGTH_IDX = 4;
    public static final int PAYLOAD_IDX = HEADER_LEN;

    public static final int HEADER1 = 0xb5;
    public static final int HEADER2 = 0x62;

    public static final int CLASS_NAV = 0x01;
    public static final int CLASS_RXM = 0x02;
    public static final int CLASS_CFG = 0x06;
    public static final int CLASS_TIM = 0x0d;

    private static Logger log = LoggerFactory.getLogger("RtkBaseW9");
    /**
     * Set only by checkCrc, so it stays false on a fresh instance until a parse passes both the
     * length check and the checksum check.
     */
    protected boolean valid;

    @SuppressWarnings("unchecked")
    public static <T extends UbxBase> UbxBase factory(int clazz, int id)
    {
        // Four class and id pairs map to subclasses; any other pair returns null.
        if (clazz == UbxNavPvt.CLASS_NAV && id == UbxNavPvt.UBX_ID) return new UbxNavPvt();
        else if (clazz == UbxNavHPPOSLLH.CLASS_NAV && id == UbxNavHPPOSLLH.UBX_ID) return new UbxNavHPPOSLLH();
        else if (clazz == UbxRxm.CLASS_RXM && id == UbxRxm.UBX_ID) return new UbxRxm();
        else if (clazz == UbxNavDop.CLASS_NAV && id == UbxNavDop.UBX_ID) return new UbxNavDop();
        else return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends UbxBase> UbxBase factory(byte[] bytes)
    {
        // isUbx needs at least two bytes and the sync pair 0xb5 0x62; the length check then makes
        // sure the class and id bytes exist.
        if (!isUbx(bytes)) return null;
        if (bytes.length<4)  return null;
        UbxBase u = factory(getUInt(bytes[2]), getUInt(bytes[3]));
        if (u == null)
        {
            return null;
        }
        return u;
    }

    /**
     * Returns null for unknown or non-UBX input. A returned object may still have failed its
     * checks, so callers test isValid.
     */
    public static <T extends UbxBase> UbxBase factoryParsed(byte[] bytes)
    {
	    UbxBase u = factory(bytes);
	    if (u == null) return null;
	    u.parse(bytes);
	    return u;
    }


    public static boolean isUbxHead1(byte b1)
    {
        int i1 = getUInt(b1);
        return i1 == HEADER1;
    }

    public static boolean isUbx(byte b1, byte b2)
    {
        int i1 = getUInt(b1);
        int i2 = getUInt(b2);
        return i1 == HEADER1 && i2 == HEADER2;
    }

    public static boolean isUbx(byte bytes[])
    {
        if (bytes == null || bytes.length<2) return false;
        int i1 = getUInt(bytes[0]);
        int i2 = getUInt(bytes[1]);
        return i1 == HEADER1 && i2 == HEADER2;
    }

    /**
     * Little-endian: the last byte is shifted in first and ends up most significant, so
     * {0x34,0x12} gives 0x1234. Only the first four bytes fit in the int.
     */
    public static int byteToInt(byte bytes[])
    {
        int value = 0;
        for (int i = bytes.length-1; i >=0; i--)
        {
            value <<= 8;
            int v = getUInt(bytes[i]);
            value |= v;
        }
        return value;
    }

    /**
     * Copies count bytes starting at idx; if the source is null or too short, the result is all
     * zeros rather than a partial copy.
     */
    public byte[] subset(byte[] bytes, int idx, int count)
    {
        byte[] tmp = new byte[count];
        for (int i=0; i<count; i++) tmp[i]=0;
        if (bytes==null || bytes.length<idx+count) return tmp;
        for (int i=0; i<count;i++)
        {
            tmp[i] = bytes[idx+i];
        }
        return tmp;
    }

    /**
     * Same little-endian decoding over bytes idx to idx+len-1, returning Integer.MIN_VALUE when
     * they are not all present. A 4-byte read gives a signed int (0xff,0xff,0xff,0xff is -1),
     * while shorter reads are unsigned (0xff,0xff is 65535), so callers cast 1-byte results to
     * byte when a field is signed.
     */
    public static int byteToInt(byte bytes[], int idx, int len)
    {
        if (bytes == null || bytes.length < idx + len) return Integer.MIN_VALUE;
        int value = 0;
        for (int i = idx + len - 1; i >= idx; i--)
        {
            value <<= 8;
            int v = getUInt(bytes[i]);
            value |= v;
        }
        return value;
    }

    /**
     * len must not exceed bytes.length; the output looks like 0xB5,0x62.
     */
    public static String toHexString(byte[] bytes, int len)
    {
        if (bytes == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            if (sb.length() > 0) sb.append(",");
            sb.append("0x");
            sb.append(toHex(bytes[i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes)
    {
        if (bytes == null) return "";
        return toHexString(bytes, bytes.length);
    }

    public static String toHex(byte b)
    {
        // Shifting left and then unsigned right maps the byte to 0..255, e.g. -1 becomes 255 and
        // prints as FF. Values below 16 get a leading zero so each byte takes two digits.
        int i = b << 24 >>> 24;
        String s;
        if (i < 16)
        {
            s = "0" + Integer.toString(i, 16).toUpperCase();
        }
        else
        {
            s = Integer.toString(i, 16).toUpperCase();
        }
        return s;
    }

    /**
     * Returns the payload length expected by the subclass that the frame's class and id name, or
     * Integer.MIN_VALUE if the frame is not a known UBX message.
     */
    public static int getPayloadLengthFromSpecification(byte[] bytes)
    {
    	UbxBase u = factory(bytes);
    	if (u == null) return Integer.MIN_VALUE;
    	return u.getPayloadLength();
    }
    
    /**
     * Reads the little-endian length field at bytes 4 and 5; gives Integer.MIN_VALUE if the array
     * holds fewer than 6 bytes.
     */
    public static int parsePayloadLength(byte[] response)
    {
        return byteToInt(response, LENGTH_IDX, 2);
    }
    
    /**
     * Header plus payload plus checksum, so a length field of 92 gives 100 bytes; the sentinel
     * passes through unchanged.
     */
    public static int parseOverallLength(byte[] response)
    {
        int payloadLength = parsePayloadLength(response);
        if (payloadLength == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return payloadLength+HEADER_LEN+CRC_LEN;
    }
    
    public static int getOverallLengthFromSpecification(byte[] bytes)
    {
    	int payloadLength = getPayloadLengthFromSpecification(bytes);
        if (payloadLength == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return payloadLength+HEADER_LEN+CRC_LEN;
    }
    
    /**
     * A frame shorter than 6 bytes decodes to Integer.MIN_VALUE and so also fails. On a mismatch
     * the frame is logged both as hex and as text.
     */
    public boolean checkPayloadLength(byte[] response)
    {
        int payloadLength = byteToInt(response, LENGTH_IDX, 2);
        if (payloadLength != getPayloadLength())
        {
            log.warn("Given payloadLength="+payloadLength+" is not expected=" + getPayloadLength() + ": " + toString() + " " + toHexString(response, response.length));
            String s = new String(response);
            log.warn("Unexpected readable: "+s);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * checksumIdx is where the two checksum bytes start, which the subclasses pass as PAYLOAD_IDX
     * plus the payload length. calcChecksum sums up to the third-last array byte, so the stored
     * and computed sums agree only when the array ends right after those two bytes. Every path
     * sets valid, so a later failed parse clears an earlier success.
     */
    public boolean checkCrc(byte[] response, int checksumIdx)
    {
        // both checksum bytes must be present
        if (response == null || response.length < checksumIdx + 2)
        {
            log.warn("Checksum check faild, bytes too short: " + toHexString(response));
            valid = false;
            return false;
        }
        if (!checkPayloadLength(response)) {
            valid = false;
            return false;
        }
        int checksum1 = getUInt(response[checksumIdx]);
        int checksum2 = getUInt(response[checksumIdx + 1]);

        int[] sums = UbxBase.calcChecksum(response);
        if (checksum1 == sums[0] && checksum2 == sums[1])
        {
            valid = true;
            return true;
        }
        else
        {
            log.warn("Checksum is wrong: " + toHexString(response, response.length));
            valid = false;
            return false;
        }
    }

    /**
     * Static form without the length-field check, the logging or the update of valid.
     */
    public static boolean checkCrcUbx(byte[] response, int checksumIdx)
    {
        if (response == null || response.length < checksumIdx + 2)
        {
            return false;
        }
        int checksum1 = getUInt(response[checksumIdx]);
        int checksum2 = getUInt(response[checksumIdx + 1]);

        int[] sums = UbxBase.calcChecksum(response);
        if (checksum1 == sums[0] && checksum2 == sums[1])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Finds the checksum from the frame's own length field: a length of 18 puts it at index 24 and
     * needs at least 26 bytes. The 6-byte minimum keeps the length read from returning the
     * sentinel.
     */
    public static boolean checkCrcUbx(byte[] response)
    {
    	if (response == null || response.length < HEADER_LEN) return false;
    	int payloudLen = UbxBase.parsePayloadLength(response);
    	int checksumIdx = payloudLen + HEADER_LEN;
    	if (checksumIdx+CRC_LEN > response.length) return false;
    	
        int checksum1 = getUInt(response[checksumIdx]);
        int checksum2 = getUInt(response[checksumIdx+1]);

        int[] sums = UbxBase.calcChecksum(response);
        if (checksum1 == sums[0] && checksum2 == sums[1])
        {
            return true;
        }
        return false;
    }

    
    
    /**
     * 8-bit Fletcher sums from the class byte up to the third-last byte, skipping the sync pair
     * and the checksum slots. Adding signed bytes gives the same result as unsigned ones, because
     * masking keeps each sum modulo 256. For example, class 0x06 gives A=0x06,B=0x06, then id 0x8a
     * gives A=0x90,B=0x96. Null input or an array under five bytes gives {0,0}.
     */
    public static int[] calcChecksum(byte[] response)
    {
        int[] sums = new int[2];
        sums[0] = 0;
        sums[1] = 0;
        if (response != null)
        {
            for (int i = 2; i < response.length - 2; i++)
            {
                sums[0] += response[i];
                sums[0] &= 0xff;
                sums[1] += sums[0];
                sums[1] &= 0xff;
            }
        }
        return sums;
    }

    public abstract void parse(byte[] response);

    public abstract int getUbxClass();

    public abstract int getUbxId();

    /**
     * The fixed payload size the subclass expects; checkPayloadLength compares it with the frame's
     * length field.
     */
    public abstract int getPayloadLength();

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 to 255.
     */
    public static int getUInt(byte b)
    {
        if (b >= 0) return b;
        else return (256 + b);
    }
}
