/*
 * Holds one named property value as text, with optional attributes: type, mime type, durable
 * marker, timestamp, flag list, info text and maximum length. It converts the pair to and from
 * XML, CSV and JSON. Typed constructors store the value as a string and record its type, and the
 * typed getValue overloads parse that string back, falling back to a caller default on null, the
 * text "null" or a parse error. XML is written by hand in toXml(XmlBuffer) but read through the
 * shared, statically configured XStream. CSV and JSON are written and read here using the same
 * short attribute names. The flag attribute is a "|"-separated list of key=value entries that
 * addFlag appends to and getFlag searches, while transient fields carry caller data and a sort
 * position that no writer outputs.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.XmlBuffer;

/**
 * Hold one user property.
 */
@SuppressWarnings("deprecation")
@XStreamAlias("pr")
public class PropertyPair implements Serializable, Cloneable {

    private static final long serialVersionUID = 3117814091975544502L;

    /**
     * A single XStream instance is shared by every PropertyPair; parseXml and toXml(OutputStream)
     * both depend on the configuration applied in the static block below.
     */
    private static XStream xstream = new XStream();

    static {
        // annotation based configuration plus the dedicated converter
        xstream = new XStream();
        // Annotation processing is what maps the class to the element name "pr" and the fields to
        // the short attribute names declared on them.
        xstream.autodetectAnnotations(true);
        xstream.processAnnotations(PropertyPair.class);
        // Elements that match no field are skipped instead of making fromXML fail, so XML carrying
        // extra content can still be read.
        xstream.ignoreUnknownElements();
        // Registered with XStream.PRIORITY_VERY_HIGH, so XStream consults this converter ahead of
        // converters registered at lower priorities for the types it handles.
        xstream.registerConverter(new PropertyPairConverter(), XStream.PRIORITY_VERY_HIGH);
        // Only classes whose names match one of these regular expressions may be created by
        // fromXML; any other type named in the XML is refused.
        xstream.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
    }

    /* 以下是一些关键字的定义 */

    public static final transient String KEY = "k";
    public static final transient String VALUE = "v";
    /**
     * These short names are the CSV keys and JSON field names used by toCSV, parseCSV,
     * toJSONObject and both parseJson readers; toXml(XmlBuffer) spells the same names as literals,
     * so the two must be changed together or stored data stops reading back.
     */
    public static final transient String TYPE = "t";// type
    public static final transient String MIMETYPE = "mt";
    public static final transient String DURABLE = "d";// durable
    public static final transient String TIMESTAMP = "ts";
    public static final transient String FLAG = "f";// flag
    public static final transient String INFO = "i";
    public static final transient String MAXLENGTH = "l";// length

    /**
     * Base64 is recorded in the type field rather than a separate encoding field; the byte[]
     * constructor sets it and getValueBytes checks for it.
     */
    public static final transient String ENCODING_BASE64 = "base64";
    public static final transient String MIME_JAVASCRIPT = "text/javascript";

    // flag的过程中相关
    public static final transient String FLAG_SEP = "|";
    public static final transient String FLAG_ASSIGN = "=";
    /**
     * addFlag replaces "|" inside an entry with this text before joining, and getFlag turns it
     * back after splitting, so an entry can contain the separator without being cut apart.
     */
    public static final transient String FLAG_SEP_ESCAPE = "%7C";
    public static final transient String FLAG_READONLY = "RO";
    /**
     * Known entry keys inside the flag string, read through the getFlag overloads, e.g.
     * getFlag(FLAG_HOURFORMAT, "12").
     */
    public static final transient String FLAG_HOURFORMAT = "hourFormat";
    public static final transient String FLAG_TIMEZONE = "timezone";

    // 数据的合法类型
    public static final transient String STRING = null;
    public static final transient String STRING_ = "string";
    public static final transient String LONG = "long";
    public static final transient String INT = "int";
    public static final transient String DOUBLE = "double";
    public static final transient String FLOAT = "float";
    public static final transient String BOOL = "bool";
    public static final transient String CSV = "csv";
    public static final transient boolean supportAposEscape = true;

    @XStreamOmitField
    private transient String userString;

    /* key value pairs*/

    /**
     * Interim.
     */
    @XStreamOmitField
    private transient boolean userBool;

    /**
     * Interim, can be used by the client, not serialized.
     */
    @XStreamOmitField
    private transient Object userData;

    @XStreamOmitField
    private transient boolean isHandled;

    /** 名字 */
    @XStreamAlias(KEY)
    @XStreamAsAttribute
    private String key;

    /**
     * Every type is held as text here: numbers and booleans in their String form, bytes as Base64;
     * toXml writes it as element content rather than as an attribute.
     */
    private String value; // 原始数据的string

    /** Can be used to sort collections of PropertyPair, not serialized */
    private transient int sortSequence = -1;

    @XStreamAlias(TYPE)
    @XStreamAsAttribute
    private String type; // 类型:string,int,...

    @XStreamAlias(MIMETYPE)
    @XStreamAsAttribute
    private String mimeType;

    @XStreamAlias(DURABLE)
    @XStreamAsAttribute
    private String durable; // 持久化

    @XStreamAlias(TIMESTAMP)
    @XStreamAsAttribute
    private String timestamp; // 时间

    @XStreamAlias(FLAG)
    @XStreamAsAttribute
    private String flag; // 标志（含只读标志RO）

    @XStreamAlias(INFO)
    @XStreamAsAttribute
    private String info; // 信息

