/*
 * Decodes NAV-PVT (class NAV, id 0x07), a 92-byte payload, keeping fix type, satellite count,
 * position, heights, accuracies, ground speed and heading. parse validates the length and the
 * checksum at byte 98. It then reads each field at its absolute frame offset, which is the payload
 * offset plus 6. The getters convert millimetre fields to centimetres or metres and turn the fix
 * type into a label. parsePvt builds and parses in one call.
 */
package net.fennetro.rtk.ublox;

public class UbxNavPvt extends UbxBase
{
    public static final int UBX_ID = 0x07;
	public static final int PAYLOAD_LEN = 92;


	private int fixType;
	private int hAccMM;
	private int vAccMM;
	private int heightElipsoidMM; // Ellipsoid
	private int heightMslMM;
	private double lon;
	private double lat;
	private int numSats;
	private double heading;
	private int gSpeedMMSEC;

	
	@Override
    public void parse(byte[] response)
    {
        // On failure nothing is decoded and the fields keep their previous values.
        if (!checkCrc(response, PAYLOAD_IDX + getPayloadLength())) return;

		// One-byte reads give 0 to 255, never a negative value.
		fixType = byteToInt(response, 26, 1);
		numSats = byteToInt(response, 29, 1);
		// Signed 32-bit values in 1e-7 degrees, so raw -1223456789 gives -122.3456789.
		lon = byteToInt(response, 30, 4) * 1e-7;
		lat = byteToInt(response, 34, 4) * 1e-7;
		heightElipsoidMM    = byteToInt(response, 38, 4);
		heightMslMM    = byteToInt(response, 42, 4);
		hAccMM = byteToInt(response, 46, 4);
		vAccMM = byteToInt(response, 50, 4);
		gSpeedMMSEC = byteToInt(response, 66, 4);
		// Heading is in 1e-5 degrees, so raw 18000000 gives 180.0.
		heading = byteToInt(response, 70, 4) * 1e-5;
	}
	
    public double getLat() { return lat; }
    public double getLon() { return lon; }

    public int getFixType() { return fixType; }
    /**
     * Unlisted values, 6 up to 255, fall back to the number itself as text.
     */
    public String getFixTypeStr()
    {
    	switch (fixType)
    	{
    	case 0: return "no-fix";
    	case 1: return "deadReckoningOnly";
    	case 2: return "2D-fix";
    	case 3: return "3D-fix";
    	case 4: return "GNSS+deadReckoning";
    	case 5: return "timeOnlyFix";
    	default: return fixType+"";
    	}
    }

	public int gethAccMM() { return hAccMM; }
	public int getVAccMM() { return vAccMM; }
	public float gethAccCM() { return (float) (hAccMM / 10.0); }
	public int gethAccCMi() { return (int) Math.round(hAccMM / 10.0); }
	public float gethAccM() { return (float) (hAccMM / 1000.0); }
	public int getHeightMslMM() { return heightMslMM; }
	public float getHeightMslM() { return (float) (heightMslMM / 1000.0); }
	
	public int getHeightElipsoidMM() { return heightElipsoidMM; }
	public double getUbxNavHellipsoidM() { return getHeightElipsoidMM() / 1000.0; }
	/**
	 * Passes the result through float before widening it back to double, so it can differ in the
	 * last digits from getUbxNavHellipsoidM.
	 */
	public double getHeightEllipsoidM() { return (float) (heightElipsoidMM / 1000.0); }
	
	public int getgSpeedMMSEC() { return gSpeedMMSEC; }
	public double getHeading() { return heading; }
	public int getNumSats() { return numSats; }

    public String toCsv()
    {
        return "valid="+valid+",lat="+lat+",lon="+lon+",hAccCM="+gethAccCMi() + ",fixType="+getFixTypeStr()+ ",heightMslM="+ getHeightMslM() + ",heightElipsoidM="+ getHeightEllipsoidM();
    }

    public String toString()
    {
        return this.getClass().getSimpleName() + ":"+toCsv();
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

    
    /**
     * Always returns an instance; isValid tells whether parse filled it.
     */
    public static UbxNavPvt parsePvt(byte[] response)
    {
        UbxNavPvt pvt = new UbxNavPvt();
        pvt.parse(response);
        return pvt;
    }

}
