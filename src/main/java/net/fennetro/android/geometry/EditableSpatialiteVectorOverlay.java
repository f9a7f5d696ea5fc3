/*
 * Shows the geometries (points, lines, polygons) attached to one POI input as an editable map
 * layer. The first rebuild reads the stored geometries from the geometry database, merges them
 * with any added in memory, and after that the in-memory currentEntries list is the only source.
 * Each add method and each rebuild gives every entry a styled render overlay that carries the
 * shared edit listener. Editability and edit state are pushed down to those overlays. Long presses
 * hit-test them to build a context menu for navigation, styling, locking, labels, removal, import
 * and measurements. Access to currentEntries is guarded by the instance lock.
 */
package net.fennetro.android.geometry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.I_MapContextMenu;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.openstreetmap.geometry.I_EditableOverlay;
import net.fennetro.android.openstreetmap.geometry.I_EditableVectorOverlayListener;
import net.fennetro.android.openstreetmap.geometry.OffscreenRenderableOverlay;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.maptools.MapToolsDivider;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.util.GpsData;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The layer also acts as an editable overlay and a context-menu provider. Its editable and edited
 * flags summarise those of all its entries.
 */
public class EditableSpatialiteVectorOverlay extends SpatialiteVectorOverlay implements I_EditableOverlay, I_MapContextMenu {

    private final Logger log = LoggerFactory.getLogger("EditableSpatialiteVectorOverlay");

    /**
     * Stays true until one database read in fetchRequiredGeometries has returned. It is read and
     * cleared under the instance lock.
     */
    boolean firstFetch = true;

    /**
     * Its default value is the template for generated "name" labels. On a foreign-attribute
     * reference, its parent POI id selects whose geometries are loaded.
     */
    private PoiAttribConfig poiAttribConfig;

    /**
     * Identifies the POI and input whose stored geometries are loaded. Its value holder container
     * styles loaded entries and is the fallback position for jumpToGeometry.
     */
    private PoiEditedInfo poiEditedInfo;

    /**
     * Handed to every render overlay when it is created, so per-geometry edits reach the same
     * listener. It is also told onDataLoaded after the constructor's rebuild.
     */
    private I_EditableVectorOverlayListener editedListener;

    private boolean isEditable = true;
    /**
     * A sticky result for getIsEdited. Once true, the scan is skipped until setIsEdited stores
     * false.
     */
    private boolean isEditedCached = false;

    protected View.OnTouchListener onSingleTapListener;
    private I_ContextMenuListener contextMenuListener;

    /**
     * Passed on to each importer created from the import menu entry. Replacing it only affects
     * importers started later.
     */
    private PoiDataToVectorOverlayImporter.I_OnImportFinishedListener importFinishedListener;

    /**
     * Consulted first by jumpToGeometry. Returning true there suppresses the default zoom.
     */
    private I_FocusOnContentListener focusOnContentListener;

    private boolean asyncLoading;

    /**
     * All fields are assigned before rebuildOverlay runs, because the first fetch reads
     * poiEditedInfo and newly styled overlays receive editedListener. With asyncLoading the
     * constructor returns before any geometry is loaded.
     */
    public EditableSpatialiteVectorOverlay(FennetroActivity context, PoiAttribConfig poiAttribConfig, MapView mapView, boolean isEditable, boolean asyncLoading, PoiEditedInfo poiEditedInfo, I_EditableVectorOverlayListener editedListener) {
        super(context, mapView);

        setIsEditable(isEditable);
        setIndicateBearingOnLongPress(false);

        this.poiAttribConfig = poiAttribConfig;
        this.poiEditedInfo = poiEditedInfo;
        this.asyncLoading = asyncLoading;
        this.editedListener = editedListener;

        rebuildOverlay(asyncLoading);
    }

