package net.fennetro.android.ui.shard.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.poilist.PoiConfigSelectionShard;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class for a shard manager.</p>
 */
public abstract class IShardManager {

    /**
     * Shared by all managers, so log lines carry no instance tag.
     */
    private static final Logger log = LoggerFactory.getLogger("IShardManager");
    
    /**
     * The events a shard reports through notifySM.
     */
    public enum ShardEvent {
        SHARD_HEADER_CHANGED,
        SHARD_LAYOUT_CHANGED
    }
    
    /** Enum type for shard manager. */
    public enum ShardManagerType {
        FULLSCREEN,
        WINDOWED
    }
    
    /**
     * Listeners are held through WeakReferences, so registering one does not keep it alive.
     * Cleared references are pruned on remove and on trigger. Every access locks this list.
     */
    private ArrayList<WeakReference<OnShardFocusChangeListener>> focusChangeListeners = new ArrayList<>();

    /**
     * <p>A listener interface for detecting shard focus change.</p>     
     */
    public interface OnShardFocusChangeListener {
        
        /**
         * Invoked when the focus changes.
         * @param oldShard Old shard. Can be null.
         * @param newShard New shard. Can be null.
         */
        void onShardFocusChanged(Shard oldShard, Shard newShard);
    }
    
    /**
     * Finds shard by id.
     * @param shardId id of the shard.
     * @return found shard else null
     */
    public Shard findShard(String shardId) {
        // Returns null when no container has that id.
        ShardContainer shardContainer = findShardContainer(shardId);
        if (shardContainer != null) {
            return shardContainer.getShardView();
        } else {
            return null;
        }
    }
    
    /**
     * @return A stream of all shards matching the predicate.
     */
    public Stream<Shard> findShards(Predicate<Shard> filter) {
        // The container array is fetched when this is called. The stream filters and maps over
        // that array and does not see later changes.
        return Arrays.stream(getShardContainerArr())
                .filter(sc -> filter.test(sc.shardView))
                .map(sc -> sc.shardView);
    }
    
    /** Adds a shard focus change listener to this manager. The listener is held weakly. */
    public void addOnShardFocusChangeListener(OnShardFocusChangeListener listener) {
        synchronized (focusChangeListeners) {
            focusChangeListeners.add(new WeakReference<>(listener));
        }
    }
    
    /** Removes a shard focus change listener from this manager, along with any already collected listeners. */
    public void removeOnShardFocusChangeListener(@SuppressWarnings("SameParameterValue") OnShardFocusChangeListener listener) {
        synchronized (focusChangeListeners) {
            // Matches are collected first and removed after the loop, because removing during the
            // for-each would throw ConcurrentModificationException. Matching is by identity, and
            // cleared references are dropped as well.
            ArrayList<WeakReference<OnShardFocusChangeListener>> l = new ArrayList<>();
            for (WeakReference<OnShardFocusChangeListener> ref : focusChangeListeners) {
                if (ref.get() == null || ref.get() == listener) {
                    l.add(ref);
                }
            }
            focusChangeListeners.removeAll(l);
        }
    }
    
    /**
     * Notifies all focus change listeners added to this manager about shard focus changes.
     * @param newShard The new focused shard or null.
     * @param oldShard The previously focused shard or null.
     */
    public void triggerOnShardFocusChange(Shard oldShard, Shard newShard) {
        synchronized (focusChangeListeners) {
            // Listeners are called while the list lock is held. Cleared references found on the
            // way are removed after the loop.
            ArrayList<WeakReference<OnShardFocusChangeListener>> l = new ArrayList<>();
            for (WeakReference<OnShardFocusChangeListener> ref : focusChangeListeners) {
                OnShardFocusChangeListener listener = ref.get();
                if (listener == null) {
                    l.add(ref);
                } else {
                    listener.onShardFocusChanged(oldShard, newShard);
                }
            }
            focusChangeListeners.removeAll(l);
            // Listeners are notified before the shards themselves. The old shard then loses focus
            // before the new one gains it.
            if (oldShard != null) {
                oldShard.onShardFocus(false);
            }
            if (newShard != null) {
                newShard.onShardFocus(true);
            }
        }
    }
    
