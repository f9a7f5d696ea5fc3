/*
 * Holds the views of one RecyclerView row together with the entry object that built them, so the
 * entry that binds data into those views stays reachable.
 */
package net.fennetro.android.ui.shard.layer;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LayerEntryViewHolder extends RecyclerView.ViewHolder {

    private I_LayerEntry entry;

    public LayerEntryViewHolder(I_LayerEntry entry, ViewGroup parent) {
        // The entry creates the row views inside the parent before they are handed to the
        // RecyclerView holder.
        super(entry.createViews(parent));
        this.entry = entry;
    }

    public I_LayerEntry getEntry() {
        return entry;
    }
}
