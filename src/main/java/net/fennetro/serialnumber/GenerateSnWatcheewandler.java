/*
 * Hands out and records production serial numbers for several device families. Most families have
 * a get method that first looks for an existing serial in the GpsDatas list held by the instance,
 * keyed by CPU production signature or Bluetooth MAC. If none is found, it builds a new serial
 * from a fixed prefix, the current date and a counter one above the highest counter already in
 * that list for the same day, month or year. Static createGpsData methods build a GpsData record
 * that holds a serial and its production fields, and addToGpsData companions add only the optional
 * fields long enough to keep. Nothing in this class writes a newly built serial back into the
 * list, so a counter only moves on once the caller's list holds a record with the new number.
 */
package net.fennetro.serialnumber;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * Instances hold the record list and the prefix settings used by the non-static get and create
 * methods. The static counters, lookups and record builders take everything they need as arguments
 * and can be called without an instance.
 */
public class GenerateSnWatcheewandler {

	/**
	 * POI identifier that createGpsData sets on hardware-prefix records. The other poiUniqueId
	 * constants play the same role for the other families, and the forms that start with @ and end
	 * in //serialnumber are built from their short form.
	 */
	public static final String poiUniqueId = "netwake-poicfg/rs232converter//serialnumber";
	public static final String poiUniqueId_ATS = "netwake-poicfg/n615Production";
	public static final String poiUniqueId_Short_CENTRAL = "netwake-poicfg/ftbcProduction";
	public static final String poiUniqueId_CENTRAL = "@" + poiUniqueId_Short_CENTRAL + "//serialnumber";
	public static final String poiUniqueId_n615swhistory = "netwake-poicfg/n615swhistory";
	public static final String poiUniqueId_Short_BBOX = "netwake-poicfg/bboxProduction";
	public static final String poiUniqueId_BBOX_swhistory = "netwake-poicfg/wboxswhistory";
	public static final String poiUniqueId_Short_RS232_EH = "netwake-poicfg/rs232ehProduction";
	public static final String poiUniqueId_RS232_EH = "@" + poiUniqueId_Short_RS232_EH + "//serialnumber";
	/**
	 * Unlike its neighbours this identifier has no netwake-poicfg/ part. It matches the tail of
	 * KEY_RS232_EH_LISTSYNC_SWVERSION.
	 */
	public static final String poiUniqueId_rs232swhistory = "blers232_z_swhistory";
	public static final String poiUniqueId_Short_ROYALFIX = "netwake-poicfg/rtkgps";
	public static final String poiUniqueId_ROYALFIX = "@" + poiUniqueId_Short_ROYALFIX + "//serialnumber";
	public static final String poiUniqueId_ROYALFIX_swhistory = "netwake-poicfg/bleuartswhistory";
	/**
	 * Each container id repeats the last path part of the matching short POI identifier, for
	 * example ftbcProduction for netwake-poicfg/ftbcProduction.
	 */
	public static final String CONTAINER_ID_CENTRAL = "ftbcProduction";
	public static final String CONTAINER_ID_BBOX = "bboxProduction";
	public static final String CONTAINER_ID_RS232_EH = "rs232ehProduction";
	public static final String CONTAINER_ID_ATS = "n615Production";
	public static final String CONTAINER_ID_ROYALFIX = "rtkgps";
	public static final String CONTAINER_ID = "rs232converter";

	/**
	 * Shared by every static and instance method; lookups and counters log each record they use or
	 * skip, together with its log id.
	 */
	private static Logger log = LoggerFactory.getLogger("GenerateSnWatcheewandler");

	/**
	 * POI field names for the hardware-prefix path: lookupSn matches on KEY_PRODSIG and reads
	 * KEY_SN and KEY_DEVICEIMEI, and addToGpsData writes the optional ones.
	 */
	public final static String KEY_SN = "serialnumber";
	public final static String KEY_PRODSIG = "cpuProdSig";
	public final static String KEY_DEVICE_VER = "deviceVer";
	public final static String KEY_SWVERSION = "swversion";
	public final static String KEY_DEVICEIMEI = "deviceImei";
	public final static String KEY_PRODUCTION_COMMENT = "productionComment";
	public final static String KEY_hwPrefix = "hwPrefix";
	/**
	 * Returned by toHwPrefix for a null or empty prefix, so by default hardware-prefix serials
	 * start with these three characters.
	 */
	public final static String KEY_hwPrefix_DEFAULT = "720";

	public final static String KEY_gsmCheck = "gsmCheck";
	public final static String KEY_gpsCheck = "gpsCheck";
	public final static String KEY_TESTSTATUS = "productionTestStatus";

	public final static String KEY_ICCID = "iccid";

    public final static String KEY_DEVICE_COMMTYPE = "deviceCommtype";

    /**
     * The per-family key sets repeat the same strings (serialnumber, btmac, swversion, deviceVer
     * and so on), so records of every family use the same field names. Only the listsync keys
     * differ from family to family.
     */
    public final static String KEY_BBOX_BTMAC = "btmac";
    public static final String KEY_BBOX_SN = "serialnumber";
    public final static String KEY_BBOX_DEVICE_VER = "deviceVer";
    public final static String KEY_BBOX_SWVERSION = "swversion";
    public final static String KEY_BBOX_LISTSYNC_SWVERSION = "listsync_wboxswhistory";
    public final static String KEY_BBOX_PRODUCTION_COMMENT = "productionComment";
    public final static String KEY_BBOX_PGMNUM = "pgmnum";
    public final static String KEY_BBOX_accountlogin = "accountlogin";

    public final static String KEY_ATS_BTMAC = "btmac";
    public static final String KEY_ATS_SN = "serialnumber";
    public final static String KEY_ATS_DEVICE_VER = "deviceVer";
    public final static String KEY_ATS_SWVERSION = "swversion";
    public final static String KEY_ATS_LISTSYNC_SWVERSION = "listsync_n615swhistory";
    public final static String KEY_ATS_PRODUCTION_COMMENT = "productionComment";
    public final static String KEY_ATS_PGMNUM = "pgmnum";
    public final static String KEY_ATS_accountlogin = "accountlogin";

