/*
 * Binds a geofence row: the title joins the fence's geometry name with its rule name, and the
 * subtitle names the geometry type and the rule type. The switch toggles the fence's visibility,
 * stores the fence through the database client and redraws the geometry.
 */
package net.fennetro.android.ui.shard.layer;

import net.fennetro.android.R;
import net.fennetro.android.db.DBManager2;
import net.fennetro.gis.Geofence;

public class LayerEntryGeofence extends LayerEntryGeneric {

  private LayerSelectionShard shard;

  public LayerEntryGeofence(final LayerSelectionShard shard) {
    super(shard.getContext());
    this.shard = shard;
  }

  /**
   * Maps known type names to localized labels; RECTANGLE and SQUARE share one label, and any other
   * value, null included, is returned unchanged.
   */
  public String geometryTypeToNaturalLanguage(String type) {
    if ("POLYGON".equals(type)) {
      return getContext().getString(R.string.gis_object_polygon);
    }
    if ("CIRCLE".equals(type)) {
      return getContext().getString(R.string.gis_object_circle);
    }
    if ("POINT".equals(type)) {
      return getContext().getString(R.string.gis_object_point);
    }
    if ("RECTANGLE".equals(type) || "SQUARE".equals(type)) {
      return getContext().getString(R.string.gis_object_rectangle);
    }
    if ("SEGMENT".equals(type)) {
      return getContext().getString(R.string.gis_object_segment);
    }

    return type;
  }

  @Override
  public void update(LayerModel<?> model) {
    final Geofence fence = (Geofence)model.getModelObject();
    final StringBuilder name = new StringBuilder();
    name.append(fence.getGeometryBase().getName());

    final String ruleName = fence.getRuleName();
    // An empty rule name adds nothing: "Home" with rule "Alarm" becomes "Home (Alarm)", and
    // without a rule it stays "Home".
    if (ruleName.length() > 0) {
       name.append(" (").append(ruleName).append(")");
    }

    getTitleView().setText(name.toString());
    getSubtitleView().setText(geometryTypeToNaturalLanguage(fence.getGeometryType()) + " -> " + fence.getRuleType());

    getSwitchView().setOnCheckedChangeListener(null);
    getSwitchView().setChecked(fence.getGeometryBase().isVisible());
    getSwitchView().setOnCheckedChangeListener( (buttonView, isChecked) -> {
        fence.getGeometryBase().setVisible(isChecked);
        DBManager2.getInstance(null).getDBClient().setGeofence(fence);
        shard.refreshGeometry();
    });
  }
}
