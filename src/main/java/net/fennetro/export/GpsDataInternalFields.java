/*
 * Turns GpsData records into CSV export columns and cells: the header builders (addInternalHeader,
 * addWinterdienstHeader, addIoHeader) append key/label fields in a fixed order, and getHeaderCsv
 * and appendRowCsvInternal then walk the same displayed subset, so the header labels and row
 * values line up. appendRowCsvInternal keeps state between calls (the previous record, the current
 * track name and its start time), so rows must be fed one after another, in time order, through a
 * single instance. getValue maps each field key to a formatted string, using number formats built
 * for the number locale and the given time zone. getRowCsvWinterdienst, getRowCsvIO and
 * getRowCsvPoi append extra cells directly, without going through the field list.
 */
package net.fennetro.export;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.zenviVex.util.ReplaceVariable;

public class GpsDataInternalFields {

    /**
     * Previous row's record; deltaMeter and deltaSec for the next row are measured against it.
     */
    private GpsData gpsDataOld;
    private double deltaMeter;
    private double deltaSec;
    private final List<GpsDataInternalField> fields = new ArrayList<GpsDataInternalField>();

    /**
     * Shared by all instances; prints periods in the "P0000-00-00Thh:mm:ss" form that
     * getDifference trims.
     */
    public static PeriodFormatter formatter = ISOPeriodFormat.alternateExtended();
    private String oldTrackName;
    /**
     * Start of the current track. Zero means not yet set; it is reset whenever the track name
     * changes.
     */
    private long startTime;
    /**
     * Elapsed time since the track start for the row being written; getValue reads it for the
     * "timeSum" column.
     */
    private String timeSum = "00:00:00";

    private List<String> filterId = new ArrayList<String>();
    
    private String[] internalIds = { "_loginName", "ts", "tsLocal", "timeSum", GpsData.getGnssInfoKey(GnssDeviceRole.loc), GnssInfo.KEY_LAT, GnssInfo.KEY_LON, "sigSource", GnssInfo.KEY_NUMSATELLITES, GnssInfo.KEY_KMH,
            "deltaMeter", "deltaSec", GnssInfo.KEY_COURSE, GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M, GpsData.KEY_VOLTAGE, "extPwr", "alarm", "modifiedBy", "mts", "t", "addr", "linkGoogle", "guid" };

    private Translations translations;
    private final String lang; 
    private final Locale locale;
    private final TimeZone timeZone;
    private NumberFormat nf1;
    private NumberFormat nf2;
    private NumberFormat nf7;


    public GpsDataInternalFields(Translations translations, String lang, Locale locale, Locale numberLocale, TimeZone timeZone) {
        this.translations = translations;
        this.lang = lang;
        this.locale = locale;
        this.timeZone = timeZone;
        // Each format gets its digit count from the number locale, so decimal separators follow
        // that locale rather than the text locale.
        this.nf1 = FennetroConstants.toNumberFormat(numberLocale, 1); // 1 digit: 234 m height of the mobile
        this.nf2 = FennetroConstants.toNumberFormat(numberLocale, 2); // 2 digits: e.g. 3.57 voltage
        // nf7 is built with 8 digits and is used for latitude, longitude and numeric POI values.
        this.nf7 = FennetroConstants.toNumberFormat(numberLocale, 8);
    }

    /**
     * 
     * @param poiInputIds
     *            separated by komma
     */
    public void setPoiInputIdFilter(String poiInputIds) {
        if (poiInputIds == null)
            return;
        // A blank string and "*" both leave the filter list untouched. Ids from repeated calls add
        // up, and each id keeps any spaces around it after the split.
        poiInputIds = poiInputIds.trim();
        if (poiInputIds.length() == 0)
            return;

        if ("*".equals(poiInputIds))
            return; // use default: no filtering

        String[] arr = poiInputIds.split(",");
        for (String id : arr) {
            this.filterId.add(id);
        }
    }

