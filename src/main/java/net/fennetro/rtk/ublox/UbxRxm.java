/*
 * Decodes RXM-RTCM (class RXM, id 0x32), an 8-byte payload reporting version, a flags byte, a
 * reference station and a message type. parse checks the length and the checksum at byte 14 and
 * reads the fields only when both pass. crcFailed reads bit 0 of the flags byte. A static flag
 * limits the info log to the first message that passes.
 */
package net.fennetro.rtk.ublox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UbxRxm extends UbxBase
{
    public static final int UBX_ID = 0x32;

	private static Logger log = LoggerFactory.getLogger("UbxRxm");
    /**
     * Static, so it is shared by every instance and, once set, is never cleared.
     */
    private static boolean errorLogged = false;
    
	private int version;
	private int flags;
	private int reserved1;
	private int refStation;
	private int msgType;


    @Override
    public void parse(byte[] response)
    {
    	if (checkCrc(response, PAYLOAD_IDX + getPayloadLength()))
    	{
            version = getUInt(response[6]);
            // Kept as the signed raw byte; crcFailed masks bit 0, which reads the same either way.
            flags = response[7];
            // Two-byte fields are little-endian and unsigned, so 0xe6,0x03 at bytes 12 and 13
            // gives a message type of 998.
            reserved1 = UbxBase.byteToInt(response, 8, 2);
            refStation = UbxBase.byteToInt(response, 10, 2);
            msgType = UbxBase.byteToInt(response, 12, 2);
            // only the first valid message is logged
            if (!errorLogged)
            {
            	log.info("Found : "+toString()+": " + toHexString(response, response.length));
            	errorLogged = true;
            }
    	}
    }

    
    public int        getRefStation() { return refStation; }
    public boolean crcFailed() { return (flags & 0x01) == 1; }
    
    public int		getVersion()    { return version; }
    public int		getFlags()      { return flags; }
    public int		getReserved1()  { return reserved1; }
    public int		getMsgType()    { return msgType; }
    

    public String toString()
    {
        return this.getClass().getSimpleName() + ":valid="+valid+",refStation="+refStation + ",crcFailed="+crcFailed();
    }

	/**
	 * An 8-byte payload puts the checksum at index 14, so a full frame is 16 bytes.
	 */
	@Override
	public int getPayloadLength() { return 8; }

	
    @Override
    public int getUbxClass()
    {
        return CLASS_RXM;
    }
	
    @Override
    public int getUbxId()
    {
        return UBX_ID;
    }
	
}
