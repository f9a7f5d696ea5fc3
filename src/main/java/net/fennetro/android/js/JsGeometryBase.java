/*
 * Wraps one StylableAbstractGeometry map overlay for script callers and forwards styling,
 * visibility, label, zoom-range, extended-data and coordinate calls to it. The static create
 * methods pick the subclass from the overlay's runtime type. Writes through putExtendedData and
 * setCoordinates also set the geometry's edited flag, and setName additionally rebuilds the
 * default label. Identity in isSame and equals is by reference to the wrapped geometry, so two
 * wrappers around the same overlay compare equal.
 */
package net.fennetro.android.js;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.geometry.KmlWriter;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroFolderOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.util.MapFennetro;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public abstract class JsGeometryBase {
    private static final Logger log = LoggerFactory.getLogger(JsGeometryBase.class.getSimpleName());

    /**
     * The wrapped geometry, assigned only in the constructor; every forwarding method below acts
     * on this one object.
     */
    private StylableAbstractGeometry geometryBase;

    public JsGeometryBase(StylableAbstractGeometry geometryBase) {
        this.geometryBase = geometryBase;
    }

    public StylableAbstractGeometry getInternalGeometry() {
        return geometryBase;
    }

    /**
     * Types are tested in the order point, polyline, polygon, folder, and the first match wins; a
     * null or unrecognized geometry fails every instanceof test and yields null.
     */
    public static JsGeometryBase create(StylableAbstractGeometry geometryBase) {
        if (geometryBase instanceof FennetroPointOverlay) {
            return new JsGeometryPoint((FennetroPointOverlay) geometryBase);
        }

        if (geometryBase instanceof FennetroPolylineOverlay) {
            return new JsGeometryLine((FennetroPolylineOverlay) geometryBase);
        }

        if (geometryBase instanceof FennetroPolygonOverlay) {
            return new JsGeometryPolygon((FennetroPolygonOverlay) geometryBase);
        }

        if (geometryBase instanceof FennetroFolderOverlay) {
            return new JsGeometryMulti((FennetroFolderOverlay) geometryBase);
        }

        return null;
    }

    /**
     * Anything that is not a StylableAbstractGeometry, including null, yields null; otherwise the
     * typed overload above decides.
     */
    public static JsGeometryBase create(Overlay overlay) {
        if (!(overlay instanceof StylableAbstractGeometry)){
            return null;
        }

        return create((StylableAbstractGeometry)overlay);
    }

    public abstract String getGeometryType();

    public abstract int getColor();

    /**
     * The long is narrowed to int, keeping the low 32 bits, so a script passing ARGB 0xFFFF0000 as
     * a positive long ends up as the int -65536, which is opaque red.
     */
    @SuppressWarnings("SameParameterValue")
    public void setColor(long color) {
        geometryBase.setColor((int) color);
    }

    /**
     * Color.parseColor returns an int, which widens to long and selects the overload above rather
     * than this one; an unparseable string throws IllegalArgumentException before any color is
     * set.
     */
    public void setColor(String iColor) {
        setColor(Color.parseColor(iColor));
    }

    public boolean isVisible() {
        return geometryBase.isEnabled();
    }

    public void setVisible(boolean visible) {
        geometryBase.setEnabled(visible);
    }

    public void setLabelText(String text, int size, int bgColor, int textColor) {
        geometryBase.setLabelText(text, size, bgColor, textColor);
    }

    /**
     * Defaults are size 14 with black text on a white background.
     */
    public void setLabelText(String text) {
        setLabelText(text, 14, Color.WHITE, Color.BLACK);
    }

    @SuppressWarnings("SameParameterValue")
    public void setLabelText(String text, NativeObject styleProperties) {
        // Each lookup supplies the same defaults as the one-argument overload: size 14, background
        // "#FFFFFF" and text "#000000"; both colors are strings parsed with Color.parseColor.
        MapFennetro mapFennetro = MapFennetro.fromMap(styleProperties);
        int iSize = mapFennetro.get("size", 14);
        String iBgColor = mapFennetro.get("bgColor", "#FFFFFF");
        String iTextColor = mapFennetro.get("textColor", "#000000");
        setLabelText(text, iSize, Color.parseColor(iBgColor), Color.parseColor(iTextColor));
    }

    public void removeLabelText() {
        geometryBase.removeLabelText();
    }

    public void setLabelMinZoomLevel(int minZoomLevel) {
        geometryBase.setLabelMinZoomLevel(minZoomLevel);
    }

    public void setLabelOffset(float x, float y) {
        geometryBase.setLabelOffset(x, y);
    }

    public void setMinZoomLevel(int minZoomLevel) {
        geometryBase.setMinZoomLevel(minZoomLevel);
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        geometryBase.setMaxZoomLevel(maxZoomLevel);
    }

    /**
     * The GUID lives in extended data; the editor's create*Object methods strip this key from
     * cloned placemarks so copies do not carry the source's GUID.
     */
    public String getGeometryGuid() {
        return getExtendedData("_geometryGuid");
    }

    public boolean hasExtendedData(String key) {
        return geometryBase.hasExtendedData(key);
    }
    public String getExtendedData(String key) {
        return geometryBase.getExtendedData(key);
    }
    public String[] getExtendedDataNames() {
        return geometryBase.getExtendedDataNames();
    }

    public void setName(String name) {
        putExtendedData("name", name);

        // Ensure the label text is updated as well
        geometryBase.createDefaultLabel();
    }

    public String getName() {
        return getExtendedData("name");
    }

    /**
     * Stored through putExtendedData, so it marks the geometry edited, but unlike setName it does
     * not rebuild the label.
     */
    public void setDescription(String description) {
        putExtendedData("description", description);
    }

    public String getDescription() {
        return getExtendedData("description");
    }

    public void putExtendedData(String key, String value) {
        geometryBase.putExtendedData(key, value);

        // Ensure we're marked as updated in the editable overlay
        setIsEdited(true);
    }

    /**
     * JsGeometryLine and JsGeometryPoint override this to make the same call through their typed
     * field, which refers to the same object.
     */
    @SuppressWarnings("SameParameterValue")
    public void setIsEdited(boolean updated) {
        geometryBase.setIsEdited(updated);
    }

    /**
     * Unlike putExtendedData, this does not set the edited flag.
     */
    public String removeExtendedData(String key) {
        return geometryBase.removeExtendedData(key);
    }

    /**
     * Each KmlGeoPoint is wrapped in a new JsGeoPoint in list order, so the array length equals
     * the point count and an empty geometry gives an empty array.
     */
    public JsGeoPoint[] getCoordinates() {
        List<KmlGeoPoint> geometryPoints = geometryBase.getPoints();
        JsGeoPoint[] points = new JsGeoPoint[geometryPoints.size()];
        for (int index = 0; index < geometryPoints.size(); index++) {
            points[index] = new JsGeoPoint(geometryPoints.get(index));
        }

        return points;
    }

    /**
     * Replaces the whole point list. Each point is rebuilt from its latitude and longitude; a null
     * array or element throws NullPointerException before the geometry is touched.
     */
    public void setCoordinates(JsGeoPoint[] points) {
        List<KmlGeoPoint> geometryPoints = new ArrayList<>(points.length);
        for (JsGeoPoint point : points) {
            geometryPoints.add(new KmlGeoPoint(point.getLatitude(), point.getLongitude()));
        }

        geometryBase.setPoints(geometryPoints);
        // Ensure we're marked as updated in the editable overlay
        setIsEdited(true);
    }

    public void setIsEditable(boolean isEditable) {
        geometryBase.setIsEditable(isEditable);
    }

    public boolean getIsEditable() {
        return geometryBase.getIsEditable();
    }

    /**
     * Reference comparison of the wrapped geometries; a null argument throws NullPointerException.
     */
    public boolean isSame(JsGeometryBase geometry) {
        return geometryBase == geometry.geometryBase;
    }

    public double getAreaQM() {
        return geometryBase.computeAreaQM();
    }

    public double getLengthM() {
        return geometryBase.computeLengthM();
    }

    public boolean canComputeAreaQM() {
        return geometryBase.canComputeAreaQM();
    }

    public boolean canComputeLengthM() {
        return geometryBase.canComputeLengthM();
    }


    public void reapplyStylingFromAttributes() {
        geometryBase.setStyleFromKml();
    }

    /**
     * The color is narrowed to int as in setColor(long); the one-argument overload below uses
     * Color.RED.
     */
    @SuppressWarnings("SameParameterValue")
    public void setIsHighlighted(boolean isHighlighted, long color) {
        geometryBase.setIsHighlighted(isHighlighted, (int) color);
    }

    public void setIsHighlighted(boolean isHighlighted) {
        geometryBase.setIsHighlighted(isHighlighted, Color.RED);
    }

    /**
     * Builds a KML geometry from the overlay through KmlWriter and converts that to GeoJSON text.
     */
    public String toGeoJson() {
        return KmlWriter.kmlGeometryFromOverlay(geometryBase).asGeoJSON().toString();
    }

    public void persistStyling() {
        geometryBase.persistStyling();
    }

    /**
     * Equal only when both wrappers hold the very same geometry object, whatever their subclass.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof JsGeometryBase)) {
            return false;
        }
        JsGeometryBase other = (JsGeometryBase) obj;
        return other.geometryBase == this.geometryBase;
    }
}
