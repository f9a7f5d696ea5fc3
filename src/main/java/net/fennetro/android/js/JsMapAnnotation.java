/*
 * Lets scripts place a text label on a map view, either the activity's map or the map of a map
 * input field. A single TextView and its map layout parameters are created once. Each setter for
 * text, offset, alignment or geographic anchor changes them and re-applies the parameters. show()
 * attaches the label to the map and hide() detaches it.
 */
package net.fennetro.android.js;

import android.view.ViewGroup;
import android.widget.TextView;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.osmdroid.util.GeoPoint;

public class JsMapAnnotation {
  /**
   * Alignment codes 1 to 9 run in reading order from the top-left. ALIGN_CENTER is the initial
   * value.
   */
  public static int ALIGN_TOP_LEFT = 1;
  public static int ALIGN_TOP_CENTER = 2;
  public static int ALIGN_TOP_RIGHT = 3;
  public static int ALIGN_CENTER_LEFT = 4;
  public static int ALIGN_CENTER = 5;
  public static int ALIGN_CENTER_RIGHT = 6;
  public static int ALIGN_BOTTOM_LEFT = 7;
  public static int ALIGN_BOTTOM_CENTER = 8;
  public static int ALIGN_BOTTOM_RIGHT = 9;

  private FennetroMapView mapView;
  private TextView textView;
  private FennetroMapView.LayoutParams layoutParams;

  public JsMapAnnotation() {
    // Any failure while fetching the activity's map view, including a missing activity, is
    // reported as a USER_ILLEGAL FennetroRtException.
    try {
      mapView = FennetroApplication.instance().getFennetroActivity().getMapView();
    } catch (Throwable e) {
      throw new FennetroRtException(ErrorCode.USER_ILLEGAL, "Unable to instatiate JsMapAnnotation - no map present?");
    }

    init();
  }

  public JsMapAnnotation(JsAttribBean attribBean) {
    InputViewBase iv = attribBean.inputView;
    // Only attribute beans whose input view is a VectorOverlayInputView have a map to draw on.
    if (!(iv instanceof VectorOverlayInputView))
      throw new FennetroRtException(ErrorCode.USER_ILLEGAL, "The provided JsAttribBean does not appear to be a Map View");

    mapView = ((VectorOverlayInputView)iv).getMapView();
    init();
  }

  private void init() {
    textView = new TextView(FennetroApplication.instance().getFennetroActivity());
    // Starts with wrap-content size, no geographic anchor, centered alignment and a zero offset.
    layoutParams = new FennetroMapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, ALIGN_CENTER, 0, 0);
    layout();
  }

  private void layout() {
    // Setters change fields of the shared layoutParams object, and re-applying it here makes the
    // TextView pick up those changes.
    textView.setLayoutParams(layoutParams);
  }

  public void setPlainText(String plainText) {
    textView.setText(plainText);
  }

  public void setHtml(String html) {
    textView.setText(TextSize.fromHtml(textView, html, true));
  }

  public void setOffset(int offsetX, int offsetY) {
    layoutParams.offsetX = offsetX;
    layoutParams.offsetY = offsetY;
    layout();
  }

  public void setAlignment(int alignment) {
    layoutParams.alignment = alignment;
    layout();
  }

  public void setPositionReference(JsGeoPoint g) {
    if (g != null) {
      // Copies the coordinates into a new osmdroid GeoPoint and anchors the label at that map
      // position. Passing null switches the label back to positioning relative to the view.
      layoutParams.geoPoint = new GeoPoint(g.getLatitude(), g.getLongitude());
      layoutParams.relativeToView = false;
    } else {
      layoutParams.geoPoint = null;
      layoutParams.relativeToView = true;
    }

    layout();
  }

  public void setUi(String styles) {
    // The style string is parsed with the rules for a "label" element and applied to the TextView.
    UiCssParserAndroid parser = new UiCssParserAndroid("label", styles);
    parser.applyTo(textView);
  }

  public void show() {
    // Removing the view first prevents adding the same TextView twice, since Android rejects
    // adding a view that already has a parent.
    hide();
    mapView.addView(textView);
  }

  public void hide() {
    mapView.removeView(textView);
  }

}
