package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;

/**
 * A form's web view field shows its page with the form's beans as JavaScript interfaces; the
 * form script hears when the page has finished, and the page's script writes into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewScriptsTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void pageAndFormScriptsShareTheForm() throws Exception {
        PoiShard form = openLampForm("{\"id\":\"watt\",\"type\":\"int\"},{\"id\":\"chart\",\"type\":\"webview\",\"value\":\"<html><body>lamp chart</body></html>\","
                + "\"postEditJavascript\":\"function onAttribWebViewPageFinished(poi, attrib, ev) { poi.setValue('watt', '75'); }\"}");

        InputViewBase chart = form.lookupInputView(form.getValueHolderContainer().getValueHolder("chart"));
        WebView webView = (WebView) chart.findViewById(net.fennetro.android.R.id.webView);
        ShadowWebView browser = shadowOf(webView);
        String page = browser.getLastLoadedUrl();
        assertTrue(page, page.startsWith("file://"));
        assertEquals("<html><body>lamp chart</body></html>", new String(Files.readAllBytes(new File(URI.create(page)).toPath()), StandardCharsets.UTF_8));

        browser.getWebViewClient().onPageFinished(webView, page);
        InputViewBase watt = form.lookupInputView(form.getValueHolderContainer().getValueHolder("watt"));
        assertEquals("75", String.valueOf(watt.getValueFromUi()));

        // what the page's script does with window.poi
        ((JsPoiBean) browser.getJavascriptInterface("poi")).setValue("watt", "80");
        assertEquals("80", String.valueOf(watt.getValueFromUi()));
    }

    @Test
    public void loadJsRunsTheScriptOnceInAPageThatFindsItsAssets() throws Exception {
        PoiShard form = openLampForm("{\"id\":\"chart\",\"type\":\"webview\",\"value\":\"<html><body>lamp chart</body></html>\"}");

        WebViewInputView chart = (WebViewInputView) form.lookupInputView(form.getValueHolderContainer().getValueHolder("chart"));
        ShadowWebView browser = shadowOf((WebView) chart.findViewById(net.fennetro.android.R.id.webView));
        String page = browser.getLastLoadedUrl();
        chart.loadJs("poi.setValue('watt', '75');");
        assertEquals(page, browser.getLastLoadedUrl());
        assertTrue(browser.getLastLoadDataWithBaseURL().data.contains("<script type='text/javascript'>poi.setValue('watt', '75');</script>"));
        assertEquals("file:///android_asset/", browser.getLastLoadDataWithBaseURL().baseUrl);
        chart.getContext().getAssets().open("d3.min.js").close();
    }

    /** Starts the app and opens a new form of the POI type "demo/lamp" with the given attribute configs. */
    private static PoiShard openLampForm(String poiAttribConfigs) throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        AppHost.launchMainScreen(app);
        PoiConfig lamp = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\","
                + "\"poiAttribConfigs\":[" + poiAttribConfigs + "]}");
        app.service(true).getPoiConfigManager().putPoiConfig(lamp, true);
        PoiShard form = PoiShardCreator.createAndOpenPoi(lamp, null, null, null);
        AppHost.idleUntil(() -> false, 200);
        return form;
    }
}
