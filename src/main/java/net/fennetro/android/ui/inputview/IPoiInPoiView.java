package net.fennetro.android.ui.inputview;

import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;

/**
 * View that holds nested poi children. getIndexOfChild, getPoiInPoiChildAt and
 * getPoiInPoiChildrenInOrder share one shown order starting at 0. Children can be looked up by id
 * or by object reference.
 */
public interface IPoiInPoiView {

    /** return the poi shard. */
    public PoiShard getPoiShard();

    /** 
     * add a poi child to this instance.
     *  
     * @param child the child to add
     * @param setLayer whether to update the ui as well
     */
    public void addPoiInPoiChild(ValueHolderContainer child, boolean setLayer);
    
    /** remove the poi by obj-ref */
    public void removePoiInPoiChild(ValueHolderContainer child);
    
    /** remove the poi by id */
    public void removePoiInPoiChild(String poiId);

    /** 
     * create a new child
     */
    public ValueHolderContainer createNewPoiInPoiChild();
    
    /** create a new child, overriding the publicId */
    public ValueHolderContainer createNewPoiInPoiChild(String toPublicId);
    
    /** test existence by obj-ref */
    public boolean hasPoiInPoiChild(ValueHolderContainer child);
    
    /** return poi by id */
    public ValueHolderContainer getPoiInPoiChild(String id);

    /** return the index of the child in the shown order (start=0) */
    public int getIndexOfChild(ValueHolderContainer child);
    
    /** return poi by index */
    public ValueHolderContainer getPoiInPoiChildAt(int index);

    /** return all available poi's in the correct order */
    public ValueHolderContainer[] getPoiInPoiChildrenInOrder();
    
    /** 
     * needs to return the number of children.
     * this does not include the parent, only the childs
     */
    public int countPoiInPoiChildren();

    /** refresh the ui */
    public void refreshUi(String source);

}
