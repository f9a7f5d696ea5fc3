/*
 * Gives scripts access to the input view's editable vector layer: geometries are added from KML or
 * point arrays, listed, hit-tested, removed and serialized back to KML. Each overlay a method
 * returns is wrapped through JsGeometryBase.create, and script points are converted to KmlGeoPoint
 * in latitude, longitude order. All state lives in the VectorOverlayInputView given to the
 * constructor; methods that touch the layer fetch the editable overlay from it afresh. The
 * create*Object methods build detached geometries that reach the layer only when passed to
 * addGeometry.
 */
package net.fennetro.android.js;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.geometry.EditableSpatialiteVectorOverlay;
import net.fennetro.android.geometry.GeometryEntry;
import net.fennetro.android.geometry.KmlWriter;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;
import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.FennetroWellKnownKml;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class JsGeometryEditor {
    private static final Logger log = LoggerFactory.getLogger(JsGeometryEditor.class.getSimpleName());

    /**
     * Owner of the editable overlay, map view, value holders and POI attribute config used by
     * every method here.
     */
    private VectorOverlayInputView inputView;

    public JsGeometryEditor(VectorOverlayInputView iInputView) {
        inputView = iInputView;
    }
    // ------------------------ API ------------------------

    /**
     * Start editing
     * @param active True to start editing, false to stop.
     * @param animate Passed on to the input view
     */
    public void setEditingActive(boolean active, boolean animate) {
        inputView.setEditingActive(active, animate);
    }

    /**
     * Count as reported by the editable overlay itself.
     */
    public int getGeometryCount() {
        return inputView.getEditableOverlay().getCurrentGeometryCount();
    }

    /**
     * The KML text is encoded as UTF-8 and its format autodetected. Each placemark then becomes a
     * new layer geometry, and the result list keeps placemark order; KML with no placemarks gives
     * an empty list.
     */
    public List<JsGeometryBase> createGeometries(String iKml) {
        List<JsGeometryBase> results = new ArrayList<>();
        KmlDocument doc = new KmlDocument();
        doc.parseAutodetect(FennetroConstants.toUtf8Bytes(iKml));

        List<KmlPlacemark> placemarks = doc.extractAllPlacemarks();

        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();
        for (KmlPlacemark placemark : placemarks) {
            // Copies the placemark's referenced document style into its attributes before the
            // geometry is built, so the new overlay carries that style.
            FennetroWellKnownKml.styleToAttributes(placemark, doc.getStyle(placemark.mStyle));
            GeometryEntry geometryEntry = overlay.addNewGeometry(inputView.getValueHolderContainer(), inputView.getPoiAttribConfig(),
                    placemark);
            results.add(JsGeometryBase.create(geometryEntry.renderOverlay));
        }

        return results;
    }
    /**
     * Entries with no render overlay are skipped, so the array can be shorter than the layer
     * contents.
     */
    public JsGeometryBase[] getContents() {
        ArrayList<GeometryEntry> geometryEntries = inputView.getEditableOverlay().getLayerContents();

        ArrayList<JsGeometryBase> content = new ArrayList<>(geometryEntries.size());
        for (int index = 0; index < geometryEntries.size(); index++) {
            if (geometryEntries.get(index).renderOverlay != null) {
                JsGeometryBase jsGeometry = JsGeometryBase.create(geometryEntries.get(index).renderOverlay);
                content.add(jsGeometry);
            }
        }

        return content.toArray(new JsGeometryBase[content.size()]);

    }

    /**
     * Only entries with an enabled render overlay are tested, in layer order. Each overlay's
     * hitTest gets the map view's current projection and returns the hit geometry or null. Note
     * the longitude-first argument order.
     */
    public JsGeometryBase[] hitTest(double longitude, double latitude) {
        ArrayList<GeometryEntry> geometryEntries = inputView.getEditableOverlay().getLayerContents();
        ArrayList<JsGeometryBase> intersects = new ArrayList<>();
        for (GeometryEntry geometryEntry : geometryEntries) {

            if (geometryEntry.renderOverlay != null &&
                    geometryEntry.renderOverlay.isEnabled()) {
                StylableAbstractGeometry overlay = geometryEntry.renderOverlay.hitTest(longitude, latitude,
                        inputView.getMapView().getProjection());
                if (overlay != null) {
                    JsGeometryBase jsGeometry = JsGeometryBase.create(overlay);
                    intersects.add(jsGeometry);
                }
            }
        }

        return intersects.toArray(new JsGeometryBase[intersects.size()]);
    }


    public void clearAll() {
        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();
        overlay.clearAll();
    }

    /**
     * A null point is passed on as a null coordinate, leaving its handling to addNewPoint.
     */
    public JsGeometryBase addPoint(JsGeoPoint point) {
        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();

        KmlGeoPoint geoPoint = null;
        if (point != null) {
            geoPoint = new KmlGeoPoint(point.getLatitude(), point.getLongitude());
        }
        GeometryEntry entry = overlay.addNewPoint(inputView.getValueHolderContainer(), inputView.getPoiAttribConfig(), geoPoint, null);

        return JsGeometryBase.create(entry.renderOverlay);
    }


    /**
     * A null array is passed on as a null list; a null element inside the array throws
     * NullPointerException.
     */
    public JsGeometryBase addLine(JsGeoPoint[] points) {
        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();

        ArrayList<KmlGeoPoint> kmlGeoPoints = null;
        if (points != null) {
            kmlGeoPoints = new ArrayList<>(points.length);

            for (JsGeoPoint point : points) {
                kmlGeoPoints.add(new KmlGeoPoint(point.getLatitude(), point.getLongitude()));
            }
        }


        GeometryEntry entry = overlay.addNewLine(inputView.getValueHolderContainer(), inputView.getPoiAttribConfig(), kmlGeoPoints, null);

        return JsGeometryBase.create(entry.renderOverlay);
    }

    /**
     * Same conversion as addLine, with the same null handling.
     */
    public JsGeometryBase addPolygon(JsGeoPoint[] points) {
        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();

        ArrayList<KmlGeoPoint> kmlGeoPoints = null;

        if (points != null) {
            kmlGeoPoints = new ArrayList<>(points.length);

            for (JsGeoPoint point : points) {
                kmlGeoPoints.add(new KmlGeoPoint(point.getLatitude(), point.getLongitude()));
            }
        }

        GeometryEntry entry = overlay.addNewPolygon(inputView.getValueHolderContainer(), inputView.getPoiAttribConfig(), kmlGeoPoints, null);

        return JsGeometryBase.create(entry.renderOverlay);
    }


    /**
     * create point objects for later addition via addGeometry
     * @param base - Instance to pick style from
     * @return Empty point instance if base is null
     */
    public JsGeometryPoint createPointObject(JsGeometryBase base) {
        // Cloning keeps the base's own placemark unchanged. Removing "_geometryGuid" keeps
        // getGeometryGuid on the copy from returning the base's GUID. The new overlay is built
        // with the view's context and projection but is not yet on the layer.
        KmlPlacemark placemark = base != null ? base.getInternalGeometry().getKmlPlacemark().clone() : null;
        if (placemark == null) {
            placemark = new KmlPlacemark();
        }
        placemark.getExtendedData().remove("_geometryGuid");
        return new JsGeometryPoint(new FennetroPointOverlay(inputView.getContext(),
                inputView.getMapView().getProjection(), placemark));
    }


    /**
     * create line objects for later addition via addGeometry
     * @param base - Instance to pick style from
     * @return Empty line instance if base is null
     */
    public JsGeometryLine createLineObject(JsGeometryBase base) {
        // Same as createPointObject, but it builds a polyline overlay.
        KmlPlacemark placemark = base != null ? base.getInternalGeometry().getKmlPlacemark().clone() : null;
        if (placemark == null) {
            placemark = new KmlPlacemark();
        }
        placemark.getExtendedData().remove("_geometryGuid");
        return new JsGeometryLine(new FennetroPolylineOverlay(inputView.getContext(),
                inputView.getMapView().getProjection(), placemark));
    }

    public JsGeometryPolygon createPolygonObject(JsGeometryBase base) {
        // Same as createPointObject, but it builds a polygon overlay; with a null base it starts
        // from an empty placemark.
        KmlPlacemark placemark = base != null ? base.getInternalGeometry().getKmlPlacemark().clone() : null;
        if (placemark == null) {
            placemark = new KmlPlacemark();
        }
        placemark.getExtendedData().remove("_geometryGuid");
        return new JsGeometryPolygon(new FennetroPolygonOverlay(inputView.getContext(),
                inputView.getMapView().getProjection(), placemark));
    }


    /**
     * The wrapper's own geometry object is handed to the layer; the returned GeometryEntry is
     * discarded, so callers keep working through the wrapper they passed.
     */
    public void addGeometry(JsGeometryBase iGeometry) {
        EditableSpatialiteVectorOverlay overlay = inputView.getEditableOverlay();
        overlay.addNewGeometry(inputView.getValueHolderContainer(), inputView.getPoiAttribConfig(), iGeometry.getInternalGeometry());
    }
    /**
     * Matches by reference to the wrapped geometry, and every matching entry gets removeGeometry;
     * with no match, nothing happens.
     */
    public void removeObject(JsGeometryBase jsGeometry) {
        ArrayList<GeometryEntry> geometries = inputView.getEditableOverlay().getLayerContents();

        /*
         * Remove by instance
         */
        for (GeometryEntry geometry : geometries) {
            if (geometry.renderOverlay == jsGeometry.getInternalGeometry()) {
                geometry.renderOverlay.removeGeometry();
            }
        }
    }

    /**
     * POI icons are looked up by the bean's GUID in the input view.
     */
    public void setPoiIconEditable(JsPoiBean bean, boolean editable){
        inputView.setPoiIconEditable(bean.getGuid(), editable);
    }

    public boolean getPoiIconEditable(JsPoiBean bean){
        return inputView.getPoiIconEditable(bean.getGuid());
    }

    /**
     * Returns null when the input view has no icon for that GUID.
     */
    public JsGeometryPoint getPoiIcon(JsPoiBean bean){
        FennetroPointOverlay icon = inputView.getPoiIcon(bean.getGuid());
        return icon != null ? new JsGeometryPoint(icon) : null;
    }

    /**
     * Pan to the current overlay content
     */
    public void jumpToLayerContents(){
        inputView.getEditableOverlay().jumpToGeometry();
    }

    /**
     * The bounds are passed to ensureBboxSize in east, north, west, south order, and the result is
     * converted to an osmdroid box before zooming.
     */
    public void jumpToBoundingBox(double south, double west, double north, double east, boolean animate){
        inputView.getMapView().zoomToBoundingBox(
                GeometryUtil.toOsmdroid(GeometryUtil.ensureBboxSize(east, north, west, south)), animate);
    }

    /**
     * Writes all the geometries on the editable layer to a textual KML
     * @param options May contain "asKmz" - boolean with true value to have the output compressed
     *
     * @return KML document
     */
    public String toKml(NativeObject options) {
        try {
            // "asKmz" defaults to false when it is absent from the options.
            MapFennetro mapFennetroOptions = MapFennetro.fromMap(options);
            boolean asKmz = mapFennetroOptions.get("asKmz", false);

            // The whole layer is written into memory; 1024 is only the starting capacity, and the
            // buffer grows as needed.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            KmlWriter.writeKmzDocument(inputView.getEditableOverlay().getLayerContents(), os, asKmz);

            if (asKmz) {
                // One char per byte, so the compressed data is kept intact
                return new String(os.toByteArray(), "ISO-8859-1");
            }
            return FennetroConstants.toUtf8String(os.toByteArray());
        }
        catch (Throwable e) {
            log.error("Can't convert to KML: " + e.toString());
            return "";
        }

    }

    /**
     * Not supported
     * @param options Ignored
     *
     * @return Always an empty string
     */
    public String toGeoJson(NativeObject options) {
        log.error("Not implemented");
        return "";
    }


    /**
     * Refresh the input view's UI
     * @param options - Options passed on to the input view
     */
    public void refreshUi(NativeObject options) {
        inputView.refreshUi(options);
    }
}
