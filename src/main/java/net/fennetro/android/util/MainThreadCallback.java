/*
 * Delivers a result to callInCurrentThread on the main thread, directly when already there,
 * otherwise by posting to a main-looper Handler, which makes delivery asynchronous.
 */
package net.fennetro.android.util;

import android.os.Handler;
import android.os.Looper;

public interface MainThreadCallback<T> {
    public default void callInMainThread(final T obj) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // we're in UI-thread
            callInCurrentThread(obj);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                callInCurrentThread(obj);
            });
        }
    }

    public void callInCurrentThread(final T result);

}
