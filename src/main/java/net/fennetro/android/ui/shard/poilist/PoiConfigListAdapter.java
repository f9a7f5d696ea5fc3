/*
 * Holds the menu-visible PoiConfigs from the application's PoiConfigManager as PoiConfigListEntry
 * rows sorted by menu label. Each row view is built once per PoiConfig and kept in viewCache, so
 * getView ignores convertView and returns the same view whenever that config is shown. reload
 * rebuilds the list, drops the cache and notifies the ListView. Task counts arrive asynchronously
 * through each entry and are written into the row's subtitle when ready.
 */
package net.fennetro.android.ui.shard.poilist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.util.FileUtils;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiConfigListAdapter extends BaseAdapter {
	private static final Logger log = LoggerFactory.getLogger("PoiConfigListAdapter");
	private ArrayList<PoiConfigListEntry> poiConfigs;
	private final Context context;
	/**
	 * Keyed by PoiConfig; cleared only by reload.
	 */
	private Map<PoiConfig, View> viewCache = new HashMap<>();

	public PoiConfigListAdapter(Context context) {
		super();
		this.context = context;
		reload();
	}

	public void reload() {
		poiConfigs = new ArrayList<>();
		for (PoiConfig pc : FennetroApplication.instance().service(true).getPoiConfigManager().getPoiConfigs()) {
			if(!pc.isPoiVisibleInMenu(PoiConfigManagerDB.getInstance())) {
				log.debug("PoiConfig " + pc + " is hidden");
				continue;
			}
			poiConfigs.add(new PoiConfigListEntry(pc));
		}
		// String.compareTo is case-sensitive, so for example "Zoo" sorts before "apple" because
		// uppercase letters have lower code points.
		poiConfigs.sort((o1, o2) -> o1.getPoiConfig().getLabelMenue().compareTo(o2.getPoiConfig().getLabelMenue()));
		viewCache.clear();
		notifyDataSetChanged();
	}

	/**
	 * Rows are excluded from recycling (see getItemViewType), so ListView never reuses another row's view.
	 * Returns at least 1 when the list is empty.
	 */
	@Override
	public int getViewTypeCount() {
		int count = getCount();
		return count > 0 ? count : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getCount() {
		return poiConfigs.size();
	}

	@Override
	public Object getItem(int pos) {
		// Positions at or past the end yield null instead of throwing.
		if (pos < poiConfigs.size())
			return poiConfigs.get(pos);
		else
			return null;
	}

	public PoiConfigListEntry getEntry(String poiUniqueId) {
		return poiConfigs.stream().filter(e -> poiUniqueId.equals(e.getPoiConfig().getPoiUniqueId())).findAny().orElse(null);
	}

	private PoiConfigListEntry findEntryForPoiConfig(PoiConfig pc) {
		for (PoiConfigListEntry e : poiConfigs) {
			// Matches by object identity, not equality.
			if (pc == e.getPoiConfig())
				return e;
		}
		return null;
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so it changes when reload reorders rows.
		return pos;
	}

	@Override
	public String toString() {
		return "PoiConfigListAdapter,poiConfigCount=" + getCount();
	}

	public View getOrCreateView(PoiConfigListEntry e) {
		// A null entry gets an empty placeholder view that is not cached.
		if(e == null) return new View(context);

		PoiConfig pc = e.getPoiConfig();
		if(viewCache.containsKey(pc)) return viewCache.get(pc);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.shard_listitem_poiconfigs, null);
		// The view is cached before it is filled, so if filling throws, the partly built view is
		// still returned now and on later calls.
		viewCache.put(pc, v);

		// The tag carries the entry so click handlers can get it back from the row view.
		v.setTag(e);

		try {
			// set title
			TextView tv = (TextView) v.findViewById(R.id.shard_listitem_title);
			FennetroApplication.instance().getTranslator().translate(pc.getLanguage("de"), tv, pc.getLabelMenue(), false, false);

			// Set instance count
			TextView tvCount = (TextView) v.findViewById(R.id.shard_listitem_subtitle);
			tvCount.setText("");
			// The subtitle stays empty until the count is known; a cached count fills it
			// immediately.
			e.getNumInstances(c -> tvCount.setText(context.getString(R.string.dialog_poi_selection_task_count, c)));

			// set icon
			ImageView img = v.findViewById(R.id.shard_listitem_poi_icon);
			FileUtils.loadPoiIcon(context, pc, img);
			return v;
		} catch (Throwable t) {
			t.printStackTrace();
			log.error("Failed to build view for ListEntry");
			return v;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiConfigListEntry e = this.poiConfigs.get(position);
		return getOrCreateView(e);
	}
}
