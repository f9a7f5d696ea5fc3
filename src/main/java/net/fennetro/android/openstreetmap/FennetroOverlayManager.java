/*
 * Manages the map's overlays so that those reporting isAlwaysOnTop() stay above all others, by
 * inserting ordinary overlays below that top group. Detach and single-tap dispatch are wrapped so
 * that exceptions go to the crash report sender. A long press that no overlay consumes opens a
 * context menu. The menu gathers entries from overlays implementing I_MapContextMenu, topmost
 * first, then from providers added through addContextMenu, with dividers between groups.
 */
package net.fennetro.android.openstreetmap;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.openstreetmap.maptools.MapToolsDivider;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class FennetroOverlayManager extends DefaultOverlayManager implements I_MapContextMenu {
    /**
     * Copy-on-write, so the list can be iterated while providers are being added.
     */
    private List<I_MapContextMenu> contextMenus = new CopyOnWriteArrayList<>();

    public FennetroOverlayManager(TilesOverlay tilesOverlay) {
        super(tilesOverlay);
    }

    /**
     * Scans from the top down and returns the index just above the highest overlay that is not
     * always on top, which is where the trailing always-on-top run begins. For [tiles, markers,
     * compass] with only the compass on top, it returns 2; if every overlay is on top, it returns
     * 0.
     */
    private int indexFirstAlwaysOnTop() {
        for (int i = overlays().size() - 1; i >= 0; i--) {
            Overlay o = overlays().get(i);
            if (!(o instanceof I_AlwaysOnTopOverlay)
                    || !((I_AlwaysOnTopOverlay) o).isAlwaysOnTop()) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public boolean add(Overlay overlay) {
        // overlays that are not always on top are inserted below those that are
        if (size() == 0 || (overlay instanceof I_AlwaysOnTopOverlay && ((I_AlwaysOnTopOverlay) overlay).isAlwaysOnTop())) {
            return super.add(overlay);
        } else {
            super.add(indexFirstAlwaysOnTop(), overlay);
            return true;
        }
    }

    public void addContextMenu(I_MapContextMenu contextMenu) {
        contextMenus.add(contextMenu);
    }

    // exceptions thrown by overlays on detach and tap are passed to the crash report sender.

    @Override
    public void onDraw(Canvas canvas, MapView mapView) {
        super.onDraw(canvas, mapView);
    }

    @Override
    public void onDetach(MapView mapView) {
        try {
            super.onDetach(mapView);
        } catch (Throwable throwable) {
            // Exceptions from overlays during detach are reported and swallowed instead of
            // propagated.
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", throwable);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        try {
            return super.onSingleTapConfirmed(e, mapView);
        } catch (Throwable throwable) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onSingleTapConfirmed", throwable);
            // A tap that threw counts as not handled.
            return false;
        }
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        // Overlays get the long press first; the menu is only built if none consumes it.
        if (super.onLongPress(event, mapView)) {
            return true;
        }
        // Only acts when this is the manager installed on the given map.
        if (mapView.getOverlayManager() != this) {
            return false;
        }
        List<MenuEntry> contextMenu = onContextMenu(event, mapView);
        if (contextMenu == null || contextMenu.size() == 0) {
            return false;
        }
        // A single entry runs directly, without a dialog.
        if (contextMenu.size() == 1) {
            contextMenu.get(0).onClick();
        } else {
            ScrollView scroll = new ScrollView(mapView.getContext());
            LinearLayout layout = new LinearLayout(mapView.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(layout);

            AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
            builder.setView(scroll);

            // The dialog is shown first and filled afterwards; each entry's click runs the entry
            // and then dismisses the dialog.
            AlertDialog dialog = builder.show();

            // Sorting by getOrder spans every group and includes the dividers.
            contextMenu.sort(Comparator.comparing(MenuEntry::getOrder));
            for (MenuEntry entry : contextMenu) {
                View view = entry.getView();
                view.setOnClickListener(v -> {
                    entry.onClick();
                    dialog.dismiss();
                });
                layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return true;
    }

    @Override
    public List<MenuEntry> onContextMenu(MotionEvent event, MapView mapView) {
        List<MenuEntry> contextMenu = new ArrayList<>();

        // Walks overlays from the topmost down, so entries from higher overlays come first.
        for (Overlay overlay : overlaysReversed()) {
            if (overlay instanceof I_MapContextMenu) {
                I_MapContextMenu iContextMenu = (I_MapContextMenu) overlay;
                List<MenuEntry> moreMenu = iContextMenu.onContextMenu(event, mapView);
                if (moreMenu != null) {
                    // A divider goes before a group only when earlier entries exist. A null result
                    // adds nothing, but an empty list still adds its divider.
                    if (contextMenu.size() > 0) {
                        contextMenu.add(new MapToolsDivider(mapView.getContext()));
                    }
                    contextMenu.addAll(moreMenu);
                }
            }
        }

        for (I_MapContextMenu iContextMenu : contextMenus) {
            List<MenuEntry> moreMenu = iContextMenu.onContextMenu(event, mapView);
            if (moreMenu != null) {
                if (contextMenu.size() > 0) {
                    contextMenu.add(new MapToolsDivider(mapView.getContext()));
                }
                contextMenu.addAll(moreMenu);
            }
        }

        // Returns null when there are no entries; onLongPress treats null and empty the same way.
        if (contextMenu.size() == 0)
            return null;
        return contextMenu;
    }
}
