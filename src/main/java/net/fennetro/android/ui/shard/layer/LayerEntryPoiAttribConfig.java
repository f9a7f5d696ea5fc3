/*
 * Binds one POI attribute configuration to a layer list row. The row gets an indented title, a
 * vector overlay icon, an additional-layers button, a GIS style label and button, an enable switch
 * and a transparency slider. Every overlay call uses the pair of POI config id and complete
 * attribute config id as its key. The switch and slider listeners write to the vector overlay
 * manager of the shard's activity and then ask the shard to redraw the vector overlay layer.
 * Chosen additional map layers are kept in shared preferences as a set of JSON strings.
 */
package net.fennetro.android.ui.shard.layer;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.geometry.styling.SpatialiteStyleManager;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.ui.dialog.AdditionalMapLayerCfgDialog;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiAttribConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerEntryPoiAttribConfig extends LayerEntryGeneric  {

    private final static Logger	log = LoggerFactory.getLogger("LayerEntryPoiAttribConfig"); //$NON-NLS-1$

    private LayerSelectionShard shard;

    public LayerEntryPoiAttribConfig(LayerSelectionShard shard) {
        super(shard.getContext());
        this.shard = shard;
    }

    @Override
    public void update(LayerModel<?> model) {
        PoiAttribConfig modelObject = (PoiAttribConfig)model.getModelObject();

        // 20 dp is converted to pixels for the current screen and used as the left padding, so
        // this row is indented relative to rows with zero padding.
        int paddingLeft = ScreenDpi.dpToPixel(20);
        getLayout().setPadding(paddingLeft, 0, 0, 0);

        // The label is passed through TextSize.fromHtml, so markup in it is rendered rather than
        // shown literally.
        getTitleView().setText( TextSize.fromHtml(modelObject.getLabel()) );
        getIconView().setImageResource(R.drawable.icon_vectoroverlay);
        // These two ids, captured as finals for the listeners below, are the key for every overlay
        // manager call this row makes.
        final String poiConfigId = modelObject.getPoiConfig().getPoiUniqueId();
        final String poiAttribConfigId = modelObject.getIdComplete();

        // Additional map layers selection
        getAdditionalLayersButton().setVisibility(View.VISIBLE);

        getAdditionalLayersButton().setOnClickListener((v) -> {
            try {
                AdditionalMapLayerCfgDialog additionalLayersCfgDlg = new AdditionalMapLayerCfgDialog(getContext());
                additionalLayersCfgDlg.setIsMultiSelect(true);
                // The preference key is the fixed prefix plus the complete attribute config id, so
                // each attribute config has its own stored set. The default is null, so with
                // nothing stored the dialog keeps its own initial selection.
                Set<String> selectedAddLayerCfgs = FennetroApplication.instance().sharedPreferences.getStringSet("config_map_addtional_layers_" + modelObject.getIdComplete(), null);
                if (selectedAddLayerCfgs != null) {
                    additionalLayersCfgDlg.setAdditionalMapLayersCfgsSelected(selectedAddLayerCfgs);
                }
                // On confirmation each selected config is serialised with toJson and the resulting
                // set replaces the stored one. An empty selection stores an empty set, and apply
                // writes asynchronously.
                additionalLayersCfgDlg.setOnAdditionalMapLayersCfgsSelectedListener((selectedSet) -> {

                    Set<String> set = new HashSet<>();
                    for(AdditionalMapLayersCfg cfg : selectedSet) {
                        set.add( cfg.toJson());
                    }
                    FennetroApplication.instance().sharedPreferences.edit().putStringSet("config_map_addtional_layers_" + modelObject.getIdComplete(), set).apply();
                });
                additionalLayersCfgDlg.show();
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this,"additionalLayers", e);  //$NON-NLS-1$
            }
        });

        // retrieve gis style from layer config.
        String gisStyle = shard.activity.getVectorOverlayManager().getStyleForLayer(poiConfigId, poiAttribConfigId);
        // A null style means no style is recorded for this key, so the standard stylescript label
        // is shown instead.
        if (gisStyle == null) {
            gisStyle = getContext().getResources().getString(R.string.gis_stylescript_standard);
        }
        getGisStyleTextView().setText(gisStyle);
        getGisStyleTextView().setVisibility(View.VISIBLE);

        getSubtitleView().setVisibility(View.GONE);

        // The listener is detached before setChecked, so binding the stored state does not call
        // setLayerEnabled or trigger a refresh.
        getSwitchView().setOnCheckedChangeListener(null);
        getSwitchView().setChecked( shard.activity.getVectorOverlayManager().isLayerEnabled(poiConfigId, poiAttribConfigId) );
        // A user toggle first shows or hides the slider, then stores the enabled flag, and only
        // then redraws, so the redraw sees the new flag.
        getSwitchView().setOnCheckedChangeListener( (compoundButton, b) -> {

            setTransparencySliderVisible(b);

            shard.activity.getVectorOverlayManager().setLayerEnabled(poiConfigId, poiAttribConfigId, b);

            shard.refreshVectorOverlayLayer();
        });

        // Transparency
        getTransparencySlider().clearOnChangeListeners();
        // The slider is visible only while the switch is on. Its old listeners are cleared just
        // before this so that setValue below does not write opacity.
        this.setTransparencySliderVisible(getSwitchView().isChecked());
        VectorOverlaySelection info = shard.activity.getVectorOverlayManager().getInfo(poiConfigId, poiAttribConfigId);
        if (info != null) {
            getTransparencySlider().setValue(info.getOpacity());
        } else {
            // Without a stored selection record the slider starts at full opacity, 1.0.
            getTransparencySlider().setValue(1.0f);
        }
        getTransparencySlider().addOnChangeListener((slider, value, fromUser) -> {

            // getOrCreateInfo is used, so moving the slider on a layer with no record creates one
            // before the opacity is stored.
            VectorOverlaySelection info2 = shard.activity.getVectorOverlayManager().getOrCreateInfo(poiConfigId, poiAttribConfigId);
            info2.setOpacity(value);

            shard.refreshVectorOverlayLayer();
        });

        // The style button is shown only when at least one stylescript is available for this
        // attribute config. Its click listener is attached either way.
        if (SpatialiteStyleManager.instance().getAvailableStylescripts(modelObject).size() > 0) {
            getGisStyleButton().setVisibility(View.VISIBLE);
        } else {
            getGisStyleButton().setVisibility(View.GONE);
        }
        getGisStyleButton().setOnClickListener( (v) -> {
            try {
                shard.selectStyleScript(poiConfigId, poiAttribConfigId, true);
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this,"styleScript", e);  //$NON-NLS-1$
            }
        });

    }

}
