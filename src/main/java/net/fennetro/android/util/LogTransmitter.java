/*
 * Builds an error report email from the log dump, login name, server ip and port, preferences and
 * device info, then opens a chooser so the user picks a mail app. Passwords and pins are removed
 * from the preferences before they are written as indented JSON, and long device info values are
 * shortened. A JSON failure leaves that section empty rather than stopping the report.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.android.oem.OEMProvider;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.util.IsoDateParser;

import org.json.JSONObject;

/**
 * Log transmitter, util class for collecting and sending Log messages
 *
 */
public class LogTransmitter
{
	/**
	 * Only the static method is used; the private constructor prevents instances.
	 */
	private LogTransmitter()
	{
	}
	
	
	public static void sendLogViaMail(FennetroApplication fennetroApplication)
	{
		SharedPreferences prefs = fennetroApplication.sharedPreferences;
		Context currentContext =  fennetroApplication.getApplicationContext();
		
		String lines = JavaLoggingRedirector.fennetroLogHandler.getLineDump(false);
		String user = fennetroApplication.getLoginName();
		String ip = prefs.getString("config_ip", "Not configured");
		String port =  prefs.getString("config_port", "Not configured");
		String currentUTCTimestamp = IsoDateParser.getCurrentUTCTimestamp();
		
		
		Map<String,Object> preferencesMap = (Map<String,Object>)prefs.getAll();
		// Removed keys do not appear in the JSON written into the mail body.
		preferencesMap.remove("config_password");
		
		//clear pins:
		preferencesMap.remove("config_pin_admin");
		preferencesMap.remove("config_pin_gui");
		preferencesMap.remove("config_pin_settings");
		
		
		JSONObject prefsObjectJSONObject = new JSONObject(preferencesMap);
		String prefsString = "";
		try
		{
			prefsString = prefsObjectJSONObject.toString(2);
		} catch (Throwable e1)
		{
			e1.printStackTrace();
		}
		
		OEMProvider oi = fennetroApplication.oemProvider;
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// The recipient address and the app name in the subject come from the OEM provider's
		// strings.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{oi.getDynamicOEMString("app_support_mail")});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fennetroApplication.oemProvider.getDynamicOEMString("app_name") + " " + currentContext.getResources().getString(R.string.oem_app_version)  + " Error Report");

		Map<String, String> deviceInfo = fennetroApplication.service(true).getDeviceInfo(false);
		String deviceInfoString = "";
		try
		{
			for(Map.Entry<String, String> string : deviceInfo.entrySet())
			{
				//shorten too long values so the report keeps its size
				String key = string.getKey() == null ? "<null>": string.getKey();
				String value = string.getValue() == null ? "<null>": string.getValue();
				// Shortens each long value so the report keeps its size. Example: a 1500-character
				// value is replaced by its first 1000 characters plus "...", giving 1003
				// characters.
				if(value.length() > 1000)
				{
					deviceInfo.put(key, value.substring(0, 1000) + "...");
				}
				
			}
			deviceInfoString = new JSONObject(deviceInfo).toString(2);
		} catch (Throwable e1)
		{
			e1.printStackTrace();
		}
		
		// The body starts with the localized description text, followed by the configuration
		// lines, the preferences JSON, the device info JSON and finally the log dump.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentContext.getString(R.string.lang_error_description)+
			"\n\n\n\nConfiguration:"+
			"\nSystemCurrentTimestamp: "+currentUTCTimestamp+
			"\nconfig_user: "+user+
			"\nconfig_ip:config_port: "+ip+":"+port+
			"\nversion: "+fennetroApplication.getAppVersion()+" r"+ServiceMain.getVersionCode(fennetroApplication)+
			"\nFlavour: "+"Lornetor"+
			"\nAppId: "+"net.fennetro.android"+
			"\nDBVer: "+59+			
			"\n"+prefsString+
			"\n\nDevice Info:\n"+deviceInfoString+
			"\n\nLog Dump:\n"+lines
			);
		
		Intent chooser = Intent.createChooser(emailIntent, "Send report");
	    // The chooser is started from the application context, which is not an Activity, so
	    // NEW_TASK is required.
	    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    currentContext.startActivity(chooser);
	}
}
