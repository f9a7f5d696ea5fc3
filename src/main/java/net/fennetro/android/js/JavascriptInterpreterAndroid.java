/*
 * Adapts the shared JavaScript interpreter to Android by creating Rhino contexts through
 * RhinoAndroidHelper and switching between interpreted and compiled execution. The compiled-mode
 * flag sets the optimization level of the persistent context and of every context from
 * enterContext. It also lets compileScript return a cached compiled script keyed by the code's MD5
 * sum. Static helpers run JavaScript callbacks on the main thread.
 */
package net.fennetro.android.js;

import android.os.Handler;
import android.os.Looper;

import com.dalbevel.rhino_android.JavascriptDexFileManager;
import com.dalbevel.rhino_android.RhinoAndroidHelper;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.js.JavascriptInterpreter;
import net.fennetro.js.FennetroWrapFactory;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptInterpreterAndroid extends JavascriptInterpreter {
    private static final Logger log = LoggerFactory.getLogger("JavascriptInterpreterAndroid");
    /**
     * Constant gate; with it true, useCompiledJavascript starts false and changes only through
     * setUseCompiledJavascript.
     */
    private static final boolean compiledJsSupported = true;

    private boolean useCompiledJavascript = false;
    private RhinoAndroidHelper rhinoAndroidHelper;

    public JavascriptInterpreterAndroid(JavascriptInterpreter jsi) {
        super(jsi);
        if (!compiledJsSupported) {
            useCompiledJavascript = false;
        }
        // Applies the initial mode to the persistent context inherited from jsi, if there is one.
        setUseCompiledJavascript(useCompiledJavascript);
        Context cx = getPersistentContext();
        if (cx != null) {
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
    }

    public void setUseCompiledJavascript(boolean use) {
        useCompiledJavascript = use && compiledJsSupported;
        Context cx = getPersistentContext();
        if (cx != null) {
            if (use && compiledJsSupported) {
                // In Rhino, level -1 runs scripts in interpreted mode, while a non-negative level
                // compiles them to classes.
                cx.setOptimizationLevel(9);
            } else {
                cx.setOptimizationLevel(-1);
            }
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
    }

    /**
     * Each call replaces rhinoAndroidHelper with a new helper. The new context gets a
     * FennetroWrapFactory built from the sandbox and the OEM flag for returning deprecated Java
     * primitives.
     */
    protected Context enterContext() {
        rhinoAndroidHelper = new RhinoAndroidHelper(FennetroApplication.instance());
        Context context = rhinoAndroidHelper.enterContext();
        // Interpreted mode is set first and raised to 9 only when compiled mode is on.
        context.setOptimizationLevel(-1);
        if (useCompiledJavascript) {
            context.setOptimizationLevel(9);
        }
        boolean deprecatedPrimitivesToJs = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_return_deprecated_java_primitives_to_js);
        context.setWrapFactory(new FennetroWrapFactory(sandbox, deprecatedPrimitivesToJs));
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    public synchronized Script compileScript(String jsCode) {
        return (compileScript(jsCode, null));
    }

    public synchronized Script compileScript(String jsCode, String prefix) {
        // The MD5 sum is both the cache key for compiled scripts and part of the source name, so
        // error traces point at a specific block of code.
        String md5sum = FennetroConstants.md5sum(jsCode);

        // Lock per distinct jsCode rather than globally.
        synchronized (jsCode.intern()) {
            if (useCompiledJavascript) {
                Script script = JavascriptDexFileManager.instance().loadScriptIfCached(md5sum);
                if (script != null) {
                    return script;
                }
            }
            try {
                return getPersistentContext().compileString(jsCode, "NetwakeVisionEmbedJavascript_" + md5sum, 1, null);
            } catch (Throwable tt) {
                // The log shows at most the first 100 characters of the code, with "..." appended
                // when it is longer; the caller receives null.
                prefix = prefix == null ? "" : prefix + ": ";
                log.error(prefix + "Error compiling jsCode: "
                        + (jsCode.length() > 100 ? jsCode.substring(0, 100) + "..." : jsCode) + ", error: " + tt.getMessage());
                return null;
            }
        }
    }

    public static void callbackJs(final Function callback, final Scriptable scope, final Object[] args) {
        // On the main thread the callback runs at once; otherwise it is posted to the main looper
        // and runs later, and its result is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callbackJsMainThread(callback, scope, args);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {@Override public void run() {
            callbackJsMainThread(callback, scope, args);
        }});
    }

    public static boolean callbackJsMainThread(Function callback, Scriptable scope, Object[] args) {
        try {
            if (callback != null) {
                // Without an explicit scope, the function itself serves as "this"; the call uses
                // the function's parent scope as its scope.
                if (scope == null) {
                    scope = callback;
                }
                Scriptable parentScope = callback.getParentScope();
                callback.call(Context.getCurrentContext(), parentScope, scope, args);
                return (true);
            }
            // Reached only with a null callback; a missing callback and a thrown error are both
            // shown as a toast and reported as false.
            FennetroApplication.instance().showToast("No callback to JS given", true);
        } catch (Throwable t) {
            FennetroApplication.instance().showToast(t.getMessage(), true);
        }
        return (false);
    }
}
