package net.fennetro.android.service;

import java.util.Set;

/**
 * Listener notified with the set of changed KeyValueSettingsStore keys.
 */
public interface I_KeyValueSettingsChangedListener {
   /**
    * @param keys The keys stored in KeyValueSettingsStore for which values have changed.
    */
   void onSettingsChanged(Set<String> keys);
}
