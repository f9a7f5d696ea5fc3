/*
 * Lets scripts run a QR code scan. scanQrCode starts the barcode scanner, and the scan result
 * arrives later in a handler. That handler wraps the scanned contents, the error correction level
 * and an optional scanId from the options object in a JsEventBean. It then passes the bean as the
 * single argument to the script callback. Script errors from the callback are logged and shown as
 * a toast. Other failures, both at launch and in the handler, go to the crash reporter.
 */
package net.fennetro.android.js.algorithm;

import android.webkit.JavascriptInterface;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.util.HashMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsBeanNameEnum;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsUiBean;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.js.JsBean;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsQrCodeHandler extends JsBean {
	
	private static final Logger log = LoggerFactory.getLogger("JsTaskListBean");
	
	@JavascriptInterface
	@JSFunction
    public void scanQrCode(final NativeObject jsonObject, final Function callback){
		FennetroApplication.instance().getFennetroActivity();
		try {
			log.info("Launching BarcodeScanner");
			// This handler runs when the scanner returns. It invokes the callback with the context
			// current on the delivering thread and with the callback's own parent scope as the
			// scope.
			InputTypeLaunchHelper.launchBarcodeScanner((ScanIntentResult scanIntentResult) -> {
					try {
						HashMap<String, Object> map = new HashMap<String, Object>();
						JsEventBean eventBean = new JsEventBean(JsAppBean.instance(),null, map, null);
						eventBean.addAttribute("scanResult", scanIntentResult.getContents());
						eventBean.addAttribute("scanResultErrorCorretionLevel", scanIntentResult.getErrorCorrectionLevel());
						if(jsonObject != null)
							eventBean.addAttribute("scanId", jsonObject.get("scanId", jsonObject));
						Object[] objectarray = new Object[] {eventBean};
						Scriptable parentScope = callback.getParentScope();
						callback.call(Context.getCurrentContext(), parentScope, callback, objectarray);
					} catch (EcmaError e){
						log.info(e.getMessage());
						new JsUiBean().showToast(e.getErrorMessage());
					} catch (Throwable t) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(this, "dialog", t);
					}
			});
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "scanButton", t);
		}
    };
	
	@Override
	@JavascriptInterface
	@JSFunction
	public String getJsName(){
		// Returns the qrCodeHandler enum name as a string.
		return JsBeanNameEnum.qrCodeHandler.toString();
	};
}
