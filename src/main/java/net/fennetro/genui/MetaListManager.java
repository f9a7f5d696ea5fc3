package net.fennetro.genui;

/** MetaListManager is a helper or bridge to PoiConfigManager<br>
 **/
public class MetaListManager {
	protected PoiConfigManager poiConfigManager;
	
	public MetaListManager(PoiConfigManager pcm) {
		poiConfigManager = pcm;
	}
	
	public static boolean isMetaList(String name) {
		if (name == null) {
			return false;
		}
		
		// The prefix match is case-sensitive.
		return name.startsWith("metaList_");
	}
		
	/**
	 * @param name - name of the meta list
	 * @param belowRoot
	 * @return null if not found else new list
	 */
	public PoiListItemManager getMetaList(String name, boolean belowRoot) {
		if (!isMetaList(name)) {
			return null;
		}

		// metaList_poiUniqueId is the only meta list name handled. Any other metaList_ name
		// returns null.
		if ("metaList_poiUniqueId".equals(name)) {
			// A local copy keeps the null check and the call on the same reference.
			PoiConfigManager pcm = poiConfigManager;   // avoid NPE
			if (pcm != null) {
				return pcm.getMetaListPoiUniqueId(null, null, belowRoot);
			}
		}
		return null;
	}
	
	public PoiListItemManager getMetaListOrDummy(String name, boolean belowRoot) {
		if (!isMetaList(name)) {
			return null;
		}
		
		PoiListItemManager result = getMetaList(name, belowRoot);
		// An unknown meta name gets a new empty manager instead of null. A name without the meta
		// prefix still returns null.
		return result == null ? new PoiListItemManager() : result;
	}
		
	public String toString() {
		return poiConfigManager != null ? poiConfigManager.toString() : "no poiConfigManager";
	}
}
