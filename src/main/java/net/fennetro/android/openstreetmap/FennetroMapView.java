package net.fennetro.android.openstreetmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.openstreetmap.maptools.MapToolReverseGeocode;
import net.fennetro.android.openstreetmap.maptools.MapTools;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;
import net.fennetro.android.util.PoiNestedScrollingHelper;
import net.fennetro.poireplacevariable.I_MapManager;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapView whose own tile provider loads nothing and whose overlay manager orders always-on-top
 * overlays. Children without a geopoint are laid out relative to the view. It survives detach
 * while the activity is alive.
 */
public class FennetroMapView extends MapView implements I_MapManager {
    private static final Logger log = LoggerFactory.getLogger(FennetroMapView.class.getSimpleName());

    // Placeholder tile source for the map's own tile provider.
    private static final ITileSource dummyTileSource = new CustomXYTileSource(null, null, "dummy", 1,2, 512, "png", "http://");

    private Context context;

    private TimePickerOverlay timePicker;

    @Override
    public double getZoom() {
        return getZoomLevelDouble();
    }

    private MapTools tools;

    private boolean scrollParentOnRightSide = false;
    private boolean nestedScrolling = false;
    private boolean autoRotateEnabled = false;

    public FennetroMapView(Context context) {
        this(context, null);
    }

