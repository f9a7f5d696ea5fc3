/*
 * A Material slider, added as a child of the map view, that picks a time offset in seconds from
 * now for time-dependent layers; it stays hidden unless an enabled layer is time dependent.
 * refresh merges the time dependence of every enabled time layer into one range and step and sets
 * the slider's bounds. getSelectedDate turns the value into a date relative to the current moment.
 * installRefreshTimer posts a main-thread callback at the next bucket change, which invalidates
 * the map's time-dependent caches and schedules itself again, and draw checks for bucket changes
 * too. shutdown removes the pending callback.
 */
package net.fennetro.android.openstreetmap;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoTimeDependence;
import net.fennetro.util.IsoDateParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slider for picking the time shown by time dependent layers
 */
public class TimePickerOverlay extends Slider {

    private static final Logger log = LoggerFactory.getLogger(TimePickerOverlay.class.getSimpleName());
    private final TileLayerManager tileLayerManager;

    /**
     * Bucket of the current time seen by the last draw; null until the first draw.
     */
    private Date previousDateBucket;
    private FennetroMapView mapView;

    private Handler redrawHandler;
    private Runnable redrawRunnable;

    /**
     * Starts as a default instance, so the label formatter and draw can use it before any time
     * layer is merged.
     */
    private GisLayerInfoTimeDependence mergedTimeDependence = new GisLayerInfoTimeDependence();

