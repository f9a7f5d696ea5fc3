/*
 * Collects UI helpers for scripts: dialog creation, toasts, moving the main map and creating a
 * view factory. Toasts are always shown on the main looper, either directly when the caller is
 * already on the main thread or by posting to a Handler bound to the main looper, so scripts may
 * call them from worker threads. Map focusing acts only when the application currently has a
 * FennetroActivity.
 */
package net.fennetro.android.js;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.js.algorithm.ui.JsViewFactory;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsUiBean
{

    private static final Logger log = LoggerFactory.getLogger("JsUiBean");

    public JsDialogBean createDialog(String title, String text)
    {
        // Delegates with a null options object.
        return createDialog(title, text, null);
    }

    public JsDialogBean createDialog(String title, String text, NativeObject opt_optionsObj)
    {
        return new JsDialogBean(title, text, opt_optionsObj);
    }

    public Object createChart(String type, String optionsIgnored, String xlabel, String[] labels, String[] values,
            Object optXLabelObject, Object extra)
    {
        if (optionsIgnored != null)
        {
            optionsIgnored.length(); // just to avoid warning, ignore this parameter - didn't look like a useful ui
        }
        if (xlabel != null)
        {
            xlabel.length(); // just to avoid warning, ignore this parameter - didn't look like a useful ui
        }

        return null;
    }

    public void showToast(final String text)
    {
        // Comparing the current thread's looper with the main looper decides whether the toast can
        // be shown at once; posting covers callers on threads without a looper, where Android
        // refuses to create a toast.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // Uses the application context, so the toast does not depend on any activity being in
            // front.
            Toast.makeText(FennetroApplication.instance(), text, Toast.LENGTH_LONG).show();
        }
        else
        {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    Toast.makeText(FennetroApplication.instance(), text, Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    public void showToastAndLog(final String text)
    {
        // Logs at info first, so the message stays in the log after the toast disappears.
        log.info(text);
        showToast(text);
    }

    public void showToastShort(final String text)
    {
        // Same thread handling as showToast, only with the short duration.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Toast.makeText(FennetroApplication.instance(), text, Toast.LENGTH_SHORT).show();
        }
        else
        {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    Toast.makeText(FennetroApplication.instance(), text, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    /**
     * trigger map to jump to this location (or better just display it)
     * 
     * @param lon
     * @param lat
     * @param zoom
     */
    public void focusOnMainMap(double lon, double lat, double zoom)
    {

        FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
        // Without a current activity the request is dropped without any message.
        if (fennetroActivity != null)
        {
            fennetroActivity.getMapView().getController().setZoom(zoom);
            // GeoPoint takes latitude first, so the order is the reverse of this method's lon, lat
            // parameters; the zoom is applied before the center moves.
            fennetroActivity.getMapView().getController().setCenter(new GeoPoint(lat, lon));
        }
    }

    /**
     * get access to the view factory
     */
    public JsViewFactory getViewFactory(String id)
    {
        // Each call creates a new factory for the given id.
        return new JsViewFactory(id);
    }
}
