package net.fennetro.android.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Restarts the app: starts its launcher screen in a new task and ends the current process.
 */
public class ProcessPhoenix {

    public static void triggerRebirth(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
        Runtime.getRuntime().exit(0);
    }
}
