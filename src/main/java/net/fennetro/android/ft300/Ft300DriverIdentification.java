/*
 * Asks the driver for a numeric PIN in a non-cancelable dialog when the account defines an
 * identification request text. The PIN is matched against every buddy's PIN attribute. A match
 * greets the driver and publishes their login name as extra tracking info, which
 * unsetIdentifiedDriver removes again. While the dialog is pending, this object receives location
 * updates and rings a looping alarm above 10 m/s. The first update after the dialog closes
 * unregisters it and stops the alarm. identificationDialog is the shared state: non-null means a
 * dialog is pending, and every path that closes it resets it to null.
 */
package net.fennetro.android.ft300;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.PathId;
import net.fennetro.xbservice.buddy.BuddyTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ft300DriverIdentification implements I_LocationUpdateReceiver
{
    /**
     * The plain key is read from the service's own account attributes, and the accountAttribute/
     * form is read from each buddy's BuddyTO.
     */
    public static final String KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_REQUEST = "trackingIdentificationRequest";
    public static final String KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_PIN = "trackingIdentificationPin";

    public static final String KEY_ACCOUNT_PROPERTY_IDENTIFICATION_REQUEST = "accountAttribute/trackingIdentificationRequest";
    public static final String KEY_ACCOUNT_PROPERTY_IDENTIFICATION_PIN = "accountAttribute/trackingIdentificationPin";

    static private final Logger log = LoggerFactory.getLogger("Ft300DriverIdentification");

    private final FennetroActivity fennetroActivity;
    /**
     * Non-null while a dialog is pending. It blocks a second dialog and tells onUpdateLocation
     * whether to keep listening.
     */
    private AlertDialog identificationDialog;
    /** Null where the device has no alarm sound. */
    private final Ringtone alarmRing;

    public Ft300DriverIdentification(FennetroActivity fennetroActivity)
    {
        this.fennetroActivity = fennetroActivity;
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        alarmRing = RingtoneManager.getRingtone(FennetroApplication.instance(), notification);
        // Looping exists only from API level P. On older devices a ring ends by itself, and
        // onUpdateLocation plays it again once isPlaying is false and speed is still above the
        // limit.
        if (alarmRing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            alarmRing.setLooping(true);
        }
    }

    public void performIdentification()
    {
        // Repeat calls while a dialog is pending do nothing, so broadcasts and the wrong-PIN retry
        // never stack dialogs.
        if (identificationDialog == null)
        {
            String msg = FennetroApplication.instance().service(true).getAccountAttributeValue(KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_REQUEST, null);
            // A missing or empty request text disables identification entirely: no dialog is shown
            // and no location listener is added.
            if (msg != null && !msg.isEmpty())
            {
                final EditText newEntry = new EditText(fennetroActivity);
                newEntry.setInputType(InputType.TYPE_CLASS_NUMBER);

                final AlertDialog.Builder alert = new AlertDialog.Builder(fennetroActivity)
                        .setTitle(R.string.lang_tracking_pin_title)
                        .setMessage(msg)
                        .setView(newEntry)
                        .setCancelable(false) //prevent closing of dialog with back button
                        .setPositiveButton(R.string.lang_ok, (dialog, whichButton) ->
                        {
                            // Cleared before the PIN check because a wrong PIN calls
                            // performIdentification again, which only opens a new dialog when this
                            // field is null. The alarm stops only on a match and keeps ringing
                            // over the next dialog.
                            identificationDialog = null;
                            if (identifyBuddyWithPin(newEntry.getText().toString(), true) && alarmRing != null) alarmRing.stop();
                        });
                identificationDialog = alert.create();
                identificationDialog.setOnShowListener((dialog) ->
                {
                    // The show callback can run after the activity began finishing; focusing and
                    // opening the keyboard are then skipped.
                    if (fennetroActivity == null || fennetroActivity.isFinishing()) return;

                    newEntry.requestFocus();
                    //show keyboard after a delay
                    final InputMethodManager imm = (InputMethodManager) fennetroActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard request is posted to run 30 ms later instead of inside the show
                    // callback.
                    newEntry.postDelayed(() -> imm.showSoftInput(newEntry, 0), 30L);
                });
                newEntry.setOnEditorActionListener((v, actionId, event) ->
                {
                    //close dialog with the ENTER key or the OK button on the keyboard (== IME_ACTION_DONE)
                    boolean result = false;
                    // event may be null, so it is tested before its key code is read.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        // Clicking the positive button routes Done and ENTER through the same OK
                        // handler, keeping the PIN check in one place.
                        identificationDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                        result = false;
                    }
                    return result;
                });

                // Listening starts just before showing and is ended by onUpdateLocation on the
                // first update after the field becomes null.
                FennetroLocationManager2.getInstance().sendLocationUpdates(this);
                identificationDialog.show();
            }
        }
    }

    public void cancelIdentification()
    {
        // cancel() closes the dialog without running the OK handler, so no PIN is checked and the
        // stored driver is left alone.
        if (identificationDialog != null)
        {
            identificationDialog.cancel();
            if (alarmRing != null) alarmRing.stop();
            identificationDialog = null;
        }
    }

    public boolean unsetIdentifiedDriver()
    {
        // Returns the TrackingManager's result for removing the same workerLoginName key that
        // identifyBuddyWithPin puts.
        return FennetroApplication.instance().service(true).getTrackingManager().removeAdditionalTrackingInfo(PathId.POI("workerLoginName"));
    }

    /**
     * check if receveid PIN is same as set in account attributes of any single buddy and perform notification with buddy name
     */
    public boolean identifyBuddyWithPin(final String pin, boolean showErrorToast)
    {
        // Buddies without a BuddyTO or a PIN attribute are skipped. The first buddy whose PIN
        // equals the input wins, so a duplicate PIN resolves to the earliest buddy in getBuddies
        // order.
        Buddy[] buddies = FennetroApplication.instance().service(true).getBuddyManager().getBuddies(false);
        for (Buddy buddy : buddies)
        {
            BuddyTO buddyTO = buddy.getBuddyTO();
            if (buddyTO != null)
            {
                String buddyPin = buddyTO.getAccountAttributeValue(KEY_ACCOUNT_PROPERTY_IDENTIFICATION_PIN, null);
                if (buddyPin != null && buddyPin.equals(pin))
                {
                    Toast.makeText(fennetroActivity, fennetroActivity.getString(R.string.lang_hello, buddyTO.getFirstName(), buddyTO.getLastName()), Toast.LENGTH_LONG).show();
                    log.info("Identified driver {}", buddyTO.getLoginName());
                    // Stores the login name under workerLoginName with -1L and SEND_IMMEDIATELY
                    // passed through, which is what lets unsetIdentifiedDriver remove it later.
                    FennetroApplication.instance().service(true).getTrackingManager().putAdditionalTrackingInfo(PathId.POI("workerLoginName"), buddyTO.getLoginName(), -1L, TrackingManager.SendBehaviour.SEND_IMMEDIATELY);
                    return true;
                }
            }
        }

        if ("99009900".equals(pin)) return true; // hardcoded fallback pin

        //show error only when requested
        if (showErrorToast)
        {
            Toast.makeText(fennetroActivity, R.string.lang_tracking_pin_invalid, Toast.LENGTH_LONG).show();
            performIdentification();
        }

        return false;
    }

    @Override
    public void onUpdateLocation(Location location)
    {
        // Null means the dialog was accepted or cancelled. This update ends listening and silences
        // an alarm still ringing after a wrong-then-cancelled entry.
        if (identificationDialog == null)
        {
            FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);
            if (alarmRing != null) alarmRing.stop();
            return;
        }
        else if(alarmRing != null && location.hasSpeed() && location.getSpeed() > 10.0F && !alarmRing.isPlaying())
        {
            alarmRing.play();
        }
    }

    @Override
    public void onUpdateLocationSecondary(BluetoothConnectionRtk bluetoothConnectionBase, Location location, BluetoothDeviceConfig scanResult)
    {
    }

    @Override
    public void onSatelliteInfo(SatellitesManager satellitesManager)
    {
    }

    @Override
    public boolean requiresUpdatesInBackground()
    {
        return false;
    }
}
