package net.fennetro.android.js;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.fennetro.android.geometry.styling.AgdVectorStyleDefinition;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.util.Base64;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.NativeObject;

/**
 * Line-specific wrapper; DIP values are converted to pixels before they reach the overlay.
 */
@SuppressWarnings("unused")
public class JsGeometryLine extends JsGeometryBase {

    /**
     * Same object as the base class geometry, kept with its polyline type.
     */
    private FennetroPolylineOverlay geometry;

    public JsGeometryLine(FennetroPolylineOverlay iGeometry) {
        super(iGeometry);
        geometry = iGeometry;
    }

    @Override
    public String getGeometryType() {
        return "line";
    }

    public int getNumberOfPoints() {
        return geometry.getNumberOfPoints();
    }
    /**
     * Width of lines in DIP units
     * @return width in dip
     */
    public float getStrokeWidth() {
        // The pixel width is truncated to int before conversion, so 4.7 px is treated as 4 px.
        return ScreenDpi.pixelToDp((int) geometry.getLineWidth());
    }

    /**
     * Set the width of the line to draw
     * @param width - The new width in DIP (Device Independent Pixel) unit
     */
    public void setStrokeWidth(float width) {
        // Fractional DIP values are truncated, so 1.5 becomes 1 before conversion.
        geometry.setLineWidth(ScreenDpi.dpToPixel((int) width));
    }
    /**
     * Set dash pattern with lengths in DIP; the array is converted to pixels in place.
     * @param pattern Dash and gap lengths in DIP
     */
    public void setDashArray(float[] pattern) {
        // Overwrites the caller's array in place, and fractional lengths are truncated to int.
        for (int index = 0; index < pattern.length; index++) {
            pattern[index] = ScreenDpi.dpToPixel((int) pattern[index]);
        }
        geometry.setDashArray(pattern);
    }

    /**
     * Set dash pattern in SVG style, like <code>"10 5"</code> for dashes with a length of 10DIP
     * and a 5DIP gap.
     * @param pattern SVG style pattern definition
     */
    public void setDashArray(String pattern) {
        geometry.setDashArray(AgdVectorStyleDefinition.parseDashing(pattern));
    }

    /**
     * Set an icon to be drawn along the line.
     * @param url - URL to a bitmap
     * @param options - Optional "repeatStart" (default=25), "repeatGap" (default=50) and "rotate" (default=true)
     */
    public void setIconFromUrl(String url, NativeObject options) {
        int repeatStart = 25;
        int repeatGap = 50;
        boolean rotate = true;

        if (options != null) {
            if (options.containsKey("repeatStart")) {
                // The casts throw ClassCastException unless the values are Number and Boolean.
                repeatStart = ((Number) options.get("repeatStart")).intValue();
            }

            if (options.containsKey("repeatGap")) {
                repeatGap = ((Number) options.get("repeatGap")).intValue();
            }

            if (options.containsKey("rotate")) {
                rotate = (Boolean) options.get("rotate");
            }
        }

        geometry.setIconFromUrl(url, repeatStart, repeatGap, rotate);
    }


    /**
     * Set an icon to be drawn along the line. Failures are printed, not thrown.
     * @param base64 - Base64 string representation of a bitmap in any format supported by android (png, jpg..)
     * @param options - Optional "repeatStart" (default=25), "repeatGap" (default=50) and "rotate" (default=true)
     */
    public void setIconFromBase64(String base64, NativeObject options) {
        // Bad base64, undecodable images and bad option types are all caught and printed; the
        // caller never sees an exception.
        try {
            byte[] bytes = Base64.decode(base64);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // BitmapFactory returns null rather than throwing when the bytes are not an image.
            if (bitmap == null){
                throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to decode image from base64");
            }

            int repeatStart = 25;
            int repeatGap = 50;
            boolean rotate = true;

            if (options != null) {
                if (options.containsKey("repeatStart")) {
                    repeatStart = ((Number) options.get("repeatStart")).intValue();
                }

                if (options.containsKey("repeatGap")) {
                    repeatGap = ((Number) options.get("repeatGap")).intValue();
                }

                if (options.containsKey("rotate")) {
                    rotate = (Boolean) options.get("rotate");
                }
            }
            geometry.setIcon(bitmap, repeatStart, repeatGap, rotate);
        }
        catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     *
     * @deprecated use {@link #setStrokeWidth(float)} with width specified in the DIP unit instead
     * @param rawWidth - raw width in pixels, not converted
     */
    @Deprecated
    public void setWidth(float rawWidth) {
        geometry.setLineWidth(rawWidth);
    }

    public int getColor() {
        return geometry.getColor();
    }


    /**
     * Enables or disables drawing line caps.
     * @param doIt Should line caps be rendered
     */
    public void setDrawLineCaps(boolean doIt) {
        geometry.setDrawLineCaps(doIt);
    }

    @Override
    public void setIsEdited(boolean updated) {
        geometry.setIsEdited(updated);
    }
}
