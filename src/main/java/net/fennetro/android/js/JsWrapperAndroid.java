/*
 * Builds a Rhino-backed script wrapper for Android, loads its libraries, log-level constants and
 * script code, and registers itself as a tracking listener. Events can arrive on any thread.
 * onEventDetailed either runs them directly on the main thread or posts them to the main looper,
 * optionally blocking for the result. The synchronized _onEventMainLoopContext records the current
 * event on the utility beans, runs group-parent handlers before the event itself, and shows script
 * failures as toasts. onTrackingSendPre lets a script veto sending a tracking point.
 */
package net.fennetro.android.js;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.manager.I_TrackingListener;
import net.fennetro.genui.JsEventResult;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.JsWrapper;
import net.fennetro.js.JavascriptInterpreter;
import net.fennetro.util.CountDownLatchFennetro;
import net.fennetro.util.GpsData;

import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class JsWrapperAndroid extends JsWrapper implements I_TrackingListener {
	private final static Logger log = LoggerFactory.getLogger("JsWrapperAndroid");

	private FennetroApplication app = FennetroApplication.instance();

	public JsWrapperAndroid(String javascriptCode, List<String> javascriptLibraries, String scriptLogId
				, JsWrapperAndroid parent, String filePathOriginal) {
		super(parent);

		logId = scriptLogId;

		// Only the root wrapper, the one without a parent, creates the fennetro package scope and
		// binds appBean and log into it. A child wrapper skips this step.
		if (parent == null) {
			ScriptableObject scope= initFennetroJsPackage();
			scope.put("appBean", scope, JsAppBean.instance());
			scope.put("log", scope, JsAppBean.instance().getUtilityBean());
		}

		String err = setJavascriptLibrary(javascriptLibraries);
		if (err != null)
			showToast(err);

		// These values match LogLevel and are loaded after the libraries and before the script, so
		// script code can use fennetro.LOGLEVEL_*; a failure here is only logged, not toasted.
		String defineLogLevel = "fennetro.LOGLEVEL_BLACK = -1; fennetro.LOGLEVEL_INFO = 0; fennetro.LOGLEVEL_WARN = 1; fennetro.LOGLEVEL_ERROR = 2;";
		err = setJavascript(defineLogLevel, filePathOriginal);
		if (err != null) log.warn(err);

		err = setJavascript(javascriptCode, filePathOriginal);
		if (err != null)
			showToast(err);

		// Done last, so tracking callbacks only reach a wrapper whose script is already loaded.
		registerForGlobalEvents();
	}

	@Override
	protected JavascriptInterpreter createJsInterpreter(JavascriptInterpreter rhinoParent, boolean useConfined) {
		// Always returns the Android interpreter chained to rhinoParent; useConfined does not
		// affect the result.
		return new JavascriptInterpreterAndroid(rhinoParent);
	}

	/**
	 * Causes all Javascript functions to be executed that refer to the event of the first
	 * JsEventBean found among the arguments.
	 *
	 * @param events	event arguments
	 * @return	event result or null if no JsEventBean was given
	 */
	@Deprecated
	public JsEventResult onEvent(final Object ...events) {
		for (Object obj: events)
			if (obj instanceof JsEventBean) {
				JsEventType jsEventType = ((JsEventBean)obj).getJsEventType();
				return onEvent(jsEventType, events);
			}
		return null;
	}

    /**
     * Causes all Javascript functions to be executed that refer to the given event.
     * A config id is resolved from the arguments: a JsAttribBean's attribute id takes precedence,
     * otherwise the config id of the first JsPoiBean found is used.
     *
     * @param jsEventType event to be registered
     * @return event result
     */

    public JsEventResult onEvent(final JsEventType jsEventType, final Object ...events) {
        return onEventDetailed(false, jsEventType, events);
    }

    public JsEventResult onEventDetailed(final boolean requiresResult, final JsEventType jsEventType, final Object ...events) {

        // Script execution is confined to the main looper; off it, the work is posted there
        // instead of run inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //called in UI thread
            return _onEventMainLoopContext(jsEventType, events);
        } else {
            //called in worker thread
            final CountDownLatchFennetro countDownLatch = requiresResult ? new CountDownLatchFennetro(1) : null;
            new Handler(Looper.getMainLooper()).post(() -> {
                JsEventResult ret = _onEventMainLoopContext(jsEventType, events);
                if (requiresResult) {
                    countDownLatch.setUserObject(ret);
                    countDownLatch.countDown();
                }
            });
            if (requiresResult) {
                // On timeout the posted runnable is not cancelled and still runs later; its result
                // is then discarded.
                if (countDownLatch.awaitNoThrow(10L, TimeUnit.SECONDS)) {
                    return (JsEventResult) countDownLatch.getUserObject();
                } else {
                    log.warn("Scriptlet timed out after 10sec: " + jsEventType.toString());
                }
            }
            // Reached when no result was requested or the wait timed out, before the script has
            // necessarily run; it only reports whether a handler for this event exists.
            return new JsEventResult(null, hasJsFunction(jsEventType.toString()), null);
        }
    }

    /**
     * Synchronized so that events posted from several threads, or run directly on the main thread,
     * update the current-event state on the beans one at a time.
     */
    private synchronized JsEventResult _onEventMainLoopContext(final JsEventType jsEventType, final Object[] events) {
        String poiConfigId = "";
        // jsPoiBean ends up as the last JsPoiBean in the arguments, while the config id comes from
        // the first one.
        JsPoiBean jsPoiBean = null;
        JsAppBean jsAppBean = null;
        for (Object event : events)
            if (event instanceof JsPoiBean) {
                jsPoiBean = (JsPoiBean)event;
                if (poiConfigId.length() == 0)
                    poiConfigId = jsPoiBean.getPoiConfigId();
            } else if (event instanceof JsAttribBean)
                poiConfigId = ((JsAttribBean) event).getAttribId();
            else if (event instanceof JsAppBean)
                jsAppBean = (JsAppBean) event;

        if (jsPoiBean != null) {
            JsUtilityBean jsUtilityBeanA = jsPoiBean.getUtilityBean();
            JsUtilityBean jsUtilityBeanB = jsPoiBean.getAppBean().getUtilityBean();
			if (jsUtilityBeanA == null) log.error("poiBean.getUtilityBean() is null");
			if (jsUtilityBeanB == null) log.error("poiBean.getAppBean().getUtilityBean() is null");

			if (jsUtilityBeanA != null) jsUtilityBeanA.setJsEventTypCurr(jsEventType, poiConfigId);
			if (jsUtilityBeanB != null) jsUtilityBeanB.setJsEventTypCurr(jsEventType, poiConfigId);

        } else if (jsAppBean != null) {
            // Failures here are swallowed so that a broken utility bean does not stop the event
            // from being dispatched.
            try {
                jsAppBean.getUtilityBean().setJsEventTypCurr(jsEventType, poiConfigId);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Group-parent handlers run first; their errors are toasted only when the message is
        // non-empty and do not stop the main handler.
        for (JsEventType groupParent: jsEventType.getGroupParents()) {
            JsEventResult ret = super.onEvent(groupParent, events, poiConfigId);
            if (ret.hasException() && ret.getException().getMessage() != null
                        && ret.getException().getMessage().length() > 0)
                showToast(ret.getException().getMessage());
        }
        JsEventResult ret = super.onEvent(jsEventType, events, poiConfigId);
        if (ret.hasException()) {
            boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
            String exMsg = ret.getException().getMessage();
            log.warn("Js failure isUiThread=" + isUiThread + " " + exMsg);
            showToast(exMsg);
        }
	    return ret;
	}


	/**
	 * Silently does nothing while no FennetroActivity is available. Otherwise the toast is created
	 * on the UI thread with the application context.
	 */
	public void showToast(final String errorMsg) {
		FennetroActivity activity = app.getFennetroActivity();
		if(activity == null)
		    return;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
                Toast.makeText(app.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}


	private void registerForGlobalEvents() {
		// Registration runs on a separate thread, so the constructor returns before the listener
		// is added. The WeakReference means registration alone does not keep this wrapper
		// reachable.
		new Thread() {
		    @Override public void run() {
				FennetroApplication app = FennetroApplication.instance();
		        app.service(true).getTrackingManager().addTrackingListener(new WeakReference<>(JsWrapperAndroid.this));
		    }
		}.start();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public boolean onTrackingSendPre(GpsData gpsData) {
		try {
			// Without a script handler, sending is allowed without any thread hop or wait.
			if (!hasJsFunction(JsEventType.onTrackingPointSendPre.toString()))
				return true;

			// Requests the result, so a call from a worker thread blocks for up to 10 seconds
			// waiting for the main thread.
			JsEventResult eventResult = onEventDetailed(true, JsEventType.onTrackingPointSendPre,
					new JsGnssInfo(gpsData), new JsEventBean(JsAppBean.instance(), JsEventType.onTrackingPointSendPre));
			if (eventResult != null && eventResult.getReturnObject() != null
						&& eventResult.getReturnObject() instanceof Boolean)
				return (Boolean)eventResult.getReturnObject();

		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Any non-Boolean result, timeout or exception allows sending.
		return true;
	}


}