    /**
     * Zero means no limit is known; hasMaxLength tests for a value above zero, so a negative value
     * is treated the same as no limit.
     */
    @XStreamAlias(MAXLENGTH)
    @XStreamAsAttribute
    private int maxLength; // 最大长度

    /**
     * Used by the parse methods so that every attribute starts as null or 0, and those values then
     * act as the defaults for keys the input lacks.
     */
    private PropertyPair() {

    }

    public PropertyPair(String key, Boolean value) {
        this.key = key;
        // A null Boolean becomes the text "null", which getValue(boolean) treats as absent: new
        // PropertyPair("a", (Boolean) null).getValue(true) returns true.
        this.value = "" + value;
        this.type = BOOL;
    }

    public PropertyPair(String key, Double value) {
        this.key = key;
        this.value = "" + value;
        // A Double is recorded as FLOAT, not DOUBLE, so isFloat and isNumber are both true for it.
        this.type = FLOAT;
    }

    public PropertyPair(String key, Float value) {
        this.key = key;
        this.value = "" + value;
        this.type = FLOAT;
    }

    public PropertyPair(String key, Integer value) {
        this.key = key;
        this.value = "" + value;
        this.type = INT;
    }

    public PropertyPair(String key, Long value) {
        this.key = key;
        this.value = "" + value;
        this.type = LONG;
    }

    public PropertyPair(String key, String value) {
        this.key = key;
        // No type is set, so the pair counts as a string through isString.
        this.value = value;
    }

    public PropertyPair(String key, byte[] value) {
        this.key = key;
        // The bytes are kept as Base64 text, and getValueBytes decodes them again because the type
        // is ENCODING_BASE64.
        this.value = Base64.encodeBytes(value);
        this.type = ENCODING_BASE64;
    }

    public PropertyPair(String key, String value, boolean durable) {
        this(key, value);
        // setDurable(boolean) stores the text "1" or "0".
        this.setDurable(durable);
    }

    public PropertyPair getClone(String key) {
        // The copy is shallow, so userData and the other fields refer to the same objects as the
        // original; only the key differs.
        PropertyPair ret = (PropertyPair) this.clone();
        ret.key = key;
        return ret;
    }

