package net.fennetro.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * External import transfer info.
 */
public class TransferInfo {

    public static transient final String  CLAZZNAME = "TransferInfo";

    public static transient final String STATUS_OK = "0";

    /**
     * These short keys are the property names in the CSV and JSON form. Renaming one means
     * parseCSV no longer finds that value in data written before.
     */
    public static transient final String KEY_INFO = "i";
    public static transient final String KEY_FLAG = "f";
    public static transient final String KEY_STATUS = "status";
    public static transient final String KEY_FOREIGN_KEY = "fk";
    public static transient final String KEY_GUID = "guid";
    public static transient final String KEY_TYPECOUNTER = "typeCounter";
    public static transient final String KEY_ERRORTEXT = "e";
    public static transient final String KEY_CREATIONTS = "ts";
    public static transient final String KEY_DESTINATION = "dest";
    public static transient final String KEY_LOGINNAME_ADMIN = "loginNameAdmin";



    /** The guid */
    private String guid;

    /**
     * The import object type and counter challenged/showReceived: _importChallenged3_13,
     * _importShowReceived_1 etc.
     */
    private String typeCounter;

    /** Administrator running the import */
    private String loginNameAdmin;
    
    /** The destination */
    private String destination;
    
    /** The creation time of this import, e.g. 201504081600 */
    private String creationTs;

    /** e.g. "import failed" */
    private String errorText;

    /** Some application dependend flags, e.g. "touched" */
    private String flag;

    /** Optional free String */
    private String foreignKey;
    
    /** e.g. 0 == OK */
    private String status;
    
    /** e.g. "import failed" */
    private String info;
    
    /** Transient change marker */
    private transient boolean changed;

    public TransferInfo() {}

    /**
     * @param guidOpt Can be null, then it is created.
     */
    public TransferInfo(String guidOpt) {
        // A null or empty guid gets a fresh random UUID, so an object built this way always has a
        // guid. The no-arg constructor leaves it null.
        this.guid = (guidOpt == null || guidOpt.length() == 0) ? UUID.randomUUID().toString() : guidOpt;
    }

    /**
     * The key which is used for gpsData UI and persistence, it is always &#95;transferCsv+...
     * (TransferInfo.getType() returns &#95;transfer, so we add &#95;transferCsv).
     */
    public String getGpsDataKey() {
        // Any non-null counter wins over the guid, even an empty one, because hasTypeCounter only
        // checks for null.
        if (hasTypeCounter())
            return GpsData.toBlobPoiKey("_transferCsv", getTypeCounter());
        return GpsData.toBlobPoiKey("_transferCsv", this.getGuid());
    }
    
    public boolean hasGuid() {
        return this.guid != null && this.guid.length() > 0;
    }

    public String getGuid() {
        return this.guid;
    }

