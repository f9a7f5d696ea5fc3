package net.fennetro.android.openstreetmap;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * A tile overlay properly implementing this interface can process a click / tap events.
 *
 */
public interface IClickableTileProvider {

    /**
     * Ease tap-click handling once a touch-up event happens in a map
     * @return TRUE if handled, FALSE if not handled; the event will be passed to the next receiver
     */
    boolean onSingleTapConfirmed(MotionEvent tapEvent, MapView mapView);

}