    /**
     * @return only the fields which are displayed
     */
    public List<GpsDataInternalField> getColumnsFiltered() {
        // Each field starts hidden (the constructor sets no display flag), so only fields later
        // marked with setDispayed(true) appear in the header and in the rows.
        List<GpsDataInternalField> list = new ArrayList<GpsDataInternalField>();
        for (GpsDataInternalField internalField : this.fields) {
            if (internalField.isDispayed()) {
                list.add(internalField);
            }
        }
        return list;
    }

    /**
     * Prepare Excel export of header.
     */
    public CsvBuffer getHeaderCsv(CsvBuffer buf, String lang, char escapeChar) {
        // The escape char must be set before any label is added, so that labels containing quotes
        // are escaped with it.
        buf.setEscapeCharForQuote(escapeChar);

        // build header line
        for (GpsDataInternalField internalField : getColumnsFiltered()) {
            buf.add(internalField.getLabel());
        }
        return buf;
    }
    
    /**
     * Add one row to Excel export.
     */
    public CsvBuffer appendRowCsvInternal(CsvBuffer buf, GpsData gData, AccountTO accountTO) {
        long timestampForDbColMillis = gData.getTimestampForDbColMillis();

        {
            // Per-row values start at zero. If there is no previous row, deltaMeter, deltaSec and
            // timeSum stay at zero.
            timeSum = "00:00:00";
            deltaMeter = 0.0;
            deltaSec = 0.0;
            if (gpsDataOld != null) {
                // getDistance is scaled by 1000 and rounded later in getValue. deltaSec divides
                // the millisecond gap, so 2500 ms becomes 2.5.
                deltaMeter = gData.getDistance(gpsDataOld) * 1000.0;
                deltaSec = (timestampForDbColMillis - gpsDataOld.getTimestampForDbColMillis()) / 1000.0;
            }
            if (deltaSec < 0.0) {
                // A negative gap means the input is not sorted by time. It is only logged, and the
                // negative value is still written. gpsDataOld is non-null here, because deltaSec
                // stays 0 without it.
                logDeltaSecProblem(gData, deltaSec);
            }

            String thisTrackname = gData.getTracknameNotNull();
            // On the first row oldTrackName is null, so equals returns false and the row counts as
            // a new track, which sets startTime.
            boolean differentTrack = thisTrackname.equals(oldTrackName) != true;
            oldTrackName = thisTrackname;
            
            if (differentTrack) {
                startTime = 0;
            }

            if (startTime == 0) {
                // startTime is taken from getTimestampMillis, while the elapsed time below
                // subtracts it from the DB column timestamp. If this returns 0, the start stays
                // unset and is retried on the next row.
                startTime = gData.getTimestampMillis();
            }


            if (startTime > 0 && timestampForDbColMillis > 0 && timestampForDbColMillis != startTime) {
                // Example: a start at 1000 ms and a row at 3724000 ms give 3723000 ms, printed as
                // "01:02:03". When the row equals the start, or either value is not positive, the
                // value stays "00:00:00".
                timeSum = getDifference(timestampForDbColMillis - startTime, true);
            }
        }

        // This uses the same filtered list as getHeaderCsv, so each cell falls under its header
        // label.
        for (GpsDataInternalField internalField : getColumnsFiltered()) {
            String value = getValue(gData, internalField.getKey(), accountTO);
            buf.add(value);
        }

        // The record is kept even when no column was displayed, so the next delta is always
        // measured from the row just before it.
        this.gpsDataOld = gData; // always append to csv
        return buf;
    }

    public static String getDifference(long difference, boolean stripPrefix) {
        if (difference == 0) {
            return "00:00:00"; // strange format to avoid interpretion as a
                               // date/time from Excel, must be string
        }

        // Period(long) keeps the whole gap in hours, minutes and seconds, so the "P0000-00-00T"
        // prefix holds for any length. Example: 90000000 ms prints "P0000-00-00T25:00:00", and
        // with stripPrefix this becomes "25:00:00".
        Period period = new Period(difference);
        String result = formatter.print(period);
        if (stripPrefix && result.startsWith("P0000-00-00T")) {
            result = result.substring("P0000-00-00T".length());
        }

        return result;
    }

