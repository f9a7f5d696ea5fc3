/*
 * A settings entry that opens the tileset manager as a separate shard instead of showing its own
 * content. getView and getTitle return null and the back and close hooks do nothing, so all the
 * work happens in onVisible.
 */
package net.fennetro.android.ui.shard.settings;

import android.content.Context;
import android.view.View;

import net.fennetro.android.offlinetiles.TilesetManagerMainShard;
import net.fennetro.android.ui.shard.manager.IShardManager;

class MapManagerPage implements ISettingsPage {
    private final SettingsShard settingsShard;
    private IShardManager shardManager;
    private Context context;
    private TilesetManagerMainShard tilesetManager;

    public MapManagerPage(SettingsShard settingsShard, IShardManager shardManager, Context context) {
        this.settingsShard = settingsShard;
        this.shardManager = shardManager;
        this.context = context;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public void onVisible() {
        // A new tileset manager shard is created and added on every visit. The shard manager then
        // unhides its shards and opens it.
        tilesetManager = new TilesetManagerMainShard(shardManager, settingsShard.app);
        shardManager.addShard(tilesetManager, true);
        shardManager.unhideShards();
        shardManager.openShard(tilesetManager);
    }

    @Override
    public void onShardBackAction() {

    }

    @Override
    public boolean onShardCloseAction() {
        return false;
    }
}
