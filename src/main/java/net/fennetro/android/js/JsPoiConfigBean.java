/*
 * Wraps a POI configuration for scripts: its ids, description, location-update and create flags,
 * parent configuration and attribute configurations. Each attribute configuration is returned as a
 * new JsPoiAttribConfigBean. Attribute lookup tries the exact id first, then a pattern or suffix
 * match over all attribute configs. The bulk accessor returns them ordered by row, and the parent
 * is found through PoiConfigManagerDB.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * JS Bean class for Poi configs
 */
public class JsPoiConfigBean {

    private PoiConfig poiConfig;

    public JsPoiConfigBean(PoiConfig poiConfig) {
        this.poiConfig = poiConfig;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiUniqueId() {
        return poiConfig.getPoiUniqueId();
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiConfigId() {
        return poiConfig.getPoiUniqueId();
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiAttribConfigBean getPoiAttribConfigBean(String attribConfigId) {
        // A hit on the exact id wins over any looser match below.
        PoiAttribConfig attr = poiConfig.getPoiAttribConfig(attribConfigId);
        if (attr != null) {
            return new JsPoiAttribConfigBean(attr);
        }
        // fall back to matching the id as pattern or as suffix of the unique id
        for (PoiAttribConfig attribConfig : poiConfig.getPoiAttribConfigArr()) {
            // matches treats attribConfigId as a regular expression that must cover the whole
            // unique id. The suffix test needs a slash in front, so "depth" finds "pipe/depth" but
            // not "pipedepth". The first hit in array order is returned, and null comes back when
            // nothing matches.
            if (
                    attribConfig.getPoiUniqueId().matches(attribConfigId) ||
                    attribConfig.getPoiUniqueId().endsWith("/" + attribConfigId)
            ) {
                return new JsPoiAttribConfigBean(attribConfig);
            }
        }
        return null;
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiAttribConfigBean[] getPoiAttribConfigBeans() {
        ArrayList<PoiAttribConfig> poiAttribConfigArrSortByRow = poiConfig.getPoiAttribConfigArrSortByRow();
        // Index i of the result wraps the i-th config of the row-sorted list, so scripts get the
        // attributes in row order.
        JsPoiAttribConfigBean[] poiAttribConfigBeans = new JsPoiAttribConfigBean[poiAttribConfigArrSortByRow.size()];
        for (int i = 0; i < poiAttribConfigArrSortByRow.size(); i++) {
            poiAttribConfigBeans[i] = new JsPoiAttribConfigBean(poiAttribConfigArrSortByRow.get(i));
        }
        return poiAttribConfigBeans;
    }

    @JavascriptInterface
    @JSFunction
    public String getObjectIdKeyName() {
        return poiConfig.getObjectIdKeyName(true);
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiConfigBean getParentPoiConfig() {
        // Only the first parent is wrapped; null comes back when the config has none.
        PoiConfig parent = PoiConfigManagerDB.getInstance().getFirstParentPoiConfig(poiConfig);
        if (parent == null) {
            return null;
        }
        return new JsPoiConfigBean(parent);
    }

    @JavascriptInterface
    @JSFunction
    public String getDescription() {
        // Returns "" instead of failing when the bean was built with a null config.
        if (poiConfig != null) {
            return poiConfig.getDescription();
        }
        return "";
    }

    @JavascriptInterface
    @JSFunction
    public boolean isCanUpdateLocation() {
        return poiConfig.isCanUpdateLocation();
    }

    public boolean isCanCreate() {
        return poiConfig.isCanCreate();
    }

}
