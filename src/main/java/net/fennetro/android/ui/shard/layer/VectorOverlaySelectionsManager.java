/*
 * Keeps the ordered list of vector overlay selections and stores it as a JSON array in shared
 * preferences. Each selection is keyed by a poi unique id plus an optional complete input id.
 * Construction loads the list once, and converts the older comma-separated preferences first if
 * they are still present. Lookups and changes lock on the instance. getInfo hands out the live
 * objects, so callers that alter them must call persist(). List order is drawing order:
 * getDrawingIndexForLayer reports a position, and setLayerEnabled, putInfo and drawLast move an
 * entry to the end.
 */
package net.fennetro.android.ui.shard.layer;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.util.PoiKey;

import org.json.JSONArray;
import org.json.JSONException;

public class VectorOverlaySelectionsManager {

	private static final Object creationMonitor = new Object();

	/**
	 * A lower index is drawn earlier. Entries are found through VectorOverlaySelection.matches on
	 * the poi unique id and the complete input id.
	 */
	private final List<VectorOverlaySelection> infos = new ArrayList<VectorOverlaySelection>();

	public VectorOverlaySelectionsManager() {
		if (FennetroApplication.instance().sharedPreferences.getString("config_map_csv_overlays", null) != null) {
			// migrate the legacy csv preferences to the json format
			fromLegacyPrefs();
			// The JSON is written before the legacy keys are removed, so the next construction
			// finds no legacy key and reads config_vector_layers instead.
			persist();
			FennetroApplication.instance().sharedPreferences.edit().
					remove("config_map_csv_overlays").
					remove("config_map_overlay_vector_csv").
					remove("config_map_overlay_vector_stylescript_csv").
					apply();
		} else {
			fromJsonPrefs();
		}
	}

	private void fromLegacyPrefs() {
		// A missing list reads as "", and split then yields one empty string, which the loops
		// skip. For styles, "".split("=") has length 1 and is skipped too, so missing lists add
		// nothing.
		String[] ids = FennetroApplication.instance().sharedPreferences.getString("config_map_csv_overlays", "").split(",");
		String[] vecs = FennetroApplication.instance().sharedPreferences.getString("config_map_overlay_vector_csv", "").split(",");
		String[] styles = FennetroApplication.instance().sharedPreferences.getString("config_map_overlay_vector_stylescript_csv", "").split(",");
		for(String id : ids) {
			id = id.trim();
			if(id.length() == 0) continue;
			// Plain ids become enabled selections with no complete input id.
			infos.add(new VectorOverlaySelection(id, null, null, true, 1));
		}
		for(String vec : vecs) {
			vec = vec.trim();
			if(vec.length() == 0) continue;
			PoiKey poiKey = PoiKey.parse(vec);
			// Each vector key becomes an enabled selection holding both its poi unique id and its
			// id with input id.
			infos.add(new VectorOverlaySelection(poiKey.toPoiUniqueId(), poiKey.toPoiUniqueIdWithInputId(), null, true, 1));
		}
		for(String style : styles) {
			// Style entries are "key=script" pairs. An entry with no "=" or with several, such as
			// "a=b=c" giving three parts, is dropped. Unlike ids and vectors, these entries are
			// not trimmed.
			String[] keyValue = style.split("=");
			if(keyValue.length == 2) {
				PoiKey poiKey = PoiKey.parse(keyValue[0]);
				String inputIdComplete = poiKey.hasInputId() ? poiKey.toPoiUniqueIdWithInputId() : null;
				// If an earlier list already made a matching selection, only its style script is
				// set. Otherwise a new disabled selection carrying just the style is added.
				VectorOverlaySelection info = getInfo(poiKey.toPoiUniqueId(), inputIdComplete);
				if(info != null) {
					info.setStyleScript(keyValue[1]);
					continue;
				}
				info = new VectorOverlaySelection(poiKey.toPoiUniqueId(), inputIdComplete, keyValue[1], false, 1);
				infos.add(info);
			}
		}
	}