    /**
     * Add Winterdienstsensor info.
     * 
     * @param buf
     * @param gData
     * @return buf
     */
    public CsvBuffer getRowCsvWinterdienst(CsvBuffer buf, GpsData gData) {
                // The defaults "0" and "-999" are written when the record lacks the value, the
                // same as in getValue.
                buf.add(gData.getInfo("streetSurfaceState", "0"));
                buf.add(gData.getInfo(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, "-999"));
            return buf;
    }
    /**
     * Add one row to Excel export for IO.
     */
    public CsvBuffer getRowCsvIO(CsvBuffer buf, GpsData gData, AccountTO accountTO, String lang, final int numberOfDigitalInputs, final int numberOfDigitalOutputs) {
            // INPUT
            for (int ii = 0; ii < numberOfDigitalInputs; ii++) {
                int number = ii + 1;
                // Inputs are numbered from 1. This cell order must match the columns that
                // addIoHeader created for the same counts and account.
                if (accountTO != null && accountTO.isInputAnalog(number, null)) {
                    String text = accountTO.getIOAnalogComputedResultRoundedStr(number, "", gData);
                    // The analog result is reformatted with nf2 only if it parses as a number;
                    // otherwise the text is written as it is.
                    text = formatIfNumber(text, this.nf2);
                    buf.add(text);
                }
                else {
                    buf.add(gData.getInputStatus(number, false));
                }
            }
            
            // OUTPUT
            for (int jj = 0; jj < numberOfDigitalOutputs; jj++) {
                int number = jj + 1;
                buf.add(gData.getOutputStatus(number, false));
            }
        return buf;
    }

    /**
     * Add one row to Excel export.
     */
    public CsvBuffer getRowCsvPoi(CsvBuffer buf, GpsData gData, String[] poiValuesToInsert) {
        for (String id : poiValuesToInsert) {
            // "poiUniqueId" is a pseudo-id taken from the record itself. Every other id is looked
            // up as a value.
            if (id.equals("poiUniqueId")) {
                String uniqueId = gData.getPoiUniqueId();
                if (uniqueId == null) {
                    uniqueId = "";
                }
                buf.add(uniqueId);
            } else {
                // The blob info value wins. An empty result falls back to the resolved POI value,
                // with "" as the default.
                String value = gData.getBlobInfoGuid(id);
                if (value.length() == 0) {
                    value = gData.getPoiValueResolve(id, "");
                }
                // Newlines become "&nl;" so a multi-line value does not break the CSV row.
                value = ReplaceVariable.replaceAll(value, "\n", "&nl;");
                value = formatIfNumber(value, this.nf7);
                buf.add(value);
            }
        }
        return buf;
    }

