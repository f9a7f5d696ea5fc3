/*
 * Holds a geocoding result made of four text fields on top of the GeocodingInfo base: stelleNr,
 * betriebsNr, smName and bezirk. It converts that result to and from key/value maps, CSV text, a
 * PropertyCollection and human-readable labels. Every inbound path (a CSV string, a
 * GpsDataObjectValue or a REST response body) ends in parseMapBase, which fills the base fields
 * first and then these four. Going out, toPropertyCollection writes only the non-empty fields,
 * under the same keys that parseMapBase reads. The labels start with "SM", and
 * parseHumanReadableAll reads the full form back, except for bezirk.
 */
package net.fennetro.geocoding;

import java.util.Map;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

public class GeocodingStrassenmeistereiInfo extends GeocodingInfo {

    /**
     * Only stelleNr is trimmed on the way in. Every has-method treats null and "" the same, as
     * absent.
     */
    private String betriebsNr, bezirk, smName, stelleNr;

    public GeocodingStrassenmeistereiInfo(String countryCode, String latParam, String lonParam, String output) {
        super(countryCode, latParam, lonParam, output);
    }

    public GeocodingStrassenmeistereiInfo() {
        super(null, null, null, "csv");
    }

    /**
     * Unlike the static parseCSV called with a null instance, the base constructor gets null
     * country, lat and lon here, so only the parsed map fills this object.
     */
    public GeocodingStrassenmeistereiInfo(String csv, char pairSeparator, char valueSeparator, ReverseOptions opts) {
        super(null, null, null, "csv");
        parseCSV(this, csv, pairSeparator, valueSeparator);
    }

    /**
     * this() sets the output to "csv" first, and then the factory's key/value view of gpsObj is
     * parsed like a CSV map.
     */
    public GeocodingStrassenmeistereiInfo(GpsDataObjectValue gpsObj) {
        this();

        Map<String, String> propMap = GpsDataAttribFactory.getInstance().toKeyValues(gpsObj);
        parseMapBase(propMap);
    }

    @Override
    public String getLayerKey() {
        return "overlay_sm";
    }

    @Override
    public String getGpsDataCsvKey() {
        return "overlay_smCsv";
    }

    /**
     * 0 is passed to toInteger as the fallback value, which also covers an empty stelleNr, since
     * getStelleNr turns null into "".
     */
    public int getStelleNrInt() {
        return FennetroConstants.toInteger(getStelleNr(), 0);
    }

    public boolean hasStelleNr() {
        final String tmpStelleNr = getStelleNr();
        return (tmpStelleNr != null && tmpStelleNr.length() > 0);
    }

    /**
     * Trimming means " 12 " is stored as "12", so hasStelleNr is false for an all-blank value.
     */
    public void setStelleNr(String stelleNr) {
        if (stelleNr != null)
            this.stelleNr = stelleNr.trim();
        else
            this.stelleNr = null;
    }

    @Override
    public String getCacheKey() {
        final String layerKey = getLayerKey();
        // The cache key always uses "csv", whatever this instance's output is, plus the layer key
        // "overlay_sm". Two results at the same lat, lon and country therefore share a key.
        return getCacheKey(getLat(), getLon(), getCountryCode(),
                "csv", layerKey);
    }

    /** Returns true if some data is available */
    @Override
    public boolean hasResult() {
        // A bezirk alone does not count as a result.
        return hasBetriebsNr() || hasStelleNr() || hasSmName();
    }

    /**
     * With smName "Nord", stelleNr "12", betriebsNr "345" and bezirk "Ost", this gives "SM Nord
     * (12/345) Ost". A missing stelleNr leaves "(/345)", because getStelleNr returns "".
     */
    public String getHumanReadableAll() {
        if (!hasResult())
            return "";
        String address = "SM " + (hasSmName() ? getSmName() : "") + " (" + getStelleNr() + "/"
                + (hasBetriebsNr() ? getBetriebsNr() : "") + ")";
        if (hasBezirk()) {
            address += " " + getBezirk();
        }
        return address;
    }

    /**
     * Only one number is shown, and stelleNr wins over betriebsNr. With smName "Nord", stelleNr
     * "12" and bezirk "Nord", this gives "SM Nord (12)".
     */
    public String getHumanReadable() {
        if (!hasResult())
            return "";
        String address = "SM " + (hasSmName() ? getSmName() : "");
        if (hasStelleNr()) {
            address += " (" + getStelleNr() + ")";
        }
        else if (hasBetriebsNr()) {
            address += " (" + getBetriebsNr() + ")";
        }
        // hasBezirk guarantees that getBezirk is non-null here, and equals(null) is false when
        // smName is missing, so the bezirk is then appended.
        if (hasBezirk() && !getBezirk().equals(getSmName())) {
            address += " " + getBezirk();
        }
        return address;
    }

    @Override
    public String getHumanReadableLabel(String target) {
        // Only the exact string "FULL" selects the long form; null or any other target gives the
        // short one.
        return (target != null && target.equals("FULL")) ? getHumanReadableAll() : getHumanReadable();
    }

    public String getStelleNr() {
        return (stelleNr == null) ? "" : stelleNr;
    }

    @Override
    public String toCSV() {
        return toCSV(',', '=');
    }

    @Override
    public String toCSV(char separator, char valueSep) {
        return toPropertyCollection().toCSVsimple(true, separator, valueSep);
    }

