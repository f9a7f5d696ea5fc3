/*
 * Exposes a map polygon overlay to scripts by forwarding its color, stroke, hatching, hole and
 * point-in-polygon calls to the overlay. Point lists are converted between script-side JsGeoPoint
 * objects and KmlGeoPoint lists in both directions. The overlay passed in is held both by the base
 * class and by the local field, so changes made through either one act on the same overlay.
 */
package net.fennetro.android.js;

import java.util.ArrayList;

import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;

public class JsGeometryPolygon extends JsGeometryBase {
  private FennetroPolygonOverlay geometry;

  public JsGeometryPolygon(FennetroPolygonOverlay geometry) {
    super(geometry);
    this.geometry = geometry;
  }
  @Override
  public String getGeometryType() {
    return "polygon";
  }
  @Override
  public int getColor() {
    return geometry.getColor();
  }
  @Override
  public void setIsEdited(boolean isEdited) {
    geometry.setIsEdited(isEdited);
  }
  public int getFillColor() {
    return geometry.getFillColor();
  }
  public void setFillColor(long fillColor) {
    // Script numbers arrive as long, and narrowing keeps only the low 32 bits, so an ARGB value
    // such as 0xFF00FF00 given as a positive number becomes the matching negative int color.
    geometry.setFillColor((int)fillColor);
  }
  public float getStrokeWidth() {
    // The line width is cut to a whole pixel before conversion, so a width of 3.7 px is converted
    // as 3 px.
    return ScreenDpi.pixelToDp((int) geometry.getLineWidth());
  }
  public void setStrokeWidth(float strokeWidth) {
    // The dp value is truncated before conversion, so 1.5 dp is applied as 1 dp.
    geometry.setStrokeWidth(ScreenDpi.dpToPixel((int) strokeWidth));
  }
  public void setHatching(float lineWidthDp, int distPx, int angleDeg, long colorArgb, int patternLength) {
    geometry.setHatching(lineWidthDp, distPx, angleDeg, (int)colorArgb, patternLength);
  }
  public void setStrokeColor(int strokeColorArgb) {
    setColor(strokeColorArgb);
  }
  public JsGeoPoint[][] getHoles() {
    ArrayList<ArrayList<KmlGeoPoint>> holes = geometry.getHoles();
    // Builds one inner array per hole, sized to that hole's point count, and wraps each point in a
    // new JsGeoPoint.
    JsGeoPoint[][] jsGpArray = new JsGeoPoint[holes.size()][];
    for(int i=0; i < holes.size(); i++) {
      ArrayList<KmlGeoPoint> hole = holes.get(i);
      jsGpArray[i] = new JsGeoPoint[hole.size()];
      for(int j=0; j < hole.size(); j++)
        jsGpArray[i][j] = new JsGeoPoint(hole.get(j));
    }
    return jsGpArray;
  }
  public void clearHoles() {
    // Installs a new empty list rather than clearing the overlay's current one.
    geometry.setHoles(new ArrayList<>());
  }
  public void addHole(JsGeoPoint[] holePoints) {
    // Only latitude and longitude are carried over into each KmlGeoPoint.
    ArrayList<KmlGeoPoint> hole = new ArrayList<>(holePoints.length);
    for(JsGeoPoint holePoint : holePoints)
      hole.add(new KmlGeoPoint(holePoint.getLatitude(), holePoint.getLongitude()));
    geometry.addHole(hole);
  }
  public boolean contains(JsGeoPoint geoPoint) {
    return geometry.contains(geoPoint.getLatitude(), geoPoint.getLongitude());
  }
}
