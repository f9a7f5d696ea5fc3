/*
 * Binds one saved layer combination (a favorite) to a list row with a name field and save, load
 * and delete buttons. Saving takes a snapshot of the enabled tile layers and the visible vector
 * overlays into the favorite. Loading walks the shard's tile, POI and POI-attribute models and
 * enables, disables or restyles each one to match the favorite, and deleting removes it. A
 * placeholder row for a favorite not yet saved hides load and delete, and is added to the shard's
 * favorite list on its first save. update must run after createViews, since it wires listeners
 * onto the inflated widgets.
 */
package net.fennetro.android.ui.shard.layer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.openstreetmap.GisLayerInfoState;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.LayerFavorite;
import net.fennetro.gis.LayerFavoriteEntry;

import org.apache.commons.lang3.StringUtils;

public class LayerEntryFavorite implements I_LayerEntry {

  private LayerFavorite favorite;
  private EditText favName;
  private ImageButton saveButton;
  private ImageButton loadButton;
  private ImageButton delButton;
  private LinearLayout layout;
  /**
   * True while this row stands for a new favorite that is not yet in the shard's list; update
   * copies it from the model and save clears it.
   */
  private boolean isNewEntryDummy;
  private LayerSelectionShard shard;

  public LayerEntryFavorite(final LayerSelectionShard shard) {
    this.shard = shard;
  }

  @Override
  public View createViews(final ViewGroup viewGroup) {
        layout = (LinearLayout) ((LayoutInflater) shard.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.shard_listitem_layer_favorite, viewGroup, false);
        favName = (EditText) layout.findViewById(R.id.shard_listitem_layer_favorite_title);
        saveButton = (ImageButton) layout.findViewById(R.id.shard_listitem_layer_favorite_save);
        loadButton = (ImageButton) layout.findViewById(R.id.shard_listitem_layer_favorite_load);
        delButton = (ImageButton) layout.findViewById(R.id.shard_listitem_layer_favorite_delete);

    return layout;
  }

  public void saveToModel() {
    favorite.setName(favName.getText().toString());
  }

  ////////////////////
  // private Methods
  private void postReload() {
    // Posting to the main looper runs the list reload after the current click handler returns,
    // instead of rebuilding the list while it is still handling the event.
    new Handler(Looper.getMainLooper()).post( () -> { shard.reloadListEntries(); } );
  }

  private void save(final boolean writeToAccount) {
    favorite.setName(favName.getText().toString());

    // overlay layers
    favorite.clearLayers();
    // Each enabled tile layer state is stored with its layer key, variant and opacity; the list
    // was cleared first, so layers disabled since the last save drop out.
    for (final GisLayerInfoState l : shard.layerManager.getEnabledLayerStates()) {
        final String lk = l.getGisLayerInfo().getLayerKey();
        final LayerFavoriteEntry e = new LayerFavoriteEntry(lk);
        e.setVariant(l.getVariantKey());
        e.setOpacity(l.getOpacity());

        favorite.addLayer(e);
    }

    // fennetro layers
    for (final VectorOverlaySelection vos : FennetroApplication.instance().getFennetroActivity().getVectorOverlayManager().getVisibleLayers()) {
      // For each visible vector overlay the POI id becomes the entry key, and the attribute id is
      // kept only when it is present.
      final String poiUniqueId = vos.getPoiUniqueId();
      String inputIdComplete = vos.getInputIdComplete();
      final String styleScript = vos.getStyleScript();
      final LayerFavoriteEntry e = new LayerFavoriteEntry(poiUniqueId);
      if(inputIdComplete != null) {
        // Keeps the piece after the first "//": "abc//def" is stored as "def".
        if(inputIdComplete.contains("//")) {
          inputIdComplete = StringUtils.splitByWholeSeparator(inputIdComplete, "//")[1];
        }
        e.setAttribId(inputIdComplete);
      }
      if(styleScript != null) {
        e.setGisStyle(styleScript);
      }
      e.setOpacity(vos.getOpacity());
      
      favorite.addLayer(e);
    }

    // usually you will want to write to the account, but in case of the model-reload, we don't want this
    if (isNewEntryDummy) {
        // The first save of a placeholder adds the favorite to the shard's list once; clearing the
        // flag keeps later saves from adding it again.
        shard.layerFavorites.getFavorites().add(favorite);
        isNewEntryDummy = false;
    }

    if (writeToAccount) {
        shard.writeLayerFavoritesToAccount();
    }
    postReload();
  }

  public void delete(final boolean writeToAccount) {
    // The favorite leaves the shard's list before the optional account write, so the written list
    // no longer contains it; the row's model is removed afterwards.
    shard.layerFavorites.remove(favorite);
    if (writeToAccount) {
        shard.writeLayerFavoritesToAccount();
    }
    shard.removeModel(favorite);
  }

