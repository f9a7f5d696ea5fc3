/*
 * Adapts a list to an Android adapter view such as a spinner or list: each position is drawn by
 * inflating the given layout, or reusing a recycled row, and putting a label into its text field.
 * The list passed in is stored by reference, not copied, so changes to it show up once the view is
 * notified.
 */
package net.fennetro.android.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A BaseAdapter that is backed by a list and shows each item's label
 * in a text field of the given layout.
 * By default, the label is the item's toString().
 */
public class ArrayAdapterFennetro <T> extends BaseAdapter
{
    /**
     * Maps an item to its label; when no generator is given, the item's toString() is used
     * instead.
     */
    public interface I_LabelGenerator<T> { String generateLabel(T arrayPos ); }

    private final List<T> content;
    private final int layoutId;
    private final I_LabelGenerator<T> labelGenerator;
    private final int textFieldId;
    private Context context;

    public ArrayAdapterFennetro( Context context, List<T> list, I_LabelGenerator<T> labelGenerator )
    {
        // Defaults to the platform's simple_spinner_dropdown_item layout and its text1 field.
        this( context, list, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, labelGenerator );
    }

    public ArrayAdapterFennetro( Context context, List<T> list, int layoutId, int textFieldId, I_LabelGenerator<T> labelGenerator )
    {
        this.content = list;
        this.layoutId = layoutId;
        this.textFieldId = textFieldId;
        this.labelGenerator = labelGenerator;
        this.context = context;
    }

    @Override public int getCount() { return content.size(); }
    @Override public Object getItem( int position ) { return content.get( position ); }
    /**
     * The position doubles as the id, so ids shift when items are inserted or removed.
     */
    @Override public long getItemId( int position ) { return position; }
    @Override public View getView( int position, View convertView, ViewGroup parent )
    {
        final View view;
        if ( convertView == null )
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // attachToRoot is false because the adapter view adds the returned row itself.
            view = inflater.inflate(layoutId, parent, false );
        }
        else
        {
            view = convertView;
        }
        // The field is looked up on every call, for recycled rows too, so the layout must contain
        // a TextView with textFieldId.
        final TextView textView = view.findViewById( textFieldId );
        if ( labelGenerator == null )
        {
            textView.setText( getItem( position ).toString() );
        }
        else
        {
            // The cast is unchecked; getItem returns Object, but the value comes from the List<T>
            // content.
            String label = labelGenerator.generateLabel( (T) getItem( position ) );
            textView.setText( label );
        }
        return view;
    }
}
