/*
 * Holds one land-plot record: a plot key built from four number parts, plus municipality key and
 * name, district name, area, land use, owner type and name, and location text. Records are filled
 * from key=value CSV text, from a GPS data attribute's key map, or from a compact plot string with
 * a municipality prefix and trailing names, and are written back out through a property
 * collection. All input routes end in parseMapBase or parsePlotNumber, which call the plain
 * setters. getPlotNumber fills the plotNumber field from the parts on first use when it is empty,
 * so the parts must be set before that first call.
 */
package net.fennetro.geocoding;

import java.util.Map;

import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

public class GeocodingPlotInfo extends GeocodingInfo {

    /**
     * Joins the municipality key to the plot key, as in "12075000+0208-001-00215/000".
     * getHumanReadableAll writes it and parsePlotNumber splits on it.
     */
    public static final transient String AGS_KENNZ_SEP = "+";

    /**
     * Separates the plot key from the names and land use that follow it in a compact plot string.
     */
    public static final transient String KENNZ_NAMES_SEP = " ";

    /**
     * Filled lazily by getPlotNumber from the four parts when empty; setPlotNumber(null) clears it
     * so the next read rebuilds it.
     */
    private String plotNumber; // gemarkungNr-flurNr-flurStueckNr/unterNr, e.g. "0651-002-04727/000"

    private String gemeindeSchluessel; // gemeindeSchlussel = bundeslandNr +
                                       // regierungsbezirkNr + kreisNr +
                                       // gemeindeNr

    private String gemeindeName;

    private String flurstId; // flurstId = gemarkungNr + flurNr +
                      // flurstZeichenKennz + flurstueckSzi + flurstueckSlashChar
                      // + unterAbteilung

    private String gemarkungNr;

    private String gemarkungName;

    private String flurNr;

    private String flurStueckNr;

    private String unterNr;

    /**
     * Area in square metres; the string setter rounds it to the fraction digits of
     * GeocodingInfoKeys.KEY_AREASQM__.
     */
    private float flaecheQM;

    private String nutzung;

    private String ownerName;

    private String ownerType; // K = Kommunal, O = Öffentl., P = Privat, R = Kreis, L = Land, B = Bund

    private String lage;

    /**
     * No country or coordinates, and "csv" as the response format; parsers fill the rest
     * afterwards.
     */
    public GeocodingPlotInfo() {
        super(null, null, null, "csv");
    }

    public GeocodingPlotInfo(String countryCode, String requestLat, String requestLon, String responseFormat) {
        super(countryCode, requestLat, requestLon, responseFormat);
    }

    /**
     * Passes this instance as the target, so parseCSV fills it in place rather than creating a new
     * one.
     */
    public GeocodingPlotInfo(String csvValue, char separator, char valueSeparator, ReverseOptions options) {
        super(null, null, null, "csv");
        parseCSV(this, csvValue, separator, valueSeparator);
    }

    /**
     * Turns the attribute into a key/value map and then takes the same parseMapBase path as CSV
     * input.
     */
    public GeocodingPlotInfo(GpsDataObjectValue attrib) {
        this();
        Map<String, String> mapBase = GpsDataAttribFactory.getInstance().toKeyValues(attrib);
        parseMapBase(mapBase);
    }

    @Override
    public String getLayerKey() {
        return "overlay_plot";
    }

    @Override
    public String getInternalAttribName() {
        return "plotNumber";
    }

    @Override
    public String getGpsDataCsvKey() {
        return "plotNumber";
    }

    public boolean hasPlotNumber() {
        return getPlotNumber() != null && getPlotNumber().length() > 0;
    }

    /**
     * Whitespace is trimmed, and null is kept as null so that getPlotNumber rebuilds the key from
     * the parts.
     */
    public void setPlotNumber(String plotNumber) {
        if (plotNumber != null)
            this.plotNumber = plotNumber.trim();
        else
            this.plotNumber = null;
    }

    @Override
    public String getCacheKey() {
        final String layerKey = getLayerKey();
        // Passes a fixed "csv" format whatever this instance's response format is, together with
        // the "overlay_plot" layer key.
        return getCacheKey(getLat(), getLon(), getCountryCode(), "csv", layerKey);
    }