    public final static String KEY_CENTRAL_BTMAC = "btmac";
    public static final String KEY_CENTRAL_SN = "serialnumber";
    /**
     * The full key is the same string as poiUniqueId_CENTRAL; the swversion variant next to it is
     * built the same way from the short CENTRAL identifier.
     */
    public static final String KEY_CENTRAL_SN_FULL = poiUniqueId_CENTRAL;
    public static final String KEY_CENTRAL_SWVERSION_FULL = "@" + poiUniqueId_Short_CENTRAL + "//swversion";
    public final static String KEY_CENTRAL_DEVICE_VER = "deviceVer";
    public final static String KEY_CENTRAL_SWVERSION = "swversion";
    public final static String KEY_CENTRAL_PRODUCTION_COMMENT = "productionComment";
    public final static String KEY_CENTRAL_PGMNUM = "pgmnum";
    public final static String KEY_CENTRAL_accountlogin = "accountlogin";

    public final static String KEY_ROYALFIX_BTMAC = "btmac";
    public static final String KEY_ROYALFIX_SN = "serialnumber";
    public final static String KEY_ROYALFIX_DEVICE_VER = "deviceVer";
    public final static String KEY_ROYALFIX_SWVERSION = "swversion";
    public final static String KEY_ROYALFIX_SWVERSION_GNSS = "swversionGNSS";
    public final static String KEY_ROYALFIX_LISTSYNC_SWVERSION = "listsync_bleuartswhistory";
    public final static String KEY_ROYALFIX_PRODUCTION_COMMENT = "productionComment";
    public final static String KEY_ROYALFIX_PGMNUM = "pgmnum";
    public final static String KEY_ROYALFIX_accountlogin = "accountlogin";

    public final static String KEY_RS232_EH_BTMAC = "btmac";
    public static final String KEY_RS232_EH_SN = "serialnumber";
    public final static String KEY_RS232_EH_DEVICE_VER = "deviceVer";
    public final static String KEY_RS232_EH_SWVERSION = "swversion";
    public final static String KEY_RS232_EH_LISTSYNC_SWVERSION = "listsync_blers232_z_swhistory";
    public final static String KEY_RS232_EH_PRODUCTION_COMMENT = "productionComment";
    public final static String KEY_RS232_EH_PGMNUM = "pgmnum";
    public final static String KEY_RS232_EH_accountlogin = "accountlogin";

    public final static String KEY_ft200HwHwVersion = "hwVersion";
    public final static String KEY_ft200HwHwId = "hwId";
    public final static String KEY_ft200HwWwan = "wwan";
    public final static String KEY_ft200HwGnss = "gnss";
    public final static String KEY_ft200HwComputer = "computer";
    public final static String KEY_carnumber= "carnumber";
    public final static String KEY_accountlogin = "accountlogin";
    public final static String KEY_PROTOCOL = "productionProtocol";

	/**
	 * All four fields are set once in the constructor. gpsDatas is the list that every lookup and
	 * counter of this instance reads.
	 */
	private final String swVersion;
    private final GpsDatas gpsDatas;
    private final String hwPrefix;
    /**
     * When non-null, createSerialNumber switches to the F-prefixed form and hwPrefix is not used.
     */
    private final String ft200HwCode;


	/**
	 * Normalises the inputs so later methods need no null checks: the prefix goes through
	 * toHwPrefix, swVersion is trimmed or set to 7.xx when null, and a missing list becomes a new
	 * GpsDatas.
	 */
	public GenerateSnWatcheewandler(String hwPrefix, String swVersion, String ft200HwCode, GpsDatas gpsDatas) {
		this.hwPrefix = toHwPrefix(hwPrefix);
		this.swVersion = (swVersion==null) ? "7.xx" : swVersion.trim();
        this.gpsDatas = (gpsDatas==null) ? new GpsDatas() : gpsDatas;
        this.ft200HwCode = ft200HwCode;
	}

    /**
     * Same as the four-argument form with no FT200 code, so createSerialNumber always uses the
     * hardware-prefix form.
     */
    public GenerateSnWatcheewandler(String hwPrefix, String swVersion, GpsDatas gpsDatas) {
        this(hwPrefix, swVersion, null, gpsDatas);
    }

    /**
     * Turns a user-entered hardware code into a serial prefix of at least three characters. For
     * example, HW7 becomes 700, hw72 becomes 720, and null or an empty string gives
     * KEY_hwPrefix_DEFAULT.
     */
    public static String toHwPrefix(String hw) {
        if (hw == null || hw.length() < 1) {
            return KEY_hwPrefix_DEFAULT;
        }
        // Trimming and lower-casing come before the hw check, so HW7 and hw7 give the same result.
        // Input made only of spaces passes the first length check, ends up empty here, and is
        // returned as an empty string by the last branch.
        hw = hw.trim().toLowerCase();

        // Delete leading hw
        if (hw.startsWith("hw")) {
            hw = hw.substring(2);
        }

        // Codes that are too short are padded on the right with zeros up to three characters.
        // Codes of three or more characters pass through unchanged, so hw7201 gives 7201.
        if (hw.length() == 1) {
            return hw+"00";
        } else if (hw.length() == 2) {
            return hw+"0";
        } else {
            return hw;
        }
    }

	/**
	 * Returns the stored serial for this production signature if lookupSn finds one; otherwise it
	 * builds a fresh one and marks the result with false and no source record, where a lookup hit
	 * carries true and its record.
	 */
	public SerialNumber getSerialNumber(String searchForProdSig) {
        SerialNumber sn = lookupSn(gpsDatas, searchForProdSig);
		if (sn != null)
		  return sn;
        // The new number is only returned, not added to gpsDatas, so a second call on the same day
        // before the caller stores a record with it returns the same number.
        String sn2 = createSerialNumber();
		return new SerialNumber(false, sn2, searchForProdSig, null);
	}

