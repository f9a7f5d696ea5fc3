/*
 * Draws a drawable as a button in the top-right corner of the map, unaffected by map rotation and
 * scale, and sends taps inside it to an optional listener. When the internet-only flag is set, the
 * button is hidden and ignores taps while the network manager reports no network. The constructor
 * registers the overlay as a network listener through a weak reference, and each change in
 * availability triggers a redraw so visibility is checked again.
 */
package net.fennetro.android.googleoverlays;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Network;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import net.fennetro.android.manager.NetworkAvailabilityManager;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class StaticImageButtonOverlay extends Overlay implements NetworkAvailabilityManager.NetworkAvailabilityListener {

    /**
     * Multiplies the drawable's intrinsic size for both drawing and hit testing, so the button's
     * visible and touchable areas stay the same.
     */
    private float scale = 1f;

    private Drawable image;

    private OnClickListener onClick;
    private boolean onlyActiveWithInternet;
    private MapView mapView;

    public StaticImageButtonOverlay(Drawable image, MapView mapView) {
        this.image = image;
        this.mapView = mapView;

        NetworkAvailabilityManager.instance().registerListener(new WeakReference<NetworkAvailabilityManager.NetworkAvailabilityListener>(this));
    }

    /**
     * Does not invalidate, so a new scale shows up at the next redraw.
     */
    public void setScale(float scale) {

        this.scale = scale;

    }

    /**
     * Worked example: on a screen 1080 pixels wide with left at 0, a 100x50 image at scale 1.5
     * becomes 150x75, giving the Rect (930, 0, 1080, 75).
     */
    private Rect computeBounds(Projection pj) {

        int scaledHeight = (int)(image.getIntrinsicHeight()*scale);
        int scaledWidth = (int)(image.getIntrinsicWidth()*scale);

        Rect screenRect = pj.getIntrinsicScreenRect();
        return new Rect(screenRect.width()-scaledWidth,0,screenRect.right,scaledHeight);

    }

    public void setOnlyActiveWhenInternetAvailable(boolean onlyActiveWithInternet) {

        this.onlyActiveWithInternet = onlyActiveWithInternet;

        mapView.postInvalidate();

    }

    /**
     * Hidden when the overlay is disabled, or when it requires internet and the network manager
     * currently reports none.
     */
    private boolean isCurrentlyVisible() {

        if(!this.isEnabled()) {
            return false;
        }

        if(onlyActiveWithInternet) {
            return NetworkAvailabilityManager.instance().getNetworkAvailable();
        } else {
            return true;
        }

    }

    @Override
    public void draw(Canvas c, Projection pj) {

        if(!isCurrentlyVisible()) {
            return;
        }

        // The matrix first scales the drawable, then moves it to the top-left of the computed
        // bounds. Before it, the inverted scale and rotation matrix is applied, which cancels map
        // rotation so the button stays upright. save and restore keep these transforms from
        // affecting other overlays.
        Matrix m = new Matrix();
        m.preScale(scale,scale);
        Rect bounds = computeBounds(pj);
        m.postTranslate(bounds.left, bounds.top);

        c.save();
        c.concat(pj.getInvertedScaleRotateCanvasMatrix());
        c.concat(m);
        // Bounds are set to the unscaled size because the matrix already applies the scale.
        image.setBounds(0,0,image.getIntrinsicWidth(),image.getIntrinsicHeight());
        image.draw(c);
        c.restore();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

        if(!isCurrentlyVisible()) {
            return false;
        }

        // get touch event coordinates and hit test them against the button bounds
        Point point = new Point((int)event.getX(), (int)event.getY());
        // Maps the touch into the same unrotated screen space that computeBounds uses. A tap
        // inside the bounds is consumed even when no listener is set.
        Point screenPos = mapView.getProjection().rotateAndScalePoint(point.x, point.y, null);

        Rect bounds = computeBounds(mapView.getProjection());
        if (bounds.contains(screenPos.x, screenPos.y)) {
            if (onClick != null) {
                onClick.onClick(this);
            }
            return true;
        }

        return false;
    }

    public void setOnClickListener(OnClickListener onClick) {

        this.onClick = onClick;

    }

    public static interface OnClickListener {

        void onClick(StaticImageButtonOverlay overlay);

    }

    @Override
    public void onNetworkAvailabilityChanged(NetworkAvailabilityManager manager, boolean networkAvailable, Network network) {

        // Redraws so that draw checks isCurrentlyVisible again against the new availability.
        mapView.postInvalidate();

    }
}
