/*
 * Opens a geocoding search panel for the map by adding a new GeocodingShard to the activity's
 * shard manager and opening it at once.
 */
package net.fennetro.android.openstreetmap.maptools;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.ui.shard.geocoding.GeocodingShard;
import net.fennetro.android.ui.shard.manager.IShardManager;

public class MapToolSearch extends MenuEntry {

    private FennetroMapView mapView;

    public MapToolSearch(FennetroMapView mapView){
        super(mapView.getContext(), "maptool_search", R.string.map_tool_search, R.drawable.ic_baseline_search_24);
        this.mapView = mapView;
    }

    @Override
    public void onClick() {
        // Any failure while building or opening the panel goes to the crash reporter on the main
        // thread instead of ending the click handler with an exception.
        try {
            IShardManager shardManager = FennetroApplication.instance().getFennetroActivity()
                    .getShardManager();
            GeocodingShard shard = new GeocodingShard(shardManager, FennetroApplication.instance().getFennetroActivity(), mapView);
            shardManager.addShard(shard, true);
            shardManager.openShard(shard);
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "MapToolSearch", e);
        }
    }

    /**
     * Returning true makes the tools menu leave this entry out while no network is available.
     */
    @Override
    public boolean requiresInternetConnection() {
        return true;
    }
}
