/*
 * Binds a GIS tile layer, or one named variant of it, to a layer list row. Layer state comes from
 * the shard's layer manager under the layer key plus the variant, which is null for the layer
 * itself. Slider moves write opacity into that state and apply it through applyOptionsFromState.
 * Vector tile layers with more than one style definition also get style controls, backed by the
 * vector overlay manager. Switching a base layer also refreshes the row of the base layer that was
 * current before and, on switch-off, the "base_mapnik" row.
 */
package net.fennetro.android.ui.shard.layer;

import android.view.View;

import java.util.Locale;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.geometry.styling.AgdVectorStyleDefinition;
import net.fennetro.android.openstreetmap.GisLayerInfoState;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.gis.GisLayerInfoVariant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LayerEntryTile extends LayerEntryGeneric  {

    private final static Logger	log = LoggerFactory.getLogger("LayerEntryTile"); //$NON-NLS-1$

    private final LayerSelectionShard shard;

    public LayerEntryTile(LayerSelectionShard shard) {
        super(shard.getContext());
        this.shard = shard;
    }

    @Override
    public void update(LayerModel<?> model) {
        GisLayerInfo modelObject = (GisLayerInfo)model.getModelObject();

        // The default title is the plain layer name in the device language; a variant row replaces
        // it with the variant's name.
        String text = modelObject.getLayerNamePlain(Locale.getDefault().getLanguage());
        String layerVariant = null;

        // Only LayerModelTile carries a variant. For any other model the variant stays null and
        // the padding is left as it is.
        if (model instanceof LayerModelTile) {
            LayerModelTile tileModel = (LayerModelTile)model;
            if (tileModel.getLayerVariant() != null) {
                // Variant rows are indented by 20 dp, while the layer's own row has its padding
                // reset to zero.
                int px = ScreenDpi.dpToPixel(20);
                getLayout().setPadding(px, 0, 0, 0);

                layerVariant = tileModel.getLayerVariant();
                GisLayerInfoVariant variantInfo = modelObject.getLayerVariant(layerVariant);
                text = variantInfo.getName();
                variantInfo.getFilter();
            } else {
                getLayout().setPadding(0, 0, 0, 0);
            }
        }

        // The state may be null, and in that case the slider shows full opacity, 1.0.
        GisLayerInfoState layerOptions = shard.layerManager.getGisLayerInfoState(modelObject.getLayerKey(), layerVariant);

        // Transparency
        getTransparencySlider().clearOnChangeListeners();
        if (layerOptions != null) {
            getTransparencySlider().setValue(layerOptions.getOpacity());
        } else {
            getTransparencySlider().setValue(1.0f);
        }

        getTitleView().setText(text);
        getSubtitleView().setVisibility(View.GONE);
        if (modelObject.isBaseLayer()) {
            getIconView().setImageResource(R.drawable.layer_icon_map);
        } else {
            getIconView().setImageResource(R.drawable.am_layers);
        }

        // Both style controls are hidden first and made visible only in the vector tile case
        // below.
        getGisStyleTextView().setVisibility(View.GONE);
        getGisStyleButton().setVisibility(View.GONE);

        // customization of vectortile layers.
        if (GisLayerInfoManager.LAYER_TYPE_VECTORTILE.equals(modelObject.getLayerType())) {

            // More than one style definition is required, because with a single definition there
            // is nothing to choose between.
            if (AgdVectorStyleDefinition.getAvailableStyleDefinitionsVectorTile(modelObject.getLayerKey()).size() > 1) {

                getGisStyleTextView().setVisibility(View.VISIBLE);
                getGisStyleButton().setVisibility(View.VISIBLE);

                // The style is looked up with the layer key and a null second id, the same pair
                // passed to selectStyleScript below.
                String gisStyle = shard.activity.getVectorOverlayManager().getStyleForLayer(modelObject.getLayerKey(), null);
                if (gisStyle == null) {
                    gisStyle = getContext().getResources().getString(R.string.gis_stylescript_standard);
                }
                getGisStyleTextView().setText(gisStyle);

                getGisStyleButton().setOnClickListener((v) -> {
                    try {
                        shard.selectStyleScript(modelObject.getLayerKey(), null, false);
                    } catch (Throwable e) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(this, "styleScript", e);  //$NON-NLS-1$
                    }
                });
            }
        }

        // layerVariant is reassigned above, so the lambdas need this effectively final copy.
        final String layerVariant2 = layerVariant;

        // Unlike the POI rows, a missing state is not created here: a slider move on a layer
        // without state is ignored.
        getTransparencySlider().addOnChangeListener((slider, value, fromUser) -> {
                GisLayerInfoState state = shard.layerManager.getGisLayerInfoState(modelObject.getLayerKey(), layerVariant2);
                if (state == null) return;
                state.setOpacity(value);
                shard.layerManager.applyOptionsFromState(modelObject.getLayerKey(), layerVariant2);
            });

        // The listener is detached before setChecked, so binding the stored enabled state does not
        // enable or disable the layer again.
        getSwitchView().setOnCheckedChangeListener(null);
        boolean checked = shard.layerManager.isLayerEnabled(modelObject.getLayerKey(), layerVariant);
        getSwitchView().setChecked(checked);

        // The slider is never shown for a base layer. For example, an enabled base layer keeps it
        // hidden, while an enabled overlay layer shows it.
        setTransparencySliderVisible( ! modelObject.isBaseLayer() && checked);
        getSwitchView().setOnCheckedChangeListener((compoundButton, b) -> {
            try {
                // The current base layer is read before enabling or disabling, so its row can be
                // refreshed afterwards.
                GisLayerInfo oldBaseLayer = null;
                if (modelObject.isBaseLayer()) {
                    oldBaseLayer = shard.layerManager.getCurrentBaseLayerInfo();
                }

                if (b) {
                    shard.layerManager.enableLayer(modelObject.getLayerKey(), layerVariant2);
                } else {
                    shard.layerManager.disableLayer(modelObject.getLayerKey(), layerVariant2);
                }

                setTransparencySliderVisible(! modelObject.isBaseLayer() && b);

                if (modelObject.isBaseLayer() && oldBaseLayer != null) {
                    shard.refreshUi(oldBaseLayer);
                }

                // Base layer switched off: refresh the entry of the default OSM base layer.
                if (! b && modelObject.isBaseLayer()) {
                    // After a base layer is switched off, the row of the "base_mapnik" layer is
                    // refreshed.
                    GisLayerInfo osm = shard.layerManager.getGisLayerInfo("base_mapnik");
                    shard.refreshUi(osm);

                }
            } catch (Throwable e) {
                // Any failure during the switch is only logged; the switch keeps the position the
                // user set.
                e.printStackTrace();
                log.error("Internal error during layer switch: "+e.toString()); //$NON-NLS-1$
            }
        });
    }
}