  public void load() {
    // For tile layers, a matching entry is looked up by layer key and, for LayerModelTile models,
    // by variant key; other models search with a null variant.
    for (final LayerModel<GisLayerInfo> l : shard.getTileLayerModels()) {
        final GisLayerInfo gi = l.getModelObject();
        String variantKey = null;
        if (l instanceof LayerModelTile) {
          variantKey = ((LayerModelTile)l).getLayerVariant();
        }
        final LayerFavoriteEntry e = favorite.findEntryTile(gi.getLayerKey(), variantKey);
        if (e != null) {
          // enable
          final GisLayerInfoState gs = shard.layerManager.getOrCreateGisLayerInfoState(gi.getLayerKey(), variantKey);
          // If no state can be obtained, the layer is skipped and left as it was.
          if(gs == null) {
            continue;
          }
          gs.setOpacity(e.getOpacity());
          shard.layerManager.enableLayer(gs);
          shard.layerManager.applyOptionsFromState(gi.getLayerKey(), variantKey);
        } else {
          // Non-base layers are disabled if there is no configuration
          if (!gi.isBaseLayer()) {
            shard.layerManager.disableLayer(gi.getLayerKey(), variantKey);
          }
        }
    }

    // fennetro layers
    for (final LayerModel<PoiConfig> l : shard.getPoiConfigLayerModels()) {
        final String poiUniqueId = l.getModelObject().getPoiUniqueId();
        // Whole POI layers are looked up with a null attribute id and are enabled or disabled
        // under a null complete id.
        final LayerFavoriteEntry e = favorite.findEntryPoi(poiUniqueId, null);
        if (e != null) {
            // enable
            shard.vectorOverlayManager.setLayerEnabled(poiUniqueId, null, true);
            // Opacity and style come from the entry; a null style is passed on as it is.
            final String styleScript = e.getGisStyle();
            final VectorOverlaySelection vos = shard.vectorOverlayManager.getOrCreateInfo(poiUniqueId, null);
            if(vos != null) {
                vos.setOpacity(e.getOpacity());
                vos.setStyleScript(styleScript);
            }
        } else {
            shard.vectorOverlayManager.setLayerEnabled(poiUniqueId, null, false);
        }
    }
    for (final LayerModel<PoiAttribConfig> l : shard.getPoiAttribConfigLayerModels()) {
        final PoiAttribConfig attrConfig = l.getModelObject();
        final String poiUniqueId = attrConfig.getPoiUniqueId();
        final String id = attrConfig.getId();
        final String idComplete = attrConfig.getIdComplete();
        // The entry is found by the short attribute id, while enabling and the overlay info use
        // the complete id.
        final LayerFavoriteEntry e = favorite.findEntryPoi(poiUniqueId, id);
        if (e != null) {
            shard.vectorOverlayManager.setLayerEnabled(poiUniqueId, idComplete, true);
            final String styleScript = e.getGisStyle();
            final VectorOverlaySelection vos = shard.vectorOverlayManager.getOrCreateInfo(poiUniqueId, idComplete);
            if(vos != null) {
                vos.setOpacity(e.getOpacity());
                vos.setStyleScript(styleScript);
            }
        } else {
            shard.vectorOverlayManager.setLayerEnabled(poiUniqueId, idComplete, false);
        }
    }

    // activate changes
    postReload();
    // After the reload is posted, the vector overlay layer and the geometry are refreshed so the
    // map shows the loaded settings.
    shard.refreshVectorOverlayLayer();
    shard.refreshGeometry();
  }

  private void confirmDialog(final String message, final DialogInterface.OnClickListener listener) {
    @SuppressWarnings("unused")
    AlertDialog dialog = new AlertDialog.Builder(shard.getContext()).setMessage(message)
        .setPositiveButton(android.R.string.yes, listener) //
        .setNegativeButton(android.R.string.no, null) //
        .show();
  }

  @Override
  public void update(LayerModel<?> model) {
    final LayerModelFavorite lmf = (LayerModelFavorite)model;
    this.favorite = ((LayerModelFavorite) model).getModelObject();
    this.isNewEntryDummy = lmf.isNewEntryDummy();
    saveButton.setOnClickListener(view -> {
        // A name made only of whitespace counts as empty: an alert is shown and nothing is saved.
        if (favName.getText().toString().trim().length() == 0) {
            @SuppressWarnings("unused")
            AlertDialog dialog = new AlertDialog.Builder(shard.getContext()).setMessage(R.string.shard_layer_list_fav_missing_name) //
                                                                            .setPositiveButton(android.R.string.ok, null) //
                                                                            .show();
            return;
        }
        // A placeholder saves at once, while overwriting an existing favorite first asks for a
        // confirmation that names it.
        if (isNewEntryDummy) {
            // save directly
            save(true);
        } else {
            // confirm dialog
            confirmDialog(shard.getContext().getString(R.string.shard_layer_list_fav_confirm_save, favorite.getName()), (dialog, which) -> {
                save(true);
            } );
        }
    });

    // Deletion always asks for confirmation and then writes the change to the account.
    delButton.setOnClickListener(view -> { confirmDialog(shard.getContext().getString(R.string.shard_layer_list_fav_confirm_delete, favorite.getName()), (dialog, which) -> {
      delete(true);
    } ); } );

    loadButton.setOnClickListener(view -> { load(); } );

    favName.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) { }
        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(final Editable s) {
        // Every edit is copied into the favorite right away, so it holds the typed name even
        // before save is pressed.
        favorite.setName(s.toString());
        }
    });

    // do not show load and delete if its a new empty favorite for saving
    if (isNewEntryDummy) {
        loadButton.setVisibility(View.GONE);
        delButton.setVisibility(View.GONE);
    } else {
        loadButton.setVisibility(View.VISIBLE);
        delButton.setVisibility(View.VISIBLE);
    }
    // Filling the field runs the watcher added above, which writes the same name back into the
    // favorite.
    favName.setText(favorite.getName());
  }
}
