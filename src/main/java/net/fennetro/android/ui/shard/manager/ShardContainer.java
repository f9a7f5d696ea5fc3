/*
 * Wraps one Shard for a shard manager. Id queries and state saving and loading go straight to the
 * shard, and a visibility flag is kept for subclasses.
 */
package net.fennetro.android.ui.shard.manager;

import android.widget.TextView;

import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;

public class ShardContainer {

    protected final Shard shardView;
    protected boolean isVisible = false;

    /**
     * Package-private, so only code in this package creates containers.
     */
    ShardContainer(Shard sv) {
        this.shardView = sv;
    }

    public Shard getShardView() {
        return shardView;
    }

    public String getShardId() {
        return shardView.getShardId();
    }

    public void saveShardState(ShardCloseReason reason) {
        shardView.saveShardState(reason);
    }

    public void loadShardState(ShardOpenReason reason) {
        shardView.loadShardState(reason);
    }

    /**
     * Asks the shard's own manager for the title view. ShardContainerForWindow overrides this to
     * return its own header view.
     */
    public TextView getTitleTextView() {
        return shardView.getShardManager().getTitleTextView(shardView);
    }

    @Override
    public String toString() {
        return shardView.toString();
    }
}
