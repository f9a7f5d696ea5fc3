package net.fennetro.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives contexts whose resources are in the app's language. Called from attachBaseContext of the
 * application and the activities.
 */
public class LocaleHelper {

    /** In the language of the device. */
    public static Context onAttach(Context context) {
        return onAttach(context, Locale.getDefault().getLanguage());
    }

    /** The context itself if it already has the language, else one configured for it. */
    public static Context onAttach(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        if (language == null || language.length() == 0 || language.equals(configuration.getLocales().get(0).getLanguage())) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration localized = new Configuration(configuration);
        localized.setLocale(locale);
        return context.createConfigurationContext(localized);
    }
}
