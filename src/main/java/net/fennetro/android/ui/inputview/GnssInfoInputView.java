/*
 * Shows and edits one GNSS position attribute as a row in a POI form. The current GnssInfo is held
 * in one field. The constructor's default, the quick-measure button, the map balloon and the clear
 * button all set it through setValueToUi, which updates the value holder and the label. Each of
 * the three button paths then fires the onAttribEdit script event. Opening the balloon hides
 * fullscreen or windowed shards and pauses follow-my-location until the balloon closes, and
 * destroyInput cancels a balloon still open. setEditable decides whether the buttons show and
 * whether a later balloon may change the position.
 */
package net.fennetro.android.ui.inputview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.I_PoiLocationCallback;
import net.fennetro.android.ui.shard.poi.PoiLocationBalloon;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.Helper;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;

public class GnssInfoInputView extends InputViewBase {

    protected final LinearLayout linearLayout;    
    protected final LinearLayout innerLayout;

    protected final TextView title;
    protected final TextView label;
    
    protected final ImageButton locationMoveButton;
    protected final ImageButton quickMeasureBtn;
    protected final ImageButton clearBtn;

    /**
     * Current value, or null when cleared or when a non-GnssInfo value was set; getValueFromUi
     * returns it as is and refreshLabel renders it.
     */
    protected GnssInfo gnssInfo; 
    /**
     * Kept only so destroyInput can cancel a balloon that is still open.
     */
    protected PoiLocationBalloon poiLocationBalloon;
    /**
     * Copied from setEditable and read when a balloon is created, so a change of editability does
     * not reach a balloon already open.
     */
    protected boolean mutable;

    protected GnssInfoInputView(PoiShard poiShard, ValueHolder valueHolder,
            InputViewBase newInstanceFrom, boolean toRegister, JsWrapperAndroid jsWrapper) {
        super(poiShard, valueHolder, newInstanceFrom, toRegister, jsWrapper);
        
        final LayoutInflater inflater = (LayoutInflater) FennetroApplication.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root the layout is attached to this view, and inflate returns the root, so
        // the lookups below search the inflated children.
        linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_gnss_info, this);
        
        innerLayout = (LinearLayout) linearLayout.findViewById(R.id.poirow_gnss_inner_layout);
        
        title = (TextView) linearLayout.findViewById(R.id.poirow_title);
        label = (TextView) linearLayout.findViewById(R.id.poirow_gnss_value);
        locationMoveButton = (ImageButton) linearLayout.findViewById(R.id.poirow_gnss_measure);
        quickMeasureBtn = (ImageButton) linearLayout.findViewById(R.id.poirow_gnss_measure_quick);
        clearBtn = (ImageButton) linearLayout.findViewById(R.id.poirow_gnss_clear);
        
