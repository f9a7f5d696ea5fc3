/*
 * Base type for one scope of voice commands: it holds an optional shard view and lets each
 * subclass register the voice tokens that are valid in that scope.
 */
package net.fennetro.android.voice;

import net.fennetro.android.ui.shard.Shard;

public abstract class VoiceCommandContext
{
    private Shard shardView;

    public void setShardView(Shard shardView)
    {
        this.shardView = shardView;
    }

    public Shard getShardView()
    {
        return shardView;
    }

    public abstract void prepareTokenizer(VoiceTokenizer tkz);
}