    /**
     * Runs the first rebuild either on a new background thread or on the caller's thread. Any
     * Throwable from the rebuild is only printed, so onDataLoaded is still delivered when loading
     * fails.
     */
    private void rebuildOverlay(boolean asyncLoading) {
        if (asyncLoading) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The bbox and density arguments are ignored by the override, which always
                        // rebuilds the whole layer.
                        rebuildOverlay(null, 0);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The callback is posted to the main looper so listeners run on the UI thread.
                    // editedListener is read when the post runs, not when the thread started.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (editedListener != null) {
                            editedListener.onDataLoaded();
                        }
                    });
                }
            }.start();
        }
        else {
            try {
                rebuildOverlay(null, 0);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            if (editedListener != null) {
                editedListener.onDataLoaded();
            }
        }
    }

    /**
     * Creates a point entry with a fresh random geometry GUID, records the POI guid, the unique id
     * and the attribute id, and adds it to currentEntries. If the entry reports isRtkSupportPoint,
     * it is only stored: no overlay, no rebuild, and the edited flag is left alone. rebuildOverlay
     * also skips styling such entries.
     */
    public synchronized GeometryEntry addNewPoint(ValueHolderContainer vhc, PoiAttribConfig poiAttribConfigParam, KmlGeoPoint geoPoint, Map<String, String> extendedData) {
        GeometryEntry newEntry = new GeometryEntry();
        newEntry.poiGuid = vhc.getGuid();
        newEntry.poiUniqueId = poiAttribConfigParam.getPoiConfig().getPoiUniqueId();
        newEntry.attribId = poiAttribConfigParam.getIdComplete();

        newEntry.geom_guid = UUID.randomUUID().toString();

        // The visible map area. It is only used here to place a missing point at its centre.
        BoundingBox bBox = mapView.getProjection().getBoundingBox();

        if (geoPoint == null) {
            // Centre of the view. For example, latitudes 48 to 50 and longitudes 10 to 12 give the
            // point (49, 11).
            geoPoint = new KmlGeoPoint((bBox.getLatSouth() + bBox.getLatNorth()) / 2, (bBox.getLonEast() + bBox.getLonWest()) / 2);
        }
        newEntry.placemark.mGeometry = new KmlPoint(geoPoint);

        if (extendedData != null) {
            // Caller data is copied first, so the default label and the GUID written below can
            // build on it.
            newEntry.placemark.getExtendedData().putAll(extendedData);
        }
        // A default label is added only when this overlay has an attribute config and the caller
        // gave no "name". The template comes from the field, not from poiAttribConfigParam.
        if (poiAttribConfig != null && !newEntry.placemark.getExtendedData().containsKey("name")) {
            newEntry.placemark.setExtendedData("name", getDefaultLabel(vhc.getGpsData(true)));
        }
        // Written last, so any "_geometryGuid" supplied by the caller is replaced and the
        // placemark always matches newEntry.geom_guid.
        newEntry.placemark.setExtendedData("_geometryGuid", newEntry.geom_guid);

        currentEntries.add(newEntry);
        if (!newEntry.isRtkSupportPoint()) {
            newEntry.renderOverlay = styleOverlay(vhc, newEntry, newEntry.placemark);
            newEntry.renderOverlay.setOnGeometryEditedListener(editedListener);
            forceRebuild();
            isEditedCached = true;
        }

        return newEntry;
    }

    /**
     * Creates a line entry the same way as addNewPoint, but always styles it and marks the layer
     * edited. A null list or one with fewer than two points is replaced by a default horizontal
     * segment.
     */
    public synchronized GeometryEntry addNewLine(ValueHolderContainer vhc, PoiAttribConfig poiAttribConfigParam, ArrayList<KmlGeoPoint> pointList, Map<String, String> extendedData) {
        GeometryEntry newEntry = new GeometryEntry();
        newEntry.poiGuid = vhc.getGuid();
        newEntry.poiUniqueId = poiAttribConfigParam.getPoiConfig().getPoiUniqueId();
        newEntry.attribId = poiAttribConfigParam.getIdComplete();

        newEntry.geom_guid = UUID.randomUUID().toString();

        BoundingBox bBox = mapView.getProjection().getBoundingBox();
        ArrayList<KmlGeoPoint> lineString = pointList;

        // Default segment: it runs along the view's centre latitude from one third to two thirds
        // of its width. For example, lat 48 to 50 and lon 10 to 13 give (49, 11) to (49, 12).
        if (lineString == null || lineString.size() < 2) {
            lineString = new ArrayList<KmlGeoPoint>();
            GeoPoint center = new GeoPoint((bBox.getLatSouth() + bBox.getLatNorth()) / 2, (bBox.getLonEast() + bBox.getLonWest()) / 2);

            lineString.add(new KmlGeoPoint(center.getLatitude(), bBox.getLonWest() + (bBox.getLonEast() - bBox.getLonWest()) / 3));
            lineString.add(new KmlGeoPoint(center.getLatitude(), bBox.getLonWest() + (bBox.getLonEast() - bBox.getLonWest()) * 2 / 3));
        }
        KmlLineString lineStringKml = new KmlLineString();
        // Coordinates are copied into a new ArrayList, so later changes to the caller's list do
        // not alter this line. The point objects themselves are shared.
        lineStringKml.mCoordinates = new ArrayList<KmlGeoPoint>(lineString);
        newEntry.placemark.mGeometry = lineStringKml;

        if (extendedData != null) {
            newEntry.placemark.getExtendedData().putAll(extendedData);
        }
        if (poiAttribConfig != null && !newEntry.placemark.getExtendedData().containsKey("name")) {
            newEntry.placemark.setExtendedData("name", getDefaultLabel(vhc.getGpsData(true)));
        }
        newEntry.placemark.setExtendedData("_geometryGuid", newEntry.geom_guid);

        currentEntries.add(newEntry);
        newEntry.renderOverlay = styleOverlay(vhc, newEntry, newEntry.placemark);
        newEntry.renderOverlay.setOnGeometryEditedListener(editedListener);
        forceRebuild();
        isEditedCached = true;

        return newEntry;
    }

    /**
     * Creates a polygon entry like addNewLine. A null list or one with fewer than three points
     * becomes a default triangle, and the ring is then closed if needed.
     */
    public synchronized GeometryEntry addNewPolygon(ValueHolderContainer vhc, PoiAttribConfig poiAttribConfigParam, ArrayList<KmlGeoPoint> pointList, Map<String, String> extendedData) {
        GeometryEntry newEntry = new GeometryEntry();
        newEntry.poiGuid = vhc.getGuid();
        newEntry.poiUniqueId = poiAttribConfigParam.getPoiConfig().getPoiUniqueId();
        newEntry.attribId = poiAttribConfigParam.getIdComplete();

        newEntry.geom_guid = UUID.randomUUID().toString();

        BoundingBox bBox = mapView.getProjection().getBoundingBox();
        ArrayList<KmlGeoPoint> lineString = pointList;

        // Default triangle: two base corners at one third of the view height, at one and two
        // thirds of its width, and an apex at two thirds height on the centre longitude. For
        // example, lat 0 to 3 and lon 0 to 3 give (1,1), (1,2) and (2,1.5).
        if (lineString == null || lineString.size() < 3) {
            lineString = new ArrayList<KmlGeoPoint>();
            KmlGeoPoint center = new KmlGeoPoint((bBox.getLatSouth() + bBox.getLatNorth()) / 2, (bBox.getLonEast() + bBox.getLonWest()) / 2);

            lineString.add(new KmlGeoPoint(bBox.getLatSouth() + (bBox.getLatNorth() - bBox.getLatSouth()) / 3, bBox.getLonWest() + (bBox.getLonEast() - bBox.getLonWest()) / 3));
            lineString.add(new KmlGeoPoint(bBox.getLatSouth() + (bBox.getLatNorth() - bBox.getLatSouth()) / 3, bBox.getLonWest() + (bBox.getLonEast() - bBox.getLonWest()) * 2 / 3));
            lineString.add(new KmlGeoPoint(bBox.getLatSouth() + (bBox.getLatNorth() - bBox.getLatSouth()) * 2 / 3, center.getLongitude()));
        }
        // A nonzero distance from the last point to the first means the ring is open, so a copy of
        // the first point is appended. When the caller's list was used as is, that append goes
        // into the caller's list.
        if (lineString.get(lineString.size() - 1).distanceToAsDouble(lineString.get(0)) != 0) {
            lineString.add(new KmlGeoPoint(lineString.get(0)));
        }

        KmlPolygon polygonKml = new KmlPolygon();
        polygonKml.mCoordinates = new ArrayList<KmlGeoPoint>(lineString);
        newEntry.placemark.mGeometry = polygonKml;

        if (extendedData != null) {
            newEntry.placemark.getExtendedData().putAll(extendedData);
        }
        if (poiAttribConfig != null && !newEntry.placemark.getExtendedData().containsKey("name")) {
            newEntry.placemark.setExtendedData("name", getDefaultLabel(vhc.getGpsData(true)));
        }
        newEntry.placemark.setExtendedData("_geometryGuid", newEntry.geom_guid);

        currentEntries.add(newEntry);
        newEntry.renderOverlay = styleOverlay(vhc, newEntry, newEntry.placemark);
        newEntry.renderOverlay.setOnGeometryEditedListener(editedListener);
        forceRebuild();
        isEditedCached = true;

        return newEntry;
    }

    /**
     * Wraps an overlay that is already built. Its own placemark becomes the entry's placemark, and
     * no default label is added. isNewCreated makes getIsEdited report true for as long as the
     * entry stays in currentEntries, even after setIsEdited(false).
     */
    public synchronized void addNewGeometry(ValueHolderContainer vhc, PoiAttribConfig poiAttribConfigParam, StylableAbstractGeometry geoOverlay) {
        GeometryEntry newEntry = new GeometryEntry();
        newEntry.poiGuid = vhc.getGuid();
        newEntry.poiUniqueId = poiAttribConfigParam.getPoiConfig().getPoiUniqueId();
        newEntry.attribId = poiAttribConfigParam.getIdComplete();

        newEntry.geom_guid = UUID.randomUUID().toString();

        newEntry.isNewCreated = true;

        newEntry.renderOverlay = geoOverlay;
        newEntry.renderOverlay.setOnGeometryEditedListener(editedListener);
        newEntry.placemark = geoOverlay.getKmlPlacemark();
        // The GUID is written into the placemark object returned by the overlay.
        newEntry.placemark.setExtendedData("_geometryGuid", newEntry.geom_guid);

        currentEntries.add(newEntry);
        isEditedCached = true;
        forceRebuild();
    }

    /**
     * Like the overlay variant, but styles the given placemark itself. The placemark is kept, not
     * copied, and its "_geometryGuid" is overwritten.
     */
    public synchronized GeometryEntry addNewGeometry(ValueHolderContainer vhc, PoiAttribConfig poiAttribConfigParam, KmlPlacemark pm) {
        GeometryEntry newEntry = new GeometryEntry();
        newEntry.poiGuid = vhc.getGuid();
        newEntry.poiUniqueId = poiAttribConfigParam.getPoiConfig().getPoiUniqueId();
        newEntry.attribId = poiAttribConfigParam.getIdComplete();

        newEntry.geom_guid = UUID.randomUUID().toString();

        newEntry.isNewCreated = true;

        newEntry.placemark = pm;
        newEntry.placemark.setExtendedData("_geometryGuid", newEntry.geom_guid);

        newEntry.renderOverlay = styleOverlay(vhc, newEntry, pm);
        newEntry.renderOverlay.setOnGeometryEditedListener(editedListener);

        currentEntries.add(newEntry);
        isEditedCached = true;
        forceRebuild();
        return newEntry;
    }

    /**
     * Expands the variables in the configured default value using the given GPS data. Recursive
     * substitution is allowed and exceptions are switched off through the substitution's settings.
     * This needs the poiAttribConfig field to be non-null, which every caller here checks first.
     */
    protected String getDefaultLabel(GpsData gpsData) {
        TaskMenuReplaceVariable replaceVar = new TaskMenuReplaceVariable(gpsData, false);
        ReplaceVariable subst = new ReplaceVariable();
        subst.setAllowRecursive(true);
        subst.setThrowException(false);
        return subst.replace(poiAttribConfig.getDefaultValue(), replaceVar);
    }

    /**
     * Loads the geometries from the DB on the first fetch, afterwards returns a copy of the current entries
     */
    @Override
    public ArrayList<GeometryEntry> fetchRequiredGeometries(BoundingBox bbox, float density) throws Exception {
        // bbox and density are not used; the whole layer is returned.
        ArrayList<GeometryEntry> geoEntries = new ArrayList<GeometryEntry>();
        synchronized (this) {
            if (firstFetch) {
                // For a reference to a foreign attribute, the geometries are stored under the
                // parent POI found via the config's parent unique id. If no parent is found, the
                // list stays empty and firstFetch is still cleared, so the read is not retried.
                if (poiEditedInfo.getPoiAttribConfig().isReferenceForeignAttribute()) {
                    ValueHolderContainer parentVhc = poiEditedInfo.getValueHolderContainer().findPoiInPoiParentByPoiUniqueId(poiAttribConfig.getPoiUniqueIdParent());
                    if (parentVhc != null) {
                        geoEntries = DBManager2.getInstance(null).getGeometryDb().getPoiGeometries(parentVhc.getGuid(), poiEditedInfo.getInputIdComplete());
                    }
                } else {
                    geoEntries = DBManager2.getInstance(null).getGeometryDb().getPoiGeometries(poiEditedInfo.getPoiGuid(), poiEditedInfo.getInputIdComplete());
                }
                // Only reached when the DB read returned. If getPoiGeometries throws, firstFetch
                // stays true and the next rebuild tries the DB again; entries added meanwhile are
                // kept next to the loaded ones.
                geoEntries.addAll(currentEntries);
                firstFetch = false;
                // Computed over stored and in-memory entries together. jumpToGeometry sets it back
                // to null.
                boundingBoxToSet = computeBoundingBox(geoEntries, false);
            } else {
                synchronized (this) {
                    // A copy is returned because rebuildOverlay sorts the result and assigns it to
                    // currentEntries.
                    geoEntries = new ArrayList<GeometryEntry>(currentEntries);
                }
            }
        }
        return geoEntries;
    }

    /**
     * Builds a new Overlay, styles it and adds it to the layers
     */
    @Override
    protected synchronized void rebuildOverlay(BoundingBox bbox, float density) throws Exception {
        // Sequence: fetch, sort, replace currentEntries, style the entries that lack an overlay,
        // hand the overlays to overlayManager, then notify renderListener. Entries that already
        // have an overlay keep it, so their edit state and listener survive a rebuild.
        ArrayList<GeometryEntry> datas = fetchRequiredGeometries(null, 0);
        sortGeometries(datas);
        // On the first fetch this swaps in the merged list of database and in-memory entries.
        currentEntries = datas;
        ArrayList<OffscreenRenderableOverlay> newContent = new ArrayList<OffscreenRenderableOverlay>();
        for (GeometryEntry entry : datas) {
            if (entry.renderOverlay != null) {
                newContent.add(entry.renderOverlay);
            } else {
                if (entry.isRtkSupportPoint()) {
                    // Support points without an overlay stay in currentEntries but are neither
                    // styled nor drawn.
                    continue;
                }
                KmlPlacemark pm = entry.placemark;
                // Loaded entries are styled with poiEditedInfo's container. The add methods use
                // the container their caller passes.
                entry.renderOverlay = styleOverlay(poiEditedInfo.getValueHolderContainer(), entry, pm);
                entry.renderOverlay.setOnGeometryEditedListener(editedListener);
                newContent.add(entry.renderOverlay);
            }
        }
        overlayManager.setNewContent(newContent);
        if (renderListener != null) {
            renderListener.afterRender(this);
        }
    }

    @Override
    public synchronized void setIsEditable(boolean ise) {
        isEditable = ise;
        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay == null) {
                continue;
            }
            if (entry.renderOverlay instanceof I_EditableOverlay) {
                if (entry.isForceReadOnly() || entry.isLockedReadOnly()) {
                    ((I_EditableOverlay) entry.renderOverlay).setIsEditable(false);
                } else {
                    ((I_EditableOverlay) entry.renderOverlay).setIsEditable(ise);
                }
            }
        }
    }

    @Override
    public boolean getIsEditable() {
        return isEditable;
    }

    @Override
    public synchronized void setIsEdited(boolean ise) {
        isEditedCached = ise;
        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay != null) {
                entry.renderOverlay.setIsEdited(false);
            }
        }
    }

    @Override
    public synchronized boolean getIsEdited() {
        if (isEditedCached) {
            return true;
        }
        for (GeometryEntry entry : currentEntries) {
            if (entry.isNewCreated) {
                isEditedCached = true;
                return true;
            }
            if (entry.renderOverlay != null && entry.renderOverlay.getIsEdited()) {
                isEditedCached = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Implementations return true when they have focused the content themselves, which stops the
     * default zoom.
     */
    public interface I_FocusOnContentListener {
        public boolean onFocusOnContent();
    }

    /**
     * geom is null when the press hit no geometry.
     */
    public interface I_ContextMenuListener {
        /**
         * Take last chance to modify the built context menu
         */
        public List<MenuEntry> onContextMenu(List<MenuEntry> menuEntries, GeometryEntry geom);
    }


    public synchronized void setOnImportFinishedListener(PoiDataToVectorOverlayImporter.I_OnImportFinishedListener importFinishedListener) {
        this.importFinishedListener = importFinishedListener;
    }

    public synchronized void setOnFocusOnContentListener(I_FocusOnContentListener focusOnContentListener) {
        this.focusOnContentListener = focusOnContentListener;
    }

    @Override
    public synchronized void setOnGeometryEditedListener(I_EditableVectorOverlayListener ev) {
        editedListener = ev;
        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay != null) {
                entry.renderOverlay.setOnGeometryEditedListener(ev);
            }
        }
    }

    public synchronized void setOnContextMenuListener(I_ContextMenuListener l) {
        contextMenuListener = l;
    }

    @Override
    protected StylableAbstractGeometry styleOverlay(ValueHolderContainer valueHolderContainer, GeometryEntry geometryEntry, KmlPlacemark placemark) {
        StylableAbstractGeometry renderOverlay = null;
        PoiAttribConfig poiAttribConfig = valueHolderContainer.getPoiConfig().getPoiAttribConfig(geometryEntry.attribId);
        renderOverlay = getStyleScript(poiAttribConfig).buildOverlay(valueHolderContainer, baseProjection, placemark, isEditable);
        return renderOverlay;
    }


    @Override
    public synchronized boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (onSingleTapListener != null) {
            return onSingleTapListener.onTouch(mapView, e);
        }
        return false;
    }

    public void setOnSingleTapListener(View.OnTouchListener l) {
        onSingleTapListener = l;
    }

    public synchronized void setPoiEditedInfo(PoiEditedInfo editedInfo) {
        this.poiEditedInfo = editedInfo;

    }

    @Override
    public List<MenuEntry> onContextMenu(final MotionEvent e, MapView mapView) {
        List<GeometryEntry> geoms = hitTest(e);
        GeometryEntry geom = geoms.size() > 0 ? geoms.get(0) : null; // null if no geometry was hit

        List<MenuEntry> menuEntries = generateContextMenu(geom, e);
        if (contextMenuListener != null) {
            menuEntries = contextMenuListener.onContextMenu(menuEntries, geom);
        }
        return menuEntries;
    }

    /**
     * Sorts the live currentEntries in place before testing. Entries without an overlay, force
     * read-only entries and disabled overlays are never hit. Locked read-only entries can still be
     * hit, which lets their unlock entry appear.
     */
    public synchronized List<GeometryEntry> hitTest(MotionEvent e) {
        sortByGeometryType(currentEntries);
        ArrayList<GeometryEntry> geoms = new ArrayList<GeometryEntry>();
        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay != null && !entry.isForceReadOnly() && entry.renderOverlay.isEnabled()) {
                StylableAbstractGeometry push = entry.renderOverlay;
                if (push.hitTest(e, mapView.getProjection()) != null) {
                    geoms.add(entry);
                }
            }
        }
        return geoms;
    }

    /**
     * The focus listener gets first say. Otherwise the zoom runs 100 ms later through a Handler
     * bound to the calling thread's looper, so this must be called on a thread that has one.
     */
    public synchronized void jumpToGeometry() {
        if (focusOnContentListener != null) {
            if (focusOnContentListener.onFocusOnContent()) {
                return;
            }
        }
        new Handler().postDelayed(new Runnable() {
            /**
             * Zooms to the bounding box of all geometries including the POI position
             */
            @Override
            public void run() {
                try {
                    // Covers all current entries and may be null, as the checks below allow.
                    KmlBoundingBox bb = computeBoundingBox(currentEntries, true);

                    if (poiEditedInfo.getValueHolderContainer() != null) {
                        GpsData gpsData = poiEditedInfo.getValueHolderContainer().getGpsData(false);
                        if (bb != null) {
                            // Grows the box to include the POI position. For example, north 50,
                            // south 49 and a POI at latitude 51 give north 51.
                            bb = new KmlBoundingBox(
                                Math.max(bb.getLatNorth(), gpsData.getLatitudeDecimal()),
                                Math.max(bb.getLonEast(), gpsData.getLongitudeDecimal()),
                                Math.min(bb.getLatSouth(), gpsData.getLatitudeDecimal()),
                                Math.min(bb.getLonWest(), gpsData.getLongitudeDecimal()));
                        } else {
                            // With no geometries the box collapses to the POI position alone.
                            bb = new KmlBoundingBox( gpsData.getLatitudeDecimal(),  gpsData.getLongitudeDecimal(), gpsData.getLatitudeDecimal(),  gpsData.getLongitudeDecimal());
                        }
                    }

                    boundingBoxToSet = null;
                    mapView.getController().stopAnimation(false);
                    if (bb != null) {
                        // Animated zoom with a 20 pixel border around the box.
                        mapView.zoomToBoundingBox(GeometryUtil.toOsmdroid(GeometryUtil.ensureBboxSize(bb)),true, 20);
                    } else {
                        if (poiEditedInfo != null && poiEditedInfo.getValueHolderContainer() != null) {
                            GpsData gpsData = poiEditedInfo.getValueHolderContainer().getGpsData(true);
                            double lat = gpsData.getLatitudeDecimal();
                            double lon = gpsData.getLongitudeDecimal();
                            mapView.getController().animateTo(new GeoPoint(lat, lon));
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, 100);
    }


    /**
     * Redraws the changed overlay, if there is one, then notifies the listener with the action.
     * The listener is called even for a null overlay.
     */
    private void onEdited(StylableAbstractGeometry renderOverlay, I_EditableVectorOverlayListener.EditAction action) {
        if (renderOverlay != null) {
            renderOverlay.requestRedraw();
        }
        if (editedListener != null) {
            editedListener.onGeometryEdited(renderOverlay, action);
        }

    }

    /**
     * The two navigation entries are always present. The per-geometry editing entries need both an
     * editable layer and a hit geometry; import needs only the former. A measurement header is
     * added when the hit geometry can be measured. geom.renderOverlay is used without a null check
     * because hitTest only returns entries that have an overlay.
     */
    public synchronized List<MenuEntry> generateContextMenu(final GeometryEntry geom, final MotionEvent e) {
        boolean isE = getIsEditable();

        List<MenuEntry> list = new ArrayList<MenuEntry>();
        Context c = mapView.getContext();

        //{jump-to-location} ->
        list.add(new MenuEntry(c, "vectoroverlay_jump_to_location", R.string.poi_vectoroverlay_jump_to_location, R.drawable.icon_add_gps) {
            @Override
            public void onClick() {
                Location currentLoc = app.getLocation();
                // No location, or a provider named "none", shows a toast instead of moving the
                // map.
                if (currentLoc == null || "none".equals(currentLoc.getProvider())) {
                    Toast.makeText(mapView.getContext(), R.string.poi_vectoroverlay_nolocation, Toast.LENGTH_LONG).show();
                } else {
                    mapView.getController().animateTo(new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude()));
                }
            }
        });

        //{jump-to-layer-content} ->
        list.add(new MenuEntry(c, "vectoroverlay_jump_to_geometry", R.string.poi_vectoroverlay_jump_to_geometry, R.drawable.icon_vectoroverlay) {
            @Override
            public void onClick() {
                jumpToGeometry();
            }
        });

        // Editability is read once when the menu is built, not when an entry is clicked.
        if (isE && geom != null){
            //{add-hole} ->
            if (geom.renderOverlay.canAddHole()) {
                list.add(new MenuEntry(c, "vectoroverlay_add_hole", R.string.poi_vectoroverlay_add_hole) {
                    @Override
                    public void onClick() {
                        // The whole layer is made editable before the hole is added.
                        setIsEditable(true);
                        geom.renderOverlay.addHole(e, mapView);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeCoordinates);
                    }
                });
            }

            //{change-color} ->
            if (geom.renderOverlay.canSetColor()) {
                list.add(new MenuEntry(c, "vectoroverlay_change_color", R.string.poi_vectoroverlay_change_color) {
                    @Override
                    public void onClick() {
                        // The colour dialog returns at once; the chosen colour is applied later in
                        // its onOk. The same holds for the fill colour, line width and label
                        // entries.
                        changeLineColor(geom);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                    }
                });
            }

            //{change-fill-color}->
            if (geom.renderOverlay.canSetFillColor()) {
                list.add(new MenuEntry(c, "vectoroverlay_change_fill_color", R.string.poi_vectoroverlay_change_fillcolor) {
                    @Override
                    public void onClick() {
                        changeFillColor(geom);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                    }
                });
            }

            //{change-line-width} ->
            if (geom.renderOverlay.canSetLineWidth()) {
                list.add(new MenuEntry(c, "vectoroverlay_change_line_width", R.string.poi_vectoroverlay_change_linewidth) {
                    @Override
                    public void onClick() {
                        changeLineWidth(geom);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                    }
                });
            }

            //{unlock-edit} ->
            if (geom.renderOverlay.hasExtendedData("_lockedReadOnly")) {
                list.add(new MenuEntry(c, "vectoroverlay_unlock_edit", R.string.poi_vectoroverlay_unlock_edit, R.drawable.outline_lock_48) {

                    @Override
                    public void onClick() {
                        geom.renderOverlay.removeExtendedData("_lockedReadOnly");
                        // Unlocking restores the layer-wide editability rather than forcing true.
                        geom.renderOverlay.setIsEditable(isEditable);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                    }
                });
            }
            //{lock-edit}
            else {
                list.add(new MenuEntry(c, "vectoroverlay_lock_edit", R.string.poi_vectoroverlay_lock_edit, R.drawable.baseline_lock_open_48) {

                    @Override
                    public void onClick() {
                        geom.renderOverlay.putExtendedData("_lockedReadOnly","true");
                        // Locking switches off editing for this overlay only.
                        geom.renderOverlay.setIsEditable(false);
                        onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                    }
                });
            }

            //{change-label-text} ->
            list.add(new MenuEntry(c, "vectoroverlay_change_label_text", R.string.poi_vectoroverlay_change_labeltext, R.drawable.form_textbox) {
                @Override
                public void onClick() {
                    changeLabelText(geom);
                    geom.renderOverlay.setIsEdited(true);
                    onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.changeAttributes);
                }
            });

            //{remove} ->
            list.add(new MenuEntry(c, "vectoroverlay_remove_geometry", R.string.poi_vectoroverlay_remove, R.drawable.baseline_delete_outline_48) {
                @Override
                public void onClick() {
                    // The geometry is only marked removed and stays in currentEntries. The count
                    // and content methods filter it out through getIsRemoved.
                    geom.renderOverlay.removeGeometry();
                    geom.renderOverlay.setIsEdited(true);
                    onEdited(geom.renderOverlay, I_EditableVectorOverlayListener.EditAction.removeGeometry);
                }
            });
        }

        //{import} ->
        if (isE) {
            list.add(new MenuEntry(c, "vectoroverlay_import", R.string.poi_vectoroverlay_import, R.drawable.resource_import) {
                @Override
                public void onClick() {
                    // The importer is bound to this layer and reports through the stored import
                    // listener.
                    PoiDataToVectorOverlayImporter importer = new PoiDataToVectorOverlayImporter(EditableSpatialiteVectorOverlay.this);
                    importer.setOnImportFinishedListener(importFinishedListener);
                    importer.importPoisInteractive();
                }
            });
        }

        // Lengths of 10000 m or more are shown in km. For example, 12345.6 m becomes " 12.35km",
        // using the default locale's grouping and decimal marks. Geometries that also have an area
        // label their length as the boundary. The area is always given in m² on a second line.
        String measureText = "";
        if (geom != null) {
            if (geom.renderOverlay.canComputeLengthM()) {
                double measure = geom.renderOverlay.computeLengthM();
                String measureUnit = "m";
                if (measure >= 10000) {
                    measure /= 1000;
                    measureUnit = "km";
                }
                measureText = geom.renderOverlay.canComputeAreaQM() ? FennetroApplication.instance().getResources().getString(R.string.poi_vectoroverlay_boundary) : FennetroApplication.instance().getResources().getString(R.string.poi_vectoroverlay_length);
                measureText += String.format(" %,.2f", measure) + measureUnit;
            }
            if (geom.renderOverlay.canComputeAreaQM()) {
                double measure = geom.renderOverlay.computeAreaQM();
                String measureTitle = FennetroApplication.instance().getResources().getString(R.string.poi_vectoroverlay_area);
                if (!"".equals(measureText)) {
                    measureText += "\n";
                }
                measureText += measureTitle + String.format(" %,.2f", measure) + "m\u00B2";
            }
        }
        if (measureText.length() > 0) {

            // A header with an empty click handler. It and the divider share order -10.
            MenuEntry titleEntry = new MenuEntry(c, "vectoroverlay_measurment_title", "<b>" + measureText + "</b>", ResourcesCompat.getDrawable(c.getResources(), R.drawable.math_compass, null)) {
                @Override
                public void onClick() {
                }
            };
            titleEntry.setOrder(-10);
            list.add(titleEntry);
            MapToolsDivider div = new MapToolsDivider(c);
            div.setOrder(-10);
            list.add(div);
        }
        return list;
    }

    /**
     * Opens a colour picker with alpha enabled. On OK the colour is stored in "_color" as a
     * decimal int string, applied to the overlay, and marked edited. Cancel changes nothing.
     */
    protected void changeLineColor(final GeometryEntry geom) {
        int currColor = geom.renderOverlay.getColor();
        new AmbilWarnaDialog(mapView.getContext(), currColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                geom.placemark.setExtendedData("_color", String.valueOf(color));
                geom.renderOverlay.setColor(color);
                geom.renderOverlay.setIsEdited(true);
                geom.renderOverlay.requestRedraw();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                //NO-OP
            }
        }).show();
    }

    protected void changeFillColor(final GeometryEntry geom) {
        // Same flow as changeLineColor, for "_fillColor" and the fill colour.
        int currColor = geom.renderOverlay.getFillColor();
        new AmbilWarnaDialog(mapView.getContext(), currColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                geom.placemark.setExtendedData("_fillColor", String.valueOf(color));
                geom.renderOverlay.setFillColor(color);
                geom.renderOverlay.setIsEdited(true);
                geom.renderOverlay.requestRedraw();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                //NO-OP
            }
        }).show();
    }

    /**
     * The slider counts tenths of a dp, from 0 to 200, which is 0.0 to 20.0 dp.
     */
    protected void changeLineWidth(final GeometryEntry geom) {

        LinearLayout layout = new LinearLayout(mapView.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final SeekBar slider = new SeekBar(mapView.getContext());
        slider.setMax(200);
        final TextView progressText = new TextView(mapView.getContext());

        // The listener is attached before setProgress, so setting the initial value also fills the
        // text view, unless that value is 0.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float display = progress / 10f;
                progressText.setText("" + display);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        double curDp = ScreenDpi.pixelToDp((int) geom.renderOverlay.getLineWidth());
        // The current pixel width is converted to dp and scaled. For example, 3 dp gives progress
        // 30.
        slider.setProgress((int) (curDp * 10.0));

        layout.addView(slider);
        layout.addView(progressText);

        AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.lang_ok,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                            float value = 0;
                        try {
                            value = slider.getProgress() / 10f;
                            // The dp value is truncated to an int for both storage and display.
                            // For example, progress 27 (2.7 dp) stores "2" and sets the pixel
                            // width for 2 dp.
                            geom.placemark.setExtendedData("_lineWidth", "" + (int) value);
                            geom.renderOverlay.setLineWidth(ScreenDpi.dpToPixel((int) value));
                            geom.renderOverlay.setIsEdited(true);
                            geom.renderOverlay.requestRedraw();
                        }
                        catch (Throwable t) {
                            // Failures go to the crash reporter instead of closing the dialog with
                            // an exception.
                            CrashReportSenderFennetro.instance().onExceptionMainThread(EditableSpatialiteVectorOverlay.this,"mapView", t);
                        }
                    }
                });

        builder.show();
    }

    protected void changeLabelText(final GeometryEntry geom) {
        // The label dialog is shown on the application's current activity.
        new GeometryLabelSetDialog(FennetroApplication.instance().getFennetroActivity(), geom).show();
    }

    public synchronized int getCurrentGeometryCount() {
        int count = 0;
        for (GeometryEntry entry : currentEntries) {
            // Entries without a render overlay (RTK support points) are not counted.
            if (entry.renderOverlay != null && !entry.renderOverlay.getIsRemoved()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skips removed geometries. A support point is kept only if its "_supportPointFor" value
     * matches a GUID in the set, and that set is built from every entry, removed ones included.
     */
    public synchronized ArrayList<GeometryEntry> getLayerContents() {

        Set<String> existingGeomGuids = new HashSet<>();
        for (GeometryEntry entry : currentEntries) {
            existingGeomGuids.add(entry.geom_guid);
        }
        ArrayList<GeometryEntry> list = new ArrayList<>();

        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay != null && entry.renderOverlay.getIsRemoved()) {
                continue;
            }
            if (entry.isRtkSupportPoint()) {
                if (!existingGeomGuids.contains(entry.placemark.getExtendedData("_supportPointFor"))) {
                    continue;
                }
            }
            if (entry.renderOverlay != null && entry.renderOverlay.getIsRemoved()) {
                continue;
            }

            list.add(entry);
        }
        return list;
    }

    /**
     * Only marks geometries removed. The entries themselves stay in currentEntries.
     */
    public void clearAll() {
        for (GeometryEntry entry : getLayerContents()) {
            if (entry.renderOverlay != null) {
                entry.renderOverlay.removeGeometry();
            }
        }
    }

    /**
     * Builds a snapshot that shares no placemark with the live entries. IDs are copied, the
     * extended data is copied into a fresh map, and the geometry is taken from the overlay's
     * current shape, which includes edits, or cloned when there is no overlay. Removed entries are
     * left out. The copies have no render overlay and no isNewCreated flag, so the next rebuild
     * after setLayerContents styles them afresh.
     */
    public synchronized ArrayList<GeometryEntry> copyLayerContents() {
        ArrayList<GeometryEntry> list = new ArrayList<GeometryEntry>();
        for (GeometryEntry entry : currentEntries) {
            if (entry.renderOverlay != null && entry.renderOverlay.getIsRemoved()) {
                continue;
            }

            GeometryEntry newEntry = new GeometryEntry();
            newEntry.geom_guid = entry.geom_guid;

            newEntry.blobGuid = entry.blobGuid;
            newEntry.poiUniqueId = entry.poiUniqueId;
            newEntry.attribId = entry.attribId;
            newEntry.poiGuid = entry.poiGuid;
            newEntry.placemark.getExtendedData().putAll(entry.placemark.getExtendedData());
            if (entry.renderOverlay != null) {
                newEntry.placemark.mGeometry = KmlWriter.kmlGeometryFromOverlay(entry.renderOverlay);
            } else {
                newEntry.placemark.mGeometry = entry.placemark.mGeometry.clone();
            }
            list.add(newEntry);
        }
        return list;
    }

    public synchronized void setLayerContents(ArrayList<GeometryEntry> list) {
        // The given list becomes the live list itself, with no copy, so the caller must not keep
        // changing it.
        this.currentEntries = list;
        forceRebuild();
    }

    public PoiEditedInfo getPoiEditedInfo() {
        return poiEditedInfo;
    }

    @Override
    public boolean getIsRemoved() {
        return false;
    }

    @Override
    public void removeGeometry() {
        // NO-OP
    }

    @Override
    public void clearCachedEntries() {
        //NO_OP
    }


}
