/*
 * Wraps a JavaScript style-script object as a vector style definition. The constructor looks up
 * five optional member functions: getName, getDrawingOrder, onPoint, onLinestring and onPolygon.
 * Each one that is absent leaves its method on a default value or a no-op. buildOverlay caches a
 * JsPoiBean for the properties container, and the three geometry callbacks hand that bean to the
 * script along with a wrapper around the overlay. The static factories build one JsWrapperAndroid
 * from the configuration's scripts plus a Color helper library. They turn each object returned by
 * the script's onGetAvailableStylescripts handler into an instance, and all instances share that
 * wrapper.
 */
package net.fennetro.android.geometry.styling;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsGeometryLine;
import net.fennetro.android.js.JsGeometryPoint;
import net.fennetro.android.js.JsGeometryPolygon;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.GpsData;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsVectorStyleDefinition extends AbstractVectorStyleDefinition {

    private NativeObject jsObj;
    private JsWrapperAndroid jsWrapperAndroid;

    private Function getNameFunc = null;
    private Function onPointFunc = null;
    private Function onLinestringFunc = null;
    private Function onPolygonFunc = null;

    private Function getDrawingOrderFunc = null;

    private final static Logger log = LoggerFactory.getLogger("JsVectorStyleDefinition");

    /**
     * This is added as a library so style scripts can write Color.RED or Color.argb(a, r, g, b).
     * argb calls back into Java by the fully qualified name of colorFunc, so that method must stay
     * public and static under this exact class and package name.
     */
    private static final String JS_COLOR_MAP = "var Color = { BLACK:-16777216, BLUE:-16776961 , CYAN:-16711681 , DKGRAY:-12303292,GRAY:-7829368  , GREEN:-16711936, LTGRAY:-3355444, MAGENTA:-65281,RED:-65536     , TRANSPARENT:0  , WHITE:-1       , YELLOW:-256,argb: function(a, r, g, b) { return net.fennetro.android.geometry.styling.JsVectorStyleDefinition.colorFunc(a,r,g,b); }};";

    /**
     * This is the bean built from the container passed to the latest buildOverlay call. It is what
     * the geometry callbacks pass to the script.
     */
    private JsPoiBean currPoiBeanCached = null;
    /**
     * This is compared by identity, not equals, to decide whether the cached bean must be rebuilt.
     */
    private ValueHolderContainer valueHolderContainerCached = null;


    public JsVectorStyleDefinition(NativeObject jsObj, JsWrapperAndroid jsWrapperAndroid) {

        this.jsObj = jsObj;

        this.jsWrapperAndroid = jsWrapperAndroid;

        // Each lookup has its own try block. A member that is missing or is not a function makes
        // the cast throw, and only that field stays null while the other lookups still run.
        try {
            this.getNameFunc = (Function) jsObj.get("getName", jsObj);
        } catch (Throwable t) {
        }
        try {
            this.getDrawingOrderFunc = (Function) jsObj.get("getDrawingOrder", jsObj);
        } catch (Throwable t) {
        }
        try {
            this.onPointFunc = (Function) jsObj.get("onPoint", jsObj);
        } catch (Throwable t) {
        }
        try {
            this.onLinestringFunc = (Function) jsObj.get("onLinestring", jsObj);
        } catch (Throwable t) {
        }
        try {
            this.onPolygonFunc = (Function) jsObj.get("onPolygon", jsObj);
        } catch (Throwable t) {
        }
    }

    /**
     * The int from Color.argb is widened to long. An opaque colour such as argb(255, 0, 0, 0) has
     * its sign bit set, so it comes back as a negative long.
     */
    public static long colorFunc(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }


    @Override
    public String getName() {
        // With no getName function, or when the script throws or returns a non-string, the name is
        // the empty string.
        if (this.getNameFunc == null) {
            return "";
        }
        try {
            return (String) jsWrapperAndroid.execMemberFunction(jsObj, this.getNameFunc, new Object[0]);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    @Override
    public int getDrawingOrder() {

        if (this.getDrawingOrderFunc == null) {
            return 0;
        }

        try {
            // The result is cast to Double and truncated, so 2.7 gives 2. Any other result type
            // makes the cast throw, which falls through to a drawing order of 0.
            return ((Double) jsWrapperAndroid.execMemberFunction(jsObj, this.getDrawingOrderFunc, new Object[0])).intValue();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return 0;
    }

    @Override
    protected void onPoint(FennetroPointOverlay overlay, GpsData gpsData) {
        // The script gets the geometry wrapper and the cached bean; gpsData is not passed on. A
        // script error is logged and swallowed, so styling of other features goes on.
        if (this.onPointFunc != null) {
            try {
                JsGeometryPoint jsGeometryPoint = new JsGeometryPoint(overlay);
                // The bean is null when buildOverlay last received a null container.
                jsWrapperAndroid.execMemberFunction(jsObj, this.onPointFunc, new Object[] { jsGeometryPoint, currPoiBeanCached });
            } catch (Throwable t) {
                log.error("Failed to call onPoint callback: " + t.getMessage());
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onLinestring(FennetroPolylineOverlay overlay, GpsData gpsData) {
        // This works the same as onPoint, but with a line wrapper.
        if (this.onLinestringFunc != null) {
            try {
                JsGeometryLine jsGeometryLine = new JsGeometryLine(overlay);
                jsWrapperAndroid.execMemberFunction(jsObj, this.onLinestringFunc, new Object[] { jsGeometryLine, currPoiBeanCached });
            } catch (Throwable t) {
                log.error("Failed to call onLinestring callback: " + t.getMessage());
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onPolygon(FennetroPolygonOverlay overlay, GpsData gpsData) {
        // This works the same as onPoint, but with a polygon wrapper.
        if (this.onPolygonFunc != null) {
            try {
                JsGeometryPolygon jsGeometryPolygon = new JsGeometryPolygon(overlay);
                jsWrapperAndroid.execMemberFunction(jsObj, this.onPolygonFunc, new Object[] { jsGeometryPolygon, currPoiBeanCached });
            } catch (Throwable t) {
                log.error("Failed to call onPolygon callback: " + t.getMessage());
                t.printStackTrace();
            }
        }
    }

    @Override
    public StylableAbstractGeometry buildOverlay(ValueHolderContainer propsValueHolderContainer, Projection projection, KmlPlacemark kmlPlacemark, boolean skipPadding) {
        // Recreate the cached POI bean only when the value container changes
        if ((propsValueHolderContainer != null) && ((currPoiBeanCached == null) || (valueHolderContainerCached != propsValueHolderContainer))) {
            // Because the check is by identity, passing the same container object again keeps the
            // existing bean, while a distinct container always gets a new one.
            currPoiBeanCached = new JsPoiBean(propsValueHolderContainer);
            valueHolderContainerCached = propsValueHolderContainer;
        } else if (propsValueHolderContainer == null) {
            currPoiBeanCached = null;
            valueHolderContainerCached = null;
        }
        // The cache is updated before the superclass builds the overlay.
        return super.buildOverlay(propsValueHolderContainer, projection, kmlPlacemark, skipPadding);
    }

    public static List<AbstractVectorStyleDefinition> getAvailableStyleDefinitions(PoiConfig poiConfig) {
        FennetroApplication.instance();
        List<String> libs = PoiConfigManagerDB.getInstance().getParentJavascriptLibraries(poiConfig, true);
        // The Color map is appended after the parent libraries.
        libs.add(JS_COLOR_MAP);
        String globalJavascript = poiConfig.getPlausiCheckJavaScript();
        String label = poiConfig.getLabelTitle();
        String uniqueId = poiConfig.getPoiUniqueId();
        // For a POI configuration, the plausibility-check script is the global script.
        return getStyledefsFromJs(new JsWrapperAndroid(globalJavascript, libs, label, null, uniqueId));
    }

    public static List<AbstractVectorStyleDefinition> getAvailableStyleDefinitions(PoiAttribConfig poiAttribConfig) {
        FennetroApplication.instance();
        List<String> libs = PoiConfigManagerDB.getInstance().getParentJavascriptLibraries(poiAttribConfig.getPoiConfig(), true);
        libs.add(JS_COLOR_MAP);
        // For an attribute, the post-edit script is used instead of the plausibility-check script.
        String globalJavascript = poiAttribConfig.getPostEditJavascript();
        String uniqueId = poiAttribConfig.getPoiUniqueId();
        String label = poiAttribConfig.getLabel();
        return getStyledefsFromJs(new JsWrapperAndroid(globalJavascript, libs, label, null, uniqueId));
    }

    private static List<AbstractVectorStyleDefinition> getStyledefsFromJs(JsWrapperAndroid jsWrapperAndroid) {
        List<AbstractVectorStyleDefinition> ret = new ArrayList<AbstractVectorStyleDefinition>();
        // If the script defines no onGetAvailableStylescripts handler, the list is empty.
        Function getStylescriptsFuncFunc = jsWrapperAndroid.getRawFunction(JsEventType.onGetAvailableStylescripts.toString());
        if (getStylescriptsFuncFunc!=null) {
            try {
                // The handler is called with the app bean and an event bean and must return an
                // array of objects.
                NativeArray scripts = (NativeArray)jsWrapperAndroid.callRawFunction(getStylescriptsFuncFunc, new Object[] { JsAppBean.instance(), new JsEventBean(JsAppBean.instance(), JsEventType.onGetAvailableStylescripts) });
                for (int n = 0; n < scripts.size(); n++) {
                    NativeObject jsStylescriptObj = (NativeObject)scripts.get(n);
                    ret.add(new JsVectorStyleDefinition(jsStylescriptObj, jsWrapperAndroid));
                }
            } catch (Throwable t) {}
        }
        return ret;
    }

}