    public TimePickerOverlay(FennetroMapView mapView, TileLayerManager tileLayerManager) {
        super(mapView.getContext());
        this.mapView = mapView;
        this.tileLayerManager = tileLayerManager;
        this.redrawHandler = new Handler(Looper.getMainLooper());
        // The callback reschedules itself through installRefreshTimer, so the chain keeps running
        // until clearRefreshTimer removes it.
        this.redrawRunnable = () -> {
            this.mapView.invalidateTimeDependentMemoryCaches();
            installRefreshTimer();
        };

        setVisibility(View.GONE);
        setLayoutParams(new FennetroMapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, 8, 0, 0));
        // The slider value passed in is not used; the label shows the bucketized selected date in
        // the default locale and time zone.
        setLabelFormatter(value -> {
            Date dateToDraw = getSelectedDate();
            Date bucketizedDate = mergedTimeDependence.bucketize(dateToDraw, false, false);
            return IsoDateParser.getLocalChronoDisplay(Locale.getDefault(), TimeZone.getDefault(), "timestampShort", bucketizedDate);
        });
        this.addOnSliderTouchListener(new OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // Caches are invalidated only when the finger is lifted, not on every step while
                // dragging.
                mapView.invalidateTimeDependentMemoryCaches();
            }
        });
        this.mapView.addView(this);

        // refresh sets bounds and step first, so setToCurrent can clamp and round 0 against them.
        this.refresh();
        setToCurrent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is half the map view's measured width; the height is the slider's own measured
        // height.
        int measuredWidth = (int) (mapView.getMeasuredWidth() / 2.0);
        int measuredHeight = getMeasuredHeight();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * shows the slider if at least one enabled layer is time dependent, otherwise hides it
     */
    public void refresh() {
        List<GisLayerInfoTimeDependence> timeDependentList = new ArrayList<>();
        for (GisLayerInfoState layerInfoState : this.tileLayerManager.getEnabledLayerStates()) {
            GisLayerInfo gisLayerInfo = layerInfoState.getGisLayerInfo();
            if (gisLayerInfo != null && gisLayerInfo.isTimeDependentLayer()) {
                timeDependentList.add(gisLayerInfo.getTimeDependence());
            }
        }

        if (timeDependentList.size() > 0) {
            createMergedTimeDependence(timeDependentList);

            setValueFrom(mergedTimeDependence.getStartOffsetSeconds());
            setValueTo(mergedTimeDependence.getEndOffsetSeconds());
            setStepSize(mergedTimeDependence.getIntervalSeconds());
            // The current value is clamped and rounded again because the bounds and step may have
            // changed.
            setValueChecked((long) getValue());
            installRefreshTimer();
            setVisibility(View.VISIBLE);
        } else {
            clearRefreshTimer();
            setVisibility(View.GONE);
        }
    }

    /**
     * Merges the layers into the earliest start, the latest end and the smallest interval; an
     * absolute start timestamp counts when its offset from now is earlier than the start offset.
     * The start is then limited to 288 steps before the end and aligned to a whole number of
     * steps.
     */
    private void createMergedTimeDependence(final List<GisLayerInfoTimeDependence> timeDependentList) {
        // step 1: determine the widest startOffsetSeconds and endOffsetSeconds and the smallest intervalSeconds
        GisLayerInfoTimeDependence timeDependence = new GisLayerInfoTimeDependence();
        timeDependence.setStartOffsetSeconds(Integer.MAX_VALUE);
        timeDependence.setEndOffsetSeconds(Integer.MIN_VALUE);
        timeDependence.setIntervalSeconds(Integer.MAX_VALUE);
        timeDependence.setStartTimestamp(Long.MAX_VALUE);
        for (GisLayerInfoTimeDependence dep : timeDependentList) {
            // first minimum startOffsetSeconds value
            if (dep.getStartOffsetSeconds() != null && dep.getStartOffsetSeconds() < timeDependence.getStartOffsetSeconds()) {
                timeDependence.setStartOffsetSeconds(dep.getStartOffsetSeconds());
            }
            // secondly also take startTimestamp into account, if startTimestamp is lower than calculated before, use this startTimestamp
            if (dep.getStartTimestamp() != null && dep.getStartTimestamp() < timeDependence.getStartTimestamp()) {
                timeDependence.setStartTimestamp(dep.getStartTimestamp());
            }
            if (dep.getEndOffsetSeconds() > timeDependence.getEndOffsetSeconds()) {
                timeDependence.setEndOffsetSeconds(dep.getEndOffsetSeconds());
            }
            if (dep.getIntervalSeconds() < timeDependence.getIntervalSeconds()) {
                timeDependence.setIntervalSeconds(dep.getIntervalSeconds());
            }
        }
        // handle undefined values
        if (timeDependence.getStartTimestamp() == (Long.MAX_VALUE)) {
            timeDependence.setStartTimestamp(null);
        }
        if (timeDependence.getStartOffsetSeconds() == (Integer.MAX_VALUE)) {
            timeDependence.setStartOffsetSeconds(null);
        }
        // calculate startOffsetSeconds
        if (timeDependence.getStartTimestamp() != null) {
            long now = System.currentTimeMillis();
            // difference in seconds
            long startOffsetSeconds = (timeDependence.getStartTimestamp() - now) / 1000;
            if (timeDependence.getStartOffsetSeconds() == null || timeDependence.getStartOffsetSeconds() > startOffsetSeconds) {
                // if timestamp is smaller than offsetSeconds difference, use it
                timeDependence.setStartOffsetSeconds((int) startOffsetSeconds);
            }
        }
        // step 2: limit the number of buckets to maxNumberOfBuckets by moving the start towards the end,
        // then align the start to a whole number of intervals before the end
        int numberOfBuckets;
        int maxNumberOfBuckets = 288;
        if (timeDependence.getStartOffsetSeconds() != null) {
            // Example: end 3600, start -172800, interval 300 gives 588 buckets, over 288, so start
            // becomes 3600 - 86400 = -82800.
            numberOfBuckets = (timeDependence.getEndOffsetSeconds() - timeDependence.getStartOffsetSeconds()) / timeDependence.getIntervalSeconds();
            if (numberOfBuckets > maxNumberOfBuckets) {
                int startOffsetSecondsNew = timeDependence.getEndOffsetSeconds() - (timeDependence.getIntervalSeconds() * maxNumberOfBuckets);
                timeDependence.setStartOffsetSeconds(startOffsetSecondsNew);
            }
        } else {
            // no start given, use the widest allowed range
            timeDependence.setStartOffsetSeconds(timeDependence.getEndOffsetSeconds() - (timeDependence.getIntervalSeconds() * maxNumberOfBuckets));
        }

        // Integer division drops the partial bucket, moving the start toward the end: start -1000,
        // end 0, interval 300 gives 3 buckets and start -900.
        numberOfBuckets = (timeDependence.getEndOffsetSeconds() - timeDependence.getStartOffsetSeconds()) / timeDependence.getIntervalSeconds();
        timeDependence.setStartOffsetSeconds(timeDependence.getEndOffsetSeconds() - numberOfBuckets * timeDependence.getIntervalSeconds());

        mergedTimeDependence = timeDependence;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // check if bucket date is changed. we have to refresh maps in this case
        if (previousDateBucket == null) {
            previousDateBucket = mergedTimeDependence.bucketize(new Date(), false, false);
        } else {
            Date dateBucket = mergedTimeDependence.bucketize(new Date(), false, false);
            if (!dateBucket.equals(previousDateBucket)) {
                this.mapView.invalidateTimeDependentMemoryCaches();
                previousDateBucket = dateBucket;
            }
        }
    }

    private void clearRefreshTimer() {
        this.redrawHandler.removeCallbacks(this.redrawRunnable);
    }

    /**
     * calculates the time for next bucket change and installs the time to redraw the bitmap caches at this time
     */
    private void installRefreshTimer() {
        // Clearing first keeps a single pending callback.
        clearRefreshTimer();
        this.mapView.invalidateTimeDependentMemoryCaches();
        Date inOneSecond = new Date();
        long currentTime = inOneSecond.getTime();
        inOneSecond.setTime(currentTime + (1000 * (int) getStepSize()));
        Date currentDate = mergedTimeDependence.bucketize(inOneSecond, false, false);
        // The delay runs from now to the bucketized time of now plus one step, plus one second: a
        // bucket 120000 ms ahead gives 121000 ms. A result of zero or less falls back to 60
        // seconds.
        long remaining = currentDate.getTime() - currentTime;
        // security time corrections
        remaining = remaining + 1000;
        if (remaining <= 0) {
            remaining = 60000;
        }

        this.redrawHandler.postDelayed(this.redrawRunnable, remaining);
    }

    /**
     * Clamps to the bounds, then rounds to the nearest step from the start. Example: from -86400,
     * step 300, value 100 gives a diff of 86500 and 288.33 steps, rounded to 288, so the value is
     * 0.
     */
    private void setValueChecked(long value) {
        long calculatedValue = value;
        if (calculatedValue > this.getValueTo()) {
            calculatedValue = (long) this.getValueTo();
        }
        if (calculatedValue < getValueFrom()) {
            calculatedValue = (long) getValueFrom();
        }
        double diff = calculatedValue - getValueFrom();

        // round to the nearest step, the slider only accepts values on a step
        double div = diff / getStepSize();
        long roundedDiv = Math.round(div);
        double newDiff = roundedDiv * getStepSize();
        super.setValue(Math.round(getValueFrom() + newDiff));
    }

    public void setToCurrent() {
        this.setValueChecked(0L);
    }

    public Date getSelectedDate() {
        Date currentDate = new Date();
        // The value is seconds from the moment of the call, so the same slider position gives a
        // later date as time passes.
        long newTime = currentDate.getTime() + (long) (this.getValue() * 1000);
        currentDate.setTime(newTime);
        return currentDate;
    }

    /**
     * Only the pending callback is removed; the view stays attached to the map view.
     */
    public void shutdown() {
        clearRefreshTimer();
    }
}
