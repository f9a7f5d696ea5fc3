/*
 * Editable map overlay that measures a line's length or a polygon's length and area. The
 * constructor places a starting shape in the current view, builds the stylable geometry that draws
 * it and handles touches, and prepares a label with a close button. Each edit reported through the
 * listener refreshes the label, and removing the geometry hides the overlay. show() and hide() add
 * and remove both the overlay and the label together.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.openstreetmap.geometry.I_EditableOverlay;
import net.fennetro.android.openstreetmap.geometry.I_EditableVectorOverlayListener;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPolygon;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MeasureOverlay extends Overlay implements I_EditableVectorOverlayListener {

    /**
     * AREA builds a polygon and LINE a polyline; other code checks which one it got only with
     * instanceof on the geometry.
     */
    public static enum OverlayType {
        AREA,
        LINE;
    }
    private FennetroMapView mapView;
    /**
     * Handles both drawing and touch editing; this overlay passes draw and touch calls on to it.
     */
    private StylableAbstractGeometry geometry;
    private TextView distanceText;
    private ImageView closeButton;
    private LinearLayout distanceView;

    public MeasureOverlay(FennetroMapView mapView, OverlayType type){
        this.mapView = mapView;

        // The starting triangle sits at the thirds of the visible bounding box.
        if (type == OverlayType.AREA) {
            KmlPlacemark placemark = new KmlPlacemark();
            placemark.mGeometry = new KmlPolygon();
            ArrayList<KmlGeoPoint> coordinates = new ArrayList<>();

            // Get map bounds
            Projection proj = mapView.getProjection();
            BoundingBox boundingBox = proj.getBoundingBox();

            if (coordinates.size() < 3) {
                // For example, with latitudes 0 to 3 and longitudes 0 to 3 the points are (1, 1),
                // (1, 2) and (2, 1.5), with the top point on the center longitude.
                KmlGeoPoint center = new KmlGeoPoint(
                        (boundingBox.getLatSouth() + boundingBox.getLatNorth()) / 2,
                        (boundingBox.getLonEast() + boundingBox.getLonWest()) / 2
                );
                double width = boundingBox.getLonEast() - boundingBox.getLonWest();
                double height = boundingBox.getLatNorth() - boundingBox.getLatSouth();
                coordinates.add(new KmlGeoPoint(
                        boundingBox.getLatSouth() + height / 3.0,
                        boundingBox.getLonWest() + width / 3.0
                        ));
                coordinates.add(new KmlGeoPoint(
                        boundingBox.getLatSouth() + height / 3.0,
                        boundingBox.getLonWest() + 2 * width / 3.0
                ));
                coordinates.add(new KmlGeoPoint(
                        boundingBox.getLatSouth() + 2 * height / 3.0,
                        center.getLongitude()
                ));
            }
            // The ring is closed by repeating its first point when the last one differs, which
            // gives four coordinates for the starting triangle.
            if (coordinates.get(coordinates.size() - 1).distanceToAsDouble(coordinates.get(0)) != 0.0) {
                coordinates.add(new KmlGeoPoint(coordinates.get(0)));
            }
            ((KmlPolygon) placemark.mGeometry).mCoordinates = coordinates;
            FennetroPolygonOverlay drawingOverlay = new FennetroPolygonOverlay(
                    mapView.getContext(), mapView.getProjection(), placemark);
            drawingOverlay.setPoints(coordinates);
            drawingOverlay.setColor(Color.DKGRAY);
            // The 45 degree hatching is sized in pixels from dp values, the same as the line
            // widths elsewhere.
            drawingOverlay.setHatching(45, ScreenDpi.dpToPixel(10), ScreenDpi.dpToPixel(1),
                    Color.DKGRAY, 2);
            drawingOverlay.setIsEditable(true);
            // Length is not shown while dragging, because the label keeps the figures up to date
            // instead.
            drawingOverlay.setShowLengthOnDrag(false);
            drawingOverlay.setOnGeometryEditedListener(this);

            geometry = drawingOverlay;

        } else {
            KmlPlacemark placemark = new KmlPlacemark();
            placemark.mGeometry = new KmlLineString();


            Projection proj = mapView.getProjection();
            // The two starting points lie at one third and two thirds of the view width, both at
            // half the height; for a 900 by 600 pixel view these are pixels (300, 300) and (600,
            // 300).
            GeoPoint p1 = (GeoPoint) proj.fromPixels(mapView.getWidth() / 3, mapView.getHeight() / 2);
            GeoPoint p2 = (GeoPoint) proj.fromPixels( 2 * mapView.getWidth() / 3, mapView.getHeight() / 2);

            ((KmlLineString) placemark.mGeometry).mCoordinates = new ArrayList<>();
            ((KmlLineString) placemark.mGeometry).mCoordinates.add(
                    new KmlGeoPoint(p1.getLatitude(), p1.getLongitude()));
            ((KmlLineString) placemark.mGeometry).mCoordinates.add(
                    new KmlGeoPoint(p2.getLatitude(), p2.getLongitude()));


            FennetroPolylineOverlay drawingOverlay = new FennetroPolylineOverlay(mapView.getContext(), mapView.getProjection(), placemark);
            // The same list that was put in the placemark is passed here as the polyline's points.
            drawingOverlay.setPoints(((KmlLineString) placemark.mGeometry).mCoordinates);
            drawingOverlay.setColor(Color.DKGRAY);
            drawingOverlay.setDashArray(new float[]{ScreenDpi.dpToPixel(10), ScreenDpi.dpToPixel(7)});
            drawingOverlay.setIsEditable(true);
            drawingOverlay.setShowLengthOnDrag(false);
            drawingOverlay.setOnGeometryEditedListener(this);

            geometry = drawingOverlay;
        }

        distanceText = new TextView(mapView.getContext());
        distanceText.setTextColor(Color.WHITE);

        closeButton = new ImageView(mapView.getContext());
        closeButton.setImageResource(R.drawable.ic_baseline_close_24);

        distanceView = new LinearLayout(mapView.getContext());
        distanceView.setOrientation(LinearLayout.HORIZONTAL);
        distanceView.addView(distanceText);
        distanceView.addView(closeButton);
        distanceView.setBackgroundResource(R.drawable.grey_background_round_bottom);
        // The label row is wrap-sized and given to the map view's layout params, in the same way
        // as the menu button.
        distanceView.setLayoutParams(new FennetroMapView.LayoutParams(
                FennetroMapView.LayoutParams.WRAP_CONTENT,
                FennetroMapView.LayoutParams.WRAP_CONTENT,
                null,  2, 0, 0));
        // Closing removes the label and this overlay directly, not through hide().
        closeButton.setOnClickListener(v -> {
            mapView.removeView(distanceView);
            mapView.getOverlayManager().remove(this);
        });

        // Fills the label before the first edit, so the starting shape's figures appear as soon as
        // it is shown.
        updateDistanceText();
    }

    public void show() {
        // Removes first, so calling show() twice leaves one copy of the overlay and of the label.
        hide();
        mapView.getOverlayManager().add(this);
        mapView.addView(distanceView);

    }

    public void hide() {
        mapView.getOverlayManager().remove(this);
        mapView.removeView(distanceView);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        // Drawing goes through drawOffscreen on the geometry with the projection passed in.
        geometry.drawOffscreen(canvas, projection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // The geometry's return value decides whether the map treats the touch as used up.
        return geometry.onTouchEvent(event, mapView);
    }

    @Override
    public void onDataLoaded() {
    }

    /**
     * Both values are computed for every geometry, but the polyline shows only the length. Values
     * use two decimals, for example "12.35m" for a line, or "40.00m" and "100.00m²" on two lines
     * for a polygon.
     */
    private void updateDistanceText() {
        double length = geometry.computeLengthM();
        double area = geometry.computeAreaQM();
        if (!(geometry instanceof FennetroPolylineOverlay)) {
            if (geometry instanceof FennetroPolygonOverlay) {
                distanceText.setText(String.format("%.2fm\n%.2fm\u00B2", length, area));
            }
        } else {
            distanceText.setText(String.format("%.2fm", length));
        }
    }

    @Override
    public void onGeometryEdited(I_EditableOverlay modifiedGeometry, EditAction action) {
        // When the whole geometry is removed, the overlay and label go away; any other edit only
        // refreshes the figures.
        if (action == EditAction.removeGeometry) {
            hide();
        } else {
            updateDistanceText();
        }
    }
}