    /**
     * @return the guid, never null, if guid==null a new GUID is generated
     */
    public String getGuidNotNull() {
        // The generated guid is stored in the field, so later calls and getGuid return the same
        // value.
        if (!hasGuid()) {
            this.guid = UUID.randomUUID().toString();
        }
        return this.guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The raw type for input, returns "_transfer"
     */
    public String getType() {
        return "_transfer";
    }

    /**
     * @param inputId The complete object id, e.g. "_transfer3_13" or "_transfer"
     */
    public void setTypeAndCounter(String inputId) {
        // For example "_transfer3_13" gives "3_13". Plain "_transfer" gives null, so
        // hasTypeCounter becomes false.
        this.typeCounter = extractInputIdPostfix(inputId, "_transfer");
    }

    /**
     * @return The complete object id, e.g. "_transfer3_13" or "_transfer"
     */
    public String getInputId() {
        // A counter of "0" counts as no counter, so the id is just "_transfer".
        if (getTypeCounter() == null || getTypeCounter().length() == 0 || "0".equals(getTypeCounter()))
            return getType();
        return getType() + getTypeCounter();
    }

    /**
     * Helper to extract the postfix of a inputId
     * 
     * @param inputId The complete object id, e.g. "_wmoSpecials11" or "wmoSpecials11" or "wmoSpecials"
     * @param type The type to check e.g. "wmoSpecials" or "_wmoSpecials" ('_' char optional)
     * @return For input "wmoSpecials35" it returns "35" or null if no counter for "_wmoSpecials"
     * @see GpsData#toBlobPoiKey(String, String) Similar method, where postfix is appended to "type"
     */
    public static String extractInputIdPostfix(String inputId, String type) {
        if (inputId == null || type == null)
            return null;
        // Only the length of type is used, adjusted by one when just one of inputId and type starts
        // with '_'; its characters are never compared with inputId. For example "wmoSpecials35"
        // with "wmoSpecials" or "_wmoSpecials" gives "35".
        int len = type.length();
        if (type.startsWith("_") && !inputId.startsWith("_"))
            len--;
        else if (!type.startsWith("_") && inputId.startsWith("_"))
            len++;
        if (inputId.length() > len)
            return inputId.substring(len);
        return null;
    }

    /**
     * Helper to extract the inputId without number at the end if there is any.
     * 
     * @param inputId The complete object id, e.g. "_wmoSpecials11" or "wmoSpecials11" or "wmoSpecials"
     * @return For input "wmoSpecials3" it returns "wmoSpecials"
     */
    public static String extractInputIdBase(String inputId) {
        // Inputs shorter than 2 chars are returned unchanged, so "7" stays "7".
        if (inputId == null || inputId.length() < 2)
            return inputId;
        int end = inputId.length();
        // All trailing digits are removed, so "wmoSpecials11" gives "wmoSpecials".
        while (end > 0 && Character.isDigit(inputId.charAt(end-1)))
            end--;
        return inputId.substring(0, end);
    }


    public boolean hasTypeCounter() {
        // Unlike the other has-methods, an empty string counts as present here.
        return this.typeCounter != null;
    }

    public String getTypeCounter() {
        return ((this.typeCounter == null) ? "" : this.typeCounter);
    }

    public void setTypeCounter(String typeCounter) {
        this.typeCounter = typeCounter;
    }

    public boolean hasLoginNameAdmin() {
        return this.loginNameAdmin != null && this.loginNameAdmin.length() > 0;
    }

    public String getLoginNameAdmin() {
        return this.loginNameAdmin == null ? "" : this.loginNameAdmin;
    }

    public void setLoginNameAdmin(String loginNameAdmin) {
        this.loginNameAdmin = loginNameAdmin;
    }

    public String getDestination() {
        return this.destination;
    }

    public boolean hasDestination() {
        return this.destination != null && this.destination.length() > 0;
    }
    
    public void setDestination(String destination) {
        this.destination = destination;
    }
    
    /**
     * @return The creation time, e.g. "201504081600" == April 8 2015 16:00 o'clock)
     */
    public String getCreationTsStr() {
        return this.creationTs;
    }
    
    public String getCreationTsStr(TimeZone tz, Locale locale) {
        if (!hasCreationTs())
            return "";
        Calendar cal = IsoDateParser.getCalendar(getCreationTsStr());
        return IsoDateParser.getIsoTimestampStr(cal, tz, locale, false, false, false);
    }
    
    public long getCreationTsMillis() {
        // Returns 0 both when no timestamp is set and when the stored string cannot be parsed to a
        // calendar.
        if (!hasCreationTs())
            return 0L;
        Calendar cal = IsoDateParser.getCalendar(getCreationTsStr());
        if (cal == null)
            return 0L;
        return cal.getTimeInMillis();
    }
    
    public boolean hasCreationTs() {
        return this.creationTs != null && this.creationTs.length() > 0;
    }
    
    /**
     * Set the creation time, e.g. "201504081600" == April 8 2015 16:00 o'clock)
     */
    public void setCreationTs(String creationTs) {
        this.creationTs = creationTs;
    }

    public void setCreationTs(Timestamp creationTs) {
        // The timestamp is kept as a string, like the String setter. The getters parse it back
        // through IsoDateParser.
        this.creationTs = IsoDateParser.getIsoTimestampStrT(creationTs, false);
    }

    public boolean hasErrorText() {
        return this.errorText != null && this.errorText.length() > 0;
    }
    
    public String getErrorText() {
        return this.errorText == null ? "" : this.errorText;
    }
    
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String toCSV() {
        return toCSV(';', ':');
    }

    public String toCSV(char separator, char sepValue) {
        PropertyCollection pc = toPropertyCollection();
        return pc.toCSVsimple(true, separator, sepValue);
    }

    /**
     * @param indentFactor e.g. 0 for compact, >0 for newLine and this indentation
     * @return The JSON string of all set properties
     */
    public String toJsonObjectStr(int indentFactor) {
        return toJsonObject().toString(indentFactor);
    }

    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        PropertyCollection pc = toPropertyCollection();
        // Only the properties set in toPropertyCollection appear, so unset fields are absent from
        // the JSON rather than null.
        for (PropertyPair pp : pc.getPropertyPairArr()) {
            String key = pp.getKey();
            if (KEY_FOREIGN_KEY.equals(key)) {
            }
            res.put(pp.getKey(), pp.getValue());
        }
        return res;
    }

    public PropertyCollection toPropertyCollection() {
        PropertyCollection pc = new PropertyCollection(CLAZZNAME, "all");
        // Only non-empty fields are written, except the type counter, which is written whenever it
        // is non-null.
        if (hasGuid())
            pc.put(KEY_GUID, getGuidNotNull());
        if (hasTypeCounter())
            pc.put(KEY_TYPECOUNTER, getTypeCounter());
        if (hasStatus())
            pc.put(KEY_STATUS, getStatus());
        if (hasInfo())
            pc.put(KEY_INFO, getInfo());
        if (hasFlag())
            pc.put(KEY_FLAG, getFlag());
        if (hasForeignKey())
            pc.put(KEY_FOREIGN_KEY, getForeignKey());
        if (hasErrorText())
            pc.put(KEY_ERRORTEXT, getErrorText());
        if (hasLoginNameAdmin())
            pc.put(KEY_LOGINNAME_ADMIN, getLoginNameAdmin());
        if (hasDestination())
            pc.put(KEY_DESTINATION, getDestination());
        if (hasCreationTs())
            pc.put(KEY_CREATIONTS, getCreationTsStr());
        return pc;
    }