    /**
     * Finds a shard of type PoiConfigSelectionShard
     * @param poi poi data for which shard is to search.
     * @return found shard else null.
     */
    public PoiConfigSelectionShard findPoiConfigSelectionShard(GpsData poi) { 
        // A null poi or an empty poi id returns null without searching.
        if (poi == null) {
            return null;
        }
        String poiUniqueId = poi.getPoiUniqueId();
        if (poiUniqueId == null || poiUniqueId.length() == 0) {
            return null;
        }
        
        // Returns the first container, in array order, whose shard is a PoiConfigSelectionShard.
        for (ShardContainer shardContainer : getShardContainerArr()) {
            Shard shardView = shardContainer.getShardView();
            if (shardView != null && shardView instanceof PoiConfigSelectionShard) {
                return (PoiConfigSelectionShard)shardView;
            }
        }
        return null;
    }

    /**
     * Saves current shard state.
     * @param reason see {@link ShardCloseReason}
     */
    public void saveShardState(ShardCloseReason reason) {
        // Saves each container in array order and logs it before delegating.
        for (ShardContainer shardContainer : getShardContainerArr()) {
            log.debug("saveShardState {} {} ...", reason, shardContainer);
            shardContainer.saveShardState(reason);
        }
    }
    
    /**
     * Loads the state of all shards.
     * @param reason see {@link ShardOpenReason}
     */
    public void loadShardState(ShardOpenReason reason) {
        // Loads each container in array order and logs it before delegating.
        for (ShardContainer shardContainer : getShardContainerArr()) {
            log.debug("loadShardState {} {} ...", reason, shardContainer);
            shardContainer.loadShardState(reason);
        }
    }


    /**
     * <p>Finds a shard container matching a particular shard id.</p>
     * @param shardId The id to be matched
     * @return The matched container or null, if not found.
     */
    public abstract ShardContainer findShardContainer(String shardId);
    
    /**
     * <p>Finds a shard container matching a particular shard.</p>
     * @param shard The shard to be matched
     * @return The matched container or null, if not found.
     */
    public abstract ShardContainer findShardContainer(Shard shard);

    
    
    /**
     * <p>Gets an array of all shards currently part of this manager.</p>
     * @return The shard array.
     */
    public abstract Shard[] getShardArr();

    /**
     * @return array with all shard containers of this manager
     */
    public abstract ShardContainer[] getShardContainerArr();
    
    /**
     * @return shard which have current focus, else null
     */
    public abstract Shard getFocusedShard();
    
    /**
     * Opens a new shard. 
     * @param shard The shard to be opened.
     */
    public abstract void openShard(Shard shard);
    
    /**
     * Called when a shard is to be closed. 
     * @param sv The shard to be closed.
     * @param reason The reason why the shard should be closed.
     */
    public abstract void closeShard(Shard sv, ShardCloseReason reason);
    
    /**
     * Clears all content of a shard including child shards and removes it from the shard manager.
     * @param sv The shard to remove.
     * @param reason The reason why close happens.
     */
    public abstract void destroyShard(Shard sv, ShardCloseReason reason);
    
    /**
     * Adds a shard to container.
     * @param sv Shard to add.
     * @param addBelow Add shard below or not.
     */
    public abstract void addShard(Shard sv, boolean addBelow);
    
    /**
     * Notifies the shard manager about some shard event
     * @see ShardEvent
     * @param sv Shard the event concerns.
     * @param event Event to be notified.
     */
    public abstract void notifySM(Shard sv, ShardEvent event);
    
    /**
     * Returns a handler to manipulate the title of the shard view.
     * @param sv Shard whose title is to be manipulated.
     * @return TextView which holds the title of the shard.
     */
    public abstract TextView getTitleTextView(Shard sv);
    

    /** shard manager type
     * @see ShardManagerType
     */
    public abstract ShardManagerType getManagerType();
    
    
    public abstract boolean onBackPressed();
    
    /**
     *  Called when system configuration is changed. (e.g. orientation change, form factor change).
     *  @param newConfig The new configuration taking effect.
     */
    public abstract void onConfigurationChanged(Configuration newConfig);
    
    public abstract int getCurrentDeviceOrientation();

    /**
     * <p>Called when the global layout has changed.</p>
     */
    public abstract void onGlobalLayout();

    /**
     * <p>Called when the window attributes have changed.</p>
     * @param newParams The new window layout parameters that have been applied.
     */
    public abstract void onWindowAttributesChanged(WindowManager.LayoutParams newParams);
    
    public abstract void hideShards(int visibility);
    
    public abstract void unhideShards();
    
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
