/*
 * Decodes NAV-DOP (class NAV, id 0x04), an 18-byte payload holding a time of week and seven
 * dilution-of-precision values. parse first runs checkCrc with the checksum at byte 24 and only on
 * success reads the payload little-endian from byte 6. On failure the fields keep their previous
 * values and isValid is false. parseDop wraps construction and parse in one call.
 */
package net.fennetro.rtk.ublox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UbxNavDop extends UbxBase
{
    public static final int UBX_ID = 0x04;
	public static final int PAYLOAD_LEN = 18;

	// U4 iTOW
    private long gpsTimeOfWeek;
	// U2 gDOP
	private float gdop; //-- Geometric DOP		
	// U2 pDOP
	private float pdop; //-- Position DOP
	// U2 tDOP
	private float tdop; //-- Time DOP
	// U2 vDOP
	private float vdop; //-- Vertical DOP
	// U2 hDOP
	private float hdop; //-- Horizontal DOP
	// U2 nDOP
	private float ndop; //-- Northing DOP
	// U2 eDOP
	private float edop; //-- Easting DOP
	
    
    /**
     * Always returns an object; check isValid to know whether its fields were filled.
     */
    public static UbxNavDop parseDop(byte[] response)
    {
        UbxNavDop u = new UbxNavDop();
        u.parse(response);
        return u;
    }

    @Override
    public void parse(byte[] response)
    {
        // PAYLOAD_IDX + 18 = 24: the checksum follows the payload, so the frame must end at byte
        // 26.
        if (!checkCrc(response, PAYLOAD_IDX + getPayloadLength())) return;
        
        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(PAYLOAD_IDX);
        
        // Masking into a long keeps the unsigned 32-bit value, so times above 2^31 stay positive.
        gpsTimeOfWeek = buffer.getInt() & 0xffffffffL;
        // Each DOP is an unsigned 16-bit count in hundredths, so raw 156 becomes 1.56. The
        // getShort calls must stay in this order, since each moves the buffer on by two bytes.
        gdop = (buffer.getShort() & 0xffff) / 100.0f;
        pdop = (buffer.getShort() & 0xffff) / 100.0f;
        tdop = (buffer.getShort() & 0xffff) / 100.0f;
        vdop = (buffer.getShort() & 0xffff) / 100.0f;
        hdop = (buffer.getShort() & 0xffff) / 100.0f;
        ndop = (buffer.getShort() & 0xffff) / 100.0f;
        edop = (buffer.getShort() & 0xffff) / 100.0f;
    }
    
	
	public long getGpsTimeOfWeek() { return gpsTimeOfWeek; }
	public float getGdop() { return gdop; }
	public float getPdop() { return pdop; }
	public float getTdop() { return tdop; }
	public float getVdop() { return vdop; }
	public float getHdop() { return hdop; }
	public float getNdop() { return ndop; }
	public float getEdop() { return edop; }

    public String toCsv()
    {
        return "gpsTimeOfWeek="+gpsTimeOfWeek+",gdop="+gdop+",pdop="+pdop + ",tdop="+tdop + ",vdop="+vdop + ",hdop="+hdop + ",ndop="+ndop + ",edop="+edop;
    }

    public String toString()
    {
        return this.getClass().getSimpleName() + ":" + toCsv();
    }

	@Override
	public int getPayloadLength() { return PAYLOAD_LEN; }
	
    @Override
    public int getUbxClass()
    {
        return CLASS_NAV;
    }
    
    @Override
    public int getUbxId()
    {
        return UBX_ID;
    }
	
}
