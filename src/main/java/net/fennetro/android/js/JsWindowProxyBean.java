/*
 * Records a web page URI, the component meant to show it, and an optional error raised while
 * trying. The window id is the URI text, and a bean built with an error reports itself as both
 * closed and in error.
 */
package net.fennetro.android.js;

import android.content.ComponentName;
import android.net.Uri;

/**
 * spec for showpoi on other browser window
 */
public class JsWindowProxyBean
{
    private final Uri webpage;
    private final ComponentName componentName;
    private final RuntimeException error;
    private final String windowId;

    JsWindowProxyBean(Uri webpage, ComponentName componentName)
    {
        this.webpage = webpage;
        this.componentName = componentName;
        this.error = null;
        // A null page gives a null window id.
        windowId = (webpage != null) ? webpage.toString() : null;
    }

    JsWindowProxyBean(Uri webpage, ComponentName componentName, RuntimeException e)
    {
        this.webpage = webpage;
        this.componentName = componentName;
        this.error = e;
        windowId = (webpage != null) ? webpage.toString() : null;
    }

    public String getWindowId()
    {
        return windowId;
    }

    public boolean closed()
    {
        // Closed only means that an error was recorded; a bean from the two-argument constructor
        // is never closed.
        return error != null;
    }

    public void close()
    {

    }

    public void focus()
    {
    }

    /**
     * for javascript interop
     */
    public String getErrorMsg()
    {
        // Scripts get an empty string instead of null when there is no error.
        if (error != null)
            return error.toString();
        else
            return "";
    }

    public boolean hasError()
    {
        return error != null;
    }

    public boolean hasWindowProxy()
    {
        return false;
    }

    @Override
    public String toString()
    {

        // String.valueOf prints "null" for a missing page; the component appears only when set,
        // and an error is appended after a colon.
        String res = componentName != null ? componentName.toString() + " " + String.valueOf(webpage) : String.valueOf(webpage);
        if (error != null)
            res = res + ": " + error.toString();
        return res;
    }
}
