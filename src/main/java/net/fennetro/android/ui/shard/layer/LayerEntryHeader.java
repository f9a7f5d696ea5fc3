/*
 * Shows a section header row in the layer list: createViews inflates the header layout, and update
 * puts the model's object, which must be a String, into its text view.
 */
package net.fennetro.android.ui.shard.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.R;

public class LayerEntryHeader implements I_LayerEntry {

  private LinearLayout layout;
  private Context context;
  private TextView textView;

  public LayerEntryHeader(final LayerSelectionShard shard) {
    this.context = shard.getContext();
  }

  @Override
  public View createViews(final ViewGroup viewGroup) {
          layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                  .inflate(R.layout.shard_listitem_layer_header, viewGroup, false);
          textView = (TextView)layout.findViewById(R.id.shard_listitem_layer_header_text);

      return layout;
  }

  @Override
  public void update(LayerModel<?> model) {
      // Any other model object type fails here with a ClassCastException.
      final String headerString = (String)model.getModelObject();
      textView.setText(headerString);
  }
}
