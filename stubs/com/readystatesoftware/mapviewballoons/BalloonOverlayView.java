/*
 * Stand-in for com.readystatesoftware.mapviewballoons.BalloonOverlayView (android-mapviewballoons,
 * not served by any registry here): a balloon placed on an osmdroid MapView at a geo position,
 * with a title, a close mark and a content area of text rows and views that populateBalloon()
 * lays out in the order they were put.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

public class BalloonOverlayView extends FrameLayout {

    /** Holds the rows that populateBalloon() lays out. */
    protected LinearLayout contentLayout;

    private final MapView mapView;
    private final int bottomOffset;
    private final TextView title;
    private final Map<String, Object> rows = new LinkedHashMap<>();
    private IGeoPoint position;

    public BalloonOverlayView(MapView mapView, int balloonBottomOffset) {
        super(mapView.getContext());
        this.mapView = mapView;
        this.bottomOffset = balloonBottomOffset;
        Context context = mapView.getContext();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout balloon = new LinearLayout(context);
        balloon.setOrientation(LinearLayout.VERTICAL);
        balloon.setPadding(pad, pad / 2, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(2, Color.DKGRAY);
        background.setCornerRadius(pad);
        balloon.setBackground(background);

        LinearLayout titleRow = new LinearLayout(context);
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(context);
        close.setText("\u2715");
        close.setTextColor(Color.DKGRAY);
        close.setPadding(pad, 0, 0, 0);
        close.setOnClickListener(v -> hideBalloon());
        titleRow.addView(close, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        balloon.addView(titleRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        balloon.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(balloon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setPosition(IGeoPoint point) {
        position = point;
        if (getParent() == mapView) {
            mapView.updateViewLayout(this, layoutParams());
        }
    }

    /** A row showing just the value; a null value removes the row. */
    public void putBalloonTextInfo(String key, String value) {
        putBalloonTextInfo(key, null, value);
    }

    /** A row "label: value"; a null value removes the row. */
    public void putBalloonTextInfo(String key, String label, String value) {
        if (value == null) {
            rows.remove(key);
        } else {
            rows.put(key, label == null ? value : label + ": " + value);
        }
    }

    public void putBalloonView(String key, View view) {
        rows.put(key, view);
    }

    /** Lays the rows out in the content area. */
    public void populateBalloon() {
        contentLayout.removeAllViews();
        for (Object row : rows.values()) {
            View view;
            if (row instanceof View) {
                view = (View) row;
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } else {
                TextView text = new TextView(getContext());
                text.setTextColor(Color.BLACK);
                text.setText((String) row);
                view = text;
            }
            contentLayout.addView(view);
        }
    }

    /** Shows the balloon over the map at its position (the map's centre until one is set). */
    public void showBalloon() {
        if (position == null) {
            position = mapView.getMapCenter();
        }
        if (getParent() != mapView) {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            mapView.addView(this, layoutParams());
        } else {
            mapView.updateViewLayout(this, layoutParams());
        }
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hideBalloon() {
        setVisibility(GONE);
    }

    public boolean isBalloonHidden() {
        return getVisibility() != VISIBLE || getParent() != mapView;
    }

    private MapView.LayoutParams layoutParams() {
        return new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, position,
                MapView.LayoutParams.BOTTOM_CENTER, 0, -bottomOffset);
    }
}
