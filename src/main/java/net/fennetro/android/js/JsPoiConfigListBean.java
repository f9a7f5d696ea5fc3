/*
 * Lets scripts restyle the POI configuration selection list and reach single entries in it. setUi
 * parses a selector and CSS text into a UiCssParserAndroid and applies it to the shard on the UI
 * thread. getPoiConfigListEntry finds an entry by id in the shard's adapter and wraps that entry's
 * view in a JsPoiConfigListEntryBean. The app bean is fetched once at construction and handed out
 * unchanged.
 */
package net.fennetro.android.js;

import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.shard.poilist.PoiConfigListAdapter;
import net.fennetro.android.ui.shard.poilist.PoiConfigListEntry;
import net.fennetro.android.ui.shard.poilist.PoiConfigSelectionShard;
import net.fennetro.js.JsBean;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * JS bean class for Poi config list display
 */
public class JsPoiConfigListBean extends JsBean {

    private FennetroApplication app;
    private PoiConfigSelectionShard poiConfigSelectionShard;
    private JsAppBean jsAppBean;

    public JsPoiConfigListBean(FennetroApplication app, PoiConfigSelectionShard poiConfigSelectionShard) {
        // Both arguments are checked at construction, so the later UI calls can use them directly;
        // a null throws IllegalArgumentException.
        if (app == null) {
            throw new IllegalArgumentException("FennetroApplication is null");
        }
        if (poiConfigSelectionShard == null) {
            throw new IllegalArgumentException("PoiConfigSelectionShard is null");
        }
        this.app = app;
        this.poiConfigSelectionShard = poiConfigSelectionShard;
        this.jsAppBean = JsAppBean.instance();
    }

    @JavascriptInterface
    @JSFunction
    public JsAppBean getAppBean() {
        return jsAppBean;
    }

    /**
     * Set the UI (css) of this bean for the UI components defined by
     * 'selector'
     * @param selector UI selector text
     * @param uiText css text
     */
    public boolean setUi(String selector, String uiText) {
        // Returns false, with no UI change, for null input or for CSS in which the parser finds
        // nothing useful. True means the style was applied or queued.
        if (selector == null || uiText == null) {
            return false;
        }
        final UiCssParserAndroid css = new UiCssParserAndroid(selector, uiText);
        if (!css.hasUsefulData()) {
            return false;
        }
        // Views are touched only on the main thread. Called there, the style applies at once. From
        // any other thread it is posted through the activity's runOnUiThread, so it takes effect
        // later and true is returned before that.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            poiConfigSelectionShard.setUi(css);
        } else {
            app.getFennetroActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsPoiConfigListBean.this.poiConfigSelectionShard.setUi(css);
                }
            });
        }
        return true;
    }

    /**
     * Get the bean representing a certain entry 'id' of the list
     * @param id of the entry
     * @return JS bean
     */
    public JsPoiConfigListEntryBean getPoiConfigListEntry(String id) {
        PoiConfigListAdapter poiConfigListAdapter = poiConfigSelectionShard.getPoiConfigListAdapter();
        PoiConfigListEntry entry = poiConfigSelectionShard.getPoiConfigListAdapter().getEntry(id);
        // An unknown id gives null instead of a bean.
        if (entry == null) {
            return null;
        }
        // The bean wraps the view the adapter hands out for this entry, so styling through
        // JsPoiConfigListEntryBean changes that view.
        View view = poiConfigListAdapter.getOrCreateView(entry);
        return new JsPoiConfigListEntryBean(view);
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getJsName() {
        return JsBeanNameEnum.poiConfigListBean.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " invalid";
    }

}