        quickMeasureBtn.setOnClickListener(v -> {
            // Takes the last known device location, converts it and keeps its main GNSS info,
            // replacing the current value without opening the map.
            setValueToUi(Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation()).getGnssInfoMain());
            evalJavaScript(JsEventType.onAttribEdit, null);
        });
        
        locationMoveButton.setOnClickListener(v -> {
            final IShardManager shardManager = poiShard.getShardManager();
            // Only these two manager types have their shards hidden so the map is visible; other
            // types leave the shards as they are.
            if (shardManager.getManagerType() == IShardManager.ShardManagerType.FULLSCREEN || 
                    shardManager.getManagerType() == IShardManager.ShardManagerType.WINDOWED) {
                shardManager.hideShards(35);
            } 
            
            PersonalLocationOverlay myLocOverlay = FennetroApplication.instance().getFennetroActivity().getLayerSelectionShard().getMyLocationOverlay();
            
            // 一時的にFollowMyselfを外す
            final boolean followLocationActive = myLocOverlay.getFollowMyself();
            myLocOverlay.setFollowMyself(false);
            
            // The balloon starts at the current gnssInfo, which may be null, and gets the
            // editability flag as it is at this moment.
            poiLocationBalloon = new PoiLocationBalloon(FennetroApplication.instance().getFennetroActivity(), mutable, gnssInfo, 
                    poiShard.getMapView(), new I_PoiLocationCallback() {
                @Override
                public void onUpdateLocation(GnssInfo gnssInfo) {
                    setValueToUi(gnssInfo);
                    evalJavaScript(JsEventType.onAttribEdit, null);
                }

                @Override
                public void onClose() {
                    // 戻す
                    myLocOverlay.setFollowMyself(followLocationActive);
                }
            });
        });
        
        clearBtn.setOnClickListener(v -> {
            setValueToUi(null);
            evalJavaScript(JsEventType.onAttribEdit, null);
        });
        
        // Loads the stored value, or the default when none is stored, so the label is correct
        // before the title and config are applied.
        setValueToUi(valueHolder.getValueOrDefault());
        
        setHorizontalFilling(true);
        setDefaultConfig();
        renderTitle(linearLayout, title);        
    }
    
    @Override
    public void destroyInput() {
        super.destroyInput();
        // Cancelling and clearing the reference keeps a closed balloon from being cancelled twice.
        if (this.poiLocationBalloon != null) {
            this.poiLocationBalloon.cancel();
            this.poiLocationBalloon = null;
        }
    }
    
    @Override
    public void setHorizontalFilling(boolean isHorizontalFilling) {
        if (isHorizontalFilling) {
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));            
        } else {
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setMultiLine(boolean isMultiLine) {
        if (isMultiLine) {
            innerLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }
    
    @Override
    public void setEditable(boolean isEditable) {
        // Hiding all three buttons is the only thing that blocks edits from this row; the balloon
        // still opens from code that calls it directly.
        mutable = isEditable;
        if (isEditable) {
            quickMeasureBtn.setVisibility(View.VISIBLE);
            locationMoveButton.setVisibility(View.VISIBLE);
            clearBtn.setVisibility(View.VISIBLE);
        } else {
            quickMeasureBtn.setVisibility(View.GONE);
            locationMoveButton.setVisibility(View.GONE);
            clearBtn.setVisibility(View.GONE);
        }
    }       

    @Override
    protected void fromBundle(Bundle b) {
    }
    
    @Override
    public void setUi(UiCssParserAndroid ui) {
        super.setUi(ui);

        // Scope names match the button field names, and a button keeps its layout style unless its
        // scope is present.
        if (ui.hasScope("locationMoveButton")) {
            ui.applyTo(locationMoveButton);
        }
        
        if (ui.hasScope("quickMeasureBtn")) {
            ui.applyTo(quickMeasureBtn);
        }
        
        if (ui.hasScope("clearBtn")) {
            ui.applyTo(clearBtn);
        }
    }

    @Override
    public boolean hasMandatoryValue(MandatoryDetails details) {
        boolean hasValue = true;
        // A non-mandatory attribute always passes; a mandatory one needs a value whose isNull is
        // false, so an empty GnssInfo fails like null.
        if (poiAttribConfig.isMandatory()) {          
            hasValue = gnssInfo != null && !gnssInfo.isNull(); 
        }  
        return hasValue;
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        return gnssInfo;
    }

    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // Any value that is not a GnssInfo, null included, clears the input.
        this.gnssInfo = (value instanceof GnssInfo) ? (GnssInfo) value : null;

        updateResultValueHolderOrReturn();
        if (this.gnssInfo != null) {
            // The placeholder shows until refreshLabel writes the rendered template.
            this.label.setText("....");
            refreshLabel();
        } else {
            this.label.setText("-");
        }
    }

    /** update the UI label */
    public void refreshLabel() {
        // The flag is read before the null check; the default template shows the latitude and the
        // longitude separated by a slash.
        final String locationLabel = getPoiAttribConfig().getFlag("gnssInfoLabelTemplate", "${lat} / ${lon}");
          
        final GnssInfo locationInfo = this.gnssInfo;
        if (locationInfo == null) {
            return;
        }
         
        // The POI's sibling GPS data and its config are passed so the template may refer to other
        // attributes as well as to this position.
        final GpsData siblings = poiShard.getGpsData(true);
         
        final PoiConfig config = poiShard.getPoiConfig();
        String toLabel = locationInfo.poiReplaceVariabe(locationLabel, getPoiAttribConfig().getId(), null, siblings, config);

        // The replaced template is parsed as HTML, so a template may carry markup.
        label.setText(TextSize.fromHtml(toLabel));
    }
    
    /** no ui label in gnss info -> do nothing */
    @Override
    public void setLabel(String label) { }

    /** no ui label in gnss info -> do nothing */
    @Override
    public String getLabel() {
        return null;
    }

    /**
     * This input has no recording or scanning mode, so both flags are ignored.
     */
    @Override
    public void setRecordable(boolean recordable) { }

    @Override
    public void setScannable(boolean scannable) { }

    /** no autofocus available in gnss info -> do nothing */
    @Override
    public void setAutoFocusable(boolean b) { }
}
