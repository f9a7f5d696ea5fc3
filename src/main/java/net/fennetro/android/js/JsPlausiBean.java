/*
 * Holds three strings that a script sets for a plausibility check: an error message, a warning
 * message and a title. Each is exposed to both WebView JavaScript and Rhino through the paired
 * annotations. Every string has a setter, a getter and a has-check that counts null and empty as
 * absent. toString joins only the strings that are present.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.js.JsBean;

import org.mozilla.javascript.annotations.JSFunction;

public final class JsPlausiBean extends JsBean {

    private String errorMessage;
    private String warningMessage;
    private String title;

    @JavascriptInterface
    @JSFunction
    public void setErrorMessage(String _errorMessage) {
        // Stores the value as given, null included; only the has-checks decide later whether it
        // counts.
        this.errorMessage = _errorMessage;
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasErrorMessage() {
        // Null and "" both count as no message. So after setting "", hasErrorMessage is false
        // while getErrorMessage still returns "".
        return errorMessage != null && errorMessage.length() > 0;
    }

    @JavascriptInterface
    @JSFunction
    public String getErrorMessage() {
        return errorMessage;
    }

    @JavascriptInterface
    @JSFunction
    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasWarningMessage() {
        return warningMessage != null && warningMessage.length() > 0;
    }

    @JavascriptInterface
    @JSFunction
    public String getWarningMessage() {
        return warningMessage;
    }

    @JavascriptInterface
    @JSFunction
    public void setTitle(String title) {
        this.title = title;
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    @JavascriptInterface
    @JSFunction
    public String getTitle() {
        return title;
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getJsName() {
        return JsBeanNameEnum.plausiBean.toString();
    }

    @Override
    public String toString() {
        // Joins the present parts with commas in title, error, warning order. For example, title
        // "Check" and warning "low" give "title=Check,warningMessage=low"; with nothing set the
        // result is "".
        StringBuilder sb = new StringBuilder();
        if (hasTitle()) {
            sb.append("title=").append(getTitle());
        }
        if (hasErrorMessage()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("errorMessage=").append(getErrorMessage());
        }
        if (hasWarningMessage()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("warningMessage=").append(getWarningMessage());
        }
        return sb.toString();
    }

}
