package net.fennetro.rtk.ublox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import net.fennetro.serial.I_GpsDeviceConfigure;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class UbloxConfigure implements I_GpsDeviceConfigure {

    public static final double DOUBLE_INVALID = -999999.0;

    private static Logger log = LoggerFactory.getLogger("W9Configure");

    /** The current config/capabilities of the device */
    private MapFennetro currentConfig = new MapFennetro();

    private ArrayList<I_ConfigUpdateListener> configListeners = new ArrayList<I_ConfigUpdateListener>();

    private I_SerialComm serialComm;

    private boolean tmode3IsLogged;
    private boolean ubloxNavInIsValid;
    private boolean ubloxNavInValidIsLogged;
    private boolean ubloxNavPvtIsLogged;
    private boolean ubloxRecvIsLogged;

    private byte[] dataPvt = new byte[0];

    private int ubloxNavInCounter;

    private boolean doLog;

    private GnssInfoKeys.FixQuality fixQuality;

    private boolean isBase;

    private boolean isRover;

    public UbloxConfigure(I_SerialComm serialComm_) {
        doLog = !FennetroConstants.isAndroid();
        isRover = FennetroConstants.isAndroid();
        isBase = !isRover;

        serialComm = serialComm_;
    }

    /**
     * Get the current cached configuration.
     */
    public MapFennetro getConfiguration() {
        return currentConfig;
    }

    public void resetIsLogged() {
        tmode3IsLogged = false;
        ubloxRecvIsLogged = false;
        ubloxNavPvtIsLogged = false;
        ubloxNavInValidIsLogged = false;
    }

    /**
     * Resets the module to factory settings.
     *
     * @return
     */
    @Override
    public synchronized int resetToDefaults() {
        // ClearMask=0xffff, SaveMask=0x0, loadmask=0xffff, devicemask=0x3
        byte[] rst = hexToByteArray("B5 62 06 09 0D 00 FF FF 00 00 00 00 00 00 FF FF 00 00 03 1B 9A");
        int res = serialComm.write(ProtocolType.PROTO_UBX, rst);
        if (res < 1)
            log.warn("Data sending failed");
        return res;
    }

    /**
     * Saves current settings to NVRAM
     *
     * @return
     */
    @Override
    public int saveConfig() {
        byte[] save = hexToByteArray("B5 62 06 09 0D 00 00 00 00 00 FF FF 00 00 00 00 00 00 03 1D AB");

        int res = serialComm.write(ProtocolType.PROTO_UBX, save);
        if (res < 1)
            log.warn("Data sending failed");
        else
            if (doLog)
                log.info("Sent UBX-CFG-CFG-Save current configuration");
            else
                System.out.println("RTK save current configuration");
        return res;
    }

    /**
     * Configure TMODE3 to "Disabled". This results in the module not doing
     * "Surveyin".
     *
     * @return
     */
    synchronized public int setTIME3_Disabled() {
        byte[] data = hexToByteArray("B5 62 06 71 28 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 9F 93");

        int res = serialComm.write(ProtocolType.PROTO_UBX, data);
        if (res < 1) {
            log.warn("Data sending failed");
        }
        else
            if (doLog)
                log.info("Sent UBX-CFG-TMODE3-Disabled");
            else
                System.out.println("RTK Sent FIXMOD-Disabled");
        return res;
    }


    /**
     * Configure TMODE3 to go to "Fixed-Position" and apply a fake position. This
     * results in the module not doing "Surveyin".
     *
     * @return
     */
    synchronized public int setFixedPosWGS84Fake() {
          byte[] fix = hexToByteArray("B5 62 06 71 28 00 00 00 02 01 60 F4 7A 1C C0 CD 76 05 FA D4 00 00 00 00 00 00 8C 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 EE 8C");

        int res = serialComm.write(ProtocolType.PROTO_UBX, fix);
        log.error("FAKE DATA FOR DEBUGGING: Sent UBX-CFG-TMODE3-Fixed-Position mode to chip with lat=47.782, lon=9.1672"
        		+ ",altEllipsoidM=545.22,accuracyM=0.014");

        return res;
    }

    /**
     *
     * @param lat WGS84
     * @param lon
     * @param altEllipsoidM
     * @param accuracyM
     * @return
     */
    @Override
    synchronized public int setFixedPosWGS84(double lat, double lon, double altEllipsoidM, double accuracyM) {
    	altEllipsoidM = FennetroConstants.round(altEllipsoidM, 4);
    	lat = FennetroConstants.round(lat, 9);
    	lon = FennetroConstants.round(lon, 9);

    	ByteBuffer bb = ByteBuffer.allocate(48);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	bb.put(hexToByteArray("B5 62 06 71 28 00 00 00 02 01"));

    	// the message accepts integers only: degrees in 1e-7, altitude in cm
    	int    latInt = (int) (lat * 10000000.0);
    	int    lonInt = (int) (lon * 10000000.0);

    	double altEllCm = altEllipsoidM * 100.0;
    	int    altEllCmInt = (int) (altEllCm);

    	bb.putInt(latInt);
    	bb.putInt(lonInt);
    	bb.putInt(altEllCmInt); // [cm]
    	// high precision remainders: 1e-9 deg and 0.1 mm
    	byte latMil = (byte) Math.round(((lat - (latInt / 1e7)) * 1e9));
    	byte lonMil = (byte) Math.round(((lon - (lonInt / 1e7)) * 1e9));
    	byte heightMil = (byte) Math.round(((altEllCm - altEllCmInt) * 100.0));

    	bb.put(latMil);
    	bb.put(lonMil);
    	bb.put(heightMil);
    	bb.put((byte)0);
    	bb.putInt((int)(accuracyM * 100.0 * 10.0 * 10.0)); // fixedPosAcc [0.1 mm]
    	bb.putInt(0);
    	bb.putInt(0);
    	bb.putInt(0);
    	bb.put((byte)0);
    	bb.putShort((short)0);

    	byte[] data = bb.array();
    	putChecksum(data);

    	int res = serialComm.writeAndFlush(ProtocolType.PROTO_UBX, data);
    	if (doLog) {
    		log.info("Sent UBX-CFG-TMODE3-Fixed-Position mode to chip with lat=" + lat + ", lon=" + lon + ",altEllipsoidM=" + altEllipsoidM + ",accuracyM=" + accuracyM);
    	}
    	else
    		System.out.println("RTK Sent Fixed-Position mode to chip with lat=" + lat + ", lon=" + lon + ",altEllipsoidM=" + altEllipsoidM + ",accuracyM=" + accuracyM);

    	return res;
    }

    /**
     * Configure TMODE3 to go to "Surveyin" and set minObservationSeconds and
     * requiredPositionM.
     *
     * @return
     */
    synchronized public int setSurveyIn(double minObservationSeconds, double requiredPositionM) {
    	setTIME3_Disabled();
		log.info("Need to toggle SurveyIn to use new values, sleep 4sec to apply TMODE3 disable ...");
		FennetroConstants.sleep(4000);
		setSurveyIn60sec2mm();
		FennetroConstants.sleep(2000);
		setSurveyIn30sec2mm();
		FennetroConstants.sleep(2000);
    	log.info("Setting survey in base station parameters to minObservationSeconds=" + minObservationSeconds + ",requiredPositionM=" + requiredPositionM);
    	return setSurveyIn_(minObservationSeconds, requiredPositionM);
    }


    synchronized public void finishSurveyIn() {
    	if (doLog)
    		log.info("Sending TMODE3 disable ...");
    	else
    		System.out.println("RTL Sending SurveyIn disable ...");

		setTIME3_Disabled();
    }

	synchronized private void setSurveyIn30sec2mm() {
		if (serialComm != null && serialComm.isConnected()) {
			byte [] si = hexToByteArray("B5 62 06 71 28 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
		    							+ " 1E 00 00 00 C8 00 00 00 00 00 00 00 00 00 00 00 86 F9");
			serialComm.writeAndFlush(ProtocolType.PROTO_UBX, si);
			if (doLog)
				log.info("Sent UBX-CFG-TMODE3-Survey-in mode to chip with 30sec and 2mm (hardcoded) ...'");
			else
				System.out.println("RTK Sent Survey-in mode to chip with 30sec and 2mm (hardcoded) ...'");

		}
	}

	synchronized private void setSurveyIn60sec2mm() {
		if (serialComm != null && serialComm.isConnected()) {
			byte [] si = hexToByteArray("B5 62 06 71 28 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
						+ " 3C 00 00 00 C8 00 00 00 00 00 00 00 00 00 00 00 A4 D9");
			serialComm.writeAndFlush(ProtocolType.PROTO_UBX, si);
			if (doLog)
				log.info("Sent UBX-CFG-TMODE3-Survey-in mode to chip with 60sec and 2mm (hardcoded) ...'");
			else
				System.out.println("RTK Sent Survey-in mode to chip with 60sec and 2mm (hardcoded) ...'");
		}
	}

	synchronized private int setSurveyIn_(double minObservationSeconds, double requiredPositionM) {
		int res = 0;
		if (serialComm != null && serialComm.isConnected()) {
			ByteBuffer bb = ByteBuffer.allocate(48);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			byte [] header = hexToByteArray("B5 62 06 71 28 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
			bb.put(header);

			bb.putInt((int) minObservationSeconds);
			int svinAccLimit_tenth_mm = (int) (requiredPositionM * 100.0 * 10.0 * 10.0);
			bb.putInt(svinAccLimit_tenth_mm);
			bb.put(hexToByteArray("00 00 00 00 00 00 00 00"));

	    	byte[] data = bb.array();
	    	putChecksum(data);

	    	res = serialComm.writeAndFlush(ProtocolType.PROTO_UBX, data);
	    	if (doLog)
	    		log.info("Sent UBX-CFG-TMODE3-Survey-in mode to chip with minObservationSeconds=" + minObservationSeconds + ", requiredPositionM=" + requiredPositionM + " (svinAccLimit_Tenth_mm=" + svinAccLimit_tenth_mm + ")");
	    	else
	    		System.out.println("RTK Sent Survey-in mode to chip with minObservationSeconds=" + minObservationSeconds + ", requiredPositionM=" + requiredPositionM + " (svinAccLimit_Tenth_mm=" + svinAccLimit_tenth_mm + ")");
		}
		return res;
	}

	synchronized public void queryCurrentUbloxConfig() {

		if (serialComm == null) {
			log.warn("serialComm is null");
			return;
		}

		if (serialComm.isConnected() == false) {
			log.warn("serialComm not connected");
			return;
		}

		queryVersion();
		if (isBase) {
			queryTMODE3();
			querySurveyIn();
		}
	}

	/**
	 * Queries UBX-CFG-TMODE3, the answer is handled in onUbxData().
	 */
	synchronized private void queryTMODE3() {
		if (serialComm == null || serialComm.isConnected() == false)
			return;
		if (doLog)
			log.info("Query UBX-CFG-TMODE3 (77 6B), check log for answer 'ublox-chip -> Got UBX.CFG.TMODE3 ...'");
		else
			System.out.println("RTP Query FIX mode, check log for answer");
		serialComm.writeAndFlush(ProtocolType.PROTO_UBX, hexToByteArray("B5 62 06 71 00 00 77 6B"));
	}

	/**
	 * Queries UBX-MON-VER, the answer is handled in onUbxData().
	 *
	 * @return
	 */
	synchronized public int queryVersion() {

		if (serialComm == null || serialComm.isConnected() == false)
			return 0;

		if (doLog)
			log.info("Query UBX-MON-VER, check log for answer 'ublox-chip -> Got UBX.MON.VER ...'");
		else
			System.out.println("RTK Query version, check log for answer");
		return serialComm.writeAndFlush(ProtocolType.PROTO_UBX, hexToByteArray("B5 62 0A 04 00 00 0E 34"));
	}


	/**
	 * Query the current state of Surveyin (NAV - Message!). This is usually done,
	 * if not "VALID" yet.
	 *
	 * @return
	 */
	synchronized public int querySurveyIn() {

		if (serialComm.isConnected() == false)
			return 0;

		if (!ubloxNavInIsValid) {
			if (doLog)
				log.info("Query UBX-NAV-SVIN, check log for answer 'ublox-chip -> Got UBX.NAV.SVIN'");
			else
				System.out.println("Query SurveyIn, check log for answer 'RTK-chip -> Got SurveyIn'");
		}
		return serialComm.writeAndFlush(ProtocolType.PROTO_UBX, hexToByteArray("B5 62 01 3B 00 00 3C B5"));
	}


	/**
	 *
	 * This methode allows you to send a valid and checksumm okay binary message.
	 *
	 * @param hexBytes like B5620A040000 (UBX.MON.VER)
	 * @return
	 */
	@Override
	synchronized public int sendRawMessage(String hexBytes, boolean andSave) {
		int res = 0;
		res = serialComm.write(ProtocolType.PROTO_UBX, hexToByteArray(hexBytes));

		if (andSave)
			saveConfig();
		if (res < 1)
			log.warn("Data sending failed");
		return res;
	}

	/**
	 *
	 * This methode allows you to send a valid and checksumm okay binary message.
	 *
	 * @param msg the complete binary message
	 * @return
	 */
	@Override
	synchronized public int sendRawMessage(byte[] msg, boolean andSave) {
		int res = 0;
		res = serialComm.writeAndFlush(ProtocolType.PROTO_UBX, msg);

		if (andSave)
			saveConfig();

		if (res < 1)
			log.warn("Data sending failed");
		return res;
	}

	@Override
	synchronized public boolean setDefaultRoverConfig(boolean isAdaptive) {
		try {
	    	// Input Messages ENABLE/DISABLE
	    	valSet(UbloxValSetKey.CFG_MSGOUT_UBX_RXM_RTCM_USB, 5, 1L);
	    	valSet(UbloxValSetKey.CFG_USBINPROT_UBX, 5, 1L);
	    	valSet(UbloxValSetKey.CFG_USBINPROT_NMEA, 5, 1L);
	    	valSet(UbloxValSetKey.CFG_USBINPROT_RTCM3X, 5, 1L);

	    	// Output Messages ENABLE/DISABLE
	    	valSet(UbloxValSetKey.CFG_USBOUTPROT_UBX, 5, isAdaptive ? 1 : 0);
	    	valSet(UbloxValSetKey.CFG_USBOUTPROT_NMEA, 5, 1);
	    	valSet(UbloxValSetKey.CFG_USBOUTPROT_RTCM3X, 5, 1);

	    	// Output - UBX MESSAGES
	    	valSet(UbloxValSetKey.CFG_MSGOUT_UBX_NAV_PVT_UART1, 5, 1L);
	    	valSet(UbloxValSetKey.CFG_MSGOUT_UBX_NAV_PVT_USB, 5, 1L);
	    	valSet(UbloxValSetKey.CFG_MSGOUT_UBX_NAV_DOP_UART1, 5, 5L);
	    	valSet(UbloxValSetKey.CFG_MSGOUT_UBX_NAV_DOP_USB, 5, 5L);

	    	// Output - NMEA configuration
	    	valSet(UbloxValSetKey.CFG_NAVHPG_DGNSSMODE, 5, 3);
	    	valSet(UbloxValSetKey.CFG_NMEA_HIGHPREC, 5, (long)1); // activate NMEA high precision mode

	    	// Output - Message Rate Configuration
	    	return enableGsvOutput();
	    }
		catch(Throwable ex) {
			if (doLog) {
				log.error("Unable to update rover config: " + ex.toString());
				ex.printStackTrace();
			}
			else {
				System.out.println("Unable to update rover config");
			}
			return false;
		}
	}

	@Override
	synchronized public boolean enableGsvOutput() {
		return valSet(UbloxValSetKey.CFG_MSGOUT_NMEA_ID_GSV_UART1, 1, (long)2)
			&& valSet(UbloxValSetKey.CFG_MSGOUT_NMEA_ID_GSV_USB, 1, (long)2);
	}

	@Override
	synchronized public boolean disableGsvOutput() {
		return valSet(UbloxValSetKey.CFG_MSGOUT_NMEA_ID_GSV_UART1, 1, (long)0)
			&& valSet(UbloxValSetKey.CFG_MSGOUT_NMEA_ID_GSV_USB, 1, (long)0);
	}

	/**
	 * Sends a UBX-CFG-VALSET message for the given key.
	 * @param key The key to set
	 * @param cfgType The layer type you want to change: 1RAM (default), 2BBR, 4FLASH, 7=RAM + BBR + FLASH
	 * @param value For all types (CFG_TYPE_BITS_ONEBIT, CFG_TYPE_BITS_1_BYTE) use Long
	 * @return true if we assume success
	 */
	public boolean valSet(UbloxValSetKey key, int cfgType, long value) {
			try {
				byte[] data = key.makeValSet(cfgType, value);
				int len = serialComm.write(ProtocolType.PROTO_UBX, data);
				return len != 0;
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				return false;
			}
	}

	public UbxNavPvt getUbxNavPvt() {
		if (dataPvt == null || dataPvt.length == 0) {
			return null;
		}
		return UbxNavPvt.parsePvt(dataPvt);
	}

	public String getUbxNavPvtCsv() {
		UbxNavPvt navPvt = getUbxNavPvt();
		if (navPvt == null) {
			return "";
		}
		return navPvt.toCsv();
	}

	public String getUbxNavPvtToString() {
		UbxNavPvt navPvt = getUbxNavPvt();
		if (navPvt == null) {
			return "";
		}
		return navPvt.toString();
	}

	/**
	 * 	The returned quality does not take pDop into account
	 */
	public int getUbxNavHaccMM() {
		UbxNavPvt navPvt = getUbxNavPvt();
		if (navPvt == null) {
			return -1; // unknown quality
		}
		return navPvt.gethAccMM();
	}

	public double getUbxNavHellipsoidM() {
		UbxNavPvt navPvt = getUbxNavPvt();
		if (navPvt == null) {
			return DOUBLE_INVALID;
		}
		return navPvt.getHeightElipsoidMM() / 1000.0;
	}

	synchronized public void onUbxData(byte[] data) {

		boolean needNotify = true;
				if (isDataPVT(data)) {
					dataPvt = data;
					if (ubloxNavPvtIsLogged == false) {
						ubloxNavPvtIsLogged = true;
						if (doLog)
							log.info("ublox-chip -> Got RX data UBX-NAV-PVT (0x01 0x07) len=" + data.length + ", this is logged only once. " + getUbxNavPvtToString());
						else
							System.out.println("RTK-chip -> Got RX data len=" + data.length + ", this is logged only once. " + getUbxNavPvtCsv());
					}
					return; // no notification for navigation data
				}
				else if (!UbxBase.checkCrcUbx(data)) {
					if (doLog)
						log.warn("ublox-chip -> Got RX data, CRC Check failed. Message contents may be wrong.");
					else
						System.out.println("RTK-chip -> Got RX data, CRC Check failed. Message contents may be wrong.");
				}

				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.LITTLE_ENDIAN);

				if (isDataTMODE3(data)) {
					int ecefX = bb.getInt(10);
					int ecefY = bb.getInt(14);
					int ecefAltCM = bb.getInt(18);
					int fixedPosAccTenth_mm = bb.getInt(26);
					int svinMinDurVal = bb.getInt(30);
					int svinAccLimitTenth_mm = bb.getInt(34);

					double lat = ecefX / 10000000.0;
					double lon = ecefY / 10000000.0;
					double altM = ecefAltCM / 100.0;
					double fixedPosAccCM = fixedPosAccTenth_mm / 10.0 / 10.0;
					double minObservationSeconds = svinMinDurVal;
					double minObservationAccM = svinAccLimitTenth_mm / 10.0 / 10.0 / 100.0;

					currentConfig.put("UBX.CFG.TIMEMODE.lat", "" + lat);
					currentConfig.put("UBX.CFG.TIMEMODE.lon", "" + lon);
					currentConfig.put("UBX.CFG.TIMEMODE.altM", "" + altM);
					currentConfig.put("UBX.CFG.TIMEMODE.accCM", "" + fixedPosAccCM);
					currentConfig.put("UBX.CFG.TIMEMODE.minObservationSeconds", "" + minObservationSeconds);
					currentConfig.put("UBX.CFG.TIMEMODE.minObservationAccM", "" + minObservationAccM);

					byte val = bb.get(8);
					String stateString = "Disabled";
					if (val == 1)
						stateString = "SurveyIn";
					else
						if (val == 2)
							stateString = "Fixed";
					currentConfig.put("UBX.CFG.TIMEMODE.mode", stateString);
					if (tmode3IsLogged == false) {
						if (doLog)
							log.info("ublox-chip -> Got UBX.CFG.TMODE3 mode=" + stateString + "/"+ val + ",lat=" + lat + ",lon=" + lon + ",altM=" + altM + ",minObservationSeconds=" + minObservationSeconds + ",minObservationAccM=" + minObservationAccM);
						else
							System.out.println("RTK-chip -> Got mode=" + stateString + "/"+ val + ",lat=" + lat + ",lon=" + lon + ",altM=" + altM + ",minObservationSeconds=" + minObservationSeconds + ",minObservationAccM=" + minObservationAccM);
					}
				}
				else if (isDataVER(data)) {
					try {
						byte[] swVerBuf = new byte[30];
						bb.position(6);
						bb.get(swVerBuf, 0, 30);
						String version = FennetroConstants.toUtf8String(swVerBuf);
						String swVersion = version.split("\u0000")[0];

						byte[] hwVerBuf = new byte[10];
						bb.get(hwVerBuf, 0, 10);
						version = FennetroConstants.toUtf8String(hwVerBuf);
						String hwVersion = version.split("\u0000")[0];

						currentConfig.put("UBX.MON.VER.sw", swVersion);
						currentConfig.put("UBX.MON.VER.hw", hwVersion);

						StringBuilder sbDetail = new StringBuilder();
						try {
							// read extension entries until the buffer is exhausted
							while (true) {
								byte[] detailBuf = new byte[30];
								bb.get(detailBuf, 0, 30);
								version = FennetroConstants.toUtf8String(detailBuf);
								String detail = version.split("\u0000")[0];
								if (detail != null && detail.length() > 0) {
									if (detail.contains("FWVER=")) {
										detail = detail.substring("FWVER=".length()); // strip FWVER=
										currentConfig.put("UBX.MON.VER.FWVER", detail);
									}
									else {
										if (detail.contains("ROM")) {
											currentConfig.put("UBX.MON.VER.ROM", detail);
										}
									}
									if (sbDetail.length() > 0)
										sbDetail.append("\n");
									sbDetail.append(detail);
								}
							}
						}
						catch(Throwable ex) {
							if (sbDetail.length() > 0) {
								currentConfig.put("UBX.MON.VER.sw=" + swVersion + ",UBX.MON.VER.hw=" + hwVersion + ",UBX.MON.VER.detail", sbDetail.toString());
								if (doLog)
									log.info("ublox-chip -> Got UBX.MON.VER.detail =" + sbDetail.toString());
								else
									System.out.println("RTK-chip -> Got version.detail=" + getBtSwVersionObfuscated(swVersion) + ",version.hw=" + getBtHwVersionObfuscated(hwVersion));
							}
							else {
								if (doLog)
									log.info("ublox-chip -> Got UBX.MON.VER.sw=" + swVersion + ",UBX.MON.VER.hw=" + hwVersion);
								else
									System.out.println("RTK-chip -> Got version.sw=" + getBtSwVersionObfuscated(swVersion) + ",version.hw=" + getBtHwVersionObfuscated(hwVersion));
							}
						}
					}
					catch (Throwable ex) {
						ex.printStackTrace();
						needNotify = false;
					}
				}
				else if (isDataSVIN(data)) {
					try {
						int svinMinDurVal = bb.getInt(14);
						int ecefX = bb.getInt(18);
						int ecefY = bb.getInt(22);
						int fixedPosAlt = bb.getInt(26);
						byte ecefXHighPrecision = bb.get(30);
						byte ecefYHighPrecision = bb.get(31);
						byte ecefZHighPrecision = bb.get(32);
						int svinAccLimitTenth_mm = bb.getInt(34);
						int postNum = bb.getInt(38);
						ubloxNavInIsValid = bb.get(42) == 1 ? true : false;
						boolean svinInProgress = bb.get(43) == 1 ? true : false;

						currentConfig.put("UBX.NAV.SVIN.duration", "" + svinMinDurVal);
						currentConfig.put("UBX.NAV.SVIN.meanX", "" + ecefX);
						currentConfig.put("UBX.NAV.SVIN.meanXHP", "" + ecefXHighPrecision);
						currentConfig.put("UBX.NAV.SVIN.meanY", "" + ecefY);
						currentConfig.put("UBX.NAV.SVIN.meanYHP", "" + ecefYHighPrecision);
						currentConfig.put("UBX.NAV.SVIN.meanZ", "" + fixedPosAlt);
						currentConfig.put("UBX.NAV.SVIN.meanZHP", "" + ecefZHighPrecision);
						currentConfig.put("UBX.NAV.SVIN.meanAcc", "" + svinAccLimitTenth_mm);
						currentConfig.put("UBX.NAV.SVIN.observations", "" + postNum);
						currentConfig.put("UBX.NAV.SVIN.valid", "" + ubloxNavInIsValid);
						currentConfig.put("UBX.NAV.SVIN.active", "" + svinInProgress);

						if (ubloxNavInIsValid) {
							if (ubloxNavInValidIsLogged == false) { // only log if changed
								ubloxNavInValidIsLogged = true;
								if (doLog)
									log.info("ublox-chip -> Got UBX.NAV.SVIN, VALID! meanAcc=" + getMeanAccM() + "m, ubloxNavInCounter=" + ubloxNavInCounter + " (this is logged only once) details: " + toCsv() + "\nLast received NAV-PVT is '" + getUbxNavPvtCsv() + "'");
								else
									System.out.println("RTK-chip -> Got SurveyIn VALID!");
							}
						}
						else {
							ubloxNavInValidIsLogged = false;
							if (svinInProgress && ubloxNavInCounter % 5 == 0) {
								int ubxNavHaccMM = getUbxNavHaccMM(); // only for logging
								if (doLog)
									log.info("ublox-chip -> Got UBX.NAV.SVIN, meanAcc=" + getMeanAccM() + "m, curr-hAccMM=" + ubxNavHaccMM + " fixQuality=" + this.fixQuality + " ubloxNavInCounter=" + ubloxNavInCounter + " details: ecefX=" + ecefX + ",ecefY=" + ecefY + ",ecefZ=" + fixedPosAlt + ",observations=" + postNum + ",valid=" + ubloxNavInIsValid + ",active=" + svinInProgress);
								else
									System.out.println("RTK-chip -> Got SurveyIn");
							}
						}
						ubloxNavInCounter++;
					}
					catch(Throwable ex) {
						ex.printStackTrace();
						needNotify = false;
					}
				}
				else {
					needNotify = false;
					if (ubloxRecvIsLogged == false) {
						ubloxRecvIsLogged = true;
						if (doLog) {
							log.info("RTK-chip -> Got RX data of size " + data.length + ", this is logged only once.");
							log.info("ublox-chip -> Got RX data: " + FennetroConstants.toHex(data, " ", true, "chipRxData"));
						}
						else
							System.out.println("RTK-chip -> Got RX data of size " + data.length + ", this is logged only once.");
					}
				}

				if (isDataPrefix(data, 181, 98, 5, 2)) { // Got NAK
					log.warn("Received NAK from RoyalFix");
				}

				if (needNotify) {
					I_ConfigUpdateListener[] listeners = getConfigUpdateListener();
					for (I_ConfigUpdateListener ug: listeners) {
						ug.onConfigurationUpdated(this);
					}
				}
	}

	public double getTMODE3_lat() {
		return currentConfig.get("UBX.CFG.TIMEMODE.lat", DOUBLE_INVALID);
	}

	public double getTMODE3_lon() {
		return currentConfig.get("UBX.CFG.TIMEMODE.lon", DOUBLE_INVALID);
	}

	public double getTMODE3_altM() {
		return currentConfig.get("UBX.CFG.TIMEMODE.altM", DOUBLE_INVALID);
	}

	public double getTMODE3_accCM() {
		return currentConfig.get("UBX.CFG.TIMEMODE.accCM", DOUBLE_INVALID);
	}

	public boolean isTMODE3_fixed() {
		return "Fixed".equals(currentConfig.get("UBX.CFG.TIMEMODE.mode", ""));
	}

	public static String getBtSwVersionObfuscated(String swVersion) {
		if (swVersion == null || swVersion.length() == 0)
			return swVersion;
		int ix = swVersion.indexOf("HPG ");
		if (ix >= 0)
			return "RTK-L1/L2:" + swVersion.substring(ix+"HPG ".length());
		ix = swVersion.indexOf("ROV");
		if (ix > 0)
			return "RTK-L1:" + swVersion.substring(0, ix+1);
		return swVersion;
	}

	public static String getBtHwVersionObfuscated(String swVersion) {
		if (swVersion == null)
			return swVersion;
		swVersion = swVersion.replaceAll("EXT", "");
		swVersion = swVersion.replaceAll("CORE", "");
		swVersion = swVersion.replaceAll("\\(.*\\)", "");
		return "RTK:wt-" + swVersion.trim();
	}

	public double getMeanAccM() {
		return currentConfig.get("UBX.NAV.SVIN.meanAcc", 0) / 10000.0;
	}

	public double getSvinMeanXm() {
		int svinX = currentConfig.get("UBX.NAV.SVIN.meanX", 0);
		if (svinX == 0)
			return svinX;
		int svinXHP = currentConfig.get("UBX.NAV.SVIN.meanXHP", 0);
		if (svinXHP < -99 || svinXHP > 99)
			svinXHP = 0;
		return (svinX + svinXHP * 0.01) / 100.0;
	}

	public double getSvinMeanYm() {
		int svinY = currentConfig.get("UBX.NAV.SVIN.meanY", 0);
		if (svinY == 0)
			return svinY;
		int svinYHP = currentConfig.get("UBX.NAV.SVIN.meanYHP", 0);
		if (svinYHP < -99 || svinYHP > 99)
			svinYHP = 0;
		return (svinY + svinYHP * 0.01) / 100.0;
	}

	public double getSvinMeanZm() {
		int svinZ = currentConfig.get("UBX.NAV.SVIN.meanZ", 0);
		if (svinZ == 0)
			return svinZ;
		int svinZHP = currentConfig.get("UBX.NAV.SVIN.meanZHP", 0);
		if (svinZHP < -99 || svinZHP > 99)
			svinZHP = 0;
		return (svinZ + svinZHP * 0.01) / 100.0;
	}

	/**
	 * Check if the SurveyIn measurement is has state "valid"
	 * @return
	 */
	public boolean isSurveyInDone() {
		return currentConfig.get("UBX.NAV.SVIN.valid", false);
	}

	public boolean isDataPVT(byte[] data) { // UBX-NAV-PVT
		return isDataPrefix(data, 181, 98, 1, 7); // len 100
	}

	public boolean isDataTMODE3(byte[] data) {
		return isDataPrefix(data, 181, 98, 6, 113);
	}

	public boolean isDataVER(byte[] data) {
		return isDataPrefix(data, 181, 98, 10, 4);
	}

	public boolean isDataSVIN(byte[] data) { // UBX-NAV-SVIN
		return isDataPrefix(data, 181, 98, 1, 59);
	}

	/**
	 *
	 * @param data
	 * @param mandatoryBytes Bytes starting from 0
	 * @return
	 */
	private boolean isDataPrefix(byte[] data, int ... mandatoryBytes) {
		int prefixLen = mandatoryBytes.length;
	    if (data.length < prefixLen)
	        return false;
	    for (int i = 0; i < prefixLen; i++)
	        if (data[i] != (byte)mandatoryBytes[i])
	            return false;
	    return true;
	}

	/**
	 * Called when the serial port is connected, queries the current configuration.
	 */
	public void onConnect() {
		queryCurrentUbloxConfig();
	}

    private byte[] hexToByteArray(String str) {
        str = str.replaceAll("\\s", "");
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                                 + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Expects a last part in the bytebuffer that contains place for checksum.
     * @param bb
     */
    private void putChecksum(ByteBuffer bb) {
    	bb.put((byte)0); // checksum byte 1
    	bb.put((byte)0); // checksum byte 2
    	putChecksum(bb.array());
    }

	private void putChecksum(byte[] data) {
		int[] chksum = UbxBase.calcChecksum(data);
		data[data.length-2] = (byte)chksum[0];
		data[data.length-1] = (byte)chksum[1];
	}

	@Override
	public void addConfigUpdateListener(I_ConfigUpdateListener gul) {
		synchronized(configListeners) {
			configListeners.add(gul);
		}
	}

	@Override
	public void removeConfigUpdateListener(I_ConfigUpdateListener gul) {
		synchronized(configListeners) {
			configListeners.remove(gul);
		}
	}

	public I_ConfigUpdateListener[] getConfigUpdateListener() {
		synchronized(configListeners) {
			return configListeners.<I_ConfigUpdateListener>toArray(new I_ConfigUpdateListener[configListeners.size()]);
		}
	}

	public String toCsv() {
		return StringPairTokenizer.mapToCSV(currentConfig);
	}

	@Override
	public String toString() {
		return toCsv();
	}

	public static void main(String[] args) {
		UbloxConfigure uc = new UbloxConfigure(null);
		uc.queryCurrentUbloxConfig();
		System.out.println("Current config=" + uc.toString());
	}

	public GnssInfoKeys.FixQuality getFixQuality() {
		return fixQuality;
	}

	public void setFixQuality(GnssInfoKeys.FixQuality fixQuality) {
		this.fixQuality = fixQuality;
	}

}
