/*
 * Decodes NAV-HPPOSLLH (class NAV, id 0x14), a 36-byte payload giving longitude, latitude and two
 * heights, each as a coarse part plus a fine correction byte. parse checks the length and the
 * checksum at byte 42 and reads each field at its absolute frame offset. It then adds the coarse
 * and fine parts into lon, lat and the two heights. The accuracy getters convert hAccMM into other
 * units on demand.
 */
package net.fennetro.rtk.ublox;

public class UbxNavHPPOSLLH extends UbxBase
{
    public static final int UBX_ID = 0x14;
	public static final int PAYLOAD_LEN = 36;

	private int version;
	private double lon;
	private double lat;
	private double lon7;
	private double lat7;
	private double heightEllipsoidHp;
	private double heightMslHp;
	private double heightEllipsoidBaseMM;
	private double heightMslBaseMM;
	private int hAccMM;
	private int vAccMM;
	private double lonHp;
	private double latHp;
	private double heightElipsoidMM;
	private double  heightMslMM;

	@Override
    public void parse(byte[] response)
    {
		// Returns early on failure, leaving all fields at their previous values.
		if (!checkCrc(response, PAYLOAD_IDX + getPayloadLength())) return;

		version = byteToInt(response, 6, 1);
		int reserved1 = byteToInt(response, 7, 1);
		// Coarse position is a signed 32-bit value in 1e-7 degrees, so raw 85000000 gives 8.5.
		lon7 = byteToInt(response, 14, 4) * 1e-7;
		lat7 = byteToInt(response, 18, 4) * 1e-7;
		
		// Heights stay whole numbers until the fine part is added below.
		heightEllipsoidBaseMM = byteToInt(response, 22, 4);
		heightMslBaseMM = byteToInt(response, 26, 4);
		
		// 1-byte reads are unsigned here, so they are cast to byte to keep the sign: each correction
		// lies in -1.28e-7 to 1.27e-7, and the height parts below in -12.8 to 12.7 mm.
		lonHp = ((byte) byteToInt(response, 30, 1)) * 1e-9;
		latHp = ((byte) byteToInt(response, 31, 1)) * 1e-9;

		heightEllipsoidHp = ((byte) byteToInt(response, 32, 1)) * 0.1;  // 0.1mm steps
		heightMslHp = ((byte) byteToInt(response, 33, 1)) * 0.1;  // 0.1mm steps
		
		hAccMM = byteToInt(response, 34, 4); // mm
		vAccMM = byteToInt(response, 38, 4); // mm
		
		// For example, lon7 of 8.5 plus a fine byte of -5 (-5e-9) gives 8.499999995.
		lon = lon7 + lonHp;
		lat = lat7 + latHp;
		
		// For example, a base of 52345 plus a fine byte of 7 (0.7) gives 52345.7.
		heightElipsoidMM = heightEllipsoidBaseMM + heightEllipsoidHp;
		heightMslMM = heightMslBaseMM + heightMslHp;
		
		// Prints every successful parse to standard output.
		System.out.println("Parsed " + this.getClass().getSimpleName() + this.toString());
    }
    
    public double getLat() { return lat; }
    public double getLon() { return lon; }
	public int getVersion() { return version; }
	public int gethAccMM() { return hAccMM; }
	public int getVAccMM() { return vAccMM; }
	public float gethAccCM() { return (float) (hAccMM / 10.0); }
	/**
	 * Rounds to the nearest whole centimetre, so 1234 gives 123 and 1235 gives 124.
	 */
	public int gethAccCMi() { return (int) Math.round(hAccMM / 10.0); }
	public float gethAccM() { return (float) (hAccMM / 1000.0); }
	
	public double getHeightMslMM() { return heightMslMM; }
	public double getHeightMslM() { return heightMslMM / 1000.0; }
	
	public double getHeightElipsoidMM() { return heightElipsoidMM; }
	public double getHeightElipsoidM() { return heightElipsoidMM / 1000.0; }
	
    public String toString()
    {
        return this.getClass().getSimpleName() + ":valid="+valid+",lat="+lat+",lon="+lon+",hAccCM="+gethAccCMi() + ",heightMslM="+ getHeightMslM() + ",heightElipsoidM="+ getHeightElipsoidM();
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
