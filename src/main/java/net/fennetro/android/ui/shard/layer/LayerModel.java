/*
 * Pairs a model object with the entry class that renders it. The entry class also supplies an
 * integer view type, so rows of the same class can share holders.
 */
package net.fennetro.android.ui.shard.layer;

public class LayerModel<T>{

    private T modelObject;

    private Class<? extends I_LayerEntry> viewType;

    public LayerModel(Class<? extends I_LayerEntry> type, T modelObject) {
        this.viewType = type;
        this.modelObject = modelObject;
    }

    /**
     * Returns false for a null object; otherwise it returns true when the object's class is the
     * given type or a subtype of it.
     */
    public boolean isModelOfType(Class<?> type) {
        if (modelObject == null) {
            return false;
        }
        try {
            return type.isAssignableFrom(modelObject.getClass());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public Class<? extends I_LayerEntry> getViewType() {
        return viewType;
    }

    public int getItemViewTypeInt() {
        // The identity hash of the entry class object is used, so all models with the same entry
        // class yield the same int.
        return System.identityHashCode(viewType);
    }

    public T getModelObject() {
        return modelObject;
    }
}
