/*
 * Exposes one input view's current UI value to scripts through methods annotated both for WebView
 * JavascriptInterface and Rhino JSFunction. The getters start from the string form of
 * getValueFromUi and fall back to the caller's default when it is empty. Filter text is forwarded
 * only to list inputs.
 */
package net.fennetro.android.ui.inputview;

import android.webkit.JavascriptInterface;

import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputViewBean {
    private final Logger log = LoggerFactory.getLogger("InputViewBean");
    private InputViewBase inputViewBase;

    public InputViewBean(InputViewBase inputViewBase) {
        this.inputViewBase = inputViewBase;
    }

    @JavascriptInterface
    @JSFunction
    public String getString(String defaultValue) {
        String value = inputViewBase.getValueFromUi().asString();
        // A null or empty string counts as missing and yields the default.
        if (value == null || value.length() == 0) value = defaultValue;
        return value;
    }
    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(boolean defaultValue) {
        // The default is turned into a string so that an empty UI value parses back to it; for
        // example, an empty UI with default true gives "true" and then true.
        String value = getString(defaultValue+"");
        return FennetroConstants.toBooleanRelaxed(value, defaultValue);
    }
    @JavascriptInterface
    @JSFunction
    public double getNumber(String numberType, double defaultValue) {
        // For example, an empty UI with default 2.5 gives "2.5", which parses to 2.5.
        String value = getString(defaultValue+"");
        return FennetroConstants.toDouble(value, defaultValue);
    }

    @JavascriptInterface
    @JSFunction
    public boolean setFilterText(String filterText, String filterType) {
        // Returns true only when the text was forwarded to a ListInputView; any other view type is
        // logged and gets false.
        if (inputViewBase instanceof ListInputView) {
            ((ListInputView) inputViewBase).setFilterTextEnteredByUser(filterText, filterType);
            return true;
        } else {
            log.warn("filterText="+filterText+" filterType="+filterType+" not supported for "+toString());
            return false;
        }
    }

    @Override
    public String toString() {
        return inputViewBase.toString();
    }
}
