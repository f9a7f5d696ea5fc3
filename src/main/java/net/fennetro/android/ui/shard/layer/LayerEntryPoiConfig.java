/*
 * Binds one POI configuration to a layer list row. The row shows the menu label, a subtitle with
 * the number of task rows stored for it, its POI icon, an enable switch, a transparency slider and
 * optional style controls. Overlay state lives in the vector overlay manager of the shard's
 * activity under the POI unique id with a null attribute config id. Each switch or slider change
 * is written there and followed by a redraw of the vector overlay layer through the shard.
 */
package net.fennetro.android.ui.shard.layer;

import android.view.View;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.geometry.styling.SpatialiteStyleManager;
import net.fennetro.android.util.FileUtils;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerEntryPoiConfig extends LayerEntryGeneric  {

    private final static Logger	log = LoggerFactory.getLogger("LayerEntryPoiConfig"); //$NON-NLS-1$

    private LayerSelectionShard shard;

    public LayerEntryPoiConfig(LayerSelectionShard shard) {
        super(shard.getContext());
        this.shard = shard;
    }

    @Override
    public void update(LayerModel<?> model) {
        PoiConfig modelObject = (PoiConfig)model.getModelObject();

        getTitleView().setText(modelObject.getLabelMenue());

        // Number of task objects in the database.
        try {
            // If the count query fails, the error is logged and the subtitle keeps whatever text
            // it already had; the rest of the row is still bound.
            int count = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiTaskCount(modelObject.getPoiUniqueId());
            getSubtitleView().setText( getContext().getString(R.string.dialog_poi_selection_task_count,  count) );
        } catch (Throwable e) {
            e.printStackTrace();
            log.error("Cannot get number of task rows in Database for PoiConfig "+modelObject.getPoiUniqueId()+" ("+e.getMessage()+")");
        }

        // A null attribute config id is passed to every overlay call, so this row's key is the POI
        // unique id alone.
        final String poiAttribConfigId = null;
        VectorOverlaySelection info = shard.activity.getVectorOverlayManager().getInfo(modelObject.getPoiUniqueId(), poiAttribConfigId);

        getSwitchView().setOnCheckedChangeListener(null);
        // The switch is on only when a record exists and is flagged enabled. A missing record
        // shows it off.
        getSwitchView().setChecked(info != null && info.isEnabled());

        // Transparency
        getTransparencySlider().clearOnChangeListeners();
        // Listeners were cleared just before, so the setValue calls that follow only display the
        // stored opacity, with 1.0 as the default when there is no record.
        this.setTransparencySliderVisible(getSwitchView().isChecked());
        if (info != null) {
            getTransparencySlider().setValue(info.getOpacity());
        } else {
            getTransparencySlider().setValue(1.0f);
        }
        getTransparencySlider().addOnChangeListener((slider, value, fromUser) -> {

            // getOrCreateInfo creates a record on the first slider move, so opacity can be stored
            // before the layer was ever enabled.
            VectorOverlaySelection info2 = shard.activity.getVectorOverlayManager().getOrCreateInfo(modelObject.getPoiUniqueId(), poiAttribConfigId);
            info2.setOpacity(value);

            shard.refreshVectorOverlayLayer();
        });

        FileUtils.loadPoiIcon(getContext(), modelObject, getIconView());

        // This listener is attached only after setChecked above, so binding never fires it. A
        // toggle stores the flag, adjusts the slider and then redraws.
        getSwitchView().setOnCheckedChangeListener( (compoundButton, b) -> {
            shard.activity.getVectorOverlayManager().setLayerEnabled(modelObject.getPoiUniqueId(), poiAttribConfigId, b);

            setTransparencySliderVisible(b);

            shard.refreshVectorOverlayLayer();

        });

        // The style label and button are shown together only when this POI config has at least one
        // stylescript; otherwise both are hidden.
        if (SpatialiteStyleManager.instance().getAvailableStylescripts(modelObject).size() > 0) {
            getGisStyleTextView().setVisibility(View.VISIBLE);
            getGisStyleButton().setVisibility(View.VISIBLE);

            String gisStyle = shard.activity.getVectorOverlayManager().getStyleForLayer(modelObject.getPoiUniqueId(), poiAttribConfigId);
            if (gisStyle == null) {
                gisStyle = getContext().getResources().getString(R.string.gis_stylescript_standard);
            }
            getGisStyleTextView().setText(gisStyle);

            getGisStyleButton().setOnClickListener((v) -> {
                try {
                    shard.selectStyleScript(modelObject.getPoiUniqueId(), poiAttribConfigId, true);
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "styleScript", e);  //$NON-NLS-1$
                }
            });

        } else {
            // No *ad hoc* styles available ---> don't show buttons.
            getGisStyleTextView().setVisibility(View.GONE);
            getGisStyleButton().setVisibility(View.GONE);
        }
    }
}