    public FennetroMapView(Context context, AttributeSet attrs) {
        // Dummy source and empty module array, so the built-in tile layer fetches no tiles.
        super(context,  new MapTileProviderArray(dummyTileSource,null, new MapTileModuleProviderBase[0]), null, attrs);

        // Replaced before anything else adds overlays; the manager gets no tiles overlay of its
        // own.
        setOverlayManager(new FennetroOverlayManager(null));
        getOverlayManager().addContextMenu(new I_MapContextMenu() {
            @Override
            public List<MenuEntry> onContextMenu(MotionEvent event, MapView mapView) {
                // Reverse-geocode entry for the long-pressed point, appended after the entries
                // from overlays.
                GeoPoint geoPoint = (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
                return Arrays.asList(new MenuEntry[]{new MapToolReverseGeocode(mapView, geoPoint)});
            }
        });

        this.context = context;
        this.setBuiltInZoomControls(false);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setMaxZoomLevel(25.0);
        this.setMinZoomLevel(1.0);
        this.setMultiTouchControls(true);
        this.setTilesScaledToDpi(true);

        // Relayout on every scroll and zoom so that onLayout repositions child views. Returning
        // false leaves the event unconsumed.
        addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // re-layout child views while scrolling
                FennetroMapView.this.requestLayout();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                FennetroMapView.this.requestLayout();
                return false;
            }
        });
    }

    @Override
    public FennetroOverlayManager getOverlayManager() {
        return (FennetroOverlayManager) super.getOverlayManager();
    }

    /**
     * Repeated calls keep the first overlay; disableTimePicker shuts it down before dropping it.
     */
    public void enableTimePicker(TileLayerManager tileLayerManager) {
        if (timePicker != null) return;
        timePicker = new TimePickerOverlay(this, tileLayerManager);
    }

    public void disableTimePicker() {
        if (timePicker == null) return;

        timePicker.shutdown();
        timePicker = null;
    }

    public TimePickerOverlay getTimePicker() {
        return timePicker;
    }

    public void invalidateTimeDependentMemoryCaches() {
        // Works on a copy that grows as folder items are appended. The index loop re-reads size()
        // and so also visits nested folders; a for-each loop would throw
        // ConcurrentModificationException.
        List<Overlay> list = new ArrayList<>(getOverlayManager());
        for (int i = 0; i < list.size(); i++) {
            Overlay o = list.get(i);
            if (o instanceof FolderOverlay) {
                FolderOverlay fo = (FolderOverlay) o;
                list.addAll(fo.getItems());
            } else if (o instanceof FennetroTilesOverlay) {
                FennetroTilesOverlay to = (FennetroTilesOverlay) o;
                // Only tile overlays with a state whose layer is time dependent are cleared;
                // others keep their cache.
                if (to.getGisLayerInfoState() != null && to.getGisLayerInfoState().getGisLayerInfo().isTimeDependentLayer()) {
                    to.clearInMemoryCache();
                }
            }
        }
        // Redraws so the cleared layers are fetched again.
        this.invalidate();
    }

    public void setScrollParentOnRightSide(boolean scrollParentOnRightSide) {
        this.scrollParentOnRightSide = scrollParentOnRightSide;
    }

    public void showToolsMenu() {
        if (tools == null) {
            tools = new MapTools(this);
        }
        tools.show();
    }

    public void hideToolsMenu() {
        if (tools != null) {
            tools.hide();
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        nestedScrolling = enable;
    }

    public boolean getAutoRotateEnabled() {
        return autoRotateEnabled;
    }

    @Override
    public void onDetach() {
        // Detach is skipped while the activity is alive and not finishing, so the map keeps its
        // state across re-attachment. destroyMapView forces the teardown.
        if (FennetroApplication.instance().getFennetroActivity() != null && !FennetroApplication.instance().getFennetroActivity().isFinishing()) {
            // the activity is still alive, so keep the mapview
            return;
        }
        super.onDetach();
    }

    public void destroyMapView() {
        super.onDetach();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!nestedScrolling) {
            // no nested scrolling, don't interfere
            return super.onTouchEvent(event);
        }
        // nested scrolling enabled so check if this is acceptable to mapview and if not transfer control over to parent scroll view
        if (PoiNestedScrollingHelper.performNestedScroll(event, FennetroMapView.this, scrollParentOnRightSide)) {
            return super.onTouchEvent(event);
        }
        return false;
    }


    // Projection is lazily instantiated, so clearing it makes it be recreated on next use.
    synchronized public void resetProjection() {
        // Synchronized with getProjection so no caller reads the field while it is cleared.
        mProjection = null;
    }

    @Override
    synchronized public Projection getProjection() {
        // Synchronized so that the projection is not accessed while resetProjection() clears it.
        return super.getProjection();
    }


    @Override
    public boolean setPositionAndScale(Object obj, MultiTouchController.PositionAndScale positionAndScale, MultiTouchController.PointInfo pointInfo) {
        // Always reports the change as accepted; relayout keeps view-relative children in place
        // after a pinch.
        super.setPositionAndScale(obj, positionAndScale, pointInfo);
        this.requestLayout();
        return true;
    }

    @Override
    public void setMapOrientation(float orientation) {
        // Changes under 0.1 degree are ignored to avoid redraws for imperceptible rotation.
        if (Math.abs(getMapOrientation() - orientation) < 0.1) {
            return;
        }
        super.setMapOrientation(orientation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Views that are positioned relative to the view are hidden during super.onLayout()
        // and placed here afterwards.

        final int N = this.getChildCount();
        // Children without a geopoint are hidden during super.onLayout so that it does not
        // position them, then placed here against the measured size.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        ArrayList<View> hiddenChildren = new ArrayList<>();

        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            if (child.getLayoutParams() instanceof FennetroMapView.LayoutParams
                    && child.getVisibility() == VISIBLE
                    && ((FennetroMapView.LayoutParams) child.getLayoutParams()).relativeToView) {
                hiddenChildren.add(child);
                child.setVisibility(GONE);
            }
        }

// Call Super
        super.onLayout(changed, l, t, r, b);
// Unhide relative views and place them
        for (View child : hiddenChildren) {
// restore visibility
            child.setVisibility(VISIBLE);

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // An alignment not matched below leaves the child at the top-left corner before the
            // offset.
            int childLeft = 0;
            int childTop = 0;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

// Determine the position of the child view depending on the alignment
            switch (lp.alignment) {
                case MapView.LayoutParams.BOTTOM_CENTER:
                    // E.g. width 1080 and child width 200 give left 440.
                    childLeft = width / 2 - childWidth / 2;
                    childTop = height - childHeight;
                    break;
                case MapView.LayoutParams.BOTTOM_LEFT:
                    childLeft = 0;
                    childTop = height - childHeight;
                    break;
                case MapView.LayoutParams.BOTTOM_RIGHT:
                    childLeft = width - childWidth;
                    childTop = height - childHeight;
                    break;
                case MapView.LayoutParams.TOP_CENTER:
                    childLeft = width / 2 - childWidth / 2;
                    childTop = 0;
                    break;
                case MapView.LayoutParams.TOP_LEFT:
                    childLeft = 0;
                    childTop = 0;
                    break;
                case MapView.LayoutParams.TOP_RIGHT:
                    childLeft = width - childWidth;
                    childTop = 0;
                    break;
                case MapView.LayoutParams.CENTER:
                    childLeft = width / 2 - childWidth / 2;
                    childTop = height / 2 - childHeight / 2;
                    break;
                case MapView.LayoutParams.CENTER_LEFT:
                    childLeft = 0;
                    childTop = height / 2 - childHeight / 2;
                    break;
                case MapView.LayoutParams.CENTER_RIGHT:
                    childLeft = width - childWidth;
                    childTop = height / 2 - childHeight / 2;
                    break;
            }

// add manually placed offset
            childLeft = childLeft + lp.offsetX;
            childTop = childTop + lp.offsetY;
// Layout child view
            child.layout(TileSystem.truncateToInt(childLeft), TileSystem.truncateToInt(childTop), TileSystem.truncateToInt(childLeft + childWidth), TileSystem.truncateToInt(childTop + childHeight));
        }

    }

    public static class LayoutParams extends MapView.LayoutParams {
        /**
         * Creates a new set of layout parameters with the specified width,
         * height and location.
         * <p>
         * If GeoPoint param is null, this view is relative to view instead of relative to
         * a geoposition.
         *
         * @param width     the width, either {@link #FILL_PARENT},
         *                  {@link #WRAP_CONTENT} or a fixed size in pixels
         * @param height    the height, either {@link #FILL_PARENT},
         *                  {@link #WRAP_CONTENT} or a fixed size in pixels
         * @param point     the location of the object on the map
         * @param alignment the alignment of the view compared to the location {@link #TOP_LEFT},
         *                  {@link #BOTTOM_CENTER}
         * @param offsetX   the additional X offset from the alignment location to
         *                  draw the child within the map view
         * @param offsetY   the additional Y offset from the alignment location to
         *                  draw the child within the map view
         * @see MapView.LayoutParams#CENTER
         * @see MapView.LayoutParams#TOP_LEFT
         */

        public boolean relativeToView = false;

        /**
         * A null point marks the child as view relative; the other constructors leave it
         * geo-relative.
         */
        public LayoutParams(int width, int height, IGeoPoint point, int alignment, int offsetX, int offsetY) {
            super(width, height, point, alignment, offsetX, offsetY);
            if (point == null) {
                relativeToView = true;
            }
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
