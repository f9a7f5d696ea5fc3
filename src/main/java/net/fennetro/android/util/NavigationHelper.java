package net.fennetro.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

public class NavigationHelper {
	private  static final Logger log = LoggerFactory.getLogger(NavigationHelper.class.getSimpleName());
	
    public static void launchAppIntent(String intentString, GpsData gpsData, Context context) {
        if (!intentString.toLowerCase().startsWith("intent://")) {
            openNavigationAppOldFormat(intentString, gpsData, context);
            return;
        }
        try {
            // ex :
            // "intent://host.example/#Intent;scheme=fennetro;action=net.fennetro.poiAction;package=net.fennetro.android;S.poiGuid=...;end"
            String url = intentString.replace(" ", "%20");
            // Spaces and angle brackets are percent-encoded before variable substitution, so text
            // inserted by the replacement afterwards is not encoded.
            url = url.replace("<", "%3C");
            url = url.replace(">", "%3E");
            if (gpsData != null) {
                PoiConfigManagerDB.getInstance().getPoiConfig(gpsData.getPoiUniqueId());
                ReplaceVariable replaceVariable = new ReplaceVariable();
                replaceVariable.setAllowRecursive(true);
                replaceVariable.setThrowException(false);
                // Variables are filled from this GpsData; with a null GpsData the URL is parsed
                // unchanged.
                url = replaceVariable.replace(url, new TaskMenuReplaceVariable(gpsData, false));
            }
            SchemeParser parsedIntent = new SchemeParser(url);
            IntentSchemaInvoker intentInvoker = new IntentSchemaInvoker();
            intentInvoker.invokeSchema(parsedIntent);
        } catch (Throwable e) {
            log.error("Failed to invoke intent for navigation string " + intentString);
            e.printStackTrace();
            return;
        }
    }

    public static void openNavigationAppOldFormat(String intentString, GpsData gpsData, Context context) {
        try {
            // The coordinates are appended as decimal latitude,longitude, so a prefix of geo:
            // gives for example geo:48.1,11.5.
            String url = intentString + gpsData.getLatitudeDecimal() + "," + gpsData.getLongitudeDecimal();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            log.error("Could not start navigation for Poi Task " + gpsData.getGuid());
            // Duration 0 is Toast.LENGTH_SHORT; this is reached when no activity takes the intent
            // or building it fails.
            Toast.makeText(context, R.string.lang_nav_app_missing, 0).show();
        }
    }
}