    /**
     * For columns with no constraint on poiDescription.isPosition. Can be a child, a gps sensor field etc.
     * 
     * @param field
     *            can be out1, out2, in1, in2, _a0, in1.name, out1.name, _a0.name etc.
     * @return e.g. "on" or "off" or "123.45" or ""
     */
    public String getValue(GpsData gData, String field, AccountTO accountTO) {
        if (field == null)
            return "";

        // Exact keys are checked first. The "in" and "out" prefixes come last, so an exact key
        // that starts with those letters is matched before the prefix branches.
        if (field.equals("_loginName")) {
            return gData.getLoginName();
        }
        if (field.equals("ts")) {
            return gData.getTimestampUTCIsoStrT();
        }
        else if (field.equals("tsLocal")) {
            // The local time is rendered in the export's time zone and locale, while "ts" stays
            // UTC.
            return IsoDateParser.getIsoTimestampStr(gData.getTimestampUTC(), timeZone, this.locale, false, true, false);
        }
        else if (field.equals("timeSum")) {
            return "" + timeSum;
        }
        else if (field.equals(GnssInfo.KEY_LAT)) {
            return this.nf7.format(gData.getLatitudeDecimal());
        }
        else if (field.equals(GnssInfo.KEY_LON)) {
            return this.nf7.format(gData.getLongitudeDecimal());
        }
        else if (field.equals("sigSource")) {
            return gData.getQualityReadable();
        }
        else if (field.equals(GnssInfo.KEY_NUMSATELLITES)) {
            return gData.getNumSatellitesNotNull();
        }
        else if (field.equals(GnssInfo.KEY_KMH)) {
            return "" + gData.getSpeedKmhInt();
        }
        else if (field.equals("deltaMeter")) {
            // deltaMeter is rounded to whole metres, while deltaSec keeps two digits through nf2.
            return "" + (Math.round(deltaMeter));
        }
        else if (field.equals("deltaSec")) {
            return this.nf2.format(deltaSec);
        }
        else if (field.equals(GnssInfo.KEY_COURSE)) {
            return "" + gData.getCourseInt();
        }
        else if (field.equals(GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M)) {
            return this.nf1.format(gData.getHeightM());
        }
        else if (field.equals(GpsData.KEY_VOLTAGE)) {
            return this.nf2.format(gData.getVoltage());
        }
        else if (field.equals("extPwr")) {
            return gData.getInfo(GpsData.KEY_CHARGED, "");
        }
        else if (field.equals("alarm")) {
            return gData.getAlarmTypeNotNull();
        }
        else if (field.equals("modifiedBy")) {
            String str = gData.getModifiedByLoginName();
            if (str == null)
                return "";
            return str;
        }
        else if (field.equals("mts")) {
            return gData.getModifiedTimestampStr();
        }
        else if (field.equals("t")) {
            return gData.getTracknameNotNull();
        }
        else if (field.equals("addr") || field.equals("_address")) {
            String addr = gData.getAddress(" ", this.lang);
            if (addr == null)
                return "";
            return addr;
        }
        else if (field.equals("link")) {
            return gData.getGoogleMapsLinkForSms(12, true);
        }
        else if (field.equals("guid")) {
            return gData.getGuid();
        }
        else if (field.equals("streetSurfaceState")) {
            return gData.getInfo("streetSurfaceState", "0");
        }
        else if (field.equals(GpsData.KEY_STREET_TEMPERATURE_CELSIUS)) {
            return gData.getInfo(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, "-999");
        }
        else if (field.startsWith("in")) {
            // The text after "in" is parsed as the input number, e.g. "in3" gives 3. Analog inputs
            // get a computed value, while digital inputs get their on/off status.
            int number = FennetroConstants.toInteger(field.substring("in".length()));
            if (accountTO != null && accountTO.isInputAnalog(number, null)) {
                String value = accountTO.getIOAnalogComputedResultRoundedStr(number, "", gData);
                value = formatIfNumber(value, this.nf2);
                return value;
            }
            else {
                return "" + gData.getInputStatus(number, false);
            }
        }
        else if (field.startsWith("out")) {
            // The same parsing as for inputs, on the text after "out".
            return "" + gData.getOutputStatus(FennetroConstants.toInteger(field.substring("out".length())), false);
        }

        // add further possible lookup fields here as required

        return "TODO IMPLEMENT lookup of " + field;
    }
    
    private void logDeltaSecProblem(GpsData gData, double deltaSec) {
        System.out.println("loginName=" + gData.getLoginName() + //
                " deltaSec=" + deltaSec + //
                " sorting order wrong for " + //
                "\n" + //
                "tsOld=" + gpsDataOld.getTimestampUTCIsoStrT() + " rtsOld=" + gpsDataOld.getReceivedAtTimestampStr() + " alarmOld=" + gpsDataOld.getAlarmType() + //
                "\n" + //
                "tsNew=" + gData.getTimestampUTCIsoStrT() + " rtsNew=" + gData.getReceivedAtTimestampStr() + " alarmNew=" + gData.getAlarmType() + //
                "\n" + //
                "GpsDataOld=" + gpsDataOld.makeFennetroString() + //
                " \n" + //
                "GpsDataNew=" + gData.makeFennetroString());
    }


