/*
 * A bitmap drawable, built with the application's resources, that also carries the projection it
 * was rendered for and the raw vector tile bytes, both returned unchanged by its getters.
 */
package net.fennetro.android.openstreetmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import net.fennetro.android.FennetroApplication;

import org.osmdroid.views.Projection;

public class VectorTileDrawable extends BitmapDrawable {

    private Projection renderProjection;
    private byte[] vectorTileData;

    public VectorTileDrawable(Bitmap bitmap, Projection renderProjection, byte[] vectorTileData) {
        super(FennetroApplication.instance().getResources(), bitmap);
        this.renderProjection = renderProjection;
        this.vectorTileData = vectorTileData;
    }

    public byte[] getVectorTileData() {
        return vectorTileData;
    }

    public Projection getRenderProjection() {
        return renderProjection;
    }
}
