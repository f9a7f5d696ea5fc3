/*
 * Exposes a POI configuration to export scripts: its id, namespace, container id, menu label,
 * container title and human-readable label. All of these are read directly from the wrapped
 * PoiConfig. A null config is refused at construction, so each accessor can read it without a
 * check. The script name comes from JsBeanNameEnum, and the string form is the config id.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.FennetroApplication;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.JsBean;

import org.apache.commons.lang3.NotImplementedException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsPoiExportBean extends JsBean {

    private static final Logger log = LoggerFactory.getLogger("JsPoiExportBean");
    private PoiConfig poiConfig;

    public JsPoiExportBean(PoiConfig poiConfig, FennetroApplication app) {
        // A missing config throws IllegalArgumentException here instead of failing later in the
        // accessors.
        if (poiConfig == null) {
            throw new IllegalArgumentException("Missing PoiConfig");
        }
        this.poiConfig = poiConfig;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiConfigId() {
        return poiConfig.getPoiUniqueId();
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiNamespace() {
        return poiConfig.getNamespaceStr();
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiContainerId() {
        return poiConfig.getContainerId();
    }

    @JavascriptInterface
    @JSFunction
    public String getMenuLabel(String localeCode) {
        return poiConfig.getLabelMenue();
    }

    @JavascriptInterface
    @JSFunction
    public String getContainerTitle(String localeCode) {
        return poiConfig.getContainerTitle();
    }

    @JavascriptInterface
    @JSFunction
    public String getHumanReadableLabel(boolean addContainerTitle) {
        // The flag is passed through unchanged to PoiConfig.getHumanReadableLabel.
        return poiConfig.getHumanReadableLabel(addContainerTitle);
    }

    @JavascriptInterface
    @JSFunction
    public String getSelectedReportTemplateName() {
        throw new NotImplementedException("getSelectedReportTemplateName");
    }

    @JavascriptInterface
    @JSFunction
    public String getAttributesToExportCsv() {
        throw new NotImplementedException("getAttributesToExportCsv");
    }

    @JavascriptInterface
    @JSFunction
    public String setAttributesToExportCsv(String csvList) {
        throw new NotImplementedException("setAttributesToExportCsv");
    }

    @JavascriptInterface
    @JSFunction
    public String setDefinitionValue(String key, String valueJson, String localeCode) {
        throw new NotImplementedException("setDefinitionValue");
    }

    @JavascriptInterface
    @JSFunction
    public String getDefinitionValue(String definitionId, String attribConfigId, String localeCode) {
        throw new NotImplementedException("getDefinitionValue");
    }

    @JavascriptInterface
    @JSFunction
    public String setParameterValue(String key, String valueJson, String localeCode) {
        throw new NotImplementedException("setParameterValue");
    }

    @JavascriptInterface
    @JSFunction
    public String getParameterValue(String key, String valueJson, String localeCode) {
        throw new NotImplementedException("getParameterValue");
    }

    public String createButton(String label, Object options, Function listener) {
        throw new NotImplementedException("createButton");
    }

    public JsTaskListBean getTaskListBean() {
        throw new NotImplementedException("getTaskListBean");
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getJsName() {
        return JsBeanNameEnum.poiExportBean.toString();
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String toString() {
        // Also exported to scripts; it returns the config's unique id, the same value as
        // getPoiConfigId.
        return getPoiConfigId();
    }
}
