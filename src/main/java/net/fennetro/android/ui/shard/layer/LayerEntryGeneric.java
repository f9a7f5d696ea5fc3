/*
 * Base class for layer rows that share one list-item layout. It inflates that layout and keeps
 * references to its icon, title, subtitle, switch, style text and button, additional-layers button
 * and transparency slider, which subclasses fill in update. createViews must run before any getter
 * is used, because each widget field stays null until then.
 */
package net.fennetro.android.ui.shard.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import net.fennetro.android.R;
import net.fennetro.android.ui.FennetroSwitch;

public abstract class LayerEntryGeneric implements I_LayerEntry {

  private LinearLayout layout;
  private Context context;
  private ImageView iconView;
  private TextView titleView;
  private TextView subtitleView;
  private FennetroSwitch switchView;
  private Slider transparencySlider;
  private boolean needsRefresh;
  private ImageButton gisStyleButton;
  private TextView gisStyleTextView;
  private ImageButton additionalLayersButton;

  /**
   * Only stores the context; no views exist until createViews runs.
   */
  public LayerEntryGeneric(final Context context) {
    this.context = context;
  }

  @Override
  public View createViews(final ViewGroup viewGroup) {
    // Inflated with attachToRoot false, so the caller adds the returned row to the parent itself.
    layout =
        (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.shard_listitem_layer, viewGroup, false);
    iconView = (ImageView) layout.findViewById(R.id.shard_listitem_layer_icon);
    titleView = (TextView) layout.findViewById(R.id.shard_listitem_layer_title);
    subtitleView = (TextView) layout.findViewById(R.id.shard_listitem_layer_subtitle);
    switchView = (FennetroSwitch) layout.findViewById(R.id.shard_listitem_layer_checkbox);
    gisStyleTextView = (TextView) layout.findViewById(R.id.shard_listitem_layer_gisstyle);
    gisStyleButton = (ImageButton) layout.findViewById(R.id.shard_listitem_layer_stylescript);
    additionalLayersButton = (ImageButton) layout.findViewById(R.id.shard_listitem_layer_additional_layers);
    transparencySlider = (Slider) layout.findViewById(R.id.shard_listitem_layer_transparency);
    return layout;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Protected so subclasses can attach a click listener to the whole row.
   */
  protected LinearLayout getLayout() {
    return layout;
  }

  public ImageView getIconView() {
    return iconView;
  }

  public TextView getTitleView() {
    return titleView;
  }

  public TextView getSubtitleView() {
    return subtitleView;
  }

  public FennetroSwitch getSwitchView() {
    return switchView;
  }

  public Slider getTransparencySlider() {
    return transparencySlider;
  }

  public void setTransparencySliderVisible(final boolean visible) {
    // GONE removes the slider from the layout instead of only hiding it, so the row shrinks when
    // the slider is not shown.
    transparencySlider.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public TextView getGisStyleTextView() {
    return this.gisStyleTextView;
  }

  public ImageButton getGisStyleButton() {
	return this.gisStyleButton;
  }
  
  public ImageButton getAdditionalLayersButton() {
	return this.additionalLayersButton;
  }
}
