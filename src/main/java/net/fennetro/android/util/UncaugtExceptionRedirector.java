/*
 * Uncaught exception handler that reports a crash, shows a crash screen and ends the app. It
 * broadcasts a severe log entry with the exception message and stack trace to this app's own
 * package, starts ExceptionDialog, finishes the activity and kills the process. Each step sits in
 * its own try, so one failure does not stop the later ones.
 */
package net.fennetro.android.util;

import android.app.Activity;
import android.content.Intent;

import java.util.logging.Level;

import net.fennetro.android.activity.ExceptionDialog;
import net.fennetro.util.ErrorCode;

public final class UncaugtExceptionRedirector implements Thread.UncaughtExceptionHandler
{
    private final String logtag;
    private final Activity activity;

    public UncaugtExceptionRedirector(Activity activity, String tag)
    {
        this.logtag = tag;
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            Intent intent = new Intent("net.fennetro.android.BROADCAST_LOG");
            intent.putExtra("net.fennetro.android.EXTRA_LOG_TAG", logtag);
            intent.putExtra("net.fennetro.android.EXTRA_LOG_MESSAGE", "Uncaught Exception");
            intent.putExtra("net.fennetro.android.EXTRA_LOG_LEVEL", Level.SEVERE.getName());
            intent.putExtra("net.fennetro.android.EXTRA_LOG_ERRORCODE", ErrorCode.INTERNAL_UNKNOWN.getErrorCode());
            intent.putExtra("net.fennetro.android.EXTRA_LOG_TIMESTAMP", System.currentTimeMillis());
            // getMessage may be null when the exception carries no message.
            intent.putExtra("net.fennetro.android.EXTRA_LOG_EXCEPTION", e.getMessage());
            intent.putExtra("net.fennetro.android.EXTRA_LOG_STACKTRACE", STFU.getStackTraceArray(e));
            // Restricting the broadcast to this package keeps other apps from receiving the crash
            // details.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }

        try
        {
            Intent intent = new Intent(activity, ExceptionDialog.class);
            activity.startActivity(intent);
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }

        try
        {
            activity.finish();
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }

        try
        {
            // Killing the process ends the app here, so the thread's exception goes no further.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
    }
}
