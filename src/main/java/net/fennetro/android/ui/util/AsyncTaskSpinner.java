/*
 * Runs a job on a new background thread while a non-cancelable progress dialog covers the current
 * activity. Afterwards, back on the main thread, it dismisses the dialog and runs the optional
 * finished callback. A call from any other thread is first re-posted to the main thread. If no
 * activity is available, the job still runs, only without a dialog.
 */
package net.fennetro.android.ui.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;

public class AsyncTaskSpinner
{
    public void performJob( Runnable r, Runnable finishedCallback )
    {
        // the progress dialog has to be shown from the main thread
        if ( Looper.getMainLooper() != Looper.myLooper() )
        {
            final Handler mHandler = new Handler( Looper.getMainLooper() );
            // Reposts the same call, which then passes the check above and continues on the main
            // thread.
            mHandler.post( () -> performJob( r, finishedCallback ) );
            return;
        }
        FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
        ProgressDialog progress = activity == null ? null : new ProgressDialog( activity );
        if ( progress != null )
        {
            // Not cancelable, so the user cannot dismiss it while the job runs.
            progress.setCancelable( false );
            progress.show();
        }
        Thread t = new Thread()
        {
            @Override public void run()
            {
                try
                {
                    r.run();
                }
                catch ( Throwable e )
                {
                    // A failing job is only printed; the dialog is still closed and the callback
                    // still runs, so the callback cannot tell success from failure.
                    e.printStackTrace();
                }
                final Handler mHandler = new Handler( Looper.getMainLooper() );
                // Closing the dialog and running the callback are posted to the main thread
                // because they touch views.
                mHandler.post( () ->
                        {
                            if ( progress != null )
                            {
                                progress.cancel();
                            }
                            if ( finishedCallback != null )
                            {
                                finishedCallback.run();
                            }
                        }
                );
            }
        };
        t.start();
    }
}
