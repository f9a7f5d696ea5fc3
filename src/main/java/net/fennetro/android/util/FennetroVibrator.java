/*
 * Triggers device vibration and haptic feedback through the application's default vibrator,
 * choosing the platform API by SDK level. Waveform patterns go to vibrate(long[], int), and the
 * single-pulse and acknowledgement helpers build their patterns for it. beepAck first asks
 * blockVibrationDueToBackground whether the app should stay silent.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.KeyValueSettingsStore;

public class FennetroVibrator
{
    private static Vibrator getVibrator()
    {
        // From Android 12 the vibrator is VibratorManager's default one; older versions use the
        // vibrator system service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            VibratorManager vm = (VibratorManager) FennetroApplication.instance().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm.getDefaultVibrator();
        }
        else
        {
            return (Vibrator) FennetroApplication.instance().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * pattern alternates off and on durations in milliseconds, starting with off; repeat is the
     * index to loop from, or -1 to play once.
     */
    public static void vibrate(long[] pattern, int repeat)
    {
        Vibrator vibrator = getVibrator();
        if (vibrator == null)
        {
            return;
        }
        // From API 33 the waveform is tagged with notification usage; older versions use the plain
        // pattern call.
        if (android.os.Build.VERSION.SDK_INT >= 33)
        {
            VibrationAttributes vibrationAttributes = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION);
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat), vibrationAttributes);
        }
        else
        {
            vibrator.vibrate(pattern, repeat);
        }
    }

    public static void vibrate(long len)
    {
        // Example: len 300 gives {0, 300}, meaning no delay and then 300 ms of vibration, played
        // once.
        vibrate(new long[] { 0, len }, -1);
    }

    public static void vibrateClick(View view)
    {
        // From API 29 the predefined click effect plays on the vibrator and view is not used;
        // earlier versions ask the view for haptic feedback.
        if (Build.VERSION.SDK_INT >= 29)
        {
            VibrationEffect vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
            getVibrator().vibrate(vibrationEffect);
        }
        else
        {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        }
    }

    public static void vibrateLongClick(View view)
    {
        if (Build.VERSION.SDK_INT >= 29)
        {
            VibrationEffect vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
            getVibrator().vibrate(vibrationEffect);
        }
        else
        {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Blocks only when no FennetroActivity exists and the background setting is off. The setting's
     * default comes from an OEM resource.
     */
    public static boolean blockVibrationDueToBackground()
    {
        if (FennetroApplication.instance().getFennetroActivity() == null)
        {
            boolean hasByDefaultVibrateInBg = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_vibrate_in_background);
            if (!KeyValueSettingsStore.instance().getBoolean("config_service_vibrate_in_background", hasByDefaultVibrateInBg))
            {
                return true;
            }
        }
        return false;
    }

    public static void beepAck(boolean force)
    {
        // force plays the pattern even when background vibration is blocked.
        if (blockVibrationDueToBackground() && !force)
        {
            return;
        }
        // Two 200 ms pulses with a 200 ms pause between them.
        FennetroVibrator.vibrate(new long[]{0, 200, 200, 200}, -1);
    }
}