    @Override
    public PropertyCollection toPropertyCollection() {
        PropertyCollection pc = new PropertyCollection("GeocodingPlotInfo", "all");
        // Base fields are written first, and the four fields are then added only when non-empty,
        // so absent values produce no key at all.
        super.toPropertyCollection(pc);
        if (hasStelleNr())
            pc.put("stelleNr", getStelleNr());
        if (hasBetriebsNr())
            pc.put("betriebsNr", getBetriebsNr());
        if (hasSmName())
            pc.put("smName", getSmName());
        if (hasBezirk())
            pc.put("smBezirk", getBezirk());

        return pc;
    }

    public static GeocodingStrassenmeistereiInfo parseCSV(String csv, char pairSep, char valueSep) {
        return parseCSV(null, csv, pairSep, valueSep);
    }

    public static GeocodingStrassenmeistereiInfo parseCSV(GeocodingStrassenmeistereiInfo smInfo, String csv, char pairSep, char valueSep) {

        // Input of length 0 or 1 is ignored, and smInfo is returned as passed in, which may be
        // null.
        if (csv != null && csv.length() > 1) {
            Map<String, String> propMap = StringPairTokenizer.CSVToMap(csv, pairSep, '"', valueSep);
            // A fresh instance is fixed to country "de" and takes lat, lon and output from the
            // parsed map.
            if (smInfo == null)
                smInfo = new GeocodingStrassenmeistereiInfo(
                        "de",
                        propMap.get("lat"),
                        propMap.get("lon"),
                        propMap.get("output"));

            smInfo.parseMapBase(propMap);
        }
        return smInfo;
    }

    @Override
    public void parseMapBase(Map<String, String> propMap) {
        super.parseMapBase(propMap);

        // Keys mirror toPropertyCollection; note that bezirk is read from "smBezirk".
        setHttpCode(propMap.get(KEY_HTTPCODE));

        setAccuracy(propMap.get(KEY_ACCURACY));

        // A missing key yields null, and each setter overwrites with it. Parsing into an existing
        // instance therefore clears any field that the map lacks.
        setStelleNr(propMap.get("stelleNr"));
        setBetriebsNr(propMap.get("betriebsNr"));
        setSmName(propMap.get("smName"));
        setBezirk(propMap.get("smBezirk"));

        setLatSnapin(propMap.get(KEY_LAT_SNAPIN));
        setLonSnapin(propMap.get(KEY_LON_SNAPIN));

        setResource(propMap.get("resource"));
    }

    /**
     * Parses the format of getHumanReadableAll(): "SM smName (stelleNr/betriebsNr)"
     */
    public static GeocodingStrassenmeistereiInfo parseHumanReadableAll(GeocodingStrassenmeistereiInfo smInfo, String humanReadable) {
        // Null or empty input leaves smInfo untouched and may return null.
        if (humanReadable == null || humanReadable.length() < 1) return smInfo;
        if (smInfo == null)
            smInfo = new GeocodingStrassenmeistereiInfo();

        // " (" and ")" become '/' before splitting, so token 0 is "SM" with smName. For example,
        // "SM Nord (12/345) Ost" gives Nord, 12 and 345, and "SM  (12/)" gives "", 12 and "";
        // bezirk is not read back.
        String[] tokens = humanReadable.replace(" (", "/").replace(')', '/').split("/");
        // replaceFirst with "^SM" strips the prefix only at the very start of the first token.
        smInfo.setSmName((tokens.length > 0) ? tokens[0].replaceFirst("^SM", "").trim() : "");
        smInfo.setStelleNr((tokens.length > 1) ? tokens[1].trim() : "");
        smInfo.setBetriebsNr((tokens.length > 2) ? tokens[2].trim() : "");

        return smInfo;
    }

    public static GeocodingStrassenmeistereiInfo parseFrom_REST_CSV(String countryCode, String latParam, String lonParam, String output, byte[] bytes) {
        // The raw bytes are kept on the instance before decoding. If the decoded body is shorter
        // than two characters, the result carries only the constructor values and those bytes.
        final GeocodingStrassenmeistereiInfo ginfo = new GeocodingStrassenmeistereiInfo(countryCode, latParam, lonParam, output);
        ginfo.setResponseRaw(bytes);

        return parseCSV(ginfo, FennetroConstants.toUtf8String(bytes), ',', '=');
    }

    /** Return true when betriebsNr is present */
    public boolean hasBetriebsNr() {
        return (betriebsNr != null && betriebsNr.length() > 0);
    }

    public String getBetriebsNr() {
        // When betriebsNr is missing, this returns null or "", so getBetriebsNrInt relies on
        // toInteger's fallback of 0.
        if (betriebsNr == null || betriebsNr.length() == 0)
            return betriebsNr;
        return betriebsNr;
    }

    public int getBetriebsNrInt() {
        return FennetroConstants.toInteger(getBetriebsNr(), 0);
    }

    public void setBetriebsNr(String betriebsNr) {
        this.betriebsNr = betriebsNr;
    }

    public boolean hasSmName() {
        return (smName != null && smName.length() > 0);
    }

    public String getSmName() {
        return smName;
    }

    public void setSmName(String smName) {
        this.smName = smName;
    }

    /** Return true when bezirk is present */
    public boolean hasBezirk() {
        return (bezirk != null && bezirk.length() > 0);
    }

    public String getBezirk() {
        return bezirk;
    }

    public void setBezirk(String bezirk) {
        this.bezirk = bezirk;
    }

    @Override
    public String toString() {
        // toString uses the short label, not the full one.
        return getHumanReadable();
    }

    @Override
    public GpsDataAttribValue clone() {
        // The copy is rebuilt by parsing this object's CSV value with ';' and ':' as separators,
        // so it shares no field references with the original.
        return GeocodingStrassenmeistereiInfo.parseCSV(null, this.toCsvValue(), ';', ':');
    }
}
