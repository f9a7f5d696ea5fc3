package net.fennetro.android.ui.shard.layer;

import android.view.View;
import android.view.ViewGroup;

public interface I_LayerEntry {

  // Real layer or data (e.g. Geofence) object
  void update(LayerModel<?> model);
  /**
   * Called before update, which fills the views created here.
   */
  View createViews(ViewGroup viewGroup);
}
