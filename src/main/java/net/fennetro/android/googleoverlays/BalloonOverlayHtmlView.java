/*
 * Shows a map balloon whose body is an HTML page in a WebView, sized to fit its content.
 * setContentFromTemplate fills a GisLayerInfoBalloon's HTML template with a geometry's extended
 * data and loads it. When loading finishes, a script measures the wrapping container and calls
 * back into WebViewResizer, which resets the WebView width on the main thread. Until a page has
 * loaded, the WebView keeps the match-parent width set in the constructor.
 */
package net.fennetro.android.googleoverlays;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.GisLayerInfoBalloon;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;
import net.fennetro.util.PropertyPair;

import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalloonOverlayHtmlView extends BalloonOverlayView {

    private static final Logger log = LoggerFactory.getLogger(BalloonOverlayHtmlView.class.getSimpleName());

    private WebView webView;

    /**
     * Bridge object exposed to page scripts as "WebViewResizer". Its one method receives the
     * content size measured by the script run in onPageFinished.
     */
    private class WebViewResizer {

        @JavascriptInterface
        public void processSize(final int width, final int height) {

            // Methods called from JavaScript do not run on the UI thread, so the layout change is
            // posted to the main looper before the view is touched.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only the width follows the content, and the reported height is ignored. The
                // extra 10 is added before conversion, so a container 200 wide gives
                // dpToPixel(210).
                webView.setLayoutParams(new LinearLayout.LayoutParams(ScreenDpi.dpToPixel(width + 10), LinearLayout.LayoutParams.WRAP_CONTENT));
                webView.requestLayout();
            });
        }
    }

    public BalloonOverlayHtmlView(MapView mapView, int balloonBottomOffset) {
        super(mapView, balloonBottomOffset);

        webView = new WebView(mapView.getContext());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalFadingEdgeEnabled(false);

        // Consuming move events keeps the page from scrolling inside the balloon. Taps and every
        // other action return false and pass on.
        webView.setOnTouchListener((final View v, final MotionEvent event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        webView.addJavascriptInterface(new WebViewResizer(), "WebViewResizer");

        webView.setFocusable(false);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        putBalloonView("_webView", webView);
        populateBalloon();

        // The client is set after the view is added, so resizing only happens for pages loaded
        // later through setContentFromTemplate.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                // Measures #_container, the inline-block div written by setContentFromTemplate.
                // Because it is inline-block, the div shrinks to its content, so scrollWidth is
                // the width of the rendered text.
                webView.evaluateJavascript("window.WebViewResizer.processSize("
                    + "document.querySelector('#_container').scrollWidth,"
                    + "document.querySelector('#_container').scrollHeight)", null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Every console message from the page is logged at error level, whatever its own
                // level.
                log.error(consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    public void setContentFromTemplate(final GisLayerInfoBalloon ba, final StylableAbstractGeometry geom) {
        // Variables are replaced in the template before it is wrapped. The viewport meta fixes the
        // scale at 1 and turns off user zoom.
        String txt = "<html><meta name='viewport' content='initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=no'/>"
            + "<body><div id='_container' style='display:inline-block'>"
            + createFakePoiReplaceVariable(geom).replace(ba.getContentHtml())
            + "</div></body></html>";
        // Finishing this load triggers onPageFinished, and through it the resize.
        webView.loadDataWithBaseURL(null, txt, "text/html", "utf-8", null);
    }

    /**
     * Create a PoiReplaceVariable2 from the extended data of a StylableAbstractGeometry, for variable replacement
     *
     * @param geom Geometry
     * @return PoiReplaceVariable2
     */
    private PoiReplaceVariable2 createFakePoiReplaceVariable(final StylableAbstractGeometry geom) {
        // Each extended-data name becomes an attribute whose id and label are that same name, so
        // template variables refer to extended-data keys directly.
        PoiConfig pc = new PoiConfig("dummy/dummy");
        GpsData gpsData = new GpsData();
        gpsData.setPoiUniqueId(pc.getPoiUniqueId());
        for (String attribName : geom.getExtendedDataNames()) {
            String attribValue = geom.getExtendedData(attribName);
            PoiAttribConfig pac = new PoiAttribConfig();
            pac.setId(attribName);
            pac.setLabel(attribName);

            // autodetect type
            try {
                // A value that parses as a double, such as "3.5" or "-12", is typed float.
                // Anything else, including a null value whose parse throws, falls back to string.
                Double.parseDouble(attribValue);
                pac.setType("float");
            } catch (Throwable t) {
                pac.setType(PropertyPair.STRING);
            }

            pc.addPoiAttribConfig(pac);
            // Values are HTML-encoded because the replaced text goes straight into the page
            // markup, so a<b becomes a&lt;b.
            gpsData.addPoiAttrib(attribName, attribValue == null ? null : TextUtils.htmlEncode(attribValue));
        }
        PoiReplaceOptions pro = new PoiReplaceOptions();
        pro.setOnNotFoundKeepBraces(false);
        return new PoiReplaceVariable2(pc, gpsData, pro);
    }

}
