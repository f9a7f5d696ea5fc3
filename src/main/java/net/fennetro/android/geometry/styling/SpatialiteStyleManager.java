/*
 * Keeps one process-wide cache of style definitions keyed by configuration id. On the first lookup
 * for an id, the JavaScript definitions and then the Agd definitions are built and stored under a
 * lock on the map. Later lookups return that same list until clearCache, refresh or
 * reInitializeForNewUser empties the map and forces a rebuild.
 */
package net.fennetro.android.geometry.styling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;

public class SpatialiteStyleManager {
    private static SpatialiteStyleManager sInstance;
    /**
     * POI configurations are keyed by their unique id and attribute configurations by their
     * complete id, and both kinds share this one map.
     */
    private Map<String, ArrayList<AbstractVectorStyleDefinition>> styleCache = new HashMap<String, ArrayList<AbstractVectorStyleDefinition>>();

    public static SpatialiteStyleManager instance() {
        if (sInstance == null) {
            sInstance = new SpatialiteStyleManager();
        }
        return sInstance;
    }

    public static boolean hasInstance() {
        return (sInstance != null);
    }

    private SpatialiteStyleManager() {
        reInitializeForNewUser();
    }

    public void reInitializeForNewUser() {
        clearCache();
        // Without a login name the cache is still cleared, but the Agd definitions are not
        // reinitialized.
        if(!FennetroApplication.instance().hasLoginName()){
            return;
        }
        AgdVectorStyleDefinition.reInitialize();
    }

    public void refresh() {
        clearCache();
        // Unlike reInitializeForNewUser, this refreshes the Agd definitions whether or not anyone
        // is logged in.
        AgdVectorStyleDefinition.refresh();
    }

    public void clearCache() {
        synchronized (styleCache) {
            styleCache.clear();
        }
    }


    public List<AbstractVectorStyleDefinition> getAvailableStylescripts(PoiConfig pc) {
        String uid = pc.getPoiUniqueId();
        ArrayList<AbstractVectorStyleDefinition> stylescripts = null;
        synchronized (styleCache) {
            // containsKey means a cached empty list is returned as is rather than rebuilt. Every
            // caller gets the same list instance.
            if (styleCache.containsKey(uid)) {
                return styleCache.get(uid);
            }
            stylescripts = new ArrayList<AbstractVectorStyleDefinition>();
            // JavaScript definitions come first in the list, followed by the Agd ones.
            stylescripts.addAll(JsVectorStyleDefinition.getAvailableStyleDefinitions(pc));
            stylescripts.addAll(AgdVectorStyleDefinition.getAvailableStyleDefinitions(pc));
            styleCache.put(uid, stylescripts);
        }
        return stylescripts;
    }

    public List<AbstractVectorStyleDefinition> getAvailableStylescripts(PoiAttribConfig pac) {
        // Keying by the complete id keeps attribute entries apart from POI entries in the shared
        // map.
        String uid = pac.getIdComplete();
        ArrayList<AbstractVectorStyleDefinition> stylescripts = null;
        synchronized (styleCache) {
            if (styleCache.containsKey(uid)) {
                return styleCache.get(uid);
            }
            stylescripts = new ArrayList<AbstractVectorStyleDefinition>();
            stylescripts.addAll(JsVectorStyleDefinition.getAvailableStyleDefinitions(pac));
            stylescripts.addAll(AgdVectorStyleDefinition.getAvailableStyleDefinitions(pac));
            styleCache.put(uid, stylescripts);
        }
        return stylescripts;
    }

}
