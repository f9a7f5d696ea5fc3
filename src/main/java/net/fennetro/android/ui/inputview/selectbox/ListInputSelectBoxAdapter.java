package net.fennetro.android.ui.inputview.selectbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over ListEntry rows, each of which builds and owns its own view.
 */
public class ListInputSelectBoxAdapter extends BaseAdapter
{
  private ArrayList<ListEntry> currentEntries = new ArrayList<ListEntry>();
  private ListInputSelectBox selectBox;

  public ListInputSelectBoxAdapter(ListInputSelectBox selectBox) {
    this.selectBox = selectBox;
  }


  public void clearListEntries()
  {
    currentEntries.clear();
    notifyDataSetChanged();
  }

  // listEntryIds must not change, otherwise hasStableIds() needs to return false.
  public void setListEntries(List<ListEntry> entries)
  {
    currentEntries.clear();
    currentEntries.addAll(entries);
    notifyDataSetChanged();
  }


  @Override
  public int getCount()
  {
    return currentEntries.size();
  }

  @Override
  public Object getItem(int i)
  {
    return currentEntries.get(i);
  }

  /**
   * Returns a unique identifier for the entry such that it can be used to identify its data set in a manner that supports
   * stable IDs.
   */
  @Override
  public long getItemId(int i)
  {
    // The entry's construction id follows the entry, not its position, which hasStableIds relies
    // on.
    return currentEntries.get(i).getEntryId();
  }

  @Override
  public boolean hasStableIds()
  {
    // See setListEntries comment.
    return true;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup)
  {
    // The recycled view argument is ignored, because every entry returns its own cached layout.
    LinearLayout linearLayout = currentEntries.get(i).getLayout();
    // Asks the list not to recycle this view, so it stays bound to its entry.
    linearLayout.setHasTransientState(true);
    return linearLayout;
  }
}
