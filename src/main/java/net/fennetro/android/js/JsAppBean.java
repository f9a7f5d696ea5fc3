package net.fennetro.android.js;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.ActionBar;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.client.FennetroClient;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.JsBean;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.schema.SchemeParser;
import net.fennetro.schema.SchemeSubscribeManager;
import net.fennetro.schema.TopicIdPoiAttribConfigList;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.CountDownLatchFennetro;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for Fennetro Apps written in Javascript. JsApp invokes primarily from Java to Javascript and vice versa (e.g. to synchronize its background state).
 * <p>
 * You would access me as typical AppName.appBean.functionName();
 * </p>
 * <p>
 * Generally we try to start functionNames with a prefix: get, set, is, execute, try, can, has, etc.
 * .. this should make the Javascript API consistent.
 * </p>
 */
public class JsAppBean extends JsBean
{
    private static transient Logger log = LoggerFactory.getLogger(JsAppBean.class);
    /** See instance() */
    private static JsAppBean theJsAppBean;

    private JsUtilityBean utilityBean;
    private JsUiBean uiBean;
    private Map<String, JsRemoteDevice> jsRemoteDeviceMap = new HashMap<String, JsRemoteDevice>();
    private Map<String, JsBluetoothDevice> jsBluetoothDevice = new HashMap<String, JsBluetoothDevice>();
    /**
     * Objects kept here live as long as the singleton. Keys are always non-empty, because
     * setUserObject rejects empty ones.
     */
    private Map<String, Object> userObjectMap = new HashMap<String, Object>();
    private SchemeSubscribeManager schemeSubscribeManager;
    private FennetroApplication app;

    /**
     * Used as the blob type of every entry stored by requestScheme.
     */
    public final String CACHE_SUBDIR_NAME = "jscache";

    private JsAppBean() {
        // app must be set before the beans are created, because JsUtilityBean is built with it.
        app = FennetroApplication.instance();
        synchronized (JsAppBean.class) {
            if (utilityBean==null)
                utilityBean = new JsUtilityBean(app);
            if (uiBean==null)
                uiBean = new JsUiBean();
        }
    }


    /**
     * The single instance is created lazily on the first call.
     */
    public static JsAppBean instance() {
        if (theJsAppBean==null)
            theJsAppBean = new JsAppBean();
        return theJsAppBean;
    }

    /**
     * Rhino script errors and unexpected Throwables are logged, shown as a toast and swallowed, so
     * the caller continues. Only a FennetroRtException is rethrown after the toast. Unexpected
     * Throwables additionally go to the crash report sender.
     */
    void throwNice(Throwable ex, String location) throws RuntimeException {
        if (ex instanceof EcmaError || ex instanceof EvaluatorException) {
            String text = ex.getMessage() + ": " + location;
            log.warn(text);
            new JsUiBean().showToast(text); // Android UI
        }
        else if ( ex instanceof FennetroRtException) {
            FennetroRtException e = (FennetroRtException) ex;
            String text = ((FennetroRtException) ex).getMessage() + ": " + location;
            log.warn(text);
            new JsUiBean().showToast(text); // Android UI
            throw e;
        }
        else {
            String text = ex.getMessage() + ": " + location;
            log.error(text);
            new JsUiBean().showToast(text); // Android UI
            CrashReportSenderFennetro crashReportSender = CrashReportSenderFennetro.instanceAndroid();
            crashReportSender.onExceptionMainThread(this, location, ex);
        }
    }

    public String getActivityState() {
        FennetroActivity fennetroActivity = app.getFennetroActivity();
        // Without an activity, or without a lifecycle state, "DESTROYED" is reported. Otherwise it
        // is the Lifecycle.State name such as "RESUMED".
        if (fennetroActivity == null)
            return "DESTROYED";
        Lifecycle.State lifeCylceState = fennetroActivity.getLifecycle().getCurrentState();
        if (lifeCylceState == null) {
            return "DESTROYED";
        }
        return lifeCylceState.toString(); // e.g. CREATED, STARTED, RESUMED
    }


    /**
     * @param key Only non-empty keys are accepted, others are ignored. An existing object under the same key is replaced.
     * @param userObject The Java object to keep
     * @return true if an object was already stored under the key, false otherwise
     */
    @JavascriptInterface
    @JSFunction
    public boolean setUserObject(String key, Object userObject) {
        // A null or empty key is not stored and returns false, the same result as a fresh key. A
        // second put under "a" returns true and replaces the first object. A previously stored
        // null also yields false.
        if (key == null || key.length() == 0)
            return false;
        Object oldObject = userObjectMap.put(key, userObject);
        // for now if there is an old object under the same key, we assume this is a wrong usage:
        return (oldObject != null);
    }

