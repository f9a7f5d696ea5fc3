/*
 * Edits a time of day with two wheels, hours 0 to 23 and minutes 0 to 59, stored as a trivial
 * value string of hours and minutes joined by a dot. setValueToUi parses that string and moves the
 * wheels, posting to the UI thread when it is called from another thread. getValueFromUi reads
 * both wheels back each time it is called. The wheel listeners log the selection and select
 * clicked items, but none of them writes the value holder. The view never reports a mandatory
 * value, and editability and layout flags are ignored.
 */
package net.fennetro.android.ui.inputview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import net.fennetro.android.R;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;

/**
 *  Picker-wheel for time without seconds
 */
public class IndustryMinutesInputView extends InputViewBase {

    /**
     * timeScrolled is true while either wheel is being dragged, so per-item change events are
     * skipped and a single log line is written when scrolling ends.
     */
    private boolean timeChanged = false;
    private boolean timeScrolled = false;

    private final LinearLayout linearLayout;
    private final TextView label;
    private final WheelView wheelHours;
    private final WheelView wheelMins;

    @SuppressLint("InflateParams")
    protected IndustryMinutesInputView(PoiShard poiShard, Activity initialActivity, ValueHolder valueHolder,
            InputViewBase newInstanceFrom, boolean toRegister, JsWrapperAndroid jsWrapper) {
        super(poiShard, valueHolder, newInstanceFrom, toRegister, jsWrapper);
        
        final LayoutInflater inflater = (LayoutInflater) initialActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, so the layout root gets its parameters only from the addView
        // call at the end of the constructor.
        this.linearLayout = (LinearLayout) inflater.inflate(R.layout.picker_industry_minutes, null);
        this.label = (TextView) this.linearLayout.findViewById(R.id.poirow_title);
        renderTitle(this.linearLayout, this.label);      

        wheelHours = (WheelView)  linearLayout.findViewById(R.id.hour);
        wheelHours.setViewAdapter(new NumericWheelAdapter(initialActivity, 0, 23));

        wheelMins = (WheelView) linearLayout.findViewById(R.id.mins);
        // Minutes are shown with two digits and wrap around from 59 to 0; the hour wheel does not
        // wrap.
        wheelMins.setViewAdapter(new NumericWheelAdapter(initialActivity, 0, 59, "%02d"));
        wheelMins.setCyclic(true);
        
        addChangingListener(wheelMins,"min");
        
        addChangingListener(wheelHours,"hour");
        
        // updating time
        OnWheelChangedListener wheeledListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag every item passing by would fire this listener, so it stays silent
                // and onScrollingFinished logs the final position instead.
                if (timeScrolled) {
                    return;
                }
                timeChanged = true;
                log.info("Pickerwheel: {}h {}min", wheelHours.getCurrentItem(), wheelMins.getCurrentItem());
                timeChanged = false;
            }
        };
        wheelHours.addChangingListener(wheeledListener);
        wheelMins.addChangingListener(wheeledListener);

        // clicking an item selects it
        wheelHours.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Tapping a visible item animates the wheel to it.
                wheel.setCurrentItem(itemIndex, true);
            }
        });

        wheelMins.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });

        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                timeScrolled = true;
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                timeScrolled = false;
                timeChanged = true;
                log.info("Pickerwheel: {}h {}min", wheelHours.getCurrentItem(), wheelMins.getCurrentItem());
                timeChanged = false;
            }
            };

        wheelHours.addScrollingListener(scrolledListener);
        wheelMins.addScrollingListener(scrolledListener);

        // set stored value, falling back to the default value
        setValueToUi(this.valueHolder.getValueOrDefault());
        
        addView(this.linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        int hours = wheelHours.getCurrentItem();
        int minutes = wheelMins.getCurrentItem();
        // Minutes are not zero padded: 9 h 5 min gives "9.5" and 14 h 30 min gives "14.30";
        // setValueToUi parses both back to the same wheel positions.
        return new GpsDataTrivialValue(hours + "." + minutes);
    }
    
    @Override
    public boolean canConvertView() {
        return true;
    }

    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // Other value types and null values leave the wheels where they are.
        if (!(value instanceof GpsDataTrivialValue) || value.isNull()) {
            return;
        }
        String hours = "";
        String minutes = "";
        // Splitting "14.30" on the dot gives hours "14" and minutes "30"; a string without a dot
        // sets only the hours, and the minutes stay empty.
        String[] values = value.asString("").split("\\.");
        if (values.length > 0) {
            hours = values[0];
        }
        if (values.length > 1) {
            minutes = values[1];
        }
        // Wheels may only be moved on the main thread, so calls from other threads are posted
        // through the hour wheel's message queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValueToUi(hours, minutes);
        } else {
            final String finalHours = hours;
            final String finalMinutes = minutes;
            wheelHours.post(new Runnable() {
                @Override
                public void run() {
                    setValueToUi(finalHours, finalMinutes);
                }
            });
        }
    }

    @Override
    public void convertView(ValueHolderContainer srcParent, ValueHolder srcListVH) {
        super.convertView(srcParent, srcListVH);
        // After the base class has converted the holders, the wheels are reloaded from the new
        // holder's value or its default.
        setValueToUi(this.valueHolder.getValueOrDefault());
    }

    public void setValueToUi(String hours, String minutes) {
        // Empty or unparsable parts are passed with 0 as the fallback, so an empty minutes part
        // puts the minute wheel at 0.
        final int hoursInt = FennetroConstants.toInteger(hours, 0);
        final int minutesInt = FennetroConstants.toInteger(minutes, 0);
        setValueToUi(hoursInt, minutesInt);
    }

    public void setValueToUi(int hours, int minutes) {
       // The values are wheel indices, and both adapters start at 0, so index and number are the
       // same.
       wheelHours.setCurrentItem(hours, true);
       wheelMins.setCurrentItem(minutes, true);
    }

    /** add a change listener that does nothing */
    private void addChangingListener(final WheelView wheel, final String label) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
    }

    @Override
    public void setUi(UiCssParserAndroid ui) {
        super.setUi(ui);

        if (ui.isLabel()) {
            ui.applyTo(this.label);
        }
    }
    
    @Override
    public String getLabel() {
        return this.label.getText().toString();
    }

    @Override
    public void setMultiLine(boolean isMultiLine) { }

    @Override
    public void setHorizontalFilling(boolean isHorizontalFilling) { }

    @Override
    public void setEditable(boolean isEditable) { }

    @Override
    public void setLabel(String label) {
        this.label.setText(label);
    }

    @Override
    public void setRecordable(boolean recordable) { }

    @Override
    public void setScannable(boolean scannable) { }

    /** does not support autofocus with this ui */
    @Override
    public void setAutoFocusable(boolean b) { }

    /**
     * Returns false whatever the wheels show.
     */
    @Override
    public boolean hasMandatoryValue(MandatoryDetails details) {  return false; }

    /**
     * Nothing is restored from a bundle; the wheels are set from the value holder in the
     * constructor and in convertView.
     */
    @Override
    protected void fromBundle(Bundle b) {}

}
