/*
 * Lets scripts inspect a runtime failure through JsEventBean.hasException and getException, which
 * return the exception passed to createCbEvent.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import java.io.Serializable;

import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Exposes a FennetroRtException to scripts; message, id and category queries all delegate to it. It
 * is not set as the cause, so getCause returns null.
 */
public class JsException extends RuntimeException implements Serializable
{
    private FennetroRtException fennetroRtException;

    /**
     * Package-private, so only this package creates instances. The superclass constructor gets no
     * message, and the argument must be non-null because every method dereferences it.
     */
    JsException(FennetroRtException fennetroRtException)
    {
        this.fennetroRtException = fennetroRtException;
    }


    @Override
    @JavascriptInterface
    @JSFunction
    public String getMessage()
    {
        return fennetroRtException.getMessage();
    }

    @JavascriptInterface
    @JSFunction
    public String getId()
    {
        // The id is the string code held by the wrapped exception's error code object.
        return fennetroRtException.getErrorCode().getErrorCode();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isInternal()
    {
        // Each category check asks the wrapped exception's error code and adds no logic of its
        // own.
        return fennetroRtException.getErrorCode().isInternal();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isResource()
    {
        return fennetroRtException.getErrorCode().isResource();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isUser()
    {
        return fennetroRtException.getErrorCode().isUser();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isCommunication()
    {
        return fennetroRtException.getErrorCode().isCommunication();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isAuthentication()
    {
        return fennetroRtException.getErrorCode().isAuthentication();
    }

    @JavascriptInterface
    @JSFunction
    public boolean isAuthorization()
    {
        return fennetroRtException.getErrorCode().isAuthorization();
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String toString()
    {
        return fennetroRtException.toString();
    }
}
