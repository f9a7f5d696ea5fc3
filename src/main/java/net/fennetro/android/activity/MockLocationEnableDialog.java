/*
 * An activity whose only job is to show one alert about the mock-location setting. OK opens the
 * system developer settings. Any dismissal finishes the activity, so nothing of it stays behind.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;

public class MockLocationEnableDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.config_rtk_mock_location_title)
                .setMessage(R.string.config_rtk_mock_location_description)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            // The intent is started from the application object rather than the
                            // activity, and a non-activity context needs FLAG_ACTIVITY_NEW_TASK or
                            // startActivity throws.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            FennetroApplication.instance().startActivity(intent);
                        } catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(MockLocationEnableDialog.this, "", e);
                        }

                    }
                })
                .create();
        // Runs after OK, back or a touch outside, and closes the otherwise empty activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MockLocationEnableDialog.this.finish();

            }
        });
        dialog.show();
    }
}