    /**
     * Return a shallow clone no deep clone.
     */
    @Override
    public Object clone() {
        try {
            // Object.clone copies every field, including the transient ones; because the class
            // implements Cloneable, the catch branch is not taken.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 是否是durable */
    public boolean isDurable() {
        // Only "1" or "true" in any case count as durable; "on" is accepted by setDurable(String),
        // which turns it into "1" before it is stored.
        return "1".equals(durable) || "true".equalsIgnoreCase(durable);
    }

    public String getDurable() {
        return durable;
    }

    public boolean hasDurable() {
        // This is true for "0" as well, so toCSV and toJSONObject write d=0, while toXml leaves
        // out a "0" durable.
        return durable != null && durable.length() > 0;
    }

    /** 设置durable */
    public void setDurable(boolean durable) {
        this.durable = durable ? "1" : "0";
    }

    /** 设置durable */
    public void setDurable(String durable) {
        // Every input is reduced to "1" or "0": "ON" gives "1", while "yes" and null both give
        // "0".
        this.durable = "1".equals(durable) || "true".equalsIgnoreCase(durable)
                || "on".equalsIgnoreCase(durable) ? "1" : "0";
    }

    /** 返回属性名 */
    public String getKey() {
        return this.key;
    }

    /* getter */

    /** 返回属性的值 */
    public String getValueRaw() {
        return this.value;
    }

    public boolean isEqual(PropertyPair pp) {
        // Only the raw values are compared, two nulls count as equal, and pp is dereferenced, so
        // it must not be null.
        if (value == null && pp.getValueRaw() == null)
            return true;
        if (value == null)
            return false;
        return value.equals(pp.getValueRaw());
    }

    public boolean isBase64Encoding() {
        return ENCODING_BASE64.equals(type);
    }

    /** convert to UTF-8 bytes */
    public byte[] getValueBytes() {
        // A null value yields an empty array rather than null.
        if (value == null)
            return new byte[0];

        try {
            // The type decides the decoding. Any failure is logged and an empty array is returned,
            // so callers cannot tell a failed conversion from an empty value.
            if (isBase64Encoding())
                return Base64.decode(value);
            return value.getBytes("UTF-8");
        } catch( Exception e ) {
            System.out.println("PropTO: Can't convert to UTF-8 '" + value + "': " + e.toString());
            e.printStackTrace();
            return new byte[0];
        }
    }

    /** 返回属性的值,如果值为null,会返回空字符串 */
    public String getValue() {
        return value == null ? "" : value;
    }

    public boolean hasUsableValue() {
        // Whitespace does not count here: "  " makes this false while hasValue is true.
        return value != null && value.trim().length() > 0;
    }

    /** hasValue */
    public boolean hasValue() {
        return value != null && value.length() > 0;
    }

    public static boolean isValueGuessedAsNumeric(String value0) {
        // The text "null" is excluded explicitly. Anything Double.parseDouble accepts counts as
        // numeric, so "1e3", "NaN" and " 5 " with surrounding blanks all qualify.
        if (value0 == null || value0.length() == 0 || value0.equals("null"))
            return false;
        try {
            Double.parseDouble(value0);
            return true;
        } catch( Throwable ex ) {
            return false;
        }
    }

    public boolean isValueGuessedAsNumeric() {
        return isValueGuessedAsNumeric(this.value);
    }

    public static boolean isValueGuessedAsBoolean(String value0) {
        // True means the value looks boolean, not that it is true: only "true" or "false" in any
        // case qualify, and "1" or "yes" do not.
        if (value0 == null || value0.length() == 0 || value0.equals("null"))
            return false;
        final String v = value0.toUpperCase();

        if ("TRUE".equals(v))
            return true;
        else if ("FALSE".equals(v))
            return true;

        return false;
    }

    public boolean isValueGuessedAsBoolean() {
        return isValueGuessedAsBoolean(this.value);
    }

    /** Return the value as String, or the given default if the value is null or "null". */
    public String getValue(String default0) {
        if (value == null || value.equals("null"))
            return default0;

        try {
            return this.value;
        } catch( NumberFormatException e ) {
            e.printStackTrace();
            return default0;
        }
    }

    public Object getValueTyped() {
        // Types are checked in a fixed order. Int and long come back as Long, float and double as
        // Double, bool as Boolean, and any other type, including base64, as the raw string with
        // null mapped to "". Type "int" with value "42" gives Long 42.
        if (isBool())
            return getValue(false);
        else if (isIntegerOrLong())
            return getValue(0L);
        else if (isFloatOrDouble())
            return getValue(0d);
        else
            return getValue();
    }

    /** 返回属性的值(boolean),如果值为null字符串,会返回default */
    public Boolean getValue(boolean default0) {
        if (value == null || value.equals("null"))
            return default0;

        try {
            // Text other than null and "null" is handed to FennetroConstants.toBooleanRelaxed with
            // the same default.
            return FennetroConstants.toBooleanRelaxed(this.value, default0);
        } catch( NumberFormatException e ) {
            e.printStackTrace();
            return default0;
        }
    }

    /** 返回属性的值(Long),如果值为null字符串,会返回default */
    public Long getValue(Long default0) {
        if (value == null || value.equals("null"))
            return default0;

        try {
            // Whole numbers parse directly. Otherwise the value goes through getValueRelaxed and
            // is truncated by longValue: "-47.0" gives -47 and "12.7" gives 12, while text that
            // still fails gives the default.
            return Long.parseLong(this.value);
        } catch( NumberFormatException e ) {
            // values like "-47.0" are parsed relaxed without a stack trace
            if (!this.value.endsWith(".0")) {
                e.printStackTrace();
            }
            return this.getValueRelaxed(default0.doubleValue()).longValue();
        }
    }

    /** 返回属性的值(Integer),如果值为null,会返回default */
    public Integer getValue(Integer default0) {
        // Unlike the other overloads, the text "null" is not caught here. It fails parseInt, takes
        // the relaxed path, and returns default0 there after a stack trace is printed.
        if (value == null)
            return default0;

        try {
            return Integer.parseInt(this.value);
        } catch( NumberFormatException e ) {
            // values like "-47.0" are parsed relaxed without a stack trace
            if (!this.value.endsWith(".0"))
                e.printStackTrace();
            // Narrowing the double to int saturates, so "3000000000" fails parseInt and then
            // yields Integer.MAX_VALUE, 2147483647.
            return this.getValueRelaxed((double) default0.intValue()).intValue();
        }
    }

    /** 返回属性的值(Float),如果值为null字符串,会返回default */
    public Float getValue(Float default0) {
        if (value == null || value.equals("null"))
            return default0;

        try {
            // There is no comma retry here, so "1,5" prints a stack trace and returns the default.
            return Float.parseFloat(this.value);
        } catch( NumberFormatException e ) {
            e.printStackTrace();
            return default0;
        }
    }

    /** 返回属性的值(Double),如果值为null字符串,会返回default */
    public Double getValue(Double default0) {
        if (value == null || value.equals("null"))
            return default0;

        try {
            return Double.parseDouble(this.value);
        } catch( NumberFormatException e ) {
            e.printStackTrace();
            return default0;
        }
    }

    /** 返回属性的值(String),对存在嵌套的情况,如果值为空,会返回default */
    public String getValueNested(String default0) {
        // The value is expected to hold another serialized pair. It is parsed with parse, and that
        // inner pair's value is returned; for a CSV value k=a,v=b the result is "b".
        String s0 = getValue();
        if (s0 == null || s0.length() == 0)
            return default0;
        return PropertyPair.parse(s0).getValue(default0);
    }

    /** Null safe Double.parseDouble of the value, a comma is accepted as decimal separator */
    public Double getValueRelaxed(Double default0) {
        if (value == null || value.equals("null"))
            return default0;
        try {
            // The first attempt is a plain parse. The retry passes the value through
            // ReplaceVariable.replaceFirst with "," and "." and parses again, and if that also
            // fails the default is returned.
            return Double.parseDouble(this.value);
        } catch( NumberFormatException e ) {
            try {
                return Double.parseDouble(ReplaceVariable.replaceFirst(this.value, ",", "."));
            } catch( NumberFormatException e0 ) {
                e0.printStackTrace();
                return default0;
            }
        }
    }

    /** 返回属性的值(Date),如果值为空,会返回default */
    public Timestamp getValue(Timestamp default0) {
        if (value == null || value.length() < 1)
            return default0;
        try {
            // Only the first "T" is replaced by a space, so ISO-style date-time text fits
            // Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f...] layout; text with a zone suffix fails
            // and gives the default.
            return Timestamp.valueOf(ReplaceVariable.replaceFirst(this.value, "T", " "));
        } catch( IllegalArgumentException e ) {
            e.printStackTrace();
            return default0;
        }
    }

    public boolean isHandled() {
        return this.isHandled;
    }

    /* value getter end*/

    /* type setter,getter*/

    public String getType() {
        return this.type;
    }

    /** Return true if a type is explicit used, to avoid writing the same code everywhere. */
    public final boolean hasType() {
        // This is just the negation of isString, so a base64 pair also counts as typed.
        return !isString();
    }

    public void setType(String type_) {
        this.type = type_;
    }

    public void setValue(String value_) {
        this.value = value_;
    }

    public String getTimestamp() {
        return timestamp == null ? "" : this.timestamp;
    }

    /** return 0 or timestamp in MILLIS */
    public long getTimestampMillis() {
        // Returns 0 when no timestamp is set; otherwise the text is handed to
        // IsoDateParser.getCalendar.
        if (!hasTimestamp())
            return 0L;
        return IsoDateParser.getCalendar(getTimestamp()).getTimeInMillis();
    }

    public final boolean hasTimestamp() {
        return timestamp != null && timestamp.length() > 0;
    }

    public void setTimestamp(String timestamp_) {
        this.timestamp = timestamp_;
    }

    public String getFlag() {
        return flag == null ? "" : flag;
    }

    public String getFlag(String key0, String default0) {
        // The flag string is split on "|", each entry is unescaped, and the part before its first
        // "=" is compared with key0; the first match wins. For flag "RO|hourFormat=24",
        // getFlag("hourFormat", "12") gives "24", an entry "a=" gives "", and the bare "RO" gives
        // default0.
        for (String s0 : StringPairTokenizer.toArray(getFlag(), FLAG_SEP)) {
            s0 = ReplaceVariable.replaceAll(s0, FLAG_SEP_ESCAPE, FLAG_SEP);
            final int equalIndex = s0.indexOf(FLAG_ASSIGN);
            final String key1 = equalIndex == -1 ? s0 : s0.substring(0, equalIndex);

            if (!key0.equals(key1))
                continue;

            return equalIndex == -1 ? default0 : s0.substring(equalIndex + 1);
        }
        return default0;
    }

    public int getFlag(String key0, int default0) {
        // A flag value that is not an integer falls back to the default through
        // FennetroConstants.toInteger.
        return FennetroConstants.toInteger(getFlag(key0, "" + default0), default0);
    }

    public boolean getFlag(String key0, boolean default0) {
        // A bare entry such as "RO" has no "=", so getFlag returns the default text; with default
        // false, the presence of RO alone still reads as false.
        return FennetroConstants.toBooleanRelaxed(getFlag(key0, "" + default0), default0);
    }

    /** Return true if a flag is explicit denoted, to avoid writing the same code everywhere. */
    public final boolean hasFlag() {
        return flag == null || flag.length() <= 0 ? false : true;
    }

    public void setFlag(String flag_) {
        this.flag = flag_;
    }

    public String addFlag(String s0) {
        // A null or empty entry is ignored and null is returned. Otherwise "|" inside it is
        // escaped and it is appended, so flag "a=1" plus addFlag("RO") becomes "a=1|RO".
        if (s0 == null || s0.length() == 0)
            return null;
        s0 = ReplaceVariable.replaceAll(s0, FLAG_SEP, FLAG_SEP_ESCAPE);
        if (flag == null || flag.length() == 0)
            this.flag = s0;
        else
            this.flag += FLAG_SEP + s0;
        return this.flag;
    }

    public String addFlag(String key, String value) {
        return addFlagObj(key, value);
    }

    public String addFlag(String key, int value) {
        return addFlagObj(key, value);
    }

    public String addFlag(String key, boolean value) {
        return addFlagObj(key, value);
    }

    public String addFlagObj(String key, Object value) {
        // Duplicate keys are not removed: addFlag("a", 1) then addFlag("a", 2) gives "a=1|a=2",
        // and getFlag("a", 0) reads the first, 1.
        return addFlag(key, value, FLAG_ASSIGN, FLAG_SEP);
    }

    public void setFlags(Map<String, Object> flags) {
        // A null map clears all flags.
        if (flags == null) {
            this.flag = null;
            return;
        }
        // Entries are appended to any existing flags in map iteration order rather than replacing
        // them, and a null value becomes an empty entry such as "key=".
        for (Iterator<Entry<String, Object>> it = flags.entrySet().iterator(); it.hasNext();) {
            Entry<String, Object> flag = it.next();
            Object value = flag.getValue();
            if (value == null)
                addFlag(flag.getKey(), "");
            else
                addFlagObj(flag.getKey(), value);
        }
    }

    private String addFlag(String key, Object flag, String assignNorm, String sep) {
        // An empty key adds nothing and returns null, and a null value is written as "".
        if (key == null || key.length() == 0)
            return null;
        if (flag == null)
            flag = "";
        if (assignNorm == null)
            assignNorm = FLAG_ASSIGN;
        if (sep == null)
            sep = FLAG_SEP;
        // With the default separator, "|" in key or value is escaped: addFlag("a", "x|y") stores
        // "a=x%7Cy", which getFlag reads back as "x|y". An "=" in the key is not escaped, and
        // getFlag cuts at the first "=", so keys must not contain it.
        if (FLAG_SEP.equals(sep)) {
            if (key.contains(FLAG_SEP))
                key = ReplaceVariable.replaceAll(key, FLAG_SEP, FLAG_SEP_ESCAPE);
            if (flag.toString().contains(FLAG_SEP))
                flag = ReplaceVariable.replaceAll(flag.toString(), FLAG_SEP, FLAG_SEP_ESCAPE);
        }
        if (this.flag == null || this.flag.length() == 0)
            this.flag = key + assignNorm + flag;
        else
            this.flag += sep + key + assignNorm + flag;
        return this.flag;
    }

    public String getInfo() {
        return info;
    }

    /** Return true if an info is explicit used, to avoid writing the same code everywhere. */
    public final boolean hasInfo() {
        return info == null || info.length() <= 0 ? false : true;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /** Not serialized */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        this.userData = data;
    }

    /** Interim, can be used by the client, not serialized. */
    public boolean isUserBool() {
        return userBool;
    }

    /**
     * Interim, can be used by the client, not serialized.
     */
    public void setUserBool(boolean userBoolean) {
        this.userBool = userBoolean;
    }

    /* type setter,getter end*/

    public boolean isString() {
        // Null, "" and "string" all mean string.
        return type == null || type.equals("") || type.equals(PropertyPair.STRING_);
    }

    public boolean isJavascript() {
        // getMimeType maps null to "", so this never dereferences a null mime type.
        return isString() && getMimeType().equals(PropertyPair.MIME_JAVASCRIPT);
    }

    public boolean isNumber() {
        // "double" is not among these types, so a DOUBLE pair is false here though isFloatOrDouble
        // is true; toCSVsimple and appendToJSONStringerSimple use this test for empty values.
        return (LONG.equals(getType()) || INT.equals(getType()) || FLOAT.equals(getType()));
    }

    public boolean isIntegerOrLong() {
        return (LONG.equals(getType()) || INT.equals(getType()));
    }

    public boolean isInteger() {
        return (INT.equals(getType()));
    }

    public boolean isLongInteger() {
        return (LONG.equals(getType()));
    }

    public boolean isFloat() {
        return (FLOAT.equals(getType()));
    }

    public boolean isFloatOrDouble() {
        return (FLOAT.equals(getType()) || DOUBLE.equals(getType()));
    }

    public boolean isBool() {
        return (BOOL.equals(getType()));
    }

    /**
     * Return the max allowed text length or 0 if none is known.
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    public boolean hasMaxLength() {
        return this.maxLength > 0;
    }

    public void setMaxLength(int maxLength_) {
        this.maxLength = maxLength_;
    }

    public String getKeyValueMarked() {
        // A durable pair is marked by "*" after the key, e.g. "a*=b".
        return getKey() + (isDurable() ? "*" : "") + "=" + getValue();
    }

    @Override
    public String toString() {
        // Same layout as getKeyValueMarked with spaces around "=", e.g. "a* = b".
        return getKey() + (isDurable() ? "*" : "") + " = " + getValue();
    }

    public static XStream getXStream() {
        return xstream;
    }

    public byte[] toXml() {
        return FennetroConstants.toUtf8Bytes(toXmlStr());
    }

    public String toXmlStr() {
        // Output comes from the hand-written toXml(XmlBuffer) below, while parseXml reads through
        // XStream, so both must agree on the element name "pr" and the attribute names.
        XmlBuffer xmlBuf = new XmlBuffer(256);
        toXml(xmlBuf);
        return xmlBuf.toString();
    }

    /** The second parameter is ignored */
    public void toXml(OutputStream out, String keepOrderPaths) {
        xstream.toXML(this, out);
    }

    /* create bean from XML */
    public static PropertyPair parseXml(String xml) {
        // The result is cast, so XML whose root maps to another allowed type throws
        // ClassCastException.
        return (PropertyPair) xstream.fromXML(xml);
    }

    /** XML representation */
    public void toXml(XmlBuffer xmlBuf) {
        xmlBuf.append("<pr");
        // The key is always written, even when null.
        xmlBuf.append(" k='").appendAttributeEscaped(key).append("'");

        if (hasType()) {
            xmlBuf.append(" t='").append(type).append("'");
        }
        if (hasMimeType()) {
            xmlBuf.append(" mt='").append(mimeType).append("'");
        }
        // A "0" durable is left out because absence reads the same through isDurable; other values
        // such as "true" are written as they are.
        if (durable != null && durable.length() > 0) {
            if (!durable.equals("0"))
                xmlBuf.append(" d='").append(durable).append("'");
        }

        if (hasTimestamp()) {
            xmlBuf.append(" ts='").append(this.timestamp).append("'");
        }

        if (this.hasFlag()) {
            xmlBuf.append(" f='").appendAttributeEscaped(this.flag).append("'");
        }

        if (info != null && info.length() > 0) {
            xmlBuf.append(" i='").appendAttributeEscaped(this.info).append("'");
        }
        if (hasMaxLength()) {
            xmlBuf.append(" l='").append(this.maxLength).append("'");
        }
        // A null value and an empty value both produce the self-closing form, so the XML does not
        // tell them apart.
        if (value != null && value.length() >= 1) {
            xmlBuf.append(">");
            xmlBuf.appendEscaped(value);
            xmlBuf.append("</pr>");
            // <pr k='k1'>v1</pr>
        } else {
            xmlBuf.append("/>");
            // <pr k='k1'/>
        }
    }

    public static String unescapeCSV(String value) {
        return unescapeCSV(value, ",");
    }

    public static String unescapeCSV(String value, String sepRaw) {
        if (sepRaw == null)
            sepRaw = ",";

        // Only "," and ";" have an escape form here: "&comma;" or "&semicolon;" is turned back
        // into the separator, and for any other separator the value is returned unchanged.
        return ",".equals(sepRaw) ? ReplaceVariable.replaceAll(value, "&comma;", "" + sepRaw)
        : ";".equals(sepRaw) ? ReplaceVariable.replaceAll(value, "&semicolon;", "" + sepRaw) : value;
    }

    /** See unescapeCSV */
    public static String escapeCSV(String value, char sep, boolean wrapValue) {
        // In wrap mode only the separator is replaced and quotes stay as they are: with ';', a;b
        // becomes a%3Bb, and with ',', a,b becomes a&comma;b.
        if (wrapValue) {
            if (';' == sep)
                return ReplaceVariable.replaceAll(value, ";", "%3B");
            else if (',' == sep)
                return ReplaceVariable.replaceAll(value, ",", "&comma;");
            return value;
        }
        // With ';', a value holding ';' is quoted whole, so a;b becomes "a;b". With ',', commas
        // become "&comma;" and quotes get a backslash, so a,"b" becomes a&comma;\"b\".
        if (';' == sep) {
            if (value.indexOf(';') != -1)
                return "\"" + value + "\"";
            return value;
        }
        if (',' == sep)
            value = ReplaceVariable.replaceAll(value, ",", "&comma;");

        // Any separator other than ';' ends here, so for a separator like '|' the separator is
        // left alone and only quotes gain a backslash.
        if (value.contains("\""))
            value = ReplaceVariable.replaceAll(value, "\"", "\\\"");
        return value;
    }

    public static String escapeCSV(String value, char sep) {
        return escapeCSV(value, sep, false);
    }

    public static String escapeCSV(String value) {
        return escapeCSV(value, ',');
    }

    /** CSV representation, see {@linkplain #toXml()} */
    public String toCSV() {
        StringBuilder sb = new StringBuilder(256);
        toCSV(sb);
        return sb.toString();
    }

    public void toCSV(StringBuilder sb) {
        toCSV(sb, ',', '=');
    }

    public void toCSV(StringBuilder sb, char sep, char assignChar) {
        // The key always comes first and unescaped; only flag, info and value go through
        // escapeCSV. new PropertyPair("a", "b", true).toCSV() gives "k=a,d=1,v=b", and parseCSV
        // looks keys up by name, so their order does not matter when reading.
        sb.append(KEY).append(assignChar).append(key);
        if (hasType())
            sb.append(sep).append(TYPE).append(assignChar).append(type);
        if (hasMimeType())
            sb.append(sep).append(MIMETYPE).append(assignChar).append(mimeType);
        if (hasDurable())
            sb.append(sep).append(DURABLE).append(assignChar).append(durable);
        if (hasTimestamp())
            sb.append(sep).append(TIMESTAMP).append(assignChar).append(this.timestamp);
        if (hasFlag()) {
            sb.append(sep).append(FLAG).append(assignChar).append(PropertyPair.escapeCSV(this.flag, sep));
        }
        if (hasInfo()) {
            sb.append(sep).append(INFO).append(assignChar).append(escapeCSV(this.info, sep));
        }
        if (hasValue()) {
            // a single NUL character is stored as empty value
            if (this.value.length() == 1 && this.value.charAt(0) == 0)
                this.value = "";
            sb.append(sep).append(VALUE).append(assignChar).append(escapeCSV(this.value, sep));
        }
        if (hasMaxLength())
            sb.append(sep).append(MAXLENGTH).append(assignChar).append(getMaxLength());
    }
    
    public JSONObject toJSONObject() {
        JSONObject jso;
        try {
        	jso = new JSONObject();
        	// The names match the CSV keys. The value is left out when empty, the type only when
        	// it is not a string type, and maxLength is written as a number; the pair from the
        	// toCSV example becomes an object with k "a", v "b" and d "1".
        	jso.put(KEY, getKey());
        	if (hasValue())
        		jso.put(VALUE, this.value);
        	if (!isString())
        		jso.put(TYPE, getType());
        	if (hasMimeType())
        		jso.put(MIMETYPE, getMimeType());
        	if (hasDurable())
        		jso.put(DURABLE, getDurable());
        	if (hasTimestamp())
        		jso.put(TIMESTAMP, getTimestamp());
        	if (hasFlag()) {
        		jso.put(FLAG, getFlag());
        	}
        	if (hasInfo()) {
        		jso.put(INFO, getInfo());
        	}
        	if (hasMaxLength())
        		jso.put(MAXLENGTH, getMaxLength());
            return jso;
        } catch( JSONException e ) {
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.INTERNAL, "appendToJSONStringer failed: " + e.toString(), e); // only if programming mistakes
        }
    }
    
    public String toJson() {
        return toJSONObject().toString();
    }
    
    /** Falls back to the unindented form on failure */
    public String toJson(int indentFactor) {
        try {
            return toJSONObject().toString(indentFactor);
        } catch( JSONException e ) {
            e.printStackTrace();
            return toJson();
        }
    }
    
    /** Returns an empty PropertyPair for null, empty or "{}" input */
    public static PropertyPair parseJson(String jo, int sortSequence) {
        try {
            // "{}" and empty input return a pair with a null key. Other JSON goes through
            // parseJson(JSONObject), where a missing "k" raises a JSONException that is rethrown
            // as RESOURCE_PARSE_ERROR, with the input shortened to 56 by
            // FennetroConstants.trimTailWithElipsis.
            if (jo == null || jo.length() == 0 || jo.equals("{}"))
                return new PropertyPair();
            return parseJson(new JSONObject(jo), sortSequence);
        } catch( JSONException e ) {
            throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR,
                    "parseJson failed >" + FennetroConstants.trimTailWithElipsis(jo, 56) + "<", e);
        }
    }
    
