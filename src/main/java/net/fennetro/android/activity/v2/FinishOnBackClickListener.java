/*
 * Dialog button listener that finishes the given activity on click and sends any exception from
 * finish to the crash reporter instead of throwing it.
 */
package net.fennetro.android.activity.v2;

import android.content.DialogInterface;

import net.fennetro.android.CrashReportSenderFennetro;

class FinishOnBackClickListener implements DialogInterface.OnClickListener
{
    final FennetroActivity activity;

    FinishOnBackClickListener( final FennetroActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            FennetroActivity.log.info("Chosen finish on back");
            activity.finish();
        }
        catch (Throwable e)
        {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this.activity, "onBack", e);
        }
    }
}
