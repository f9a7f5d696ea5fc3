/*
 * Gives scripts a view of a geocoding result. The wrapped GeocodingInfo may be null, because
 * JsEventBean.getGeocodingInfo wraps whatever the event holds. Every getter first checks for that
 * case and returns a default, 0, false or "".
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;

public class JsGeocodingInfo
{
    private GeocodingInfo geocodingInfo;

    public JsGeocodingInfo(GeocodingInfo geocodingInfo)
    {
        this.geocodingInfo = geocodingInfo;
    }

    // -- getters --------------------------------------

    @JavascriptInterface
    @JSFunction
    public Object getValue(String key, Object defaultVal)
    {
        // With no info this returns null rather than defaultVal. With info present, a missing key
        // yields defaultVal.
        if (geocodingInfo == null)
            return null;
        String objKey = geocodingInfo.getValue(key, null);
        return objKey == null ? defaultVal : objKey;
    }

    @JavascriptInterface
    @JSFunction
    public String getString(String key, String defaultVal)
    {
        if (geocodingInfo == null)
            return defaultVal;
        return geocodingInfo.getValue(key, defaultVal);
    }

    @JavascriptInterface
    @JSFunction
    public double getNumber(String key, double defaultVal, int decimals)
    {
        if (geocodingInfo == null)
            return defaultVal;

        String val = getString(key, "" + defaultVal);

        return FennetroConstants.toDouble(val, defaultVal, decimals);
    }

    @JavascriptInterface
    @JSFunction
    public double getNumber(String key, double defaultVal)
    {
        if (geocodingInfo == null)
            return defaultVal;

        String val = getString(key, "" + defaultVal);

        return FennetroConstants.toDouble(val, defaultVal);
    }

    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(String key, boolean defaultVal)
    {
        if (geocodingInfo == null)
            return defaultVal;

        String val = getString(key, "" + defaultVal);

        return FennetroConstants.toBooleanRelaxed(val, defaultVal);
    }

    // -- info -----------------------------------------

    @JavascriptInterface
    @JSFunction
    public boolean isValid()
    {
        if (geocodingInfo == null)
            return false;

        // Valid only when the wrapped info reports an OK HTTP code; a missing info counts as
        // invalid.
        return geocodingInfo.isHttpCodeOk();
    }

    @JavascriptInterface
    @JSFunction
    public int getHttpCode()
    {
        if (geocodingInfo == null)
            return 0;

        return geocodingInfo.getHttpCode();
    }

    @JavascriptInterface
    @JSFunction
    public String getHumanReadableLabel(String defaultIfNull)
    {
        // With no info this returns "" rather than defaultIfNull.
        if (geocodingInfo == null)
            return "";

        return geocodingInfo.getHumanReadableLabel(defaultIfNull);
    }

    @Override
    public String toString()
    {
        return geocodingInfo == null ? "" : geocodingInfo.toString();
    }
}