    @Deprecated
    public static PropertyPair parseJson(JSONObject jso, int sortSequence) throws JSONException {
    	PropertyPair pp = new PropertyPair();
    	// "k" is required because getString throws when it is absent; every other field is
    	// optional and keeps the constructor's null or 0.
    	pp.key = jso.getString(KEY);
        pp.value = jso.optString(VALUE, pp.value);
        pp.type = jso.optString(TYPE, pp.type);
        pp.mimeType = jso.optString(MIMETYPE, pp.mimeType);
        pp.durable = jso.optString(DURABLE, pp.durable);
        pp.timestamp = jso.optString(TIMESTAMP, pp.timestamp);
        pp.flag = jso.optString(FLAG, pp.flag);
        pp.info = jso.optString(INFO, pp.info);
        pp.maxLength = jso.optInt(MAXLENGTH, pp.maxLength);
        // sortSequence comes only from the caller, since no format carries it.
        pp.sortSequence = sortSequence;
        return pp;
    }

    public static PropertyPair parseJson(JsonParser parser, int sortSequence) throws IOException {
        // fields may come in any order
        PropertyPair pp = new PropertyPair();
        // The loop runs until the parser is closed, so it consumes all remaining input, not a
        // single object. Field names inside nested objects are matched as well, and a later field
        // with the same name overwrites an earlier one.
        while (!parser.isClosed()) {
            JsonToken jsonToken = parser.nextToken();
            if (!JsonToken.FIELD_NAME.equals(jsonToken))
                continue;

            String fieldName = parser.getCurrentName();
            // Advances to the field's value. getValueAsString returns the given default when that
            // token is not a scalar, such as an object or array, and a missing "k" leaves the key
            // null.
            parser.nextToken();
            if (KEY.equals(fieldName)) {
                pp.key = parser.getValueAsString(pp.key);
            } else if (VALUE.equals(fieldName)) {
                pp.value = parser.getValueAsString(pp.value);
            } else if (TYPE.equals(fieldName)) {
                pp.type = parser.getValueAsString(pp.type);
            } else if (MIMETYPE.equals(fieldName)) {
                pp.mimeType = parser.getValueAsString(pp.mimeType);
            } else if (DURABLE.equals(fieldName)) {
                pp.durable = parser.getValueAsString(pp.durable);
            } else if (TIMESTAMP.equals(fieldName)) {
                pp.timestamp = parser.getValueAsString(pp.timestamp);
            } else if (FLAG.equals(fieldName)) {
                pp.flag = parser.getValueAsString(pp.flag);
            } else if (INFO.equals(fieldName)) {
                pp.info = parser.getValueAsString(pp.info);
            } else if (MAXLENGTH.equals(fieldName)) {
                pp.maxLength = parser.getValueAsInt(pp.maxLength);
            }
        }
        pp.sortSequence = sortSequence;
        return pp;
    }

