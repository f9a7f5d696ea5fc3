package com.dalbevel.rhino_android;

import android.content.Context;

import java.io.File;

/**
 * Enters Rhino contexts whose compiled scripts load through {@link AndroidClassLoader}, with the
 * app's cache directory for the generated dex files.
 */
public class RhinoAndroidHelper {

    private final AndroidContextFactory contextFactory;

    public RhinoAndroidHelper(Context context) {
        contextFactory = new AndroidContextFactory(new File(context.getCacheDir(), "classes"));
    }

    /**
     * Enters a context for the current thread; leave it with Context.exit().
     */
    public org.mozilla.javascript.Context enterContext() {
        return contextFactory.enterContext();
    }
}
