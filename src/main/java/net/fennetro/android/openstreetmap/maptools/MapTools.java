/*
 * Puts a menu button on the map that opens a popup of map tools, filtered by network availability
 * each time it opens. The tools are registered once in the constructor; show() and hide() attach
 * the button to the map and detach it.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import net.fennetro.android.R;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.util.ScreenDpi;

import org.osmdroid.views.MapView;

public class MapTools {

    /**
     * The list index of each entry is used as its menu item ID, so the click listener can find the
     * entry again by that index.
     */
    private ArrayList<MenuEntry> menuEntries = new ArrayList<>();

    private FennetroMapView mapView;

    private ImageView menuButton;

    public MapTools(FennetroMapView mapView){
        this.mapView = mapView;

        menuButton = new ImageView(mapView.getContext());
        menuButton.setImageResource(R.drawable.ic_baseline_menu_24);
        int menuButtonSize = ScreenDpi.dpToPixel(40);

        // The 40dp button is sized in pixels through ScreenDpi; the remaining arguments go to the
        // map view's own layout params.
        menuButton.setLayoutParams(new FennetroMapView.LayoutParams(
                menuButtonSize,
                menuButtonSize,
                null,
                3,
                0,
                0
                ));


        addTool(new MapToolSearch(mapView));
        // Registered with a null position, so its navigate button does nothing.
        addTool(new MapToolReverseGeocode(mapView, null));

        addTool(new MapToolMeasureDistance(mapView));
        addTool(new MapToolMeasureArea(mapView));


        menuButton.setOnClickListener(view -> {

            PopupMenu popupMenu = new PopupMenu(mapView.getContext(), menuButton);
            Menu m = popupMenu.getMenu();
            // Network state is checked on every open, so tools that need the internet come back as
            // soon as a connection is available again.
            boolean isInternetConnectionAvailable = NetworkAvailabilityManager.instance().getNetworkAvailable();

            // Entries that are skipped keep their index, which keeps item IDs equal to positions
            // in menuEntries.
            for (int i = 0; i < menuEntries.size(); i++) {
                if (isInternetConnectionAvailable || !menuEntries.get(i).requiresInternetConnection()) {
                    MenuEntry me = menuEntries.get(i);
                    // The entry's order sets the sort position in the popup, while the index is
                    // used only to identify it.
                    MenuItem menuItem = m.add(Menu.NONE, i, me.getOrder(), me.getLabel());
                    menuItem.setIcon(menuEntries.get(i).getIcon());
                }
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                menuEntries.get(item.getItemId()).onClick();
                return true;
            });

            popupMenu.setForceShowIcon(true);
            popupMenu.show();
        });
    }

    /**
     * Removing first keeps one copy in the list when the same entry is added twice; MenuEntry does
     * not override equals, so this compares by identity.
     */
    private void addTool(MenuEntry me){
        removeTool(me);

        menuEntries.add(me);
    }

    private void removeTool(MenuEntry me){
        menuEntries.remove(me);
    }

    /**
     * Detaches the button from a map that already holds it before adding it, so calling show()
     * twice does not add it twice.
     */
    public void show() {
        if (menuButton.getParent() instanceof MapView) {
            ((MapView)menuButton.getParent()).removeView(menuButton);
        }
        mapView.addView(menuButton);

    }

    public void hide() {
        mapView.removeView(menuButton);
    }

}
