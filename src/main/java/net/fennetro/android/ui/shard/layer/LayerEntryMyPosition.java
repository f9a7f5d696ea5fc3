/*
 * Binds the follow-my-position row: its switch reads and writes the follow flag in shared
 * preferences and passes it to the location overlay when one exists.
 */
package net.fennetro.android.ui.shard.layer;

import android.view.View;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.PreferenceKeys;

public class LayerEntryMyPosition extends LayerEntryGeneric {

  private LayerSelectionShard shard;

  public LayerEntryMyPosition(final LayerSelectionShard shard) {
      super(shard.getContext());
      this.shard = shard;
  }

  @Override
  public void update(LayerModel<?> model) {
      getIconView().setImageResource(R.drawable.mypos_bordered);
      getTitleView().setText(R.string.lang_myposition_follow);
      getSubtitleView().setVisibility(View.GONE);

      getSwitchView()
          .setOnCheckedChangeListener( (buttonView, isChecked) -> {
            FennetroApplication.instance().sharedPreferences.edit()
                    .putBoolean("config_map_follow_myself", isChecked)
                    .apply();
            // The overlay may be null; in that case only the preference is written.
            if (shard.getMyLocationOverlay() != null) {
                shard.getMyLocationOverlay().setFollowMyself(isChecked);
            }
          } );

      // The initial state comes from the saved flag and falls back to the default in
      // PreferenceKeys when none is stored.
      getSwitchView()
          .setChecked(FennetroApplication.instance().sharedPreferences.getBoolean(
            "config_map_follow_myself", PreferenceKeys.BOOLEAN_MAP_FOLLOW_MYSELF_DEFAULT));
  }
}
