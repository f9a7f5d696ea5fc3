/*
 * Static helpers that form scripts can call, exposed both to the Android WebView JavaScript bridge
 * and to Rhino through the annotations. Each helper reads the current input's view and acts only
 * when that view has the expected subtype. Otherwise it does nothing. The photo helper saves a
 * rotated copy of the photo to the cache. It then registers a result callback under a fresh
 * request id and starts the log-detection activity with that same id. On success it writes the
 * returned count into a second input and shows the saved file in the photo view.
 */
package de.lornetor.fwmobile;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.io.File;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.LogDetectionActivity;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.PhotoInputView;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FwJsUtil {
	private static transient Logger log = LoggerFactory.getLogger(FwJsUtil.class);

	@JavascriptInterface
	@JSFunction
	public static void showVectorsFiltered(JsAttribBean currentInput, String vectorType, boolean matchAll, float minConfidence) {
		InputViewBase ivb = currentInput.getInputView();
		if (ivb instanceof VectorOverlayInputView) {
			((VectorOverlayInputView)ivb).showVectorsFiltered(vectorType, matchAll, minConfidence);
		}
	}
	
	@Deprecated
	@JavascriptInterface
	@JSFunction
	public static void determineLogCountFromPhoto(JsAttribBean currentInput, final JsAttribBean targetCount) {
		InputViewBase ivb = currentInput.getInputView();
		if (ivb instanceof PhotoInputView) {
			final PhotoInputView ivbPhoto = (PhotoInputView)ivb;
			// Returns before saving or launching anything when the photo input holds no photo.
			if (!ivb.hasValue()) return;
			final File tempFile = new File(FennetroApplication.instance().getCacheDir(), "logdetection.jpg");
			ivbPhoto.rotateAsDesiredAndSave(tempFile.getAbsolutePath());
			FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
			int callbackId = FennetroApplication.getNextActivityRequestId();
			
			// The callback is registered under callbackId before the activity is started, so the
			// result that comes back with that id can be routed to it.
			FennetroApplication.instance().getFennetroActivity().registerActivityResultCallback(callbackId, new I_ActivityResultCallback() {
				@Override
				public void resultOk(int id, Intent data) {
					Bundle b = data.getExtras();
					int numLogs = b.getInt(LogDetectionActivity.INTENT_EXTRA_NUM_LOGS);
					log.info("Received logs from log detection activity: " + numLogs);
					// Stores the count as a decimal string, e.g. 12 becomes "12".
					targetCount.setValue("" + numLogs);
					// Shows the rotated copy that was handed to the detector in place of the
					// previous photo.
					ivbPhoto.setPhoto(tempFile, true);
				}
				
				@Override
				public void resultCancel(int id, Intent data) {
					log.info("Log detection canceled");
				}
			});			
			Intent intent = new Intent(activity, LogDetectionActivity.class);
			intent.putExtra(LogDetectionActivity.INTENT_EXTRA_IMAGE_FILE, tempFile.getAbsolutePath());
			activity.startActivityForResult(intent, callbackId);
			
		}
	}
}