    @Override
    public boolean hasResult() {
        final String plotNumber = getPlotNumber();
        // The all-zero key counts as no result, as does an empty one.
        return plotNumber != null && plotNumber.length() > 0 && !"0000-000-00000/000".equals(plotNumber);
    }

    /**
     * Prefixes the text from getHumanReadable with the municipality key and "+" when one is known;
     * a 5-character key shows up padded, e.g. "12075xxx+...".
     */
    public String getHumanReadableAll(boolean municipalityName, boolean details, boolean owner) {
        final String gemeindeSchluessel = getGemeindeSchluessel();
        final String result = getHumanReadable(municipalityName, details);
        return gemeindeSchluessel != null && gemeindeSchluessel.length() > 0 ? gemeindeSchluessel + AGS_KENNZ_SEP + result : result;
    }

    /**
     * Builds "plotKey names owner", e.g. "0651-002-04727/000 BORCH/LUTTE/ACKERLAND privat" for
     * municipality BORCH, district LUTTE, use ACKERLAND and owner type P. Owner type and owner
     * name are appended whatever the flags say.
     */
    public String getHumanReadable(boolean municipalityName, boolean details) {
        if (!hasResult())
            return "";
        String res = getPlotNumber();
        String name = "";
        if (municipalityName && hasGemeindeName())
            name = "" + getGemeindeName();
        // The district name is skipped when it equals the municipality name; parsePlotNumber sets
        // both to the same value when the name has no slash.
        if (details && hasGemarkungName() && !name.equals(getGemarkungName())) {
            if (name.length() > 0)
                name += "/";
            name += getGemarkungName();
        }
        if (details && hasLage()) {
            if (name.length() > 0)
                name += "/";
            name += getLage();
        }
        if (details && hasNutzung()) {
            if (name.length() > 0)
                name += "/";
            name += getNutzung();
        }
        // The empty middle branch keeps res unchanged when only the plot key is present.
        if (res.length() > 0 && name.length() > 0)
            res += " " + name;
        else if (res.length() > 0)
            ;
        else
            res = name;
        if (hasOwnerType())
            res += " " + getOwnerTypeLabel(true);
        if (hasOwnerName())
            res += " " + getOwnerName();
        return res;
    }

    /**
     * "0651-022-00202/000" => GEMARKUNG 651, FLUR 022, STÜCK 00202, UNTER 000;
     * 
     * @return The plot number.
     */
    public String getFlurstueckkennziffer() {
        return getPlotNumber();
    }

    /**
     * Pads the parts to widths 4, 3, 5 and 3 with appendLeadingChar, e.g. 651, 22, 202, 0 gives
     * "0651-022-00202/000". The result is cached in the field, so later part changes show only
     * after setPlotNumber(null).
     */
    public String getPlotNumber() {
        if (plotNumber == null || plotNumber.length() == 0) {
            plotNumber = getGemarkungNrFormatted() + "-" + getFlurNrFormatted() + "-" + getFlurStueckNrFormatted() + '/'
                    + getUnterNrFormatted();
        }
        return plotNumber;
    }

    /**
     * Returns the attribute data in a csv like format
     */
    @Override
    public String toCSV() {
        return toCSV(',', '=');
    }

    @Override
    public String toCSV(char separator, char valueSeparator) {
        // Every value goes through toPropertyCollection, so the text holds only the keys that
        // method writes.
        PropertyCollection propColl = toPropertyCollection();
        return propColl.toCSVsimple(true, separator, valueSeparator);
    }

