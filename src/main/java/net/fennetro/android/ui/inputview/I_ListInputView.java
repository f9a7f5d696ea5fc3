/*
 * Declares what a list-style input offers: replacing or reading its items, reading one or several
 * selected items, and opening the selection list.
 */
package net.fennetro.android.ui.inputview;

import java.util.List;

import net.fennetro.genui.PoiListItem;

public interface I_ListInputView {

    // list interface
    public abstract void overrideListItems(PoiListItem[] listItems);
    public abstract PoiListItem[] getCurrentListitems();
    public abstract PoiListItem getPoiListItemSelected();
    public abstract List<PoiListItem> getPoiListItemsSelected();
    public abstract void openSelectList();
}
