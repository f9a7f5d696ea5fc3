/*
 * Wraps one task list entry for scripts, delegating label and UI calls to an ITaskListItemDriver
 * and reading stored values from the GpsData of the driver's enmea state. The typed getters build
 * on getString, which looks a name up first among the GpsData info entries and then among its POI
 * values, and convert the text with relaxed parsing. Writes take another route, through the
 * attribute beans of the item's POI bean.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.jsdriver.ITaskListItemDriver;
import net.fennetro.js.JsBean;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsTaskListItem extends JsBean
{
    private static Logger log = LoggerFactory.getLogger("JsTaskListItem");
    private ITaskListItemDriver driver;

    public JsTaskListItem(ITaskListItemDriver driver)
    {
        this.driver = driver;
    }

    @JavascriptInterface
    @JSFunction
    public String getGuid()
    {
        return driver.getEnmeaState().getGpsDataGuid();
    }

    @JavascriptInterface
    @JSFunction
    public String getLabel()
    {
        return driver.getLabel();
    }

    @JavascriptInterface
    @JSFunction
    public void setLabel(String label)
    {
        driver.setLabel(label);
    }

    @JavascriptInterface
    @JSFunction
    public String getLabelSortable()
    {
        return driver.getLabelSortable();
    }

    @JavascriptInterface
    @JSFunction
    public String getTimestampUTCIsoStr()
    {
        return driver.getEnmeaState().getGpsDataForReading().getTimestampUTCIsoStrT();
    }

    @JavascriptInterface
    @JSFunction
    public long getTimestampMillis()
    {
        return driver.getEnmeaState().getGpsDataForReading().getTimestampMillis();
    }

    @JavascriptInterface
    @JSFunction
    public String getString(String name, String def)
    {
        final GpsData gpsData = driver.getEnmeaState().getGpsDataForReading();
        // Info entries take precedence over POI values with the same name; a name found in neither
        // store gets def through getPoiValue.
        if (gpsData.hasInfo(name))
        {
            return gpsData.getInfo(name, def);
        }
        else
        {
            return gpsData.getPoiValue(name, def);
        }
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiBean getPoiBean()
    {
        return driver.getPoiBean();
    }

    @JavascriptInterface
    @JSFunction
    public void setValue(String name, Object value)
    {
        // Writes target the attribute bean of the item's POI bean, not the GpsData that getString
        // reads; an unknown attribute id is logged and the write is dropped.
        JsAttribBean aBean = getPoiBean().getAttribBean(name);
        if (aBean == null)
        {
            log.warn("attribId=" + name + " not found, value=" + value + " not set");
            return;
        }
        // Values are stored as text: null becomes an empty string and other objects use toString,
        // e.g. a script number 3.5 becomes "3.5".
        String sValue = value == null ? "" : value instanceof String ? (String) value : value.toString();
        aBean.setValue(sValue);
    }

    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(String name, boolean def)
    {
        // The default is passed as text too, so a missing name yields "true" or "false", which
        // parses back to def.
        return FennetroConstants.toBooleanRelaxed(getString(name, "" + def), def);
    }

    @JavascriptInterface
    @JSFunction
    public double getNumber(String name, double def)
    {
        // Same pattern as getBoolean: with def 2.0, a missing name yields "2.0", which converts
        // back to 2.0.
        return FennetroConstants.toDouble(getString(name, "" + def), def);
    }

    /**
     * Try to change some UI characteristics of this taskListItem <br>
     * hidden - BOOLEAN, if "true" hide and if "false" show, examples: <code>item.setUi("hidden", "true"); item.setUi("hidden", "false");</code> status - STRING, possible values are
     * 'critical, warning, prio, enabled, archived, enqueued' gives the item a corresponding graphical status signal color
     */
    @JavascriptInterface
    @JSFunction
    public boolean setUi(String key, String value)
    {
        return driver.setUi(key, value);
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getJsName()
    {
        return JsBeanNameEnum.taskListItem.toString();
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String toString()
    {
        // Calls both getLabel and getGuid, so building the text needs a driver with a usable enmea
        // state.
        return driver.getClass().getSimpleName() + ",enmeaState=" + driver.getLabel() + " -> " + this.getGuid();
    }

}
