/*
 * Gives scripts a view of one GpsData record, read and written by path. getValue is the core
 * reader: it fetches the attribute at a PathId and, when the stored raw value is a string, parses
 * it into the type of the default. getString, getBoolean, getNumber and hasValue all go through it
 * and then coerce further. setValue writes through GpsDataAttribFactory, and getHistory asks the
 * optional resolver for earlier states of the same guid.
 */
package net.fennetro.js.sandboxsafe;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.fennetro.js.ExposeToJsSandbox;
import net.fennetro.js.JsBean;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsPoiBean extends JsBean {
    private static final Logger log = LoggerFactory.getLogger("JsPoiBean");

    /**
     * The record is shared, not copied, so writes through this bean are seen by every holder of
     * the same GpsData.
     */
    protected final GpsData gpsData;
    /**
     * Null unless the three-argument constructor is used; while null, getHistory returns an empty
     * list.
     */
    protected I_FennetroResolver resolver;

    @ExposeToJsSandbox
    public JsPoiBean() {
        // Scripts get a fresh empty record with no resolver.
        this.gpsData = new GpsData();
    }

    public JsPoiBean(GpsData gpsData) {
        super();
        this.gpsData = gpsData;
    }

    public JsPoiBean(GpsData gpsData, I_FennetroResolver resolver) {
        super();
        this.gpsData = gpsData;
        this.resolver = resolver;

    }

    @Override
    @ExposeToJsSandbox
    public String getJsName() {
        return "JsPoiBean";
    }

    @ExposeToJsSandbox
    @JSFunction
    public String getPoiConfigId() {

        return gpsData.getPoiUniqueId();
    }

    @ExposeToJsSandbox
    public void setValue(String path, Object value) {
        GpsDataAttribValue newPoiValue = GpsDataAttribFactory.getInstance().toValue(path, value);
        gpsData.put(new PathId(path), newPoiValue);
    }

    @ExposeToJsSandbox
    public String getString(String key, String defaultValue) {
        // A String default means getValue does no parsing, so a non-string value such as 3.5 comes
        // back as "3.5".
        Object value = getValue(key, defaultValue);

        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return "" + value;
    }

    @ExposeToJsSandbox
    public boolean getBoolean(String key, boolean defaultValue) {
        // The Boolean default makes getValue convert stored strings with toBooleanRelaxed, so the
        // fallback below only sees non-string values.
        Object value = getValue(key, defaultValue);

        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return FennetroConstants.toBooleanRelaxed("" + value, defaultValue);
    }

    @ExposeToJsSandbox
    public double getNumber(String key, double defaultValue) {
        Object value = getValue(key, defaultValue);

        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }

        return FennetroConstants.toDouble("" + value, defaultValue);
    }

    @ExposeToJsSandbox
    public Object getValue(String key, Object defaultValue) {

        GpsDataAttribValue value = gpsData.get(new PathId(key));
        if (value == null) {
            return defaultValue;
        }
        Object raw = value.toObjectRaw();
        // Parsing errors of any kind are caught, logged at warn level and turned into the default;
        // for example, a stored "x" with default 0 (Integer) returns 0.
        try {
            // string values are converted to the type of the default value
            if( raw instanceof String){
                String str = (String) raw;
                if( defaultValue instanceof Double){
                    return Double.parseDouble( str);
                }
                if( defaultValue instanceof Float){
                    return Float.parseFloat( str);
                }
                if( defaultValue instanceof Integer){
                    return Integer.parseInt( str);
                }
                if( defaultValue instanceof Boolean){
                    return FennetroConstants.toBooleanRelaxed( str, (Boolean)defaultValue);
                }
            }
            // Non-string values, and strings whose default is null or another type, are returned
            // as stored.
            return value.toObjectRaw();
        } catch (Throwable e) {
            log.warn(e.getMessage());
        }

        return defaultValue;
    }

    @ExposeToJsSandbox
    @JSFunction
    public boolean hasValue(String key) {
        Object object = getValue(key, null);

        if (object == null) {
            return false;
        }
        // Empty strings count as missing.
        return object.toString().length() > 0;
    }

    @Deprecated
    @ExposeToJsSandbox
    public String getInfo(String key) {
        return gpsData.getInfo(key);
    }

    @Deprecated
    @ExposeToJsSandbox
    public String getInfo(String key, String defaultValue) {
        return gpsData.getInfo(key, defaultValue);
    }

    @Deprecated
    @ExposeToJsSandbox
    public boolean getInfo(String key, boolean defaultValue) {
        return gpsData.getInfo(key, defaultValue);
    }

    @Deprecated
    @ExposeToJsSandbox
    public int getInfo(String key, int defaultValue) {
        return gpsData.getInfo(key, defaultValue);
    }

    @Deprecated
    @ExposeToJsSandbox
    public String getPoiValue(String key, String defaultValue) {
        return gpsData.getPoiValue(key, defaultValue);
    }

    @Deprecated
    @ExposeToJsSandbox
    public boolean getPoiValue(String key, boolean defaultValue) {
        return gpsData.getPoiValue(key, defaultValue);
    }

    @Deprecated
    @ExposeToJsSandbox
    public double getPoiValue(String key, double defaultValue) {
        return gpsData.getPoiValue(key, defaultValue);
    }

    @ExposeToJsSandbox
    public String toJsonStr() {
        return gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023);
    }

    @ExposeToJsSandbox
    public List<? extends JsPoiBean> getHistory(JsQueryFilter queryFilter) {
        if (resolver == null) {
            return new ArrayList<>();
        }
        // History is looked up by this record's guid, and applying the filter is left to the
        // resolver.
        List<GpsData> gpsDataHist = resolver.resolveLocationHistory(gpsData.getGuid(), queryFilter).getGpsDataList();
        // Entries are wrapped without the resolver, so calling getHistory on a history entry
        // returns an empty list.
        return gpsDataHist.stream().map(g -> new JsPoiBean(g)).collect(Collectors.toList());
    }


    @Override
    public String toString() {
        return gpsData.toString();
    }

    public GpsData getGpsData() {
        return gpsData;
    }

}
