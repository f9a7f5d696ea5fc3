/*
 * Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay
 * (android-mapviewballoons, not served by any registry here): an osmdroid itemized overlay that
 * opens a balloon with the title and snippet of a tapped item; a tap on the balloon goes to
 * onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private BalloonOverlayView balloonView;
    private int balloonIndex = -1;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    /** A tap on the balloon of the item at index; true if it was handled. */
    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected boolean onTap(int index) {
        Item item = getItem(index);
        if (item == null) {
            return false;
        }
        if (balloonView == null) {
            balloonView = new BalloonOverlayView(mapView, 0);
            balloonView.setOnClickListener(v -> onBalloonTap(balloonIndex));
        }
        balloonIndex = index;
        balloonView.setTitle(item.getTitle());
        balloonView.putBalloonTextInfo("snippet", item.getSnippet());
        balloonView.populateBalloon();
        balloonView.setPosition(item.getPoint());
        balloonView.showBalloon();
        return true;
    }

    protected void hideBalloon() {
        if (balloonView != null) {
            balloonView.hideBalloon();
        }
    }
}