    /**
     * Set the toplevel names of the report.
     * Enforce order of fields.
     */
    public void addInternalHeader() {
        add("_loginName", getTranslation("Loginname", "Loginname") + " " + locale.toString());
        add("ts", getTranslation("DateTimeUTC", "Date/Time UTC"));
        String timeZonePrefix = "";
        // A positive offset gets an explicit "+", a negative one already prints its own "-", and
        // zero gets no sign.
        if ((timeZone.getRawOffset()/1000/60) > 0)
            timeZonePrefix = "+";
        
        // The raw offset is converted from milliseconds to minutes, so UTC+1 gives "+60". Daylight
        // saving time is not included.
        add("tsLocal", getTranslation("Localtime", "Localtime") + " " + timeZone.getID() + " " + timeZonePrefix + timeZone.getRawOffset()/1000/60);
        add("timeSum", getTranslation("TimeSum", "TimeSum"));
        add(GnssInfo.KEY_LAT, getLatLabel());
        add(GnssInfo.KEY_LON, getLonLabel());
        add("sigSource",getTranslation("SigSource", "SigSource"));
        add(GnssInfo.KEY_NUMSATELLITES, getTranslation("Sat", "Sat"));
        add(GnssInfo.KEY_KMH, getTranslation("km/h", "km/h"));
        add("deltaMeter", getTranslation("deltaMeter", "deltaMeter"));
        add("deltaSec", getTranslation("deltaSec", "deltaSec"));
        add(GnssInfo.KEY_COURSE, getTranslation("Course", "Course"));
        add(GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M, getTranslation("Height", "Height"));
        add(GpsData.KEY_VOLTAGE, getTranslation("Volt", "Volt"));
        add("extPwr", getTranslation("ExtPwr", "ExtPwr"));
        add("alarm", getTranslation("Alarm", "Alarm"));
        add("modifiedBy", getTranslation("modifiedBy", "modifiedBy"));
        add("mts", getTranslation("modifiedUTC", "modifiedUTC"));
        add("t", getTranslation("Track", "Track"));
        add("addr", getTranslation("Address", "Address"));
        add("link", getTranslation("Link", "Link"));
        // The order of these calls sets the column order of the export. The "guid" label is used
        // as is, without translation.
        add("guid", "guid");
    }

    public void addWinterdienstHeader() {
        add("streetSurfaceState", getTranslation("streetSurfaceState", "streetSurfaceState"));
        add(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, getTranslation(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, GpsData.KEY_STREET_TEMPERATURE_CELSIUS));
    }

    
    
