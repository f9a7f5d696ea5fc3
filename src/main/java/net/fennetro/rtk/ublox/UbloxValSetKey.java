/*
 * Builds UBX-CFG-VALSET frames that set one configuration key on the receiver. Each constant pairs
 * a 32-bit key id with a StorageType whose byte size fixes how wide the value is. makeValSet calls
 * prepareValSet to write the header, version, layer, reserved bytes and key. It then appends the
 * value in that width, computes the checksum over the filled array and appends it. The frame is
 * little-endian and exactly 16 + size bytes long.
 */
package net.fennetro.rtk.ublox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UBlox Value Sets Keys
 */
public enum UbloxValSetKey
{ 
	CFG_MSGOUT_NMEA_ID_GSV_UART1(0x209100c5, StorageType.U1),
	CFG_MSGOUT_NMEA_ID_GSV_UART2(0x209100c6, StorageType.U1),
	CFG_MSGOUT_NMEA_ID_GSV_USB(0x209100c7, StorageType.U1),

	CFG_MSGOUT_UBX_NAV_PVT_UART1(0x20910007, StorageType.U1),
	CFG_MSGOUT_UBX_NAV_PVT_UART2(0x20910008, StorageType.U1),
	CFG_MSGOUT_UBX_NAV_PVT_USB(0x20910009, StorageType.U1),

	CFG_MSGOUT_UBX_NAV_DOP_UART1(0x20910039, StorageType.U1),
	CFG_MSGOUT_UBX_NAV_DOP_UART2(0x2091003a, StorageType.U1),
	CFG_MSGOUT_UBX_NAV_DOP_USB(0x2091003b, StorageType.U1),

	CFG_MSGOUT_UBX_RXM_RTCM_USB(0x2091026b, StorageType.U1),

	CFG_NAVHPG_DGNSSMODE(0x20140011, StorageType.E1),
	
	CFG_USBINPROT_UBX(0x10770001, StorageType.L),
	CFG_USBINPROT_NMEA(0x10770002, StorageType.L),
	CFG_USBINPROT_RTCM3X(0x10770004, StorageType.L),

	CFG_USBOUTPROT_UBX(0x10780001, StorageType.L),
	CFG_USBOUTPROT_NMEA(0x10780002, StorageType.L),
	CFG_USBOUTPROT_RTCM3X(0x10780004, StorageType.L),
	
	CFG_NMEA_HIGHPREC(0x10930006, StorageType.L),
	;
	
	/**
	 * Byte width of a key's value as makeValSet writes it; L is written as a single byte, the same
	 * as U1.
	 */
	public static enum StorageType
	{
		U1(1),
		U2(2),
		U4(4),
		U8(8),
		
		I1(1),
		I2(2),
		I4(4),
		I8(8),
		
		R4(4),
		R8(8),
		
		E1(1),
		E2(2),
		E4(4),
		
		X1(1),
		X2(2),
		X4(4),
		X8(8),
		
		L(1),
		;

		private int size;
		private StorageType(int size)
		{
			this.size = size;
		}
		public int getSize() { return size;	}
	}
	
	/**
	 * These are powers of two, so an OR of several stays within the single layer byte that
	 * prepareValSet writes, e.g. RAM|FLASH = 5.
	 */
	public static final int STORAGE_LAYER_RAM   = 1;
	public static final int STORAGE_LAYER_BBR   = 2;
	public static final int STORAGE_LAYER_FLASH = 4;

	private int valSetKey;
	private StorageType storageType;
	
	private UbloxValSetKey(int valSetKey, StorageType storageType) 
	{
		this.valSetKey = valSetKey;
		this.storageType = storageType;
	}
	public int getKey() 						{ return valSetKey; }
    public StorageType getStorageType() 		{ return storageType; }
	
    // Header, ClassId + MsgId (b562-068a), length (2 byte), version(1), layer(1), reserved (2)
    private ByteBuffer prepareValSet(int layer)
    {
    	// Counts only the 4-byte key plus the value. The +4 added when the length field is written
    	// covers version, layer and the two reserved bytes, so a U1 key gives a length field of 9.
    	int payloudLen = 4 + getStorageType().getSize(); // 4 = key length
    	// 16 is 6 header bytes, 8 fixed payload bytes and 2 checksum bytes. For a one-byte value
    	// the array is 17 bytes, and the two checksum slots stay zero until makeValSet fills them.
    	ByteBuffer bb = ByteBuffer.allocate(16 + getStorageType().getSize());
    	// UBX multi-byte fields are little-endian, so putShort and putInt below write the low byte
    	// first.
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	bb.put((byte) 0xb5); //  Header
    	bb.put((byte) 0x62); //  Header
    	bb.put((byte) 0x06); //  Class Id
    	bb.put((byte) 0x8a); //  Msg Id
    	bb.putShort((short) ((payloudLen + 4)  & 0xffff)); // Length;
    	bb.put((byte) 0x00); // Version
    	bb.put((byte) (layer  & 0xff)); // Layer
    	bb.put((byte) 0x00);  // Reserved1
    	bb.put((byte) 0x00);  // Reserved1
    	// The key goes in little-endian at bytes 10 to 13, leaving the position at 14, where
    	// makeValSet appends the value.
    	bb.putInt(getKey()); 
    	return bb;
    }

    /**
     * Writes value, cut to the key's width, after the key, then the two checksum bytes, which
     * fills the buffer exactly. For example, CFG_USBOUTPROT_NMEA with value 0 and layer
     * STORAGE_LAYER_RAM yields 17 bytes with a length field of 9.
     */
    public byte[] makeValSet(int layer, long value)
    {
    	ByteBuffer bb = prepareValSet(layer);
    	int size = getStorageType().getSize();
    	
    	// Every StorageType size is 1, 2, 4 or 8, so exactly one branch runs; bits of value above
    	// that width are dropped.
    	if (size == 8) bb.putLong(value);
    	else if (size == 4) bb.putInt((int)value);
    	else if (size == 2) bb.putShort((short) (value & 0xffff));
    	else if (size == 1) bb.put((byte) (value & 0xffL));
    	
    	// calcChecksum skips the two sync bytes and the last two bytes, which are still the zero
    	// checksum slots here, so the sum covers class, id, length and payload.
    	int[] crc = UbxBase.calcChecksum(bb.array());
    	bb.put((byte) (crc[0] & 0xff));
    	bb.put((byte) (crc[1] & 0xff));  // put unsigned
        return bb.array();
    }

	public byte[] makeValSet(int layer, double value)
    {
    	throw new IllegalArgumentException("Not Implemented");
    }
}
