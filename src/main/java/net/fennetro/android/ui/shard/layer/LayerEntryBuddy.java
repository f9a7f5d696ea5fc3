/*
 * Binds a buddy row in the layer list: it shows the buddy's alias, login name and icon, the switch
 * toggles whether the buddy appears on the map, and tapping the row opens a buddy dialog. Toggling
 * writes the flag to shared preferences through the buddy manager and then asks the shard to
 * refresh its buddy layer.
 */
package net.fennetro.android.ui.shard.layer;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.util.BuddyDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerEntryBuddy extends LayerEntryGeneric {
    private final static Logger log = LoggerFactory.getLogger("LayerEntryBuddy");

    private LayerSelectionShard shard;

    public LayerEntryBuddy(final LayerSelectionShard shard) {
        super(shard.getContext());
        this.shard = shard;
    }
    
    @Override
    public void update(LayerModel<?> model) {
        final Buddy buddy = (Buddy)model.getModelObject();
        getTitleView().setText(buddy.getAlias());
        getSubtitleView().setText(buddy.getLoginName());
        
        final Drawable d = getContext().getResources().getDrawable(FennetroApplication.instance().knownIcons.get(buddy.getIconId()));
        getIconView().setImageDrawable(d);
        
        // The listener is cleared before the stored state is applied, so setting the switch here
        // does not run a listener and write preferences for this buddy.
        getSwitchView().setOnCheckedChangeListener(null);
        getSwitchView().setChecked(buddy.isShownOnMap());
        getSwitchView().setOnCheckedChangeListener( (buttonView, isChecked) -> {
            final BuddyManager bm = FennetroApplication.instance().service(true).getBuddyManager();
            buddy.setShownOnMap(isChecked);
            bm.writeSharedPreferencesFromBuddy(buddy);
            shard.refreshBuddyLayer();
        });
      
        super.getLayout().setOnClickListener(view -> {
          try {
            @SuppressWarnings("unused")
            final BuddyDialog bd = new BuddyDialog(getContext(), FennetroApplication.instance(), buddy.getLoginName(), true);
          } catch(final Throwable t) {
            log.error("Failed to create buddy dialog");
          }
        });
        
        // Online buddies are shown in green and offline ones in red, on both text lines.
        if(buddy.isOnline()) {
          getTitleView().setTextColor(Color.GREEN);
          getSubtitleView().setTextColor(Color.GREEN);
        } else {
          getTitleView().setTextColor(Color.RED);
          getSubtitleView().setTextColor(Color.RED);
        }
    }
}
