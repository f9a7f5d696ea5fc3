package net.fennetro.android.oem;

import android.content.Context;

/**
 * The strings that depend on the OEM the app is built for (name, version, support mail, server
 * URLs, ...). Each key is the string resource "oem_" + key of the build; a key the build does not
 * define gives "".
 */
public class OEMProvider {

    private final Context context;

    public OEMProvider(Context context) {
        this.context = context;
    }

    /** Looked up by name, as the set of keys differs between OEM builds. */
    public String getDynamicOEMString(String key) {
        int id = context.getResources().getIdentifier("oem_" + key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public String getStaticOEMString(String key) {
        return getDynamicOEMString(key);
    }
}