	/**
	 * Chooses the serial form from ft200HwCode. With a code, the result is F, the code, YY and a
	 * three-digit yearly counter, so code 12 with counter 5 gives F12YY005.
	 */
	public String createSerialNumber() {
	    if (ft200HwCode != null) {
            return "F" +
                    ft200HwCode +
                    getDateYY() + // YY
                    formatMonthCounter(getNextFT200YearCount(gpsDatas));
        }
		// Hardware-prefix form: prefix, YYMMDD and a two-digit day counter. Prefix 720 with
		// counter 3 gives 720YYMMDD03, which is 11 characters long.
		return this.hwPrefix +
                getDateYYMMDD() +
                formatDayCounter(getNextDayCount(gpsDatas));
	}

	/**
	 * Length of the hardware-prefix form with a three-character prefix: 3 + 6 + 2 = 11. lookupSn
	 * and getNextDayCount compare stored serials against this value.
	 */
	public static int getSerialNumberLength() {
	    return "72017102401".length();
	}

    /**
     * Pads or cuts a day counter to two characters. For example, 3 becomes 03, 12 stays 12, and
     * 123 keeps only its first two digits, 12, so counters above 99 no longer grow.
     */
    public static String formatDayCounter(int number) {
        String str = number+"";
        if (str.length() < 2) {
            return "0"+str;
        } else if (str.length() > 2) {
            return str.substring(0, 2);
        }
        return str;
    }

    /**
     * Same as formatDayCounter but three characters wide: 7 becomes 007, 45 becomes 045, and 1234
     * is cut to 123.
     */
    public static String formatMonthCounter(int number) {
        String str = number+"";
        if (str.length() < 2) {
            return "00"+str;
        } else if (str.length() < 3) {
            return "0"+str;
        } else if (str.length() > 3) {
            return str.substring(0, 3);
        }
        return str;
    }

    /**
     * Format is YYMMDD eg 140101
     */
    public static String getDateYYMMDD() {
        // Relies on the string IsoDateParser returns for null being a date of the form YYYY-MM-DD.
        // Removing the dashes gives YYYYMMDD; characters 2 and 3 are YY and the rest is MMDD.
        String date = IsoDateParser.getIsoDateStr(null);
        date = ReplaceVariable.replaceAll(date, "-", "");
        return date.substring(2,4)+date.substring(4);
    }

    /**
     * Format is YYMM, eg 1404
     */
    public static String getDateYYMM() {
        // Characters 2 to 5 of the dash-free YYYYMMDD string are YYMM. The day part is dropped
        // here, unlike in getDateYYMMDD.
        String date = IsoDateParser.getIsoDateStr(null);
        date = ReplaceVariable.replaceAll(date, "-", "");
        return date.substring(2,6);
    }

    /**
     * Format is YY, eg 14
     */
    public static String getDateYY() {
        // No dashes need removing, because characters 2 and 3 of YYYY-MM-DD are already YY.
        String date = IsoDateParser.getIsoDateStr(null);
        return date.substring(2,4);
    }

