/*
 * Builds a closable panel without an icon that shows an outlined add button above a list of map
 * datasets backed by MapDatasetListAdapter. The add button hands control to the main shard, which
 * switches to a MapDatasetLayerShard. The added and back callbacks do nothing, and closing is
 * accepted for any reason.
 */
package net.fennetro.android.offlinetiles;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDatasetShard extends Shard {

    @SuppressWarnings("FieldCanBeLocal")
    private final Logger log = LoggerFactory.getLogger("MapDatasetShard");

    private LinearLayout contentLayout;

    private TilesetManagerMainShard mainShard;
    private ListView tilesetList;
    private Button addButton;

    public MapDatasetShard(FennetroApplication application, TilesetManagerMainShard mainShard) {

        // The base shard gets the activity's shard manager and the activity itself.
        super(application.getFennetroActivity().getShardManager(), application.getFennetroActivity());

        this.mainShard = mainShard;

        tilesetList = new ListView(application.getFennetroActivity());

        // The adapter fills itself from the map update manager as soon as it is built, so the list
        // has rows before the shard is shown.
        MapDatasetListAdapter mapDatasetListAdapter = new MapDatasetListAdapter(application.getFennetroActivity());
        tilesetList.setAdapter(mapDatasetListAdapter);

        addButton = new MaterialButton(application.getFennetroActivity(), null, R.attr.materialButtonOutlinedStyle);
        addButton.setText(R.string.settings_mapdataset_add);
        addButton.setOnClickListener(view -> {
            // Adding a dataset is delegated to the main shard, and the new layer shard receives
            // the same main shard, shard manager and application.
            mainShard.changeShard(new MapDatasetLayerShard(mainShard, getShardManager(), application), 1);
        });

        contentLayout = new LinearLayout(application.getFennetroActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The button is added first so it sits above the list in the vertical layout.
        contentLayout.addView(addButton);
        contentLayout.addView(tilesetList);
    }

    @Override
    public View getView() {
        return contentLayout;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.settings_mapdataset_shard_title);
    }

    @Override
    public String getShardId() {
        // Fixed id string, the same for every instance of this shard.
        return "MapDatasetShard";
    }

    @Override
    public Bitmap getIconBitmap() {
        return null;
    }

    @Override
    public int getIconResource() {
        // No icon is supplied: the bitmap is null, the resource is -1 and hasIcon returns false.
        return -1;
    }

    @Override
    public boolean hasBackButton() {
        return false;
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

    }

    @Override
    public boolean onShardCloseAction(ShardCloseReason closeReason) {
        // Closing is allowed for every close reason, and no cleanup runs here.
        return true;
    }
}
