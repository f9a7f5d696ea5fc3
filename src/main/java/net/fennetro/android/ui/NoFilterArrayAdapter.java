/*
 * Adapter whose filter always hands back the complete list it was built with, so any view
 * filtering through getFilter keeps showing every item whatever text is typed.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.LayoutRes;

import java.util.List;

public class NoFilterArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> fullList;

    public NoFilterArrayAdapter(Context context, @LayoutRes int resource, List<T> fullList) {
        super(context, resource, fullList);
        this.fullList = fullList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                // The constraint is ignored; values and count come straight from the full list.
                filterResults.values = fullList;
                filterResults.count = fullList.size();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The results are not applied to the adapter; a refresh is enough because
                // filtering never changes the shown list.
                notifyDataSetChanged();
            }
        };
    }
}