    /**
     * Returns the first record in list order whose cpuProdSig equals the trimmed, lower-cased
     * search value. The stored value is compared as it is, which matches records written by
     * createGpsData because that method lower-cases the signature. A null or blank search returns
     * null at once, so getSerialNumber goes on to build a new serial.
     */
    private static  SerialNumber lookupSn(GpsDatas gpsDatas, String searchForProdSig) {
        String lookForProdSig = (searchForProdSig == null) ? "" : searchForProdSig.trim().toLowerCase();
        if (lookForProdSig.length() == 0) {
            log.warn("No cpuProdSig="+lookForProdSig+" given, no serialNumber detectable");
            return null;
        }

         for (GpsData gpsData : gpsDatas.getGpsDataList()) {
             String sn = gpsData.getPoiValue(KEY_SN, "");
             String prodSig = gpsData.getPoiValue(KEY_PRODSIG, "");
             if (lookForProdSig.equals(prodSig)) {
                String imei = gpsData.getPoiValue(KEY_DEVICEIMEI, "");
                // Both branches return the match marked true. The length test only picks the log
                // level, so a stored serial of unexpected length is still handed back to the
                // caller.
                if (sn.length() == getSerialNumberLength()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForProdSig+" imei="+imei+" from "+gpsData.getLogId());
                    return new SerialNumber(true, sn, lookForProdSig, gpsData);
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForProdSig+" from "+gpsData.getLogId());
                    return new SerialNumber(true, sn, lookForProdSig, gpsData);
                }

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Scans every record and keeps only 11-character serials that contain the current YYMMDD. It
     * takes the highest number formed by their last two characters and adds one, or returns 1 when
     * nothing matches. For example, 720YYMMDD01 and 720YYMMDD03 stored today give 4, which
     * createSerialNumber formats as 04.
     */
    public static int getNextDayCount(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_SN, "");
            if (sn.length() != getSerialNumberLength()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            // contains is used rather than a fixed position, so the prefix part of the serial is
            // not checked; only the date has to appear somewhere in it.
            if (sn.contains(getDateYYMMDD())) {
                final String counterStr = sn.substring(getSerialNumberLength()-2);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                  count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Format of FT200 serial number is: Fhhyynnn
     */
    public static int getNextFT200YearCount(GpsDatas gpsDatas) {
        int count = 0;
        final int snLength = FT200_SN_LENGTH;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_SN, "");
            if (sn.length() != snLength && !sn.startsWith("F")) {
                log.info("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }
            final String dateYY = getDateYY();
            final String year = sn.substring(3, 5);
            if (year.equals(dateYY)) {
                final String counterStr = sn.substring(snLength-3);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Builds the production record for the hardware-prefix form. A null or empty sn throws
     * FennetroRtException with INTERNAL_ILLEGALSTATE. The remaining fields go through addToGpsData
     * and are left out when too short.
     */
    public static GpsData createGpsData(String sn, String cpuProdSig, String deviceImei, String swVersion, String productionComment, String deviceVer, String deviceCommType, String gsm, String gps, String iccid, String accountlogin, String carnumber) {
	    if (sn == null || sn.length()==0)
	      throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
	    sn = sn.trim();
	    // Lower-cased so that lookupSn, which lower-cases its search value before comparing for
	    // equality, can find this record; null becomes an empty signature.
	    cpuProdSig = (cpuProdSig == null) ? "" : cpuProdSig.trim().toLowerCase();

	    // The record is created with the $FENNETRO tag, its GPS fields are reinitialised with
	    // false, and it gets its POI identifier before any value is put into it.
	    GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId);

        // The t field carries the short identifier, while setPoiUniqueId above received the longer
        // form ending in //serialnumber.
        gpsData.put(PathId.STD("t"), "netwake-poicfg/rs232converter");
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_PRODSIG), cpuProdSig);

        addToGpsData(gpsData, deviceImei, swVersion, productionComment, deviceVer, deviceCommType, gsm, gps, iccid, accountlogin, carnumber);

        // Every record gets the same fixed latitude, longitude and altitude and is marked valid.
        // The BBOX, ATS, RS232_EH, CENTRAL and ROYALFIX builders set the same values.
        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Writes each optional field only when it is long enough: the IMEI needs at least four
     * characters, the production comment at least one, and every other field at least two. Values
     * are stored as given, without trimming. Returns true if any field was written, so an update
     * call can tell whether it carried any data.
     */
    public static boolean addToGpsData(GpsData gpsData, String deviceImei, String swVersion, String productionComment, String deviceVer, String deviceCommType, String gsm, String gps, String iccid, String accountlogin, String carnumber) {
        boolean hasData = false;
        if (deviceImei != null && deviceImei.length() > 3) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_DEVICEIMEI), deviceImei);
            hasData = true;
        }
        if (swVersion != null && swVersion.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_SWVERSION), swVersion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (deviceCommType != null && deviceCommType.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_DEVICE_COMMTYPE), deviceCommType);
            hasData = true;
        }
        if (gsm != null && gsm.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_gsmCheck), gsm);
            hasData = true;
        }
        if (gps != null && gps.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_gpsCheck), gps);
            hasData = true;
        }
        if (iccid != null && iccid.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ICCID), iccid);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_accountlogin), accountlogin);
            hasData = true;
        }
        if (carnumber != null && carnumber.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_carnumber), carnumber);
            hasData = true;
        }
        return hasData;
    }

    /**
     * Builds a BBOX record holding a serial and a Bluetooth MAC. The MAC is normalised through
     * FennetroConstants.toMacAddressDotted with true, or stored as empty when null. Both the t
     * field and the POI identifier use the short BBOX identifier. A null or empty serial throws,
     * as in createGpsData.
     */
    public static GpsData createGpsDataBBOX(String sn, String btmac, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        if (sn == null || sn.length()==0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
        sn = sn.trim();
        btmac = (btmac == null) ? "" : FennetroConstants.toMacAddressDotted(btmac,true);

        GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId_Short_BBOX);

        gpsData.put(PathId.STD("t"), poiUniqueId_Short_BBOX);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_BTMAC), btmac);

        addToGpsDataBBOX(gpsData, swVersion, listsyncSwversion, productionComment, deviceVer, accountlogin, pgmnum);

        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Unlike addToGpsData, this method keeps one-character values for every field except
     * accountlogin, which still needs at least two characters. The return value works the same
     * way: true if anything was written.
     */
    public static boolean addToGpsDataBBOX(GpsData gpsData, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        boolean hasData = false;
        if (swVersion != null && swVersion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_SWVERSION), swVersion);
            hasData = true;
        }
        if (listsyncSwversion != null && listsyncSwversion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_LISTSYNC_SWVERSION), listsyncSwversion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_accountlogin), accountlogin);
            hasData = true;
        }
        if (pgmnum != null && pgmnum.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_BBOX_PGMNUM), pgmnum);
            hasData = true;
        }
        return hasData;
    }

    /**
     * Looks up a stored serial by MAC with case ignored; on a miss it builds a wt-x month serial.
     * The result uses the SerialNumberBBOX type and the BBOX field keys.
     */
    public SerialNumberBBOX getSerialNumberWBox(String btMac) {
        SerialNumberBBOX sn = lookupSnWBox(gpsDatas, btMac);
        if (sn != null)
            return sn;
        String sn2 = createSerialNumberWBox();
        return new SerialNumberBBOX(false, sn2, btMac, null);
    }

    /**
     * Same lookup-then-create sequence as getSerialNumberWBox, but it matches the MAC through
     * lookupSnBBOX and builds the day-based wt-bbox- form.
     */
    public SerialNumberBBOX getSerialNumberBBOX(String btMac) {
        SerialNumberBBOX sn = lookupSnBBOX(gpsDatas, btMac);
        if (sn != null)
            return sn;
        String sn2 = createSerialNumberBBOX();
        return new SerialNumberBBOX(false, sn2, btMac, null);
    }

    /**
     * Format is wt-bbox-YYMMDDnn, example: wt-bbox-14022201
     */
    public String createSerialNumberBBOX() {
        // wt-bbox- (8 characters) + YYMMDD + a two-digit counter gives 16 characters, the value of
        // getSerialNumberLengthBBOX, so getNextDayCountBBOX2 counts these serials.
        return "wt-bbox-" +
                getDateYYMMDD() +
                formatDayCounter(getNextDayCountBBOX2(gpsDatas));
    }

    /**
     * wt-x + YYMM + a three-digit month counter gives 11 characters, which matches
     * getSerialNumberLengthWBox. Counter 7 gives wt-xYYMM007.
     */
    public String createSerialNumberWBox() {
        return "wt-x" +
                getDateYYMM() +
                formatMonthCounter(getNextMonthCountWBox3(gpsDatas));
    }

    /**
     * The search value is trimmed and lower-cased, but the stored btmac is compared as it is, so
     * only a stored value that is already lower case can match. The first matching record in list
     * order wins, whatever the length of its serial.
     */
    private static SerialNumberBBOX lookupSnBBOX(GpsDatas gpsDatas, String btMacFind) {
        String lookForBtMac = (btMacFind == null) ? "" : btMacFind.trim().toLowerCase();
        if (lookForBtMac.length() == 0) {
            log.warn("No btmac="+lookForBtMac+" given, no serialNumber detectable");
            return null;
        }

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.getPoiValue(KEY_BBOX_SN, "");
            String btmac = gpsData.getPoiValue(KEY_BBOX_BTMAC, "");
            if (lookForBtMac.equals(btmac)) {
                if (sn.length() == getSerialNumberLengthBBOX()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                }
                return new SerialNumberBBOX(true, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Unlike lookupSnBBOX, this method upper-cases both the search value and the stored btmac, so
     * differences in case never prevent a match. The stored value is not trimmed.
     */
    private static SerialNumberBBOX lookupSnWBox(GpsDatas gpsDatas, String btMacFind) {
        String lookForBtMac = (btMacFind == null) ? "" : btMacFind.trim().toUpperCase();
        if (lookForBtMac.length() == 0) {
            log.warn("No btmac="+lookForBtMac+" given, no serialNumber detectable");
            return null;
        }

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.getPoiValue(KEY_BBOX_SN, "");
            String btmac = gpsData.getPoiValue(KEY_BBOX_BTMAC, "").toUpperCase();
            if (lookForBtMac.equals(btmac)) {
                if (sn.length() == getSerialNumberLengthWBox()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                }
                return new SerialNumberBBOX(true, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Day counter for the wt-bbox- form. It keeps only 16-character serials that contain the
     * current YYMMDD, takes the highest of their last two digits and adds one, or returns 1 when
     * none match.
     */
    public static int getNextDayCountBBOX2(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_BBOX_SN, "");
            if (sn.length() != getSerialNumberLengthBBOX()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMMDD())) {
                final String counterStr = sn.substring(getSerialNumberLengthBBOX()-2);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Month counter for the wt-x form. It keeps 11-character serials that contain the current YYMM
     * and reads their last three characters, so wt-xYYMM004 and wt-xYYMM009 give 10, formatted as
     * 010.
     */
    public static int getNextMonthCountWBox3(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_BBOX_SN, "");
            if (sn.length() != getSerialNumberLengthWBox()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMM())) {
                final String counterStr = sn.substring(getSerialNumberLengthWBox()-3);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Four prefix characters + YYMM + three counter digits = 11.
     */
    public static int getSerialNumberLengthWBox() {
        // format: wt-x1903001
        return "wt-x1910001".length();
    }

    @Deprecated
    public static int getSerialNumberLengthBBOX() {
        // Standard SerialNumber is not possible for BBOX, as format ist wt-bbox-YYMMDDnn
        return "wt-bbox-19082401".length();
    }

    /**
     * Either the trimmed value given to the constructor or 7.xx when that value was null.
     */
    public String getSwVersion() {
        return this.swVersion;
    }

    /**
     * Each length is the character count of its pattern string: the FT200 form has 8 characters,
     * the ATS serial 11, and its numeric tail 5.
     */
    public static final int FT200_SN_LENGTH = "FvvYYNNN".length();
    public static final int ATS_SN_LENGTH = "wt-tYYNNNNN".length();
    public static final int ATS_SN_NUMBER_LENGTH = "NNNNN".length();

    /**
     * Same steps as createGpsDataBBOX, but with the ATS identifier for both the POI id and the t
     * field, and the ATS key set.
     */
    public static GpsData createGpsDataATS(String sn, String btmac, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        if (sn == null || sn.length()==0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
        sn = sn.trim();
        btmac = (btmac == null) ? "" : FennetroConstants.toMacAddressDotted(btmac,true);

        GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId_ATS);

        gpsData.put(PathId.STD("t"), poiUniqueId_ATS);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_BTMAC), btmac);

        addToGpsDataATS(gpsData, swVersion, listsyncSwversion, productionComment, deviceVer, accountlogin, pgmnum);

        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Uses the same thresholds as addToGpsDataBBOX: one character for every field except
     * accountlogin, which needs two.
     */
    public static boolean addToGpsDataATS(GpsData gpsData, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        boolean hasData = false;
        if (swVersion != null && swVersion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_SWVERSION), swVersion);
            hasData = true;
        }
        if (listsyncSwversion != null && listsyncSwversion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_LISTSYNC_SWVERSION), listsyncSwversion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_accountlogin), accountlogin);
            hasData = true;
        }
        if (pgmnum != null && pgmnum.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ATS_PGMNUM), pgmnum);
            hasData = true;
        }
        return hasData;
    }


    /**
     * Looks up an ATS serial by MAC with case ignored; on a miss it builds a new wt-x year serial,
     * which is returned with false and no record.
     */
    public SerialNumberATS getSerialNumberATS(String btMac) {
        SerialNumberATS sn = lookupSnATS(gpsDatas, btMac);
        if (sn != null)
            return sn;
        String sn2 = createSerialNumberATS();
        return new SerialNumberATS(false, sn2, btMac, null);
    }

    /**
     * wt-x + YY + a five-digit yearly counter gives 11 characters, the value of ATS_SN_LENGTH.
     * Counter 42 gives wt-xYY00042.
     */
    public String createSerialNumberATS() {
        return "wt-x" +
                getDateYY() + // YY
                format(getNextATSYearCount(gpsDatas), ATS_SN_NUMBER_LENGTH);
    }

    /**
     * Pads the value on the left with zeros up to the given length and never cuts it. For example,
     * format(42, 5) gives 00042, and format(123456, 5) stays 123456.
     */
    public static String format(int value, int length) {
        String str = "" + value;
        StringBuilder sb = new StringBuilder();
        for (int ii=str.length(); ii<length; ii++) {
            sb.append("0");
        }
        return sb.append(str).toString();
    }

    /**
     * Format of ATS serial number is: wt-xyynnnnn
     */
    public static int getNextATSYearCount(GpsDatas gpsDatas) {
        // Keeps serials of ATS_SN_LENGTH whose characters 4 and 5, right after the four-character
        // prefix, equal the current YY. It takes the highest of their last five digits and adds
        // one, or returns 1 when none match. Values are read through get with a POI path rather
        // than getPoiValue.
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.get(PathId.POI(KEY_ATS_SN), "");
            if (sn.length() != ATS_SN_LENGTH) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }
            final String dateYY = getDateYY();
            final String year = sn.substring(4, 6);
            if (year.equals(dateYY)) {
                final String counterStr = sn.substring(ATS_SN_LENGTH-ATS_SN_NUMBER_LENGTH);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Upper-cases both the trimmed search value and the stored btmac, then returns the first
     * record in list order that matches. The length test on the serial only chooses between the
     * info and warn log lines.
     */
    private static SerialNumberATS lookupSnATS(GpsDatas gpsDatas, String btMacFind) {
        String lookForBtMac = (btMacFind == null) ? "" : btMacFind.trim().toUpperCase();
        if (lookForBtMac.length() == 0) {
            log.warn("No btmac="+lookForBtMac+" given, no serialNumber detectable");
            return null;
        }

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.get(PathId.POI(KEY_ATS_SN), "");
            String btmac = gpsData.get(PathId.POI(KEY_ATS_BTMAC), "").toUpperCase();
            if (lookForBtMac.equals(btmac)) {
                if (sn.length() == ATS_SN_LENGTH) {
                    log.info("Found SN=" + sn + " for cpuProdSig=" + lookForBtMac + " from " + gpsData.getLogId());
                } else {
                    log.warn("Invalid SN=" + sn + " for cpuProdSig=" + lookForBtMac + " from " + gpsData.getLogId());
                }
                return new SerialNumberATS(true, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Lookup-then-create for RS232_EH devices: a MAC hit returns the stored serial, otherwise a
     * new wt-e month serial is built and returned with false and no record.
     */
    public SerialNumberRS232EH getSerialNumberRS232_EH(String btMac) {
        SerialNumberRS232EH sn = lookupSnRS232_EH(gpsDatas, btMac);
        if (sn != null)
            return sn;
        String sn2 = createSerialNumberRS232_EH();
        return new SerialNumberRS232EH(false, sn2, btMac, null);
    }

    /**
     * wt-e + YYMM + a three-digit month counter gives 11 characters, the value of
     * getSerialNumberLengthRS232_EH.
     */
    public String createSerialNumberRS232_EH() {
        return "wt-e" +
                getDateYYMM() +
                formatMonthCounter(getNextMonthCountRS232_EH(gpsDatas));
    }

    /**
     * Four prefix characters + YYMM + three counter digits = 11.
     */
    public static int getSerialNumberLengthRS232_EH() {
        // format: wt-e2012001
        return "wt-e2012001".length();
    }

    /**
     * Same matching rules as lookupSnWBox: the trimmed search value and the stored btmac are both
     * upper-cased, and the first record in list order that matches is returned.
     */
    private static SerialNumberRS232EH lookupSnRS232_EH(GpsDatas gpsDatas, String btMacFind) {
        String lookForBtMac = (btMacFind == null) ? "" : btMacFind.trim().toUpperCase();
        if (lookForBtMac.length() == 0) {
            log.warn("No btmac="+lookForBtMac+" given, no serialNumber detectable");
            return null;
        }

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.getPoiValue(KEY_RS232_EH_SN, "");
            String btmac = gpsData.getPoiValue(KEY_RS232_EH_BTMAC, "").toUpperCase();
            if (lookForBtMac.equals(btmac)) {
                if (sn.length() == getSerialNumberLengthRS232_EH()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                }
                return new SerialNumberRS232EH(true, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Keeps 11-character RS232_EH serials that contain the current YYMM. It takes the highest of
     * their last three digits and adds one, or returns 1 when none match.
     */
    public static int getNextMonthCountRS232_EH(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_RS232_EH_SN, "");
            if (sn.length() != getSerialNumberLengthRS232_EH()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMM())) {
                final String counterStr = sn.substring(getSerialNumberLengthRS232_EH()-3);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * The POI id gets the full form with @ and //serialnumber, while the t field gets only the
     * short RS232_EH identifier. The MAC is normalised as in the BBOX builder.
     */
    public static GpsData createGpsDataRS232_EH(String sn, String btmac, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        if (sn == null || sn.length()==0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
        sn = sn.trim();
        btmac = (btmac == null) ? "" : FennetroConstants.toMacAddressDotted(btmac,true);

        GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId_RS232_EH);

        gpsData.put(PathId.STD("t"), poiUniqueId_Short_RS232_EH);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_BTMAC), btmac);

        addToGpsDataRS232_EH(gpsData, swVersion, listsyncSwversion, productionComment, deviceVer, accountlogin, pgmnum);

        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Same thresholds as the BBOX and ATS variants: one character for every field except
     * accountlogin, which needs two.
     */
    public static boolean addToGpsDataRS232_EH(GpsData gpsData, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum) {
        boolean hasData = false;
        if (swVersion != null && swVersion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_SWVERSION), swVersion);
            hasData = true;
        }
        if (listsyncSwversion != null && listsyncSwversion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_LISTSYNC_SWVERSION), listsyncSwversion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_accountlogin), accountlogin);
            hasData = true;
        }
        if (pgmnum != null && pgmnum.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_RS232_EH_PGMNUM), pgmnum);
            hasData = true;
        }
        return hasData;
    }

    /**
     * The t value is set through addTrailingInfo here instead of put with PathId.STD, as the
     * hardware-prefix, BBOX, ATS and RS232_EH builders do. The POI id is the full CENTRAL form.
     */
    public static GpsData createGpsDataCENTRAL(String sn, String btmac, String swVersion, String productionComment, String deviceVer, String accountlogin, String pgmnum, String listsyncRs232, String listsyncCustomer, String guid) {
        if (sn == null || sn.length()==0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
        sn = sn.trim();
        btmac = (btmac == null) ? "" : FennetroConstants.toMacAddressDotted(btmac,true);

        GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId_CENTRAL);

        gpsData.addTrailingInfo("t", poiUniqueId_Short_CENTRAL);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_BTMAC), btmac);

        addToGpsDataCENTRAL(gpsData, swVersion, productionComment, deviceVer, accountlogin, pgmnum, listsyncRs232, listsyncCustomer, guid);

        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Besides the usual fields, this method writes two listsync POI values under literal key names
     * and puts guid under a PARENT_STD path rather than a POI path. Any field of one or more
     * characters counts, except accountlogin, which needs two.
     */
    public static boolean addToGpsDataCENTRAL(GpsData gpsData, String swVersion, String productionComment, String deviceVer, String accountlogin, String pgmnum, String listsyncRs232, String listsyncCustomer, String guid) {
        boolean hasData = false;
        if (listsyncRs232 != null && listsyncRs232.length() > 0) {
            gpsData.put(PathId.POI("listsync_rs232converter"), listsyncRs232);
            hasData = true;
        }
        if (listsyncCustomer != null && listsyncCustomer.length() > 0) {
            gpsData.put(PathId.POI("listsync_customerinstallation"), listsyncCustomer);
            hasData = true;
        }
        if (guid != null && guid.length() > 0) {
            gpsData.put(PathId.PARENT_STD("guid"), guid);
            hasData = true;
        }
        if (swVersion != null && swVersion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_SWVERSION), swVersion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_accountlogin), accountlogin);
            hasData = true;
        }
        if (pgmnum != null && pgmnum.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_CENTRAL_PGMNUM), pgmnum);
            hasData = true;
        }
        return hasData;
    }

    /**
     * Returns the stored CENTRAL serial for this MAC. On a miss it does not build a new one: the
     * result carries an empty serial, the caller's guid and no record.
     */
    public SerialNumberCENTRAL getSerialNumberCENTRAL(String btMac, String guid) {
        SerialNumberCENTRAL sn = lookupSnCENTRAL(gpsDatas, btMac, guid);
        if (sn != null)
            return sn;
        return new SerialNumberCENTRAL(guid, "", btMac, null);
    }

    /**
     * Format is wt-ftc-YYMMDDnn, example: wt-ftc-14022201 (nn is counter)
     */
    public String createSerialNumberCENTRALxxx() {
        return "wt-ftc-" +
                getDateYYMMDD() +
                formatDayCounter(getNextDayCountCENTRAL2(gpsDatas));
    }

    /**
     * A null MAC becomes empty and returns null at once. Otherwise the search value is upper-cased
     * but not trimmed and compared with the trimmed stored btmac through
     * FennetroConstants.isSameMacAddress. The guid in the result is the caller's value, not one
     * read from the record.
     */
    private static SerialNumberCENTRAL lookupSnCENTRAL(GpsDatas gpsDatas, String btMac, String guid) {
        btMac = (btMac == null) ? "" : btMac;
        if (btMac.length() == 0) {
            log.warn("No btmac="+btMac+" given, no serialNumber detectable");
            return null;
        }
        String lookForBtMac = btMac.toUpperCase();

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.get(PathId.POI(KEY_CENTRAL_SN), "");
            String btmac = gpsData.get(PathId.POI(KEY_CENTRAL_BTMAC), "").trim();
            if (FennetroConstants.isSameMacAddress(lookForBtMac, btmac)) {
                if (sn.length() == getSerialNumberLengthCENTRAL()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                }
                return new SerialNumberCENTRAL(guid, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Keeps only serials of getSerialNumberLengthCENTRAL length (18 characters) that contain the
     * current YYMMDD. It takes the highest of their last two digits and adds one, or returns 1
     * when none match.
     */
    public static int getNextDayCountCENTRAL2(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_CENTRAL_SN, "");
            if (sn.length() != getSerialNumberLengthCENTRAL()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMMDD())) {
                final String counterStr = sn.substring(getSerialNumberLengthCENTRAL()-2);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Like getNextDayCountCENTRAL2, but it matches on the current YYMM and reads the last three
     * digits as the counter.
     */
    public static int getNextMonthCountCENTRAL(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_CENTRAL_SN, "");
            if (sn.length() != getSerialNumberLengthCENTRAL()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMM())) {
                final String counterStr = sn.substring(getSerialNumberLengthCENTRAL()-3);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Seven prefix characters + eleven digits = 18.
     */
    public static int getSerialNumberLengthCENTRAL() {
        // format: wt-ftc-72318091004
        return "wt-ftc-72318091004".length();
    }

    /**
     * Same steps as createGpsDataCENTRAL, with the ROYALFIX identifiers and keys and an extra
     * listsync software-version field passed on to addToGpsDataROYALFIX.
     */
    public static GpsData createGpsDataROYALFIX(String sn, String btmac, String swVersion, String listsyncSwversion, String productionComment, String deviceVer,  String accountlogin, String pgmnum, String listsyncRs232, String listsyncCustomer, String guid) {
        if (sn == null || sn.length()==0)
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "serialNumber is null");
        sn = sn.trim();
        btmac = (btmac == null) ? "" : FennetroConstants.toMacAddressDotted(btmac,true);

        GpsData gpsData = new GpsData("$FENNETRO");
        gpsData.reinitializeGpsFields(false);
        gpsData.setPoiUniqueId(poiUniqueId_ROYALFIX);

        gpsData.addTrailingInfo("t", poiUniqueId_Short_ROYALFIX);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_SN), sn);
        gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_BTMAC), btmac);

        addToGpsDataROYALFIX(gpsData, swVersion, listsyncSwversion, productionComment, deviceVer, accountlogin, pgmnum, listsyncRs232, listsyncCustomer, guid);

        gpsData.setLat(47.7821409393);
        gpsData.setLon(9.16718370828);
        gpsData.setAltitude(507.47f);
        gpsData.setValid(true);

        return gpsData;
    }

    /**
     * Same as addToGpsDataCENTRAL, plus the ROYALFIX listsync software-version key; accountlogin
     * needs two characters and every other field one.
     */
    public static boolean addToGpsDataROYALFIX(GpsData gpsData, String swVersion, String listsyncSwversion, String productionComment, String deviceVer, String accountlogin, String pgmnum, String listsyncRs232, String listsyncCustomer, String guid) {
        boolean hasData = false;
        if (listsyncRs232 != null && listsyncRs232.length() > 0) {
            gpsData.put(PathId.POI("listsync_rs232converter"), listsyncRs232);
            hasData = true;
        }
        if (listsyncCustomer != null && listsyncCustomer.length() > 0) {
            gpsData.put(PathId.POI("listsync_customerinstallation"), listsyncCustomer);
            hasData = true;
        }
        if (guid != null && guid.length() > 0) {
            gpsData.put(PathId.PARENT_STD("guid"), guid);
            hasData = true;
        }
        if (swVersion != null && swVersion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_SWVERSION), swVersion);
            hasData = true;
        }
        if (listsyncSwversion != null && listsyncSwversion.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_LISTSYNC_SWVERSION), listsyncSwversion);
            hasData = true;
        }
        if (productionComment != null && productionComment.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_PRODUCTION_COMMENT), productionComment);
            hasData = true;
        }
        if (deviceVer != null && deviceVer.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_DEVICE_VER), deviceVer);
            hasData = true;
        }
        if (accountlogin != null && accountlogin.length() > 1) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_accountlogin), accountlogin);
            hasData = true;
        }
        if (pgmnum != null && pgmnum.length() > 0) {
            gpsData.put(PathId.POI(GenerateSnWatcheewandler.KEY_ROYALFIX_PGMNUM), pgmnum);
            hasData = true;
        }
        return hasData;
    }

    /**
     * Lookup first; on a miss it builds a wt-r9z- day serial with createSerialNumberROYALFIX and
     * returns it with false, an empty string, the MAC and no record, in that argument order.
     */
    public SerialNumberROYALFIX getSerialNumberROYALFIX(String btMac, String guid) {
        SerialNumberROYALFIX sn = lookupSnROYALFIX(gpsDatas, btMac, guid);
        if (sn != null)
            return sn;
        String sn2 = createSerialNumberROYALFIX();
        return new SerialNumberROYALFIX(false, sn2, "", btMac, null);
    }

    /**
     * Format is wt-ftc-YYMMDDnn, example: wt-ftc-14022201 (nn is counter)
     */
    public String createSerialNumberROYALFIXxxx() {
        return "wt-ftc-" +
                getDateYYMMDD() +
                formatDayCounter(getNextDayCountROYALFIX2(gpsDatas));
    }

    /**
     * Handles input the same way as lookupSnCENTRAL: a null or empty MAC returns null, otherwise
     * the upper-cased value is compared with the trimmed stored btmac through isSameMacAddress.
     * The result carries the caller's guid.
     */
    private static SerialNumberROYALFIX lookupSnROYALFIX(GpsDatas gpsDatas, String btMac, String guid) {
        btMac = (btMac == null) ? "" : btMac;
        if (btMac.length() == 0) {
            log.warn("No btmac="+btMac+" given, no serialNumber detectable");
            return null;
        }
        String lookForBtMac = btMac.toUpperCase();

        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            String sn = gpsData.getPoiValue(KEY_ROYALFIX_SN, "");
            String btmac = gpsData.getPoiValue(KEY_ROYALFIX_BTMAC, "").trim();
            if (FennetroConstants.isSameMacAddress(lookForBtMac, btmac)) {
                if (sn.length() == getSerialNumberLengthROYALFIX()) {
                    log.info("Found SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                } else {
                    log.warn("Invalid SN="+sn+" for cpuProdSig="+lookForBtMac+" from "+gpsData.getLogId());
                }
                return new SerialNumberROYALFIX(true, guid, sn, lookForBtMac, gpsData);

            }
        }

        // Could not be found
        return null;
    }

    /**
     * Keeps 15-character ROYALFIX serials that contain the current YYMMDD. It takes the highest of
     * their last two digits and adds one, or returns 1 when none match.
     */
    public static int getNextDayCountROYALFIX2(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_ROYALFIX_SN, "");
            if (sn.length() != getSerialNumberLengthROYALFIX()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMMDD())) {
                final String counterStr = sn.substring(getSerialNumberLengthROYALFIX()-2);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Its body is identical to getNextDayCountROYALFIX2, so both methods return the same count for
     * the same list.
     */
    public static int getNextDayCountROYALFIX(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_ROYALFIX_SN, "");
            if (sn.length() != getSerialNumberLengthROYALFIX()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMMDD())) {
                final String counterStr = sn.substring(getSerialNumberLengthROYALFIX()-2);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * wt-r9z- (7 characters) + YYMMDD + a two-digit counter gives 15 characters, the value of
     * getSerialNumberLengthROYALFIX. Counter 1 gives wt-r9z-YYMMDD01.
     */
    public String createSerialNumberROYALFIX() {
        return "wt-r9z-" +
                getDateYYMMDD() +
                formatDayCounter(getNextDayCountROYALFIX(gpsDatas));
    }

    /**
     * Keeps 15-character ROYALFIX serials that contain the current YYMM and returns their highest
     * counter plus one, or 1 when none match.
     */
    public static int getNextMonthCountROYALFIX(GpsDatas gpsDatas) {
        int count = 0;
        for (GpsData gpsData : gpsDatas.getGpsDataList()) {
            final String sn = gpsData.getPoiValue(KEY_ROYALFIX_SN, "");
            if (sn.length() != getSerialNumberLengthROYALFIX()) {
                log.warn("Ignore SN=" + sn + ", has wrong length, from " + gpsData.getLogId());
                continue;
            }

            if (sn.contains(getDateYYMM())) {
                final String counterStr = sn.substring(getSerialNumberLengthWBox()-3);
                int countQuery = FennetroConstants.toInteger(counterStr);
                log.info("Using SN=" + sn + " counter="+countQuery+" from " + gpsData.getLogId());
                if (countQuery > count)
                    count = countQuery;
            }
        }
        count++;
        log.info("Using SN="+count);
        return count;
    }

    /**
     * Seven prefix characters + YYMMDD + two counter digits = 15.
     */
    public static int getSerialNumberLengthROYALFIX() {
        // format: wt-r9z-20091601
        return "wt-r9z-20091601".length();
    }
}
