/*
 * Callback contract for editable overlays: onGeometryEdited reports which overlay changed and
 * which EditAction applied, while onDataLoaded takes no arguments.
 */
package net.fennetro.android.openstreetmap.geometry;

public interface I_EditableVectorOverlayListener {

    public enum EditAction {
        addGeometry,
        addGeometryGps,
        addGeometryImport,
        addGeometryImportFinished,
        removeGeometry,
        changeCoordinates,
        changeCoordinatesFinished,
        changeAttributes
    };

    public void onGeometryEdited(I_EditableOverlay sender, EditAction action);

    public void onDataLoaded();

}