	private void fromJsonPrefs() {
		// A missing key leaves the list empty.
		String jsonStr = FennetroApplication.instance().sharedPreferences.getString("config_vector_layers", null);
		if(jsonStr != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for(int i = 0; i < jsonArray.length(); i++) {
					infos.add(VectorOverlaySelection.fromJsonObject(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException je) {
				// Entries parsed before the failing element stay in the list, later ones are lost,
				// and the error is reported.
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to parse enabled layers", je);
			}
		}
	}

	public String toJson() {
		JSONArray jsonArray = new JSONArray();
		synchronized (this) {
			for(VectorOverlaySelection info : infos) { // keep all styles or visible overlays, but nothing else
				// A selection created only by getOrCreateInfo and never enabled or styled is
				// dropped here, so it does not survive a reload.
				if(!info.isEnabled() && info.getStyleScript() == null) continue;
				jsonArray.put(info.toJsonObject());
			}
		}
		return jsonArray.toString();
	}
	/**
	 * apply() writes asynchronously. toJson takes the instance lock, which is reentrant, so
	 * persist can be called from inside the synchronized blocks below.
	 */
	public void persist() {
		FennetroApplication.instance().sharedPreferences.edit().
			putString("config_vector_layers", toJson()).
			apply();
	}

	public VectorOverlaySelection getInfo(String poiUniqueId, String inputIdComplete) { // return internal objects, be sure to persist() if any data is altered
		synchronized (this) {
			for(VectorOverlaySelection info : infos) {
				if(info.matches(poiUniqueId, inputIdComplete)) return info;
			}
		}
		// null when no entry matches.
		return null;
	}

	// if not exists, it is added and persisted
	public VectorOverlaySelection getOrCreateInfo(String poiUniqueId, String inputIdComplete) {
		VectorOverlaySelection info = null;
		synchronized (this) {
			// getInfo takes the same lock again, which Java monitors allow, so the lookup and the
			// add happen as one step.
			info = getInfo(poiUniqueId, inputIdComplete);
			if (info == null) {
				// New entries start disabled and without a style.
				info = new VectorOverlaySelection(poiUniqueId, inputIdComplete, null, false, 1);
				this.infos.add(info);
				persist();
			}
		}
		return info;
	}
	/**
	 * Removes only the first matching entry and does not persist by itself. putInfo persists right
	 * after calling it.
	 */
	public void removeInfo(String poiUniqueId, String inputIdComplete) {
		synchronized (this) {
			for (int i = 0; i < infos.size(); ++i) {
				if (infos.get(i).matches(poiUniqueId, inputIdComplete)) {
					infos.remove(i);
					break;
				}
			}
		}
	}
	public void putInfo(VectorOverlaySelection info) {
		synchronized (this) {
			// Removing any match first keeps one entry per key, and appending puts the new object
			// last in drawing order.
			removeInfo(info.getPoiUniqueId(), info.getInputIdComplete());
			infos.add(info);
			persist();
		}
	}
	public List<VectorOverlaySelection> getVisibleLayers() {
		List<VectorOverlaySelection> lst = new ArrayList<VectorOverlaySelection>();
		synchronized (this) {
			for (VectorOverlaySelection inf : infos) {
				if (inf.isEnabled()) lst.add(inf);
			}
		}
		return lst;
	}
	public List<VectorOverlaySelection> getVisiblePoiConfigLayers() {
		List<VectorOverlaySelection> lst = new ArrayList<VectorOverlaySelection>();
		synchronized (this) {
			for (VectorOverlaySelection inf : infos) {
				// Only enabled entries without a complete input id.
				if (inf.getInputIdComplete() == null && inf.isEnabled()) {
					lst.add(inf);
				}
			}
		}
		return lst;
	}
	public List<VectorOverlaySelection> getVisiblePoiAttribConfigLayers() {
		List<VectorOverlaySelection> lst = new ArrayList<VectorOverlaySelection>();
		synchronized (this) {
			for (VectorOverlaySelection inf : infos) {
				// Only enabled entries that have a complete input id.
				if (inf.getInputIdComplete() != null && inf.isEnabled()) {
					lst.add(inf);
				}
			}
		}
		return lst;
	}
	public VectorOverlaySelection[] getAllLayers() {
		synchronized (this) {
			// The array is a snapshot of the list, but its elements are the live selection
			// objects.
			return infos.toArray(new VectorOverlaySelection[infos.size()]);
		}
	}
	public boolean isLayerEnabled(String poiUniqueId, String inputIdComplete) {
		VectorOverlaySelection info = getInfo(poiUniqueId, inputIdComplete);
		// An unknown layer counts as disabled.
		return info != null && info.isEnabled();
	}
	public void setLayerEnabled(String poiUniqueId, String inputIdComplete, boolean enabled) {
		synchronized (this) {
			// This may add and persist a new entry before the flag is set. The persist below then
			// saves the flag and the moved position.
			VectorOverlaySelection info = getOrCreateInfo(poiUniqueId, inputIdComplete);
			info.setEnabled(enabled);
			// change order, just in case
			infos.remove(info);
			infos.add(info);
			persist();
		}
	}

	public String getStyleForLayer(String poiUniqueId, String inputIdComplete) {
		synchronized (this) {
			VectorOverlaySelection info = getInfo(poiUniqueId, inputIdComplete);
			if (info != null) return info.getStyleScript();
			return null;
		}
	}
	public void setStyleForLayer(String poiUniqueId, String inputIdComplete, String styleScript) {
		synchronized (this) {
			VectorOverlaySelection info = getOrCreateInfo(poiUniqueId, inputIdComplete);
			info.setStyleScript(styleScript);
			persist();
		}
	}

	/**
	 * Returns the entry's position, which is its drawing order, or -1 when none matches. With
	 * entries A, B, C, asking for B gives 1.
	 */
	public int getDrawingIndexForLayer(String poiUniqueId, String inputIdComplete) {
		List<VectorOverlaySelection> newLayers = new ArrayList<VectorOverlaySelection>();
		synchronized (this) {
			for(int i = 0; i < infos.size(); ++i) {
				if(infos.get(i).matches(poiUniqueId, inputIdComplete)) {
					return i;
				}
			}
		}
		return -1;
	}
	public void drawLast(String poiUniqueId, String inputIdComplete) {
		// putInfo removes this same object and appends it again. An existing layer therefore moves
		// to the end, a new one is created there, and either way the list is persisted.
		VectorOverlaySelection info = getOrCreateInfo(poiUniqueId, inputIdComplete);
		putInfo(info);
	}
}