    @Override
    public PropertyCollection toPropertyCollection() {
        PropertyCollection propColl = new PropertyCollection("GeocodingPlotInfo", "all");
        super.toPropertyCollection(propColl);
        // hasPlotNumber calls getPlotNumber, so this check can already fill the cached key from
        // the parts.
        if (hasPlotNumber() && hasResult())
            propColl.put("plotNumber", getPlotNumber());
        if (hasGemeindeSchluessel())
            propColl.put("ags", getGemeindeSchluessel());
        if (hasGemeindeName())
            propColl.put("gemeindeName", getGemeindeName());
        if (hasFlurstId())
            propColl.put("flurstId", getFlurstId());
        if (hasGemarkungNr())
            propColl.put("gemarkungNr", getGemarkungNr());
        if (hasGemarkungName())
            propColl.put("gemarkungName", getGemarkungName());
        if (hasFlurNr())
            propColl.put("flurNr", getFlurNr());
        if (hasFlurStueckNr())
            propColl.put("flurStueckNr", getFlurStueckNr());
        if (hasUnterNr())
            propColl.put("unterNr", getUnterNr());
        // Areas below 0.1 are left out, which is a higher threshold than the 0.01 used by
        // hasFlaecheQM.
        if (getAreaSQM() >= 0.1f)
            propColl.put(GeocodingInfoKeys.KEY_AREASQM, getAreaSQM());
        if (hasNutzung())
            propColl.put("nutzung", getNutzung());
        if (hasOwnerType())
            propColl.put("ownerType", getOwnerType());
        if (hasOwnerName())
            propColl.put("ownerName", getOwnerName());
        if (hasLage())
            propColl.put("lage", getLage());

        return propColl;
    }

    /**
     * Parse the attribute
     * 
     * @param csvValue
     *            A csv like string
     */
    public static GeocodingPlotInfo parseCSV(String csvValue, char separator, char valueSeparator) {
        // With a null target, parseCSV creates a new instance, but only when there is text to
        // parse.
        return parseCSV(null, csvValue, separator, valueSeparator);
    }

    public static GeocodingPlotInfo parseCSV(GeocodingPlotInfo info, String csvValue, char separator, char valueSeparator) {
        // Text of length 0 or 1 is not parsed, and the target comes back as passed, which may be
        // null.
        if (csvValue != null && csvValue.length() > 1) {
            Map<String, String> mapBase = StringPairTokenizer.CSVToMap(csvValue, separator,
                    '"', valueSeparator);
            if (info == null) {
                // A new record gets country "de" and its coordinates and format from the parsed
                // map's "lat", "lon" and "output" entries.
                info = new GeocodingPlotInfo("de", mapBase.get("lat"), mapBase.get("lon"),
                        mapBase.get("output"));
            }
            info.parseMapBase(mapBase);
        }

        return info;
    }

    /**
     * Each setter runs whether or not its key is present, so missing keys reset fields to null.
     * The alternate keys "gemeindeSchluessel", "flurst_id" and "flaeche" replace the primary
     * values when present.
     */
    @Override
    public void parseMapBase(Map<String, String> mapBase) {
        super.parseMapBase(mapBase);
        setPlotNumber(mapBase.get("plotNumber"));
        setGemeindeSchluessel(mapBase.get("ags"));
        if (mapBase.get("gemeindeSchluessel") != null)
            setGemeindeSchluessel(mapBase.get("gemeindeSchluessel"));
        setGemeindeName(mapBase.get("gemeindeName"));
        setFlurstId(mapBase.get("flurstId"));
        if (mapBase.get("flurst_id") != null)
            setFlurstId(mapBase.get("flurst_id"));
        setGemarkungNr(mapBase.get("gemarkungNr"));
        setGemarkungName(mapBase.get("gemarkungName"));
        setFlurNr(mapBase.get("flurNr"));
        setFlurStueckNr(mapBase.get("flurStueckNr"));
        setUnterNr(mapBase.get("unterNr"));
        setFlaecheQM(mapBase.get(GeocodingInfoKeys.KEY_AREASQM));
        if (mapBase.get("flaeche") != null)
            setFlaecheQM(mapBase.get("flaeche"));
        setNutzung(mapBase.get("nutzung"));
        setOwnerType(mapBase.get("ownerType"));
        setOwnerName(mapBase.get("ownerName"));
        setLage(mapBase.get("lage"));
    }

