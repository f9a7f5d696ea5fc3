package net.fennetro.importer;

import java.util.Map;

import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.zenviVex.util.StringPairTokenizer;

public class ColumnInfo {
    
    /**
     * line is the text after the prefix, e.g. "lat,coordFormat=DMS,trimValues=true". The id is the
     * first comma token. Everything after the first comma is read as flags.
     */
    public static ColumnInfo parseOneColPerLine(String prefix, String line) {
        if (line==null || line.length()<1)
            throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "Wrong args for ColumnInfo");
        ColumnInfo ed = new ColumnInfo();
        ed.prefix = prefix;
        ed.lineOrig = line;
        
        if ("#@c*".equals(prefix))
            ed.presetColumn = true;
        
        String[] arr = StringPairTokenizer.parseLine(line, ',', '"', false, true);
        if (arr.length<1)
            throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "Wrong args for ColumnInfo");
        ed.colId = arr[0];
        
        int state = line.indexOf(",");
        if (state != -1) {
            String addOnStr = line.substring(state+1);
            ed.flags = StringPairTokenizer.CSVToMap(addOnStr);
            ed.ignoreCase = FennetroConstants.toBooleanRelaxed(ed.flags.get("ignoreCase"), ed.ignoreCase);
            ed.dataType = ed.flags.get("dataType");
            ed.dateFormat = ed.flags.get("DateFormat");
            ed.coordFormat = ed.flags.get("coordFormat");
            ed.numberFormat = ed.flags.get("numberFormat");
            ed.after = ed.flags.get("after");
            // "Map" holds ';'-separated key:value pairs, e.g. "Map=yes:1;no:0".
            String mapStr = ed.flags.get("Map");
            if (mapStr != null) {
                ed.listMapping = StringPairTokenizer.CSVToMap(mapStr, ';', '"', ':');
                // The keys are copied first because the map is modified while looping. Keys that
                // differ only in case collapse into one entry. Values keep their case.
                if (ed.ignoreCase) {
                    String[] keys = ed.listMapping.keySet().toArray(new String[ed.listMapping.size()]);
                    for (String key : keys) {
                        String value = ed.listMapping.remove(key);
                        ed.listMapping.put(key.toLowerCase(), value);
                    }
                }
            }
        }
        
        return ed;
    }
    
    /**
     * Strips only a single leading '@'.
     */
    public String getColIdStripped() {
        if (this.colId.startsWith("@"))
            return this.colId.substring(1);
        return this.colId;
    }
    
    /**
     * A column line consisting only of "*".
     */
    public boolean isIgnoreLine() {
        return this.lineOrig != null && "*".equals(this.lineOrig.trim());
    }

    public boolean isReverseGeocoding() {
        return GeocodingInfo.isGeocodingId_Guessed(getColIdStripped());
    }
    
    public boolean isReverseGeocodingSib() {
        return getColIdStripped().startsWith("sibDetails");
    }
    
    /**
     * Legacy "colId=flags" form, e.g. "time=DateFormat:yyyy-MM-dd;after: EST". Flags are
     * ';'-separated key:value pairs. Only DateFormat, dataType, after and ignoreCase are read.
     * Map, coordFormat and numberFormat are not.
     */
    @Deprecated
    public static ColumnInfo parseSingleLine(String line) {
        if (line==null || line.length()<1)
            throw new IllegalArgumentException("Wrong args for ColumnInfo");
        ColumnInfo ed = new ColumnInfo();
        ed.lineOrig = line;
        
        int state = line.indexOf("=");
        if (state != -1) {
            ed.colId = line.substring(0, state);
            if (line.length() <= state)
                return ed;
            
            String addOnStr = line.substring(state+1);
            if (addOnStr == null || addOnStr.length() <= 0)
                return ed;
            
            ed.flags = StringPairTokenizer.CSVToMap(addOnStr, ';', '"', ':');
            ed.dateFormat = ed.flags.get("DateFormat");
            ed.dataType = ed.flags.get("dataType");
            ed.after = ed.flags.get("after");
            ed.ignoreCase = FennetroConstants.toBooleanRelaxed(ed.flags.get("ignoreCase"), ed.ignoreCase);
            
            return ed;
        }
        
        ed.colId = line;
        return ed;
    }
    
    private String colId;
    
    private String dateFormat; // If defined: parse the date with this
    private String coordFormat;
    private String numberFormat; // If defined: parse this as double. Flags: numberFormat=de_DE
    private String dataType; // "float"
    
    /**
     * Defines a "after" string to be ignored. Eg for english notation: 18.35 EST
     */
    private String after;
    
    /**
     * Defines a "before" string to be ignored.
     */
    private String before;
    
    private String prefix;
    /**
     * Excluded from Java serialization.
     */
    private transient String lineOrig;
    
    /**
     * If set then all list entries are lower case and lookups are made in lower case
     */
    private boolean ignoreCase;
    
    private boolean presetColumn;
    
    private Map<String, String> flags;
    
    private Map<String, String> listMapping;
    
    /**
     * Get the input id/column name with prefix as given in parsed data.
     */
    public String getColId() {
        return this.colId;
    }
    
    /**
     * Get the column id parsed as PathId for gps data.
     *
     * @param namespace
     *        Not used
     */
    public PathId getInputIdForGpsData(PoiKey namespace) {
        return PathId.parse(getColId(), new PathId.Opts(false, false, true));
    }
    
    public String getFlag(String key, String def) {
        if (this.flags != null) {
            String val = this.flags.get(key);
            if (val != null)
                return val;
        }
        return def;
    }

    /**
     * @return false if listMapping is null.
     */
    public boolean hasListMapping() {
        return this.listMapping != null;
    }

    /**
     * Does the mapping for a list of values. If not found return def.
     *
     * @param value
     *        The list value to map
     * @param def
     *        The default if no mapping found
     * @param dotWildcard .* as wildcard
     * @return array: [0]=the found mapping or def, [1]="true" if a mapping was found, else "false"
     */
    public String[] getListMapping(String value, String def, boolean dotWildcard) {
        // The value is lowercased, then trimmed, before the exact lookup. ".*" is consulted only
        // on a miss and only when dotWildcard is set.
        if (this.listMapping == null)
            return new String[] {def, "false"};

        if (this.ignoreCase)
            value = value.toLowerCase();

        if (isTrimValues())
            value = value.trim();

        String found = this.listMapping.get(value);
        if (found == null) {
            if (dotWildcard) { // .*
                String foundDotStar = this.listMapping.get(".*");
                if (foundDotStar != null)
                    return new String[] {foundDotStar, "true"};
            }
            return new String[] {def, "false"};
        }
        if (isTrimValues())
            found = found.trim();
        return new String[] {found, "true"};
    }

    public String getNumberFormat() {
        return this.numberFormat;
    }

    /**
     * @return true if we have a number format (de_DE)
     */
    public boolean hasNumberFormat() {
        return this.numberFormat != null && this.numberFormat.length()>0;
    }

    /**
     * Handles a decimal comma if the number format is de_DE
     */
    public double formatNumber(PathId key, String content) {
        // With no key or empty content the relaxed parse result is returned as is. For "de_DE"
        // every comma becomes a dot, so "3,5" gives 3.5.
        double ret = FennetroConstants.toDoubleRelaxed(content, 0.0, 8, false);
        if (key == null || content==null || content.length()==0)
            return ret;
        if (hasNumberFormat() && this.numberFormat.startsWith("de_DE")) {
            ret = FennetroConstants.toDouble(content.replaceAll(",", "."), 0.0, 8, false);
        }
        return ret;
    }

    public String getCoordFormat() {
        return (this.coordFormat == null) ? "" : this.coordFormat;
    }

    /**
     * This allows e.g. the column flag coordFormat=DMS
     * @return true if we have a coordFormat
     */
    public boolean hasCoordFormat() {
        return this.coordFormat != null && this.coordFormat.length()>0;
    }

    /**
     * If content is a lat or lon with DMS or DM notation then we change it to a decimal value.
     * "DMS": Degrees minutes and seconds, e.g. 28° 21' 11.5550"
     * "DM": Degrees and decimal minutes, e.g. 28° 21.1'
     */
    public double formatCoordinate(PathId key, String content) {
        // The key's last segment is matched case-insensitively against the lat and lon keys. Other
        // keys keep the plain relaxed parse.
        double ret = FennetroConstants.toDoubleRelaxed(content, 0.0, 8, false);
        if (key == null || content==null || content.length()==0)
            return ret;
        if (hasCoordFormat()) {
            String keyStr = key.getLastStr().toLowerCase();
            if (keyStr.contains(GnssInfoKeys.KEY_LAT)) {
                // Two single quotes are turned into a double quote for the seconds mark. For
                // example, 11.5'' becomes 11.5".
                if (isCoordFormatDMS())
                    ret = GnssHelper.toLatDecimalFromDegMinSec(content.replaceAll("''", "\""));
                else if (isCoordFormatDM())
                    ret = GnssHelper.toLatDecimalFromNmea(content);
                else
                    ret = GnssHelper.toLatDecimal(content, 0.0);
                return ret;
            }
            if (keyStr.contains(GnssInfoKeys.KEY_LON)) {
                if (isCoordFormatDMS())
                    ret = GnssHelper.toLonDecimalFromDegMinSec(content.replaceAll("''", "\""));
                else if (isCoordFormatDM())
                    ret = GnssHelper.toLonDecimalFromNmea(content);
                else
                    ret = GnssHelper.toLonDecimal(content, 0.0);
                return ret;
            }
        }
        return ret;
    }

    public boolean isCoordFormatDMS() {
        return this.coordFormat != null && "DMS".equalsIgnoreCase(this.coordFormat);
    }

    public boolean isCoordFormatDM() {
        return this.coordFormat != null && "DM".equalsIgnoreCase(this.coordFormat);
    }

    public boolean isCoordFormatUTM() {
        // Any "EPSG:" code, optionally followed by "/selector", e.g. "EPSG:32617/x".
        return this.coordFormat != null && this.coordFormat.toUpperCase().startsWith("EPSG:");
    }

    /**
     * @return the part before "/", e.g. "EPSG:32617"
     */
    public String getCoordFormatUTM() {
        // For example, "EPSG:32617/x" gives "EPSG:32617". No coordFormat gives "".
        String ret = getCoordFormat();
        String[] arr = ret.split("/");
        if (arr.length>0)
            return arr[0].trim();
        return "";
    }

    /**
     * The selector after '/' decides: "z", "hoch" or lat (any case) marks this column as the
     * northing. Without a selector the key being lat decides.
     */
    public boolean isCoordFormatUTMz(PathId key) {
        String ret = getCoordFormat();
        String[] arr = ret.split("/");
        if (arr.length>1) {
            String select = arr[1].trim();
            return select.equals("z") || select.equals("hoch") || select.equalsIgnoreCase(GnssInfoKeys.KEY_LAT);
        }
        return key.equalsAttribId(GnssInfoKeys.KEY_LAT);
    }

    /**
     * "x", "rechts" or lon (any case) marks the easting column. Without a selector the key being
     * lon decides.
     */
    public boolean isCoordFormatUTMx(PathId key) {
        String ret = getCoordFormat();
        String[] arr = ret.split("/");
        if (arr.length>1) {
            String select = arr[1].trim();
            return select.equals("x") || select.equals("rechts") || select.toLowerCase().equals(GnssInfoKeys.KEY_LON);
        }
        return key.equalsAttribId(GnssInfoKeys.KEY_LON);
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    /**
     * Returns true if after is given
     */
    public boolean hasAfter() {
        return this.after != null && this.after.length()>0;
    }

    /**
     * Returns the after string to ignore
     */
    public String getAfter() {
        return this.after;
    }

    /**
     * Returns true if before is given
     */
    public boolean hasBefore() {
        return this.before != null && this.before.length()>0;
    }

    /**
     * Returns the before string to ignore
     */
    public String getBefore() {
        return this.before;
    }

    /**
     * Result depends on the dataType flag
     * @return true if it is a float value
     */
    public boolean isFloat() {
        return this.dataType != null && this.dataType.equalsIgnoreCase("float");
    }

    /**
     * Result depends on the dataType flag
     * @return true if it is a boolean value
     */
    public boolean isBool() {
        return this.dataType != null && this.dataType.equalsIgnoreCase("bool");
    }

    public boolean isPresetColumn() {
        return this.presetColumn;
    }

    /**
     * Get the string to set this value always, data is ignored.
     *
     * @return The "value" flag if given, else def
     */
    public String getValue(String def) {
        // A "value" flag gives a constant for every row, and the data is ignored.
        if (this.flags != null) {
            final String value = this.flags.get("value");
            if (value != null)
                return value;
        }
        return def;
    }
    
    /**
     * Returns if leading and trailing whitespaces should be stripped.
     * Set as flag like "trimValues=false" or "trimValues=true"
     */
    public boolean isTrimValues() {
        // A per-column setting, read from this column's flags only.
        if (this.flags == null)
            return false;
        return FennetroConstants.toBooleanRelaxed(this.flags.get("trimValues"), false);
    }

    @Override
    public String toString() {
        return "prefix="+this.prefix+" colId="+this.colId+" presetColumn="+this.presetColumn+" -> line tail was "+this.lineOrig;
    }

}
