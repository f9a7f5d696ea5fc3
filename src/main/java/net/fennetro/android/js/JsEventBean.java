/*
 * Carries one event from the Android host to scripts, which read it through the methods marked
 * @JavascriptInterface and @JSFunction. An event has a fixed type and app bean. It may also hold a
 * payload in data, a string-keyed attribute map created on first use, geocoding info, GNSS info,
 * input modifiers, an HTTP status, an exception and a user object owned by the script.
 * Constructors and the createCbEvent factories fill these fields. Each typed getter converts data
 * or one attribute when it is read and returns the caller's default when that value is absent.
 * Geocoding and GNSS details are also copied into attributes so that scripts can read them by key.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.JsEventType;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.js.JsBean;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Fennetro Event data (JS-Bean).
 */
public class JsEventBean extends JsBean
{
    /**
     * Must be non-null, because getType and toString call its toString.
     */
    private final JsEventType jsEventType;
    /**
     * Only the five-argument createCbEvent sets this; hasException is a null test on it.
     */
    private JsException jsException;
    private final JsAppBean jsAppBean;
    /**
     * The host sets this through setContextBean, and getContextBean is the only place in this
     * class that reads it.
     */
    private JsBean contextBean;
    /**
     * May be of any type; getRaw and getData return "" in place of null.
     */
    private Object data;
    /**
     * Stays null until a constructor or addAttribute creates it, and every reader treats null as
     * empty. A map passed to a constructor is stored by reference rather than copied, so the
     * caller's later changes show up here.
     */
    private Map<String, Object> attributes;
    private GeocodingInfo geocodingInfo;
    private JsEventModifier eventModifier;
    /**
     * Stays 0 unless a constructor or factory read an "httpCode" attribute; attributes added later
     * do not update it.
     */
    private int httpCode;
    /**
     * Free slot a script may use to keep its own state on this event; the bean itself never reads
     * it.
     */
    private Object userObject;

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;
    }

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType, Object data)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;
        this.data = data;
    }

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType, Map<String, Object> attributes)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;
        // A null map is replaced by an empty one so the attribute readers always have a map to
        // look in.
        this.attributes = (attributes == null) ? new HashMap<>() : attributes;

    }

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType, String key, String val)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;
        // addAttribute ignores a null or empty key and stores a null value as "".
        addAttribute(key, val);
    }

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType, String key1, String val1, String key2, String val2)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;
        addAttribute(key1, val1);
        addAttribute(key2, val2);
    }

    public JsEventBean(JsAppBean jsAppBean, JsEventType jsEventType, GeocodingInfo geocodingInfo, String layerKey)
    {
        this.jsAppBean = jsAppBean;
        this.jsEventType = jsEventType;

        // Set GeocodingInfo:
        setGeocodingInfo(geocodingInfo);

        // setGeocodingInfo may already have stored a layerKey taken from the info; a non-empty
        // argument here replaces it, so this step must come after that call.
        if (layerKey != null && layerKey.length() > 0)
            addAttribute("layerKey", layerKey);
    }

    /**
     * Ctor for a data-changed callback.
     *
     * @param data       that changed.
     * @param attributes Attributes.
     * @param esm        Modifier's.
     */
    public JsEventBean(JsAppBean jsAppBean, Object data, Map<String, Object> attributes, JsEventModifier esm)
    {
        this.jsEventType = JsEventType.cbEventData;
        this.jsAppBean = jsAppBean;
        this.data = data;
        this.attributes = attributes == null ? new HashMap<>() : attributes;
        this.eventModifier = esm;

        // The value may be an Integer, which is cast directly (200 stays 200), or any other
        // object, whose toString text is passed to FennetroConstants.toInteger.
        Object obj = this.attributes.get("httpCode");

        if (obj != null)
        {
            if (obj instanceof Integer)
                httpCode = (int) obj;
            else
                httpCode = FennetroConstants.toInteger(obj.toString());
        }
    }

    // -- Properties ---------------------------------------------------------------------------------------------------

    public Object getRaw()
    {
        // Returns the same value as getData.
        return data == null ? "" : data;
    }

    public Object getData()
    {
        return data == null ? "" : data;
    }

    /**
     * Returns defaultVal only when data is null. A byte array goes through
     * FennetroConstants.toUtf8String, and any other type uses toString, so an Integer 5 gives "5".
     */
    public String getString(String defaultVal)
    {
        if (data == null)
            return defaultVal;

        if (data instanceof String)
            return (String) data;

        if (data instanceof byte[])
            return FennetroConstants.toUtf8String((byte[]) data);

        return data.toString();
    }

    public Object getNumber(double defaultVal)
    {
        if (data == null)
            return defaultVal;

        if (data instanceof Double)
            return (Double) data;

        if (data instanceof Float)
            return (Float) data;

        if (data instanceof Long)
            return (Long) data;

        if (data instanceof Integer)
            return (Integer) data;

        if (data instanceof Short)
            return (Short) data;

        return FennetroConstants.toDouble(data.toString(), defaultVal);
    }

    public boolean getBoolean(boolean defaultVal)
    {
        if (data == null)
            return defaultVal;

        if (data instanceof Boolean)
            return (Boolean) data;

        // Non-Boolean data is parsed from its text with defaultVal as the fallback.
        return FennetroConstants.toBooleanRelaxed(data.toString(), defaultVal);
    }

    public JsEventModifier getEventModifier()
    {
        return eventModifier;
    }

    public int getHttpCode()
    {
        return httpCode;
    }

    /**
     * True only for exactly 200; a 201 or a 204 counts as not OK.
     */
    public boolean isHttpCodeOk()
    {
        return httpCode == HttpURLConnection.HTTP_OK;
    }

    public JsBean getContextBean()
    {
        return contextBean;
    }

    public void setContextBean(JsBean contextBean)
    {
        this.contextBean = contextBean;
    }

    public void setGnssInfo(GnssDeviceRole gnssDeviceRole, GnssInfo gnssInfo)
    {
        // Stamps the role onto the caller's GnssInfo object itself before wrapping it.
        gnssInfo.setGnssDeviceRole(gnssDeviceRole);
        JsGnssInfo gnss = new JsGnssInfo(gnssDeviceRole,gnssInfo);
        // The key is the object type reported by this GnssInfo. getGnssInfo looks up
        // GnssInfo.getObjectTypeName(), so it finds the entry only when the two names are equal.
        addAttribute(gnssInfo.getObjectType(), gnss);
    }

    @JavascriptInterface
    @JSFunction
    public JsGnssInfo getGnssInfo()
    {
        if (this.attributes != null)
        {
            // Casts the value, so any non-JsGnssInfo object stored under this key throws
            // ClassCastException.
            return (JsGnssInfo)this.attributes.get(GnssInfo.getObjectTypeName());
        }

        return null;
    }

    /* Adds an attribute to this event. */
    public Object addAttribute(String key, Object val)
    {
        // Returns what Map.put returns, the previous value for the key. An empty or null key is
        // dropped, and null is returned just as for a key that had no previous value.
        if (key == null || key.length() == 0)
            return null;

        // Values added here are never null, so getAttribute falls back to its default for them
        // only when the key is absent. Maps passed to constructors may still hold null values.
        if (val == null)
            val = "";
        if (attributes == null)
            attributes = new HashMap<>();

        return attributes.put(key, val);
    }

    /**
     * Check if an attribute was set by key name.
     *
     * @param key Key name of attribute.
     * @return TRUE/FALSE.
     */
    @JavascriptInterface
    @JSFunction
    public boolean hasAttribute(String key)
    {
        if (key == null || key.length() == 0)
            return false;

        if (attributes == null)
            return false;

        if (attributes.containsKey(key) == false)
            return false;

        return attributes.containsKey(key);
    }

    /**
     * Attribute object by key name.
     *
     * @param key            Key name of attribute.
     * @param defaultValObj  Default value.
     * @return Attribute value as object.
     */
    @JavascriptInterface
    @JSFunction
    public Object getAttribute(String key, Object defaultValObj)
    {
        if (key == null || key.length() == 0)
            return defaultValObj;

        if (attributes == null)
            return defaultValObj;

        if (attributes.containsKey(key) == false)
            return defaultValObj;

        // A key that is present but mapped to null, which can come only from a map passed to a
        // constructor, still yields the default.
        Object objVal = attributes.get(key);
        return objVal != null ? objVal : defaultValObj;
    }

    /**
     * Attribute stringvalue by key name.
     *
     * @param key            Key name of attribute.
     * @param defaultValStr  Default value.
     * @return Attribute value as string.
     */
    @JavascriptInterface
    @JSFunction
    public String getAttributeString(String key, String defaultValStr)
    {
        if (key == null || key.length() == 0)
            return defaultValStr;

        if (attributes == null)
            return defaultValStr;

        if (attributes.containsKey(key) == false)
            return defaultValStr;

        Object objVal = attributes.get(key);
        return objVal != null ? objVal.toString() : defaultValStr;
    }

    /**
     * Attribute Boolean-value by key name.
     *
     * @param key            Key name of attribute.
     * @param defaultValBol  Default value.
     * @return Attribute value as Boolean.
     */
    @JavascriptInterface
    @JSFunction
    public boolean getAttributeBoolean(String key, boolean defaultValBol)
    {
        // The default is passed as "true" or "false", so a missing key is parsed back into
        // defaultValBol. A value that is neither a Boolean nor a String, such as an Integer 1,
        // also gives defaultValBol.
        Object objVal = getAttribute(key, "" + defaultValBol);

        if (objVal instanceof Boolean)
            return (Boolean) objVal;

        if (objVal instanceof String)
            return FennetroConstants.toBooleanRelaxed((String) objVal, defaultValBol);

        return defaultValBol;
    }

    /**
     * Attribute number-value by key name.
     *
     * @param key            Key name of attribute.
     * @param defaultValNbr  Default value.
     * @return Attribute value as number.
     */
    @JavascriptInterface
    @JSFunction
    public double getAttributeNumber(String key, double defaultValNbr)
    {
        // Example: Integer 3 gives 3.0, "2.5" is parsed to 2.5, and a missing key with default 1.0
        // becomes "1.0" and parses back to 1.0. A Boolean value gives the default.
        Object objVal = getAttribute(key, "" + defaultValNbr);

        if (objVal instanceof Number)
            return ((Number) objVal).doubleValue();

        if (objVal instanceof String)
            return FennetroConstants.toDouble((String) objVal, defaultValNbr);

        return defaultValNbr;
    }

    /* Deprecated */
    @Deprecated
    @JavascriptInterface
    @JSFunction
    public double getNumber(String key, double defaultVal)
    {
        // Takes a key and reads an attribute, unlike getNumber(double), which reads data.
        return getAttributeNumber(key, defaultVal);
    }


    // -- Geocoding-Info ---------------------------------------------------------------------------------------------------

    @JavascriptInterface
    @JSFunction
    public JsGeocodingInfo getGeocodingInfo()
    {
        // Builds a new wrapper on each call even when no info is set; the wrapper answers with
        // defaults in that case.
        return new JsGeocodingInfo(geocodingInfo);
    }

    private void setGeocodingInfo(GeocodingInfo geocodingInfo)
    {
        this.geocodingInfo = geocodingInfo;
        // Put some infos to attributes for convenience.
        addAttribute("hasResult", "" + (this.geocodingInfo != null && this.geocodingInfo.hasResult()));
        if (this.geocodingInfo != null)
            addAttribute("layerKey", this.geocodingInfo.getLayerKey());
    }

    // -- Other Properties ---------------------------------------------------------------------------------------------------

    public JsEventType getJsEventType()
    {
        return jsEventType;
    }

    @JavascriptInterface
    @JSFunction
    public String getType()
    {
        return jsEventType.toString();
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getJsName()
    {
        return JsBeanNameEnum.eventBean.toString();
    }

    @JavascriptInterface
    @JSFunction
    public Object getUserObject()
    {
        return userObject;
    }

    @JavascriptInterface
    @JSFunction
    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }

    @JavascriptInterface
    @JSFunction
    public JsAppBean getAppBean()
    {
        return jsAppBean;
    }

    @JavascriptInterface
    @JSFunction
    public JsUtilityBean getUtilityBean()
    {
        return jsAppBean.getUtilityBean();
    }

    @JavascriptInterface
    @JSFunction
    public JsUtilityBean getLogger()
    {
        // Returns the same utility bean as getUtilityBean.
        return jsAppBean.getUtilityBean();
    }


    @JavascriptInterface
    @JSFunction
    public boolean hasException()
    {
        return jsException != null;
    }

    @JavascriptInterface
    @JSFunction
    public JsException getException()
    {
        return jsException;
    }

    // -- Serialization ------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        CsvBuffer sb = new CsvBuffer(56);
        sb.append("jsEventType", jsEventType.toString());
        // Attributes appear in the map's iteration order, each value read through
        // getAttributeString with "" as the default.
        if (attributes != null)
            for (String key : attributes.keySet())
                sb.append(key, getAttributeString(key, ""));
        return sb.toString();
    }

    // -- Factory ------------------------------------------------------------------------------------------------------

    public static JsEventBean createCbEvent(JsAppBean jsAppBean, Object data, Map<String, Object> attributes, JsEventModifier jsEventModifier)
    {
        // Same as the five-argument form with no exception attached.
        return createCbEvent(jsAppBean, data, attributes, jsEventModifier, null);
    }

    public static JsEventBean createCbEvent(JsAppBean jsAppBean, Object data, Map<String, Object> attributes, JsEventModifier jsEventModifier, JsException jsException)
    {
        // Unlike the data-changed constructor, this path turns null data into "". It also always
        // parses httpCode from the value's text with 0 as the fallback, so an Integer 404 becomes
        // "404" and then 404.
        JsEventBean eventBean = new JsEventBean(jsAppBean, JsEventType.cbEventData);
        eventBean.data = data == null ? "" : data;
        eventBean.attributes = attributes == null ? new HashMap<String, Object>() : attributes;
        eventBean.eventModifier = jsEventModifier;
        eventBean.httpCode = eventBean.attributes.containsKey("httpCode") ? FennetroConstants.toInteger(eventBean.attributes.get("httpCode").toString(), 0) : 0;
        eventBean.jsException = jsException;
        return eventBean;
    }
}