    /**
     * @param csv Can be null or too short, then null is returned.
     */
    public static TransferInfo parseCSV(String csv) {
        return parseCSV(null, csv, ';', ':');
    }

    public static TransferInfo parseCSV(String csv, char separator, char sepValue) {
        return parseCSV(null, csv, separator, sepValue);
    }

    public static TransferInfo parseCSV(TransferInfo info, String csv, char separator, char sepValue) {
        // For null or 1-char input the given info is returned untouched, which is null for the
        // shorter overloads.
        if (csv != null && csv.length() > 1) { // We should never have on property of length 1
            // '"' is the quote char, so values may hold the separator if quoted.
            Map<String, String> properties = StringPairTokenizer.CSVToMap(csv, separator, '"', sepValue);
            if (info == null) {
                info = new TransferInfo();
            }
            // Every field is overwritten, so when an existing info is passed, fields whose key is
            // missing from the csv are reset to null.
            info.setGuid(properties.get(KEY_GUID));
            info.setTypeCounter(properties.get(KEY_TYPECOUNTER));
            info.setStatus(properties.get(KEY_STATUS));
            info.setInfo(properties.get(KEY_INFO));
            info.setFlag(properties.get(KEY_FLAG));
            info.setForeignKey(properties.get(KEY_FOREIGN_KEY));
            info.setErrorText(properties.get(KEY_ERRORTEXT));
            info.setLoginNameAdmin(properties.get(KEY_LOGINNAME_ADMIN));
            info.setDestination(properties.get(KEY_DESTINATION));
            info.setCreationTs(properties.get(KEY_CREATIONTS));
        }
        return info;
    }

    public boolean hasStatus() {
        return this.status != null && this.status.length() > 0;
    }
    
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public void setStatusOk() {
        this.status = STATUS_OK;
    }
    
    public boolean hasInfo() {
        return this.info != null && this.info.length() > 0;
    }

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean hasForeignKey() {
        return this.foreignKey != null && this.foreignKey.length() > 0;
    }
    
    public String getForeignKey() {
        return this.foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public boolean hasFlag() {
        return flag != null && flag.length() > 0;
    }
    
    public String getFlag() {
        return flag;
    }
    
    /**
     * Get a value for the given key from "touched|countUpdate=1"
     * @param key e.g. "countUpdate"
     * @param defaultValue e.g. ""
     * @return e.g. "1"
     */
    public String getFlag(String key, String defaultValue) {
        String flag = getFlag();
        // Entries are split on '|' first and unescaped afterwards. For "touched|countUpdate=1",
        // key "countUpdate" gives "1".
        String[] strArr = StringPairTokenizer.toArray(flag, "|");
        int len = strArr.length;
        for (int i = 0; i < len; i++) {
            String keyVal = strArr[i];
            keyVal = ReplaceVariable.replaceAll(keyVal, "%7C", "|");
            // The split is at the first '=', so the value may itself contain '='.
            int pos = keyVal.indexOf("=");
            String key0 = (pos == -1) ? keyVal : keyVal.substring(0, pos);
            if (key.equals(key0)) {
                // The first entry with a matching key decides. A bare key such as "touched" stops
                // the search and yields defaultValue.
                if (pos != -1)
                    return keyVal.substring(pos+1);
                break;
            }
        }
        return defaultValue; // Not found
    }

    /**
     * Appends the given flag, a contained '|' is escaped as "%7C".
     * @param flagToAdd E.g. "touched"
     * @return The full flag, null if param flagToAdd==null or empty
     */
    public String addFlag(String flagToAdd) {
        if (flagToAdd == null || flagToAdd.length() == 0) {
            return null;
        }
        // Escaping before joining keeps a '|' inside flagToAdd from being split into separate
        // entries by getFlag. Duplicates are not checked, so adding "touched" twice gives
        // "touched|touched".
        flagToAdd = ReplaceVariable.replaceAll(flagToAdd, "|", "%7C");
        if (this.flag == null || this.flag.length() == 0)
            this.flag = flagToAdd;
        else
            this.flag = this.flag + "|" + flagToAdd;
        return this.flag;
    }

    /**
     * @param flag Fills directly the member field, no further flag separators |
     *             or subFlags are handled. Should be used with care.
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return toCSV();
    }

    public static void main(String args[]) {
        // Demo: only the five fields set here appear in the printed CSV.
        TransferInfo gd = new TransferInfo();
        gd.setCreationTs("2015-04-20");
        gd.setGuid("XYZ");
        gd.setErrorText("Import failed");
        gd.setDestination("http://xxx");
        gd.setLoginNameAdmin("joe");
        String csv = gd.toCSV(';', ':');
        System.out.println("_transferCsv="+csv);
    }

    /**
     * This marker is not written by toPropertyCollection, so it never reaches CSV or JSON, and
     * Java serialization skips it.
     */
    public boolean isChangedTransient() {
        return changed;
    }

    public void setChangedTransient(boolean changed) {
        this.changed = changed;
    }
}
