package net.fennetro.android.offlinetiles;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.gis.GisLayerInfo;

import org.osmdroid.util.BoundingBox;

/**
 * Layer picker for a new offline map dataset: lists the batch-downloadable layers that have no
 * download yet. Picking one queues the download of the visible map area and goes back to the
 * dataset list.
 */
public class MapDatasetLayerShard extends Shard {

    private final TilesetManagerMainShard mainShard;
    private final ListView layerList;

    public MapDatasetLayerShard(TilesetManagerMainShard mainShard, IShardManager shardManager, FennetroApplication application) {
        super(shardManager, application.getFennetroActivity());
        this.mainShard = mainShard;
        final MapUpdateManager mapUpdateManager = application.service(true).getMapUpdateManager();
        final List<GisLayerInfo> layers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String lang = Locale.getDefault().getLanguage();
        for (GisLayerInfo info : application.service(true).getGisLayerInfoManager().getGisLayerInfoArr()) {
            if (info.getBatchDownloadable() && !mapUpdateManager.hasDownloadFor(info.getLayerKey())) {
                layers.add(info);
                names.add(info.getLayerNamePlain(lang));
            }
        }
        layerList = new ListView(context);
        layerList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        layerList.setOnItemClickListener((parent, view, position, id) -> {
            BoundingBox box = application.getFennetroActivity().getMapView().getBoundingBox();
            MapDownloadEntry entry = new MapDownloadEntry();
            entry.setGisLayerInfo(layers.get(position));
            entry.setBbox(new double[] { box.getLonWest(), box.getLatSouth(), box.getLonEast(), box.getLatNorth() });
            mapUpdateManager.addNewDownload(entry);
            mainShard.changeToDatasetShard();
        });
    }

    @Override
    public View getView() {
        return layerList;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.settings_mapdataset_add);
    }

    @Override
    public String getShardId() {
        return "MapDatasetLayerShard";
    }

    @Override
    public Bitmap getIconBitmap() {
        return null;
    }

    @Override
    public int getIconResource() {
        return -1;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean hasCloseButton() {
        return true;
    }

    @Override
    public boolean hasIcon() {
        return false;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void onShardAdded() {
    }

    @Override
    public void onShardBackAction() {
        mainShard.changeToDatasetShard();
    }

    @Override
    public boolean onShardCloseAction(ShardCloseReason closeReason) {
        return true;
    }
}