    public void addIoHeader(AccountTO accountTO, String delimiter, final int numberOfDigitalInputs, final int numberOfDigitalOutputs) {
        
        // INPUT
        for (int ii = 0; ii < numberOfDigitalInputs; ii++) {
            int number = ii + 1;
            
            // Analog inputs take their key from GpsData.analogInputNumberToKey and their label
            // from text plus unit. The delimiter is replaced by spaces so that the label cannot
            // split the header cell.
            if (accountTO != null && accountTO.isInputAnalog(number, null)) {
                String text = accountTO.getIOAnalogText(number);
                text = ReplaceVariable.replaceAll(text, delimiter, " ");
                String unit = accountTO.getIOAnalogUnit(number);
                unit = ReplaceVariable.replaceAll(unit, delimiter, " ");
                String value = text + " " + unit;
                String key = GpsData.analogInputNumberToKey(number);
                add(key, value);
            }
            else {
                String value;
                String field = "in" + number;
                // With no account, both alias texts stay a single space, so the label becomes "  /
                // ".
                String inOnText = "" + " ";
                String inOffText = "" + " ";
                if (accountTO != null) {
                    inOnText = ReplaceVariable.replaceAll(accountTO.getInputAliasName(number, true, null), delimiter, " ");
                    inOffText = ReplaceVariable.replaceAll(accountTO.getInputAliasName(number, false, null), delimiter, " ");
                }
                
                // If both alias names are non-null, the label reads "off / on". If only one is
                // non-null, it is used alone. If both are null, the plain key, e.g. "in2", is
                // used.
                if (inOnText != null && inOffText != null) { // different values or same values both are shown
                    value = inOffText + " / " + inOnText;
                    add(field, value);
                }
                else {
                    if (inOnText != null) {
                        value = inOnText;
                        add(field, value);
                    }
                    else if (inOffText != null) {
                        value = inOffText;
                        add(field, value);
                    }
                    else {
                        add(field, "in" + (ii+1));
                    }
                }
            }

        }
            
        // OUTPUT
        for (int ii = 0; ii < numberOfDigitalOutputs; ii++) {
            int number = ii + 1;
            String inOnText = "" + " ";
            String inOffText = "" + " ";
            if (accountTO != null) {
                // Outputs follow the same alias rules as the digital inputs, and their key is
                // "out" plus the number.
                inOnText = ReplaceVariable.replaceAll(accountTO.getOutputAliasName(number, true, null), delimiter, " ");
                inOffText = ReplaceVariable.replaceAll(accountTO.getOutputAliasName(number, false, null), delimiter, " ");
            }
            String value;
            String field = "out" + number;
            if (inOnText != null && inOffText != null) { // different values or
                                                         // same values both
                                                         // are shown
                value = inOffText + " / " + inOnText;
                add(field, value);
            } else {
                if (inOnText != null) {
                    value = inOnText;
                    add(field, value);
                } else if (inOffText != null) {
                    value = inOffText;
                    add(field, value);
                } else {
                    add(field, "out" + number);
                }
            }
        }
    }

    /**
     * The keys are returned in the order they were added, hidden fields included.
     */
    public List<String> getInternalIds() {
        List<String> list = new ArrayList<String>();
        for (GpsDataInternalField internalField : this.fields) {
            list.add(internalField.getKey());
        }
        return list;
    }
    
    public GpsDataInternalField[] getGpsDataInternalFieldArr() {
        return this.fields.toArray(new GpsDataInternalField[this.fields.size()]);
    }

    public String getLatLabel() {
        return getTranslation("Lat", "Lat");
    }
    public String getLonLabel() {
        return getTranslation("Lon", "Lon");
    }

    private void add(String key, String label) {
        GpsDataInternalField internalField = new GpsDataInternalField(key, label);
        this.fields.add(internalField);
    }

    private String formatIfNumber(String txt, NumberFormat nf) {
        // Empty strings, null and strings over 16 characters are returned unchanged without any
        // parse attempt.
        if (txt == null || txt.length() == 0 || txt.length() > 16)
            return txt;

        // POSITIVE_INFINITY serves as the "not a number" marker returned by the parser, so
        // unparsable text comes back unchanged.
        double dbl = FennetroConstants.toDouble(txt, Double.POSITIVE_INFINITY, 8, false);
        if (dbl == Double.POSITIVE_INFINITY) // not a number
            return txt;
        return nf.format(dbl);
    }

    public String getTranslation(String key, String defaultVal) {
        if (this.translations == null || key == null || key.length() == 0)
            return defaultVal;
        // Keys without a dot get the "AbstractWriter." prefix, e.g. "Lat" is looked up as
        // "AbstractWriter.Lat". A dotted key is used as is. With no translations object, the
        // default is returned.
        if (key.contains(".") == false) {
            key = "AbstractWriter." + key;
        }
        return this.translations.getTranslation(this.locale, key, defaultVal);
    }


}