    @JavascriptInterface
    @JSFunction
    public Object getUserObject(String key, Object defaultUserObject) {
        return getUserObject(key, defaultUserObject, false);
    }

    public Object getUserObject(String key, Object defaultUserObject, boolean notInExitThenSetDefaultUsertObject) {
        // containsKey keeps a stored null apart from an absent key: a stored null is returned as
        // null, not as the default.
        if (!userObjectMap.containsKey(key)) {
            // The default is stored only for an absent key. With an empty key setUserObject
            // ignores it, but the default is still returned.
            if (notInExitThenSetDefaultUsertObject) {
                setUserObject(key, defaultUserObject);
            }
            return defaultUserObject;
        }
        return userObjectMap.get(key);
    }

    @JavascriptInterface
    @JSFunction
    public boolean removeUserObject(String key) {
        if (key == null || key.length() == 0)
            return false;
        // Returns false both for an absent key and for a key whose stored value is null.
        Object oldObject =  userObjectMap.remove(key);
        return (oldObject != null);
    }

    /**
     * Set local ui attributes.<br/>
     * Currently only "visibility:none" is handled, which removes the action bar items with the given tags.
     *
     * @param uiComponentName semicolon separated tags, if null the call is ignored
     * @param css if null the call is ignored
     * @return true if action bar items were removed
     */
    @JavascriptInterface
    @JSFunction
    // call example: setUi("pdfView2", "{'test':'xxx'}")
    public boolean setUi(String uiComponentName, String css) {

        if (uiComponentName == null || css == null)
            return false; // ignored

        FennetroActivity activity = app.getFennetroActivity();
        if (activity == null)
            return false;

        UiCssParserAndroid cssParser = new UiCssParserAndroid(uiComponentName, css);
        // The parser must accept the css before the removal check below runs.
        if (!cssParser.hasUsefulData())
            return false; // ignored

        // lets see if the given css string means really "ui remove"
        if (css.toLowerCase().trim().equals("visibility:none")) {
            // For example "pdfView2;menuA" removes the action bar items tagged "pdfView2" and
            // "menuA". Duplicate tags collapse in the set.
            Set<String> componentTags = new HashSet<String>(Arrays.asList(uiComponentName.split(";")));
            ActionBar actionBarMenu = activity.getActionBarMenu();
            if (actionBarMenu == null)
                return false;
            actionBarMenu.removeItemsByTag(componentTags);
            return true;
        }

        return false;
    }

    @JavascriptInterface
    @JSFunction
    public JsRemoteDevice[] getRemoteDevices() {
        // The array is copied under the map's lock, so JS gets a snapshot that later map changes
        // do not alter.
        synchronized(jsRemoteDeviceMap) {
            return jsRemoteDeviceMap.values().toArray(new JsRemoteDevice[jsRemoteDeviceMap.size()]);
        }
    }

    @JavascriptInterface
    @JSFunction
    public JsBluetoothDevice[] getBluetoothDevices() {
        List<BluetoothConnectionBase> devices = FennetroApplication.instance().service(true).getBluetoothDeviceManager().getConnectedDevices();
        List<JsBluetoothDevice> res = new ArrayList<JsBluetoothDevice>();
        for (BluetoothConnectionBase jsDevice: devices) {
        	res.add(jsDevice.toJavascript());
        }
        // A new array is built on every call, empty when no device is connected.
        return res.toArray(new JsBluetoothDevice[res.size()]);
    }

    /**
     * One manager is shared by all requestScheme calls, so a receiver registered in one call can
     * be removed from within its own callback.
     */
    private SchemeSubscribeManager getSchemeSubscribeManager() {
        synchronized (this) {
            if (this.schemeSubscribeManager ==null) {
                this.schemeSubscribeManager = new SchemeSubscribeManager(BlobCacheManagerAndroid.instance());
            }
            return this.schemeSubscribeManager;
        }
    }

    /**
     * Request a scheme from JS, see requestScheme(String, String, BaseFunction, Scriptable).
     *
     * @param optionalUrl e.g. "https://files.example/content/images/stars.jpg", see SchemeParser.getUrl()
     * @return null if the url is empty
     */
    @JavascriptInterface
    @JSFunction
    public SchemeParser requestScheme(String optionalUrl) {
    	return requestScheme(optionalUrl, null, null, null);
    }

    /**
     * @param optionalUrl
     * @param mimeType // If null it is taken from URL
     * @return
     */
    @JavascriptInterface
    @JSFunction
    public SchemeParser requestScheme(String optionalUrl, String mimeType) {
    	return requestScheme(optionalUrl, mimeType, null, null);
    }

