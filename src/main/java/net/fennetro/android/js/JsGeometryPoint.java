package net.fennetro.android.js;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.util.Base64;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

/**
 * Point-specific wrapper for setting icons, alpha and icon scaling.
 */
@SuppressWarnings("unused")
public class JsGeometryPoint extends JsGeometryBase {

    public enum JsScaleUnit {
        PIXEL,
        DIP,
        METER
    }

    private FennetroPointOverlay geometry;

    public JsGeometryPoint(FennetroPointOverlay geometryBase) {
        super(geometryBase);
        geometry = geometryBase;
    }

    @Override
    public String getGeometryType() {
        return "point";
    }

    public int getColor() {
        // Points report no color; this always returns 0.
        return 0;
    }

    @Override
    public void setIsEdited(boolean updated) {
        geometry.setIsEdited(updated);
    }


    /**
     * Set the alpha of the icon
     * @param alpha 0 for invisible, 1 for opaque, values in between for transparency.
     */
    public void setAlpha(float alpha){
        geometry.setAlpha(alpha);
    }

    /**
     * Get the alpha value of the geometry
     * @return 0 for invisible, 1 for opaque, values in between for transparency.
     */
    public float getAlpha(){
        return geometry.getAlpha();
    }

    /**
     * Set the icon image
     * @param base64 - Base64 string representation of a bitmap in any format supported by android (png, jpg..)
     */
    public void setIconFromBase64(String base64) {
        // Every failure, including an undecodable image, is printed and swallowed, and the icon
        // stays unchanged.
        try {
            byte[] bytes = Base64.decode(base64);
            // The decoded size is taken as DIP and scaled to pixels before use.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null){
                throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to decode image from base64");
            }

            // Scale the decoded image by display density
            bitmap = Bitmap.createScaledBitmap(bitmap, ScreenDpi.dpToPixel(bitmap.getWidth()), ScreenDpi.dpToPixel(bitmap.getHeight()), true);
            geometry.setIcon(bitmap);
        }
        catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Set the icon image
     * @param url - URL to a bitmap in any format supported by android (png, jpg..)
     * @throws IOException If this thing can't be loaded
     */
    public void setIconFromUrl(String url) throws IOException {
        geometry.setIconFromUrl(url);
    }

    /**
     * Set a factor to scale point icons by.
     * @param factor Use a value < 1 to scale down the icon, or > 1 to scale up the icon
     */
    @SuppressWarnings("SameParameterValue")
    public void setIconScale(float factor) {
        geometry.setIconScale(factor);
    }

    /**
     * Set the unit the icon scale factor refers to.
     * @param unit A scale unit value
     */
    public void setIconScaleUnit(JsScaleUnit unit) {
        // A null unit matches no branch and leaves the scale unit unchanged.
        if (unit == JsScaleUnit.PIXEL) {
            geometry.setScaleUnit(FennetroPointOverlay.ScaleUnit.PIXEL);
        }
        if (unit == JsScaleUnit.DIP) {
            geometry.setScaleUnit(FennetroPointOverlay.ScaleUnit.DIP);
        }
        if (unit == JsScaleUnit.METER) {
            geometry.setScaleUnit(FennetroPointOverlay.ScaleUnit.METER);
        }
    }

    /**
     * Replace the current bitmap icon with a circle.
     * @param color The circle fill color
     */
    public void setIconCircle(int color) {
        geometry.setCircleIcon(color);
    }

    /**
     * Replace the current bitmap icon with a triangle.
     * @param color The triangle fill color
     */
    public void setIconTriangle(int color) {
        geometry.setTriangleIcon(color);
    }

    /**
     * Replace the current bitmap icon with a plus (+)
     * @param color The plus color
     */
    public void setIconPlus(int color) {
        geometry.setPlusIcon(color);
    }


    /**
     * Replace the current bitmap icon with an icon created from the path data.
     * @param color The icon color
     * @param path - path data of the icon
     */
    public void setIconFromPath(int color, float[][] path) {
        geometry.setFromPathIcon(color, path);
    }

}
