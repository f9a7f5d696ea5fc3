package net.fennetro.android.openstreetmap;

import android.view.MotionEvent;

import java.util.List;

import net.fennetro.android.openstreetmap.maptools.MenuEntry;

import org.osmdroid.views.MapView;

/**
 * Implement this interface to get notification about a long-press (context touch) event on the map and
 * optionally build a custom context menu.
 */
public interface I_MapContextMenu {

    /**
     *
     * @param longPressEvent
     * @param mapView
     * @return  a list of menu entries or NULL
     */
    List<MenuEntry> onContextMenu(MotionEvent longPressEvent, MapView mapView);

}
