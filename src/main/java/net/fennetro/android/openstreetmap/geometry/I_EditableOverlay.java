package net.fennetro.android.openstreetmap.geometry;

/**
 * An overlay whose geometry can be edited or removed, and which tracks unsaved edits.
 */
public interface I_EditableOverlay {
    public void setOnGeometryEditedListener(I_EditableVectorOverlayListener listener);

    /** Whether the object's data may be edited */
    public void setIsEditable(boolean isEditable);
    public boolean getIsEditable();

    /** Remove the geometry being edited */
    public void removeGeometry();

    public boolean getIsRemoved();

    /** If true, this object has been edited since the last save */
    public void setIsEdited(boolean edited);
    public boolean getIsEdited();
}