    /**
     * prepare from what was provided from ENMEA gdx
     */
    static public GeocodingPlotInfo parsePlotFrom_ENMEA_GPSDATA(String csvLayer) {
        // Returns null for null or empty input.
        if (csvLayer != null && csvLayer.length() != 0) {
            GeocodingPlotInfo info = new GeocodingPlotInfo();
            // getBytes without an argument encodes with the platform default charset.
            info.setResponseRaw(csvLayer.getBytes());
            Map<String, String> mapBase = StringPairTokenizer.CSVToMap(csvLayer);
            info.setLat(mapBase.get(GnssInfo.KEY_LAT));
            info.setLon(mapBase.get(GnssInfo.KEY_LON));
            // When parsePlotNumber fills the parts, the field is cleared so that the plain key is
            // built from them; otherwise the field keeps the whole raw value.
            info.setPlotNumber(mapBase.get("plotNumber"));
            parsePlotNumber(info, mapBase.get("plotNumber"));
            if (info.hasGemarkungNr())
                info.setPlotNumber(null);
            return info;
        } else
            return null;
    }

    /**
     * Trace of "12075000+0208-001-00215/000 61250 FELDGRAS": the municipality key becomes
     * "12075000"; the names text "61250 FELDGRAS" is cut off at the first space; the "-" parts
     * give 0208, 001 and "00215/000", which splits into parcel 00215 and sub number 000. "61250"
     * has no slash, so it becomes both municipality and district name, and FELDGRAS becomes the
     * land use.
     */
    public static GeocodingPlotInfo parsePlotNumber(GeocodingPlotInfo responseNew, String plotNumberVal) {
        if (plotNumberVal != null && plotNumberVal.length() >= 1) {
            // e.g. 12075000+0208-001-00215/000 61250 FELDGRAS

            if (responseNew == null)
                responseNew = new GeocodingPlotInfo();
            String remain = plotNumberVal;
            String agsKennzStr = "";
            if (remain.contains(AGS_KENNZ_SEP)) {
                // "+" is escaped because split takes a regular expression; only the first two
                // pieces are used.
                String[] agsKennzSplit = remain.split(AGS_KENNZ_SEP.equals("+") ? "\\+" : AGS_KENNZ_SEP);
                agsKennzStr = agsKennzSplit[0];
                remain = agsKennzSplit[1];
            }
            int posBlanks = remain.indexOf(KENNZ_NAMES_SEP);
            String kennzNamesStr = "";
            // The check is > 0, so a leading space does not count as the names separator.
            if (posBlanks > 0) {
                String[] remain2 = remain.split(KENNZ_NAMES_SEP);
                kennzNamesStr = remain.substring(posBlanks + 1);
                remain = remain.substring(0, posBlanks);
            }
            String[] kennz = remain.split("-");
            // With fewer than three "-" parts nothing is set; the municipality key and the names
            // are applied only inside this branch.
            if (kennz.length >= 3) {
                responseNew.setGemarkungNr(kennz[0]);
                responseNew.setFlurNr(kennz[1]);
                String[] stueckSplit = kennz[2].split("/");
                if (stueckSplit.length > 0)
                    responseNew.setFlurStueckNr(stueckSplit[0]);
                if (stueckSplit.length > 1)
                    responseNew.setUnterNr(stueckSplit[1]);
                if (agsKennzStr.length() > 0)
                    responseNew.setGemeindeSchluessel(agsKennzStr);
                // Only the first two space-separated words are used; a trailing area such as 30.5
                // is ignored.
                if (kennzNamesStr.length() > 0) { // e.g. BORCH/LUTTE ACKERLAND 30.5
                    String[] names = kennzNamesStr.split(" ");
                    if (names.length > 0) {
                        String nameGemarkungMuni = names[0].trim();
                        if (nameGemarkungMuni.contains("/")) {
                            String[] nameSplit = nameGemarkungMuni.split("/");
                            responseNew.setGemeindeName(nameSplit[0]);
                            responseNew.setGemarkungName(nameSplit[1]);
                        } else {
                            responseNew.setGemeindeName(nameGemarkungMuni);
                            responseNew.setGemarkungName(nameGemarkungMuni);
                        }
                    }
                    if (names.length > 1) {
                        responseNew.setNutzung(names[1]);
                    }
                }
            }
        }
        return responseNew;
    }

