/*
 * Starts the tracking service after device boot or a user unlock when the autostart preference
 * allows it; every other broadcast is ignored.
 */
package net.fennetro.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.PreferenceKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started as a receiver
 */
public class ServiceLoader extends BroadcastReceiver{
	
	private static Logger log = LoggerFactory.getLogger( ServiceLoader.class.getName() );	
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // USER_PRESENT fires on every unlock, so performServiceStart can be requested many times
        // per boot and has to cope with an already running service.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.equals(Intent.ACTION_USER_PRESENT)) {

            // PreferenceKeys supplies the value used when the user has never set this preference.
            boolean serviceStart = sharedPreferences.getBoolean("config_service_autostart", PreferenceKeys.BOOLEAN_SERVICE_BOOTLOADER_DEFAULT);

            // Start the service on boot or unlock if autostart is enabled in the settings.
            if (serviceStart) {
                FennetroApplication.instance().performServiceStart();
                log.info(ServiceMain.APP_NAME + "Service has been started");
            }
            else{
                log.info(ServiceMain.APP_NAME + "Service is disabled on Boot");
            }
        }
    }


}
