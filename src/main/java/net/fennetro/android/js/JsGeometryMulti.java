/*
 * Wraps a folder overlay as a "multigeometry", exposing its member items as script wrappers and
 * taking its color from the folder.
 */
package net.fennetro.android.js;

import net.fennetro.android.openstreetmap.geometry.FennetroFolderOverlay;

@SuppressWarnings("unused")
public class JsGeometryMulti extends JsGeometryBase {

    private FennetroFolderOverlay overlay;

    public JsGeometryMulti(FennetroFolderOverlay geometryBase) {
        super(geometryBase);
        overlay = geometryBase;
    }

    /**
     * Each item goes through JsGeometryBase.create in getItems order; unrecognized items become
     * null entries.
     */
    public JsGeometryBase[] getGeometries() {
        return overlay.getItems().stream()
                .map(JsGeometryBase::create)
                .toArray(JsGeometryBase[]::new);
    }

    @Override
    public String getGeometryType() {
        return "multigeometry";
    }

    @Override
    public int getColor() {
        return overlay.getColor();
    }
}