    /** Only one level is supported, no node or child. */
    public void appendToJSONStringerSimple(JSONStringer jsStr) {
        try {
            // key() is only valid while the stringer has an open object, so the caller must have
            // started one before this call.
            jsStr.key(key);

            // A non-empty value is written as text whatever its type. An empty string type writes
            // "", an empty number type writes the text "=0", and any other type gets no value.
            if (value != null && value.length() > 0) {
                jsStr.value(value);
            }
            else if (isString()) {
                jsStr.value("");
            }
            else if (isNumber()) {
                jsStr.value("=0");
            }
        } catch( JSONException e ) {
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.INTERNAL, "appendToJSONStringer failed: " + e.toString(), e); // only if programming
                                                                                                              // mistakes
        }
    }

    /** Simple key=value CSV, see {@linkplain #toXml()} */
    public void toCSVsimple(StringBuilder sb) {
        toCSVsimple(sb, ",");
    }

    public void toCSVsimple(StringBuilder sb, String separator) {
        // A null or empty separator means ','; otherwise only the first character is used, so "; "
        // acts as ';'.
        final char sChar = separator == null || separator.length() < 1 ? ',' : separator.charAt(0);
        toCSVsimple(sb, sChar, '=');
    }

    public void toCSVsimple(StringBuilder sb, char separatorChar, char assignChar) {
        toCSVsimple(sb, separatorChar, assignChar, false);
    }

    public void toCSVsimple(StringBuilder sb, char separatorChar, char assignChar, boolean wrapValue) {
        if (sb == null)
            return;

        // Designed to be called repeatedly on one builder: the separator is added only when the
        // builder already holds text, so two calls give "a=1,b=2".
        if (sb.length() > 0) {
            sb.append(separatorChar);
        }
        sb.append(this.key);

        // An empty value still leaves a marker: a string type gives "a=", a number type "a=0", and
        // any other type only the bare key "a"; the key itself is never escaped.
        if (value != null && value.length() > 0) {
            sb.append(assignChar).append(escapeCSV(this.value, separatorChar, wrapValue));
        }
        else if (isString()) {
            sb.append(assignChar);
        } else if (isNumber()) {
            sb.append(assignChar).append("0");
        }
    }

    private static String getOrDefault(Map<String, String> m, String key, String default0) {
        String ret = m.get(key);
        return ret == null ? default0 : ret;
    }

    //parse函数将流程化的字符串解析成PropertyPair对象
    public static PropertyPair parseTrivalCSV(String cssValue) {
        if (cssValue == null || cssValue.length() <= 1)
            return null;

        // Splitting happens at every "=", and only the first two parts are used: "a=b=c" gives key
        // a and value b, "a=" gives value "", "=b" throws, and one-character input returns null
        // before this point.
        String[] keyVal = cssValue.split("=");
        if (keyVal == null || keyVal.length == 0 || keyVal[0] == null || keyVal[0].length() == 0) {
            throw new IllegalArgumentException("Is no valid trivial CSV: '" + cssValue + "'");
        }

        return new PropertyPair(keyVal[0], keyVal.length > 1 ? keyVal[1] : "");
    }

    /** Parses XML, JSON and CSV, e.g. <pr k='a'/>, {k:'a'}, k=a */
    public static PropertyPair parse(String jsonOrXMLorCSV) {
        if (jsonOrXMLorCSV == null || jsonOrXMLorCSV.length() <= 1)
            return null;
        // Formats are tried in the order JSON, XML, then CSV, and input shorter than two
        // characters returns null.
        if (FennetroConstants.isJson(jsonOrXMLorCSV))
            return parseJson(jsonOrXMLorCSV, 0);
        if (FennetroConstants.isXml(jsonOrXMLorCSV))
            return parseXml(jsonOrXMLorCSV);

        return PropertyPair.parseCSV(jsonOrXMLorCSV);
    }

    /** Parses CSV and XML, e.g. k=a */
    public static PropertyPair parseCSV(String xmlOrCSV) {
        if (xmlOrCSV == null || xmlOrCSV.length() <= 1)
            return null;
        if (xmlOrCSV.charAt(0) == '<')
            return PropertyPair.parseXml(xmlOrCSV);

        PropertyPair pp = new PropertyPair();
        // Only ',' separators, '"' quoting and '=' assignment are understood, matching the
        // defaults of toCSV(); text written with other separator characters is not read correctly
        // here.
        Map<String, String> propMap = StringPairTokenizer.CSVToMap(xmlOrCSV, ',', '"', '=', false,
                false);

        // Absent keys keep the null defaults, and a missing "l" passes "0" to toInteger.
        // "k=a,d=1,v=b" yields key a, durable "1" and value b.
        pp.timestamp = getOrDefault(propMap, TIMESTAMP, pp.timestamp);
        pp.mimeType = getOrDefault(propMap, MIMETYPE, pp.mimeType);
        pp.key = getOrDefault(propMap, KEY, pp.key);
        pp.type = getOrDefault(propMap, TYPE, pp.type);
        pp.durable = getOrDefault(propMap, DURABLE, pp.durable);
        pp.flag = unescapeCSV(getOrDefault(propMap, FLAG, pp.flag));
        pp.info = unescapeCSV(getOrDefault(propMap, INFO, pp.info));
        pp.value = unescapeCSV(getOrDefault(propMap, VALUE, pp.value));
        pp.maxLength = FennetroConstants.toInteger(getOrDefault(propMap, MAXLENGTH, "" + pp.maxLength));

        // Every CSV pair needs a non-empty k, otherwise IllegalArgumentException is thrown.
        if (pp.key == null || pp.key.length() == 0)
            throw new IllegalArgumentException("Is no valid CSV: '" + xmlOrCSV + "'");

        return pp;
    }

    /**
     * Defaults to -1 and is set only by the parseJson overloads and setSortSequence; no writer
     * outputs it.
     */
    public int getSortSequence() {
        return this.sortSequence;
    }

    public void setSortSequence(int sortSequence) {
        this.sortSequence = sortSequence;
    }

    /** Return "" or an explicit mime type */
    public String getMimeType() {
        return mimeType == null ? "" : this.mimeType;
    }

    public final boolean hasMimeType() {
        return mimeType != null && mimeType.length() > 0;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static void main(String args[]) {
        // Times 10000 XML round trips, serializing with toXml and reading back with parseXml; the
        // measurement loop runs twice.
        for (int i = 0; i < 2; i++) {
            long start = System.currentTimeMillis();
            int size = 10000;
            for (int k = 0; k < size; k++) {
                PropertyPair prop = new PropertyPair("aKey", "aValue", true);
                byte[] xml = prop.toXml();
                PropertyPair.parseXml(new String(xml));
            }
            long elapsed = System.currentTimeMillis() - start;
            System.out.println("XML roundtrip: " + size + " elapsed=" + (elapsed) + " " + (size / elapsed) + " Items/milli");
        }

        // Same timing for CSV, using toCSV and parseCSV on a durable pair.
        for (int i = 0; i < 2; i++) {
            long start = System.currentTimeMillis();
            int size = 10000;
            for (int k = 0; k < size; k++) {
                PropertyPair prop = new PropertyPair("aKey", "aValue", true);
                String csv = prop.toCSV();
                PropertyPair.parseCSV(csv);
            }
            long elapsed = System.currentTimeMillis() - start;
            System.out.println("CSV roundtrip: " + size + " elapsed=" + (elapsed) + " " + (size / elapsed) + " Items/milli");
        }
    }

    public String getUserString() {
        return userString;
    }

    public void setUserString(String userString) {
        this.userString = userString;
    }
}