    /**
     * Load a URL (MQTT, https etc.) in background and store it in cache. The callback is invoked when the data is loaded.
     *
     * @param url can be url="zenviVex://DEFAULT/subscribe/de/demo/stars.jpg" or "de/demo/stars.jpg"
     * @param optionalMimeType
     * @param jsCallbackFp with one argument (the String response), if null the call waits up to 5 seconds for the response
     * @param jsThis to be invoked for this, default is jsCallbackFp
     * @return null if the url is empty
     */
    @JavascriptInterface
    @JSFunction
    public SchemeParser requestScheme(String url, String optionalMimeType, final BaseFunction jsCallbackFp, Scriptable jsThis) {
        if (url==null || url.length() == 0)
            return null;
        // Without scheme the url is a topic path, without a dot it is resolved as PoiAttribConfigList topic
        final String uri = (url.contains("://")) ? url : ("zenviVex://DEFAULT/subscribe/" + (url.contains(".") ? url : (new TopicIdPoiAttribConfigList(app.getCompanyKuerzel(), url).getTopicId())));

        BlobInfo blobInfo = new BlobInfo(); // e.g. "zenviVex://DEFAULT/subscribe/de/demo/stars.jpg"
        blobInfo.getGuidNotNull(); // makes sure a guid is assigned
        blobInfo.setUrl(uri);
        if (optionalMimeType!=null && optionalMimeType.length()>0)
            blobInfo.setMimeType(optionalMimeType);
        blobInfo.setType(CACHE_SUBDIR_NAME);

        SchemeSubscribeManager schemeSubscribeManager = getSchemeSubscribeManager();
        // The latch exists only in synchronous mode (no jsCallbackFp). The receiver then hands the
        // content over through the latch and returns early, so no JS function is called. In
        // callback mode the latch is null and the wait below is skipped.
        CountDownLatchFennetro countDownLatch = (jsCallbackFp == null) ? new CountDownLatchFennetro(1) : null;
        // This is filled only in callback mode. It is non-empty after
        // loadBlobFromCacheOrServerRegister returns only if the receiver already ran during that
        // call, and the content is then copied into res.
        final StringBuilder responseData = new StringBuilder(); // a poor-men's closure
        SchemeParser res = schemeSubscribeManager.loadBlobFromCacheOrServerRegister(blobInfo, null, new I_BlobReceiver() {
            @Override
            public void onBlobFromCacheOrServer(FileDetails fileDetails) {
                // Responses with an error are dropped silently. In synchronous mode the latch is
                // then never counted down, so the caller waits the full 5 seconds and gets res
                // without content.
                if (!fileDetails.hasError()) {
                    String contentStr = fileDetails.getContentStr();
                    log.info("Got async response for '" + uri + "': " + FennetroConstants.trimTailWithElipsis(contentStr, 64, true));
                    if (countDownLatch != null) {
                        countDownLatch.setUserObject(contentStr);
                        countDownLatch.countDown();
                        return;
                    }
                    if (jsCallbackFp != null) {
                        responseData.append(contentStr);
                        // The receiver takes the context from the app's JS wrapper, not from the
                        // current thread.
                        Context cx = app.getJsWrapperAndroid().getJsContext();
                        Scriptable scope = jsCallbackFp.getParentScope();
                        Object[] args = new Object[] {contentStr};
                        Scriptable thisbase = (jsThis != null) ? jsThis: jsCallbackFp;
                        // In callback mode the receiver is deregistered for the topic only after
                        // the JS function has been called.
                        jsCallbackFp.call(cx, scope, thisbase, args);
                        String topicId = SchemeParser.parseTopicId(uri);
                        schemeSubscribeManager.removeBlobReceiver(topicId, blobInfo);
                    }
                }
            }
        }, true);
        if (!res.hasContent()) {
            if (countDownLatch != null) {
                try {
                    // await returns false on timeout. The user object is then still unset, and res
                    // is returned without content.
                    if (!countDownLatch.await(5L, TimeUnit.SECONDS))
                        log.warn("Timeout when waiting on " + uri);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String response = (String)countDownLatch.getUserObject();
                if (response != null) {
                    res.setContentPlain(response);
                }
            }
            else {
                if (responseData.length() > 0) // an async call was already done for the first time
                    res.setContentPlain(responseData.toString());
            }
        }
        if (countDownLatch != null) // synchronous mode: the receiver is not needed after the wait
            schemeSubscribeManager.removeBlobReceiver(SchemeParser.parseTopicId(uri), blobInfo);
        return res;
    }


    @JavascriptInterface
    @JSFunction
    public JsUtilityBean getUtilityBean() {
        return utilityBean;
    }

    @JavascriptInterface
    @JSFunction
    public JsUiBean getUiBean() {
        return uiBean;
    }

    /** The login name of the logged in user */
    @JavascriptInterface
    @JSFunction
    public String getLoginName() {
        return app.getLoginName();
    }

    /** For tracking: The aliasname can be a self-selected name like "Max Mustermann" */
    @JavascriptInterface
    @JSFunction
    public String getAliasName() {
        return app.getAliasName();
    }

    /** The lastname of the logged in user */
    @JavascriptInterface
    @JSFunction
    public String getLastName() {
        return app.getLastName();
    }

    /** The first name of the logged in user */
    @JavascriptInterface
    @JSFunction
    public String getFirstName() {
        return app.getFirstName();
    }

    /**
     * The not translatable token which identifies a customer, same as getCompanyKuerzel()
     */
    @JavascriptInterface
    @JSFunction
    public String getCompanyToken() {
        return app.getCompanyKuerzel();
    }

    /**
     * The not translatable token which identifies a customer
     */
    @JavascriptInterface
    @JSFunction
    public String getCompanyKuerzel() {
        return app.getCompanyKuerzel();
    }

    /**
     * Get company name for current company if set. If null is returned, use {@link #getCompanyKuerzel()} instead.
     */
    @JavascriptInterface
    @JSFunction
    public String getCompanyName() {
        return app.getCompanyName();
    }

    @JavascriptInterface
    @JSFunction
    public int getBuildNumber() {
        return app.getBuildNumber();
    }

    @JavascriptInterface
    @JSFunction
    public String getLanguage() {
        return app.service(true).getLanguageComplete();
    }

    @Deprecated
    @JavascriptInterface
    @JSFunction
    public void openPoiList() {
        openPoiConfigList();
    }
    @JavascriptInterface
    @JSFunction
    public void openPoiConfigList() {
        FennetroActivity activity = app.getFennetroActivity();
        if (activity != null) {
            activity.closeActionbarMenu(); // close menu
            activity.getShardManager().openShard(activity.getPoiConfigSelectionShard()); // show the PoiConfig selection
        }
    }

    public void openPoiConfigListAsync(Function jsCallbackFp, Scriptable jsThis, Object userObject) {
        openPoiConfigList();
    }

    /**
     * Get locations/points for all tasks.
     *
     * @param poiUniqueId for example "de/demo/poi/sample1"
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean[] getPoiBeans(String poiUniqueId) {
        return getPoiBeansFiltered(poiUniqueId, null);
    }


    /**
     * @param poiUniqueId     for example "de/demo/poi/sample1"
     * @param optionalFilter  May be null, then all local entries are returned
     * @param jsCallbackFp
     */
    @JavascriptInterface
    @JSFunction
    public void getPoiBeansAsync(String poiUniqueId, JsQueryFilter optionalFilter,
            Function jsCallbackFp) {
        getPoiBeansAsync(poiUniqueId, optionalFilter, jsCallbackFp, null, null);
    }


    /**
     * @param jsThis        To be invoked for this, default is jsCallbackFp (optional)
     * @param userObject    A handle for you to give back in the callback event, any JS object (optional)
     */
    @JavascriptInterface
    @JSFunction
    public void getPoiBeansAsync(String poiUniqueId, JsQueryFilter optionalFilter,
            Function jsCallbackFp, Scriptable jsThis, Object userObject) {
        // An empty id throws here, while getPoiBeansFiltered only warns. The query runs before the
        // callback check, so with a null jsCallbackFp the beans are loaded but not delivered.
        if (poiUniqueId==null || poiUniqueId.length()==0)
            throw new JsException(new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "getPoiBeansAsync() Missing poiUniqueId"));


        JsPoiBean[] jsPoiBeans = getPoiBeansFiltered(poiUniqueId, optionalFilter);

        if (jsCallbackFp!=null) {
            try {
                Scriptable thisbase = (jsThis != null) ? jsThis : jsCallbackFp;
                Scriptable scope = jsCallbackFp.getParentScope();
                JsPoiConfigBean poiConfigBean = getPoiConfig(poiUniqueId);
                // The callback is called synchronously, before this method returns, with local
                // data only, hence the flag "OKCACHED". poiConfigBean is null when getPoiConfig
                // finds nothing.
                JsIteratorEvent event = new JsIteratorEvent(this, jsPoiBeans, poiConfigBean);
                Object[] args = new Object[]{event/*iterator*/, userObject};
                event.addAttribute("flag", "OKCACHED");
                // Rhino returns the context entered on the current thread, so this must be called
                // from a thread already running JS.
                Context currentContext = Context.getCurrentContext();
                jsCallbackFp.call(currentContext, scope, thisbase, args);
            }
            catch(Throwable ex) {
                // Because of throwNice, only a FennetroRtException from the callback reaches the JS
                // caller.
                throwNice(ex, "getPoiBeansAsync(" + poiUniqueId + ", " + optionalFilter + ")");
            }
        }
    }

