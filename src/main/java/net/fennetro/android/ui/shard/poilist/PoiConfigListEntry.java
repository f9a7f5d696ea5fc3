/*
 * Wraps one PoiConfig and supplies its task count. A cached count is handed over at once;
 * otherwise a new thread queries the database, caches the result and passes it to the consumer on
 * the main looper. Each call made before the first query finishes starts its own thread.
 */
package net.fennetro.android.ui.shard.poilist;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import net.fennetro.android.db.DBManager2;
import net.fennetro.genui.PoiConfig;

public class PoiConfigListEntry {
	private final PoiConfig poiConfig;
	private Integer numInstancesCached;

	public PoiConfigListEntry(PoiConfig poiConfig) {
		this.poiConfig = poiConfig;
	}

	public PoiConfig getPoiConfig() {
		return poiConfig;
	}

	public Integer getNumInstancesCached() {
		return numInstancesCached;
	}

	public void getNumInstances(Consumer<Integer> consumer) {
		Integer c = numInstancesCached;
		if (c != null) {
			consumer.accept(c);
			return;
		}
		new Thread(() -> {
			this.numInstancesCached = DBManager2.getInstance().getDbGpsData().getPoiTaskCount(poiConfig.getPoiUniqueId());
			new Handler(Looper.getMainLooper()).post(() -> consumer.accept(numInstancesCached));
		}).start();
	}
}