    /**
     * Parses the raw csv response of a plot request.
     */
    static public GeocodingPlotInfo parseFromPLOT_REST_CSV(String countryCode, String requestLat, String requestLon, String respFormatCSV,
            byte[] respRaw) {
        // The raw bytes are kept and decoded as UTF-8, then parsed with ',' between entries and
        // '=' between key and value. Text shorter than two characters leaves only the request
        // data.
        GeocodingPlotInfo csvSimple = new GeocodingPlotInfo(countryCode, requestLat, requestLon, respFormatCSV);
        csvSimple.setResponseRaw(respRaw);
        String csvStr = FennetroConstants.toUtf8String(respRaw);
        return parseCSV(csvSimple, csvStr, ',', '=');
    }

    public boolean hasFlurstId() {
        return flurstId != null && flurstId.length() > 0;
    }

    public String getFlurstId() {
        return flurstId == null ? "" : flurstId;
    }

    public void setFlurstId(String flurstId) {
        this.flurstId = flurstId;
    }

    public boolean hasGemarkungNr() {
        return gemarkungNr != null && gemarkungNr.length() > 0;
    }

    public String getGemarkungNr() {
        return gemarkungNr;
    }

    public String getGemarkungNrFormatted() {
        return FennetroConstants.appendLeadingChar('0', getGemarkungNr(), 4);
    }

    public void setGemarkungNr(String gemarkungNr) {
        this.gemarkungNr = gemarkungNr;
    }

    public boolean hasGemarkungName() {
        return gemarkungName != null && gemarkungName.length() > 0;
    }

    public String getGemarkungName() {
        return gemarkungName == null ? "" : gemarkungName;
    }

    public void setGemarkungName(String gemarkungName) {
        this.gemarkungName = gemarkungName;
    }

    public boolean hasFlurNr() {
        return flurNr != null && flurNr.length() > 0;
    }

    public String getFlurNr() {
        return flurNr;
    }

    public String getFlurNrFormatted() {
        return FennetroConstants.appendLeadingChar('0', getFlurNr(), 3);
    }

    public void setFlurNr(String flurNr) {
        this.flurNr = flurNr;
    }

    public boolean hasFlurStueckNr() {
        return flurStueckNr != null && flurStueckNr.length() > 0;
    }

    public String getFlurStueckNrFormatted() {
        return FennetroConstants.appendLeadingChar('0', getFlurStueckNr(), 5);
    }

    public String getFlurStueckNr() {
        return flurStueckNr;
    }

    public void setFlurStueckNr(String flurStueckNr) {
        this.flurStueckNr = flurStueckNr;
    }

    public boolean hasUnterNr() {
        return unterNr != null && unterNr.length() > 0;
    }

    public String getUnterNr() {
        return unterNr;
    }

    public String getUnterNrFormatted() {
        return FennetroConstants.appendLeadingChar('0', getUnterNr(), 3);
    }

    public void setUnterNr(String unterNr) {
        this.unterNr = unterNr;
    }

    public boolean hasFlaecheQM() {
        // Uses 0.01 as its threshold, not zero, so very small areas count as absent.
        return flaecheQM > 0.01f;
    }

    @Deprecated
    public float getFlaecheQM() {
        return getAreaSQM();
    }

    public float getAreaSQM() {
        return flaecheQM;
    }

    public String getFlaecheQMStr() {
        // Rounds to the same number of fraction digits that the string setter uses.
        final int round = GeocodingInfoKeys.KEY_AREASQM__.getMaximumFractionDigits();
        return "" + FennetroConstants.round(getAreaSQM(), round);
    }

    public void setFlaecheQM(String flaecheQM) {
        this.flaecheQM = FennetroConstants.toFloat(flaecheQM, GeocodingInfoKeys.KEY_AREASQM__.getMaximumFractionDigits());
    }

    @Deprecated
    public void setFlaecheQM(float flaecheQM) {
        setAreaSQM(flaecheQM);
    }