    /**
     *
     * @param optionalFilter May be null. Calls DBClient.getDbGpsData().getPoiInstances(strPoiPath, filter)
     * @return Never null
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean[] getPoiBeansFiltered(String poiUniqueId, JsQueryFilter optionalFilter) {
        List<JsPoiBean> jsPoiBeanList = new ArrayList<JsPoiBean>();
        // Never returns null: an empty or unknown id shows a toast and returns an empty array.
        if (poiUniqueId==null || poiUniqueId.length()==0) {
            log.warn("Empty poiUniqueId");
            uiBean.showToast("JsPoiBean.getPoiBeansFiltered(): Empty poiUniqueId");
            return new JsPoiBean[0];
        }
        PoiConfigManagerDB pcfgManager = PoiConfigManagerDB.getInstance();
        PoiConfig poiConfig = pcfgManager.getPoiConfig(poiUniqueId);
        if (poiConfig==null) {
            log.warn(poiUniqueId + " is not known");
            uiBean.showToast("JsPoiBean.getPoiBeansFiltered('" + poiUniqueId + "') is not known");
            return new JsPoiBean[0];
        }
        List<EnmeaState> enmStates = DBManager2.getInstance(app).getDBClient().getDbGpsData().getPoiInstances(poiUniqueId, optionalFilter);
        String text = "JsPoiBean.getPoiBeansFiltered(" + poiUniqueId + "): " +
                "filter=" + (optionalFilter==null?"null":optionalFilter.toString()) +
                " retrieved " + enmStates.size()+ " entries";
        log.info(text);
        for (EnmeaState enmStateP : enmStates) {
            ValueHolderContainer valueHolderContainer = new ValueHolderContainer(poiConfig, enmStateP, /*UiComponent*/null, /*flexiblePointer*/false);
            JsPoiBean jsPoiBean = new JsPoiBean(valueHolderContainer);
            jsPoiBeanList.add(jsPoiBean);
        }
        return jsPoiBeanList.toArray(new JsPoiBean[jsPoiBeanList.size()]);
    }

    /**
     * Returns a JsPoiBean for each child poi task of the given parent, each with the PoiConfig of the child.
     * @param parentPoiUniqueId
     * @return
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean[] getPoiBeansChildren(String parentPoiUniqueId) {
        PoiConfigManagerDB pcfgManager = PoiConfigManagerDB.getInstance();
        List<EnmeaState> enmStateList = DBManager2.getInstance(app).getDBClient().getDbGpsData().getChildren(parentPoiUniqueId, false);
        JsPoiBean[] arr = new JsPoiBean[enmStateList.size()];
        for (int i = 0; i < enmStateList.size(); i++) {
            // The config is looked up per child by the child's own poiUniqueId and may be null
            // here. getPoiBeanByGuid returns null in that case instead.
            PoiConfig poiConfig = pcfgManager.getPoiConfig(enmStateList.get(i).getGpsDataForReading().getPoiUniqueId());
            ValueHolderContainer valueHolderContainer = new ValueHolderContainer(poiConfig, enmStateList.get(i), /*UiComponent*/null, false);
            arr[i] = new JsPoiBean(valueHolderContainer);
        }
        return arr;
    }

    /**
     * @param poiUniqueId the guid of the location, if empty null is returned
     * @return null if not known otherwise the location
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean getPoiBeanByGuid(String poiUniqueId) {
        return getPoiBeanByGuid(poiUniqueId, (String)null);
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiBean getPoiBeanByGuid(String poiUniqueId, String poiTypeHint) {
        if (poiUniqueId==null || poiUniqueId.length()==0) {
            log.warn("Given guid is empty");
            return null;
        }

        EnmeaState enmState = DBManager2.getInstance(app).getDBClient().getDbGpsData().getPoiTaskByGUID(poiUniqueId);
        if (enmState == null) {
            return null;
        }

        GpsData gpsData = enmState.getGpsDataForReading();
        if (gpsData == null) {// do not know if this can happen
            return null;
        }

        PoiConfigManagerDB pcfgManager = PoiConfigManagerDB.getInstance();
        // The config comes from the stored location's poiUniqueId, not from the guid passed in.
        PoiConfig poiConfig = pcfgManager.getPoiConfig(gpsData.getPoiUniqueId());
        if (poiConfig == null) {
            return null;
        }

        ValueHolderContainer valueHolderContainer = new ValueHolderContainer(poiConfig, enmState, /*UiComponent*/null, false);
        return new JsPoiBean(valueHolderContainer);
    }

    /**
     * If location is not known and fetchFromRemote==true this method fetches automatically from remote.
     * @param poiUniqueId the guid of the location
     * @param jsCallbackFp
     * @param jsThis
     * @param userObject
     * @param options supports "fetchFromRemote" and "errorText"
     */
    @JavascriptInterface
    @JSFunction
    public void getPoiBeanByGuidAsync(final String poiUniqueId, Function jsCallbackFp,
            Scriptable jsThis, Object userObject, NativeObject options) {

        if (jsCallbackFp == null)
            throw new JsException(new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "getPoiBeanByGuidAsync() Missing jsCallbackFp"));

        // "fetchFromRemote" is cast to Boolean and "errorText" to String, so the option values
        // must have these JS types or a ClassCastException is thrown.
        boolean fetchFromRemote = options != null && (Boolean)options.getOrDefault("fetchFromRemote", false);
        String errorText = (options != null) ? (String)options.getOrDefault("errorText", null) : null;

        JsPoiBean jsPoiBean = getPoiBeanByGuid(poiUniqueId);

        // Remote path: the callback is not called now. When requestLocation answers, the same
        // method is re-entered on the main thread with fetchFromRemote=false, so each call fetches
        // remotely at most once. The retry then calls jsCallbackFp whether or not the location was
        // found, passing the remote error text. If no client is leased, the callback is never
        // called.
        if (jsPoiBean == null && fetchFromRemote) {
            I_ServiceInterface  service = app.service(true);
            try {
                FennetroClient client = service.leaseFennetroClient();
                if (client != null) {
                    // The retry is posted to the main looper, so the second lookup and the JS
                    // callback run on the UI thread, not on the thread that delivered the reply.
                    client.requestLocation(poiUniqueId, (data, remoteErrorText) -> new Handler(Looper.getMainLooper()).post(() -> { // Run in UI-thread
                        NativeObject options2 = new NativeObject();
                        options2.put("fetchFromRemote", options2, false);
                        options2.put("errorText", options2, remoteErrorText);
                        getPoiBeanByGuidAsync(poiUniqueId, jsCallbackFp, jsThis, userObject, options2);
                    }));
                }
            }
            catch(Throwable ex) {
                // Here a FennetroRtException rethrown by throwNice is swallowed too. A failing
                // remote request never reaches the JS caller as an exception.
                try {
                    throwNice(ex, "getPoiBeanByGuidAsync(" + poiUniqueId + ")");
                } catch (Throwable ignored) {
                    // already reported by throwNice
                }
            }
            finally {
                // The lease is returned whether or not leaseFennetroClient gave a client, keeping
                // every leaseFennetroClient call paired with returnFennetroClient.
                if (service != null) service.returnFennetroClient();
            }
        }
        else {
            Scriptable thisbase = (jsThis != null) ? jsThis : jsCallbackFp;
            try {
                Scriptable scope = jsCallbackFp.getParentScope();
                Map<String, Object> optionsMap = new HashMap<String, Object>();
                boolean validGuid = FennetroConstants.isValidGuid(poiUniqueId);
                // The flag reports only whether the guid is well-formed. "OKCACHED" is also sent
                // when jsPoiBean is null because the location is not known locally.
                String flag = validGuid ? "OKCACHED" : "ILLEGAL_ARGUMENT";
                optionsMap.put("flag", flag);
                JsEventBean event = JsEventBean.createCbEvent(this, jsPoiBean, optionsMap, null);
                event.addAttribute("flag", flag);
                if (errorText != null)
                    event.addAttribute("errorText", errorText);
                Object[] args = new Object[] {event, userObject};
                Context currentContext = Context.getCurrentContext();
                jsCallbackFp.call(currentContext, scope, thisbase, args);
            }
            catch(Throwable ex) {
                throwNice(ex, "getPoiBeanByGuidAsync(" + poiUniqueId + ")");
            }
        }
    }
    @JavascriptInterface
    @JSFunction
    public void getPoiBeanByGuidAsync(final String poiUniqueId, Function jsCallbackFp,
            Scriptable jsThis, Object userObject) {
        getPoiBeanByGuidAsync(poiUniqueId, jsCallbackFp, jsThis, userObject, /*optionsMap*/null);
    }
    @JavascriptInterface
    @JSFunction
    public void getPoiBeanByGuidAsync(final String poiUniqueId, Function jsCallbackFp) {
        getPoiBeanByGuidAsync(poiUniqueId, jsCallbackFp, /*jsThis*/null, /*userObject*/null);
    }


    /**
     * Get the latest information about a known PoiConfig as JS bean.
     * @param poiUniqueId the full poiUniqueId or a regex or the end of the path of it
     * @return null if not known otherwise the PoiConfig bean
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiConfigBean getPoiConfig(String poiUniqueId) {
        PoiConfigManagerDB pcfgManager = PoiConfigManagerDB.getInstance();

        // Try first with the new function
        PoiConfig pcfg = pcfgManager.getPoiConfig(poiUniqueId);
        if (pcfg != null) {
            return new JsPoiConfigBean(pcfg);
        }

        // Check for aliases (regex match or only compares the end of the path)
        for (PoiConfig pcfg2 : pcfgManager.getPoiConfigArr()) {
            // Fallback when there is no exact match: the argument is used as a regular expression,
            // or as a path suffix. For example "sample1" finds "de/demo/poi/sample1". Characters
            // like "." act as regex wildcards, and an invalid pattern throws
            // PatternSyntaxException. The first match in getPoiConfigArr order wins.
            if (pcfg2.getPoiUniqueId().matches(poiUniqueId) || pcfg2.getPoiUniqueId().endsWith("/" + poiUniqueId)) {
                return new JsPoiConfigBean(pcfg2);
            }
        }
        return null;
    }


    /**
     * Adds additional information to the next GPS Packet.<br>
     *
     * @param poiUniqueId The poiUniqueId for the tracking packet
     * @param extraHints
     * @param triggered If true the info is sent immediately, otherwise when convenient
     * @param objectId
     */
    @JavascriptInterface
    @JSFunction
    public void putAdditionalTrackingInfo(String poiUniqueId,String extraHints, boolean triggered, long objectId) {
        PathId pathId=PathId.PARSE_DEFAULT_POI(poiUniqueId);
        // triggered chooses SEND_IMMEDIATELY. Otherwise the info waits for SEND_WHEN_CONVENIENT.
        FennetroApplication.instance().service(true).getTrackingManager().putAdditionalTrackingInfo(pathId, extraHints, objectId, triggered ? TrackingManager.SendBehaviour.SEND_IMMEDIATELY : TrackingManager.SendBehaviour.SEND_WHEN_CONVENIENT);
    }


    /**
     * Enable or disable tracking.
     *
     * @param enabled pass true to enable and false to disable tracking.
     */
    @JavascriptInterface
    @JSFunction
    public void setTrackingEnabled(boolean enabled) {
        if ( enabled ) {
            FennetroApplication.instance().service(true).startTracking();
        }
        else {
            FennetroApplication.instance().service(true).stopTracking();
        }
    }


    /**
     * Check if tracking is enabled.
     *
     * @return true if tracking is enabled, false otherwise.
     */
    @JavascriptInterface
    @JSFunction
    public boolean isTrackingEnabled() {
        return FennetroApplication.instance().service(true).getTrackingManager().isStarted();
    }

    /**
     * Write textToWrite to "Download"-Folder on the given device. The download folder path is retrieved in java through
     * Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
     *
     * @param fileName the name of the file and if required a relative path the file will be saved in (relative to the Download folder)
     *                 e.g. "logs/test.txt"
     * @param textToWrite the string which should be saved in the file
     */
    public void writeStringToFileInDownloads(String fileName, String textToWrite) {
        writeStringToFileInDownloadsInCharset(fileName, textToWrite, "UTF-8");
    }

    public void writeStringToFileInDownloadsInCharset(String fileName, String textToWrite, String charset) {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadsFolder, fileName);

        // Handle file name collisions by appending a number
        if (file.exists()) {
            // Collision naming, for example: if "report.txt" exists, "report(1).txt" is tried,
            // then "report(2).txt", and so on. With dotIndex > 0, a name starting with a dot such
            // as ".env" gets the counter appended at the end: ".env(1)".
            int dotIndex = fileName.lastIndexOf('.');
            String fileNameWithoutExtension = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
            String fileExtension = (dotIndex > 0) ? fileName.substring(dotIndex) : "";
            int count = 1;
            while (file.exists()) {
                file = new File(downloadsFolder, fileNameWithoutExtension + "(" + count + ")" + fileExtension);
                count++;
            }
        }

        // The check runs after renaming, so the final file name is the one validated. A name like
        // "../x.txt" is rejected with a warning and nothing is written.
        if (!isInsideFolder(downloadsFolder, file)) {
            log.warn("writeStringToFileInDownloads: '" + fileName + "' is outside of the download folder");
            return;
        }

        // Write the string to the file
        File parentFolder = file.getParentFile();
        if (parentFolder != null && !parentFolder.exists())
            parentFolder.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, /* append */ false), charset)) {
            writer.write(textToWrite);
            writer.write("\n"); // trailing newline
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            // The separator is appended so that a sibling such as ".../Download2/x" does not pass
            // a startsWith test against ".../Download". Canonical paths resolve ".." and symbolic
            // links before comparing.
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Store on Android SharedPreferences
     * @param key
     * @param value
     */
    @JavascriptInterface
    @JSFunction
    public void storePersistentString(String key, String value) {
        // commit() writes synchronously before returning, so a following read sees the value.
        FennetroApplication.instance().sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Restore form Android SharedPreferences
     * @param key
     * @return defaultValue if not found
     */
    @JavascriptInterface
    @JSFunction
    public String getPersistentString(final String key, String defaultValue) {

        // do not expose saved password or NFC tag ID to the javascript runtime
        if (key.equals("config_password") || key.equals("config_nfc_tag_id")) {
            return defaultValue;
        }
        else {
            return FennetroApplication.instance().sharedPreferences.getString(key, defaultValue);
        }
    }

    /**
     * Store on Android SharedPreferences
     * @param key
     * @param value
     */
    @JavascriptInterface
    @JSFunction
    public void storePersistentInt(String key, long value) {
        // Despite the name, the value is stored as a long. It must be read back with
        // getPersistentInt, not as an int preference.
        FennetroApplication.instance().sharedPreferences.edit().putLong(key, value).commit();
    }

    /**
     * Restore form Android SharedPreferences
     * @param key
     * @return defaultValue if not found
     */
    @JavascriptInterface
    @JSFunction
    public long getPersistentInt(final String key, long defaultValue) {

        // do not expose saved password or NFC tag ID to the javascript runtime
        if (key.equals("config_password") || key.equals("config_nfc_tag_id")) {
            return defaultValue;
        }
        else {
            return FennetroApplication.instance().sharedPreferences.getLong(key, defaultValue);
        }
    }

    /**
     * Store on Android SharedPreferences
     * @param key
     * @param value
     */
    @JavascriptInterface
    @JSFunction
    public void storePersistentFloat(String key, float value) {
        FennetroApplication.instance().sharedPreferences.edit().putFloat(key, value).commit();
    }

    /**
     * Restore form Android SharedPreferences
     * @param key
     * @return defaultValue if not found
     */
    @JavascriptInterface
    @JSFunction
    public float getPersistentFloat(final String key, float defaultValue) {

        // do not expose saved password or NFC tag ID to the javascript runtime
        if (key.equals("config_password") || key.equals("config_nfc_tag_id")) {
            return defaultValue;
        }
        else {
            return FennetroApplication.instance().sharedPreferences.getFloat(key, defaultValue);
        }
    }
    @JavascriptInterface
    @JSFunction
    public String getConnectionStatus() {
        return FennetroApplication.instance().service(true).getConnectionStatus().toString();
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getJsName() { // The javascript wrapper name
        return JsBeanNameEnum.appBean.toString();
    }

    /**
     * Delete a PoiConfig on the Client regardless if it exists on the server or not.
     *
     * Somehow similar to removePoiConfig.
     *
     * @param poiConfigId
     * @param optionsMap supports "deletePoiInPoiChildren", "deleteAllChildren" and "poiWithParents"
     */
    @JavascriptInterface
    @JSFunction
    public void deletePoiConfig(String poiConfigId, NativeObject optionsMap) {
        // A null id is ignored.
        if (poiConfigId == null)
            return;
        MapFennetro options = MapFennetro.fromMap(optionsMap);
        boolean deletePoiInPoiChildren = false;
        boolean poiWithParents = false;
        boolean deleteAllChildren = false;
        // Each of the three options defaults to false when the options map is absent or lacks the
        // key.
        if (options != null) {
            deletePoiInPoiChildren = options.get("deletePoiInPoiChildren", false);
            deleteAllChildren = options.get("deleteAllChildren", false);
            poiWithParents = options.get("poiWithParents", false);
        }
        PoiConfigManagerDB.getInstance().removePoiConfig(poiConfigId, deletePoiInPoiChildren, deleteAllChildren, poiWithParents);
    }

    @JavascriptInterface
    @JSFunction
    public void getPdfTextAsync(NativeObject optionMap, BaseFunction jsCallbackFp, NativeObject optionsMap001) {
        log.error("Not implemented");
    }

    @JavascriptInterface
    @JSFunction
    public void createButton(String name, NativeObject attributes /*{label, icon, handler(?), vid}*/, Function jsCallbackFp) {
        // Implement it!
    }

    @JavascriptInterface
    @JSFunction
    public void removeButton(String name) {
        // Implement it!
    }

    @JavascriptInterface
    @JSFunction
    public int getDatabaseSchemaVersion() {
        return DBClient2.DB_VERSION;
    }

}