    public void setAreaSQM(float flaecheQM) {
        this.flaecheQM = flaecheQM;
    }

    public boolean hasGemeindeSchluessel() {
        return gemeindeSchluessel != null && gemeindeSchluessel.length() > 0;
    }

    public String getGemeindeSchluessel() {
        // A 5-character key is padded with "xxx" to eight characters, e.g. "12075" becomes
        // "12075xxx"; an empty or null key gives "".
        if (gemeindeSchluessel == null || gemeindeSchluessel.length() == 0)
            return "";
        if (gemeindeSchluessel.length() == 5)
            return gemeindeSchluessel + "xxx";
        return gemeindeSchluessel;
    }

    public void setGemeindeSchluessel(String gemeindeSchluessel) {
        this.gemeindeSchluessel = gemeindeSchluessel;
    }

    public String getBundeslandNr(String countryCode) {
        final String gemeinde = getGemeindeSchluessel();
        // Keys of two characters or fewer give null.
        if (gemeinde.length() > 2)
            return gemeinde.substring(0, 2);
        return null;
    }

    public boolean hasGemeindeName() {
        return gemeindeName != null && gemeindeName.length() > 0;
    }

    public String getGemeindeName() {
        return gemeindeName == null ? "" : gemeindeName;
    }

    public void setGemeindeName(String gemeindeName) {
        this.gemeindeName = gemeindeName;
    }

    public boolean hasNutzung() {
        return nutzung != null && nutzung.length() > 0;
    }

    public String getNutzung() {
        return nutzung == null ? "" : nutzung;
    }

    public void setNutzung(String nutzung) {
        this.nutzung = nutzung;
    }

    /**
     * Takes the characters after position 5 of an 8-character key: "12075000" gives "000", and a
     * padded 5-character key gives "xxx".
     */
    public String getGemeindeNr() {
        final String gemeinde = getGemeindeSchluessel();
        if (gemeinde != null && gemeinde.length() == 8)
            return gemeinde.substring(5);
        return "";
    }

    @Override
    public String getHumanReadableLabel(String format) {
        // Medium adds the municipality-key prefix, long gives names and details without it, and
        // any other format gives the plot key plus the owner parts.
        String toLabelFormat = toLabelFormat(format);
        if (isLabelFormatMedium(toLabelFormat)) {
            return getHumanReadableAll(true, true, true);
        } else if (isLabelFormatLong(toLabelFormat)) {
            return getHumanReadable(true, true);
        } else {
            return getHumanReadable(false, false);
        }
    }

    public boolean hasOwnerType() {
        return ownerType != null && ownerType.length() > 0;
    }

    public String getOwnerType() {
        return ownerType == null ? "" : ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * "P" is checked first, so it always gives "privat". When truncated is false, or the code is
     * not in the list, any other type gives "öffentlich".
     */
    public String getOwnerTypeLabel(boolean truncated) {
        if (!hasOwnerType())
            return "";
        if (isPrivate())
            return "privat";
        if (truncated) {
            final String type = getOwnerType();
            if ("K".equals(type))
                return "kommunal";
            else if ("O".equals(type))
                return "öffentlich";
            else if ("P".equals(type))
                return "privat";
            else if ("R".equals(type))
                return "Kreis";
            else if ("L".equals(type))
                return "Land";
            else if ("B".equals(type))
                return "Bund";
        }
        return "öffentlich";
    }

    public boolean isPrivate() {
        return "P".equals(getOwnerType());
    }

    public boolean isOeffentlich() {
        // Any non-empty owner type other than "P" counts as public.
        return hasOwnerType() && !isPrivate();
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean hasOwnerName() {
        return ownerName != null && ownerName.length() > 0;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getLage() {
        return lage;
    }

    public boolean hasLage() {
        return lage != null && lage.length() > 0;
    }

    public void setLage(String lage) {
        this.lage = lage;
    }

    @Override
    public GpsDataAttribValue clone() {
        String valueCSV = toCsvValue();
        GeocodingPlotInfo attr = GeocodingPlotInfo.parseCSV(null, valueCSV, ';',
                ':');
        return attr;
    }

}
