/*
 * Builds and keeps the scrollable list of map layers and owns the map overlays that those layers
 * drive. The constructor sizes the list, creates the location, RTK, buddy, vector, POI icon and
 * shape overlays and registers them with the MapView. reloadListEntries rebuilds the flat
 * itemsList in a fixed section order from the GIS, POI, buddy and geofence sources, and
 * LayerAdapter renders that list by creating entry classes reflectively with this shard as their
 * constructor argument. Lookup and refresh methods find models in itemsList by object identity and
 * tell the adapter which position changed. Layer favorites are loaded lazily from the account
 * settings store, and only writeLayerFavoritesToAccount writes them back.
 */
package net.fennetro.android.ui.shard.layer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.geometry.PoiIconOverlay;
import net.fennetro.android.geometry.SpatialiteVectorOverlay;
import net.fennetro.android.geometry.styling.AbstractVectorStyleDefinition;
import net.fennetro.android.geometry.styling.AgdVectorStyleDefinition;
import net.fennetro.android.geometry.styling.SpatialiteStyleManager;
import net.fennetro.android.googleoverlays.BuddyItemizedOverlay;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.googleoverlays.RtkInfoOverlay;
import net.fennetro.android.googleoverlays.ShapeOverlay;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.openstreetmap.TileLayerManager;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.Geofence;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.gis.GisLayerInfoVariant;
import net.fennetro.gis.LayerFavorite;
import net.fennetro.gis.LayerFavorites;
import net.fennetro.gisstyle.GisStyle;

import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerSelectionShard extends Shard {

    private static final Logger log = LoggerFactory.getLogger(LayerSelectionShard.class.getSimpleName());

    /**
     * Used unchanged as the whole shard id by getShardId.
     */
    public static final String SHARDID_PREFIX = "layerselectionshard";
    /**
     * Drawable passed to the buddy overlay as its default marker.
     */
    public static final int DEFAULT_MARKER = R.drawable.marker_fennetro_point;

    private final FennetroApplication app;
    FennetroActivity activity;
    private MapView mapView;
    VectorOverlaySelectionsManager vectorOverlayManager;
    TileLayerManager layerManager;

    private RecyclerView listView;
    private LayerAdapter listAdapter;
    /**
     * Null means "not loaded": createFavoritesModel reads it from the settings store on next use,
     * and reloadListEntries(true) resets it, discarding in-memory edits that were not written with
     * writeLayerFavoritesToAccount.
     */
    LayerFavorites layerFavorites;

    /**
     * Backing list of the adapter, so an index here is an adapter position; reloadListEntries
     * holds its lock while clearing and refilling it.
     */
    private List<LayerModel<?>> itemsList = new ArrayList<>();

    /**
     * Fallback list width in pixels, kept when the display metrics cannot be read.
     */
    private int windowWidth = 200;
    private PersonalLocationOverlay myLocationOverlay;
    private RtkInfoOverlay rtkInfoOverlay;
    private BuddyItemizedOverlay buddyOverlay;
    private SpatialiteVectorOverlay vectorOverlay;
    private PoiIconOverlay poiIconOverlay;
    private ShapeOverlay shapeOverlay;

    /**
     * Creates the overlays here rather than on open, so getPersonalLocationOverlay and
     * getPoiIconOverlay return live objects as soon as the shard exists.
     */
    public LayerSelectionShard(MapView mapView, IShardManager sm, SharedPreferences preferences, FennetroActivity activity, FennetroApplication application, TileLayerManager layerManager, VectorOverlaySelectionsManager vectorOverlayManager) {
        super(sm, activity);
        this.app = application;
        this.activity = activity;
        this.layerManager = layerManager;
        this.vectorOverlayManager = vectorOverlayManager;
        this.mapView = mapView;

        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);

            // Always uses a third of the longer side: 1920x1080 gives 1920/3 = 640, and a portrait
            // 1080x1920 also gives 640.
            if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
                windowWidth = displaymetrics.widthPixels / 3;
            } else {
                windowWidth = displaymetrics.heightPixels / 3;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            log.error("Could not retrieve DisplayMetrics for default display! Falling back to fixed list width of 200 pixels!");
        }

        listView = new RecyclerView(getContext());
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        listView.setLayoutManager(llm);
        listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Without an item animator, notifyItemChanged redraws a row in place with no change
        // animation.
        listView.setItemAnimator(null);
        listAdapter = new LayerAdapter();
        // The list starts empty, so the adapter reports zero rows until reloadListEntries fills
        // itemsList.
        listView.setAdapter(listAdapter);

        myLocationOverlay = new PersonalLocationOverlay(activity, mapView);
        rtkInfoOverlay = new RtkInfoOverlay(mapView);
        buddyOverlay = new BuddyItemizedOverlay(app, activity, getContext().getResources().getDrawable(LayerSelectionShard.DEFAULT_MARKER), mapView);
        vectorOverlay = new SpatialiteVectorOverlay(this.activity, mapView);
        poiIconOverlay = new PoiIconOverlay(this.activity, mapView);
        shapeOverlay = new ShapeOverlay(mapView);

        // osmdroid draws overlays in list order, so the vector overlay is painted lowest and the
        // shape overlay on top.
        synchronized (mapView.getOverlays()) {
            mapView.getOverlayManager().add(vectorOverlay);
            mapView.getOverlayManager().add(poiIconOverlay);
            mapView.getOverlayManager().add(myLocationOverlay);
            mapView.getOverlayManager().add(rtkInfoOverlay);
            mapView.getOverlayManager().add(buddyOverlay);
            mapView.getOverlayManager().add(shapeOverlay);
        }
    }

    public void gisLayerInfoHasChanged() {
        // app.service(true) is used here and in the model builders to reach the managers that
        // supply the layer data.
        log.info("LayerSelectionShard gisLayerInfoHasChanged -> " + app.service(true).getGisLayerInfoManager().count() + " layers");
        // Passes true, so the favorites are re-read from the settings store as part of the
        // rebuild.
        reloadListEntries(true);
        mapView.refreshDrawableState();
    }


    public PersonalLocationOverlay getPersonalLocationOverlay() {
        return myLocationOverlay;
    }

    public PoiIconOverlay getPoiIconOverlay() {
        return poiIconOverlay;
    }

    /**
     * A missing stored string gives empty favorites, and a parse failure is reported and also
     * replaced by empty favorites. The first model carries no favorite object and is followed by
     * one model per stored favorite, so an empty store still yields one row.
     */
    private List<LayerModel<LayerFavorite>> createFavoritesModel() {
        if (layerFavorites == null) {
            String layerFavoritesStr = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "layerFavorites", null);
            try {
                if (layerFavoritesStr == null) {
                    layerFavorites = new LayerFavorites();
                } else {
                    layerFavorites = LayerFavorites.parseJson(layerFavoritesStr);
                }
            } catch (Throwable ex) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to parse layer favorites", ex);
                layerFavorites = new LayerFavorites();
            }
        }

        List<LayerModel<LayerFavorite>> ret = new ArrayList<>();
        ret.add(new LayerModelFavorite(LayerEntryFavorite.class));
        for (LayerFavorite favorite : layerFavorites.getFavorites()) {
            ret.add(new LayerModelFavorite(LayerEntryFavorite.class, favorite));
        }

        return ret;
    }

    /**
     * Only allowed layers of the six listed tile, map and WMS types are kept, sorted for the
     * device language. Each layer row is followed by one row per variant key, so a layer with two
     * variants produces three rows, and the variant rows follow the map's key order.
     */
    private List<LayerModel<GisLayerInfo>> createTileLayerModel() {
        List<LayerModel<GisLayerInfo>> ret = new ArrayList<>();
        GisLayerInfoManager manager = app.service(true).getGisLayerInfoManager();
        GisLayerInfo[] layers = manager.getGisLayerInfoArrOfLayerType(new String[] {GisLayerInfoManager.LAYER_TYPE_KACHEL, GisLayerInfoManager.LAYER_TYPE_KACHEL_LOCAL,
                GisLayerInfoManager.LAYER_TYPE_MAPSFORGE_LOCAL, GisLayerInfoManager.LAYER_TYPE_MAPSFORGE, GisLayerInfoManager.LAYER_TYPE_VECTORTILE, GisLayerInfoManager.LAYER_TYPE_WMS});
        GisLayerInfoManager.sort(layers, Locale.getDefault().getLanguage());

        for (GisLayerInfo layerInfo : layers) {
            if (layerInfo.getAllowed()) {
                ret.add(new LayerModelTile(LayerEntryTile.class, layerInfo, null));

                Map<String, GisLayerInfoVariant> variants = layerInfo.getLayerVariants();

                if (variants != null) {
                    for (String variant : variants.keySet()) {
                        ret.add(new LayerModelTile(LayerEntryTile.class, layerInfo, variant));
                    }
                }
            }
        }

        return ret;
    }



    /**
     * Hidden configs contribute nothing. A config gets its own row only if it can show POIs on the
     * map, but its vector-overlay attributes are added either way, so a config that cannot show
     * POIs may still contribute attribute rows.
     */
    private List<LayerModel<?>> createPoiConfigAndAttribLayerModel() {
        List<LayerModel<?>> ret = new ArrayList<>();

        List<PoiConfig> poiConfigs = app.service(true).getPoiConfigManager().getPoiConfigs();
        // Sorts the list returned by the POI config manager in place, by menu label.
        Collections.sort(poiConfigs, Comparator.comparing(poiConfig -> poiConfig.getLabelMenue()));
        for (PoiConfig poiConfig : poiConfigs) {

            if (poiConfig.isHidden()) {
                continue;
            }

            if (poiConfig.isCanShowPoiOnMap()) {
                ret.add(new LayerModel<PoiConfig>(LayerEntryPoiConfig.class, poiConfig));
            }

            PoiAttribConfig[] poiAttribConfigArr = poiConfig.getPoiAttribConfigArr();

            // vector overlay poi attribs
            for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr) {
                if (poiAttribConfig.isVectorOverlay()) {
                    ret.add(new LayerModel<PoiAttribConfig>(LayerEntryPoiAttribConfig.class, poiAttribConfig));
                } else if (poiAttribConfig.isReferenceForeignAttribute()) {
                    PoiAttribConfig referencedAttribConfig = PoiConfigManagerDB.instance().getPoiAttribConfig(poiAttribConfig.getPoiKey().toPoiUniqueIdWithInputId());
                    if (referencedAttribConfig != null && referencedAttribConfig.isVectorOverlay()) {
                        ret.add(new LayerModel<PoiAttribConfig>(LayerEntryPoiAttribConfig.class, referencedAttribConfig));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Produces nothing when the OEM resource flag hides buddies; otherwise only buddies that grant
     * inbound "gps" permission are listed.
     */
    private List<LayerModel<Buddy>> createBuddyLayerModel() {
        List<LayerModel<Buddy>> ret = new ArrayList<>();

        if (context.getResources().getBoolean(R.bool.oem_ui_show_buddy_button)) {
            Buddy[] buddies = app.service(true).getBuddyManager().getBuddies(true);
            for (Buddy buddy : buddies) {
                if (buddy.hasInboundPermission("gps")) {
                    ret.add(new LayerModel<Buddy>(LayerEntryBuddy.class, buddy));
                }
            }
        }

        return ret;
    }


    /**
     * Lists every geofence the database client returns for the two true flags, with no further
     * filtering.
     */
    private List<LayerModel<Geofence>> createGeofenceLayerModel() {
        List<LayerModel<Geofence>> ret = new ArrayList<>();

        for (Geofence geofence : DBManager2.getInstance(null).getDBClient().getGeofences(true, true)) {
            ret.add(new LayerModel<Geofence>(LayerEntryGeofence.class, geofence));
        }

        return ret;
    }

    @Override
    public View getView() {

        // In a windowed manager the list is fixed to windowWidth; otherwise -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        if (getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED)) {
            listView.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            listView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        }

        return listView;
    }


    @Override
    public Bitmap getIconBitmap() {
        return null;
    }

    @Override
    public int getIconResource() {
        return -1;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public boolean hasCloseButton() {
        return true;
    }

    @Override
    public boolean hasIcon() {
        return false;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * The shard keeps no state between openings: nothing is restored here, and saveShardState
     * returns null.
     */
    @Override
    public void loadShardState(ShardOpenReason arg0) {
    }

    @Override
    public void onShardAdded() {
    }

    @Override
    public String saveShardState(ShardCloseReason arg0) {
        return null;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.actionbar_label_layers);
    }

    @Override
    public String getShardId() {
        return SHARDID_PREFIX;
    }

    /**
     * Each opening rebuilds the list, which drops cached favorites, and then refreshes the buddy
     * and shape overlays.
     */
    @Override
    public void onShardOpenAction() {
        super.onShardOpenAction();

        reloadListEntries();
        refreshBuddyLayer();
        refreshGeometry();

    }

    public void reloadListEntries() {
        reloadListEntries(true);
    }

    /**
     * Row order is fixed: the my-position row at index 0, then the favorites and tile headers with
     * their rows (these two headers are always present), then the POI, buddy and geofence
     * sections.
     */
    public void reloadListEntries(boolean clearFavorites) {
        synchronized (itemsList) { // Do not expose a partially built list to other threads
            if (clearFavorites) {
                layerFavorites = null;
            }
            itemsList.clear();
            itemsList.add(new LayerModel<Object>(LayerEntryMyPosition.class, null));
            itemsList.add(new LayerModel<String>(LayerEntryHeader.class, context.getString(R.string.shard_layer_list_favorite_title)));
            itemsList.addAll(createFavoritesModel());
            itemsList.add(new LayerModel<String>(LayerEntryHeader.class, context.getString(R.string.shard_layer_list_tile_title)));
            itemsList.addAll(createTileLayerModel());
            List<LayerModel<?>> poiLayerModels = createPoiConfigAndAttribLayerModel();
            // A POI, buddy or geofence section gets its header only when it has at least one row,
            // so empty sections leave no header behind.
            if (poiLayerModels.size() > 0) {
                itemsList.add(new LayerModel<String>(LayerEntryHeader.class, context.getString(R.string.shard_layer_list_poi_title)));
                itemsList.addAll(poiLayerModels);
            }
            List<LayerModel<Buddy>> buddiesModels = createBuddyLayerModel();
            if (buddiesModels.size() > 0) {
                itemsList.add(new LayerModel<String>(LayerEntryHeader.class, context.getString(R.string.shard_layer_list_buddy_title)));
                itemsList.addAll(buddiesModels);
            }
            List<LayerModel<Geofence>> geofencesModels = createGeofenceLayerModel();
            if (geofencesModels.size() > 0) {
                itemsList.add(new LayerModel<String>(LayerEntryHeader.class, context.getString(R.string.shard_layer_list_geofence_title)));
                itemsList.addAll(geofencesModels);
            }

            // The null check matters because notifyDataSetChanged is the only signal the
            // RecyclerView gets that itemsList was replaced.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public void enableMyLocationOverlay() {
        myLocationOverlay.enableMyLocation();
    }

    public void disableMyLocationOverlay() {
        myLocationOverlay.disableMyLocation();
    }

    public PersonalLocationOverlay getMyLocationOverlay() {
        return myLocationOverlay;
    }

    public void refreshBuddyLayer() {
        buddyOverlay.refresh();
    }

    public void refreshVectorOverlayLayer() {
        DBManager2.getInstance().getDBClient().getGeometryDb().clearGeometryCache();
        vectorOverlay.refreshLayerAsync();
        poiIconOverlay.refreshLayerAsync();

    }

    public void refreshGeometry() {
        shapeOverlay.refreshGeometry();
    }

    /**
     * Picks rows whose object is a LayerFavorite. The leading favorites row has a null object and
     * fails instanceof, so it is never returned.
     */
    public List<LayerModel<LayerFavorite>> getFavoritesModels() {
        List<LayerModel<LayerFavorite>> ret = new ArrayList<>();
        for (LayerModel<?> model : itemsList) {
            Object modelObject = model.getModelObject();
            if (modelObject instanceof LayerFavorite) {
                ret.add((LayerModel<LayerFavorite>) model);
            }
        }
        return ret;
    }

    /**
     * Compares with == rather than equals, so only the very instance stored in a model matches,
     * and the first match wins; null input returns null.
     */
    public <T> LayerModel<T> findModel(T modelObject) {
        if (modelObject == null) {
            return null;
        }
        for (LayerModel<?> model : itemsList) {
            if (model.getModelObject() == modelObject) {
                return (LayerModel<T>) model;
            }
        }
        return null;
    }

    /**
     * Returns null when the model is not in itemsList (index -1) or when its row currently has no
     * bound view holder, for example while it is scrolled off screen.
     */
    public I_LayerEntry findView(LayerModel<?> layerModel) {
        int index = itemsList.indexOf(layerModel);

        RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(index);

        if (viewHolder instanceof LayerEntryViewHolder) {
            return ((LayerEntryViewHolder) viewHolder).getEntry();
        }

        return null;
    }

    /**
     * The cast to LayerModel<T> is unchecked; which rows are returned is decided solely by
     * isModelOfType.
     */
    public <T> List<LayerModel<T>> getLayerModelsOfObjectType(Class<?> modelObjectType) {
        List<LayerModel<T>> ret = new ArrayList<>();
        for (LayerModel<?> model : itemsList) {
            if (model.isModelOfType(modelObjectType)) {
                ret.add((LayerModel<T>) model);
            }
        }
        return ret;
    }

    public List<LayerModel<GisLayerInfo>> getTileLayerModels() {
        return getLayerModelsOfObjectType(GisLayerInfo.class);
    }

    public List<LayerModel<PoiConfig>> getPoiConfigLayerModels() {
        return getLayerModelsOfObjectType(PoiConfig.class);
    }

    public List<LayerModel<PoiAttribConfig>> getPoiAttribConfigLayerModels() {
        return getLayerModelsOfObjectType(PoiAttribConfig.class);
    }


    /**
     * Every row is rendered by an I_LayerEntry, which the adapter wraps in a LayerEntryViewHolder
     * and updates with the row's model when binding.
     */
    private class LayerAdapter extends RecyclerView.Adapter<LayerEntryViewHolder> {

        // Maps view type ids to the entry classes that are instantiated for them
        private Map<Integer, Class<? extends I_LayerEntry>> viewTypeCache = new HashMap<>();

        /**
         * Stores the entry class for the type key so that onCreateViewHolder, which gets only the
         * key, can instantiate it; RecyclerView asks for the item type before it creates a holder
         * for that type.
         */
        @Override
        public int getItemViewType(int position) {
            Class<? extends I_LayerEntry> cls = itemsList.get(position).getViewType();
            int key = itemsList.get(position).getItemViewTypeInt();
            viewTypeCache.put(key, cls);
            return key;
        }

        @Override
        public LayerEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Class<? extends I_LayerEntry> cls = viewTypeCache.get(viewType);
            try {
                // Each entry class needs a public constructor taking LayerSelectionShard; if it is
                // missing or throws, the failure is reported and null is returned as the holder.
                Constructor<?> constructor = cls.getConstructor(LayerSelectionShard.class);
                Object itemObject = constructor.newInstance(LayerSelectionShard.this);
                return new LayerEntryViewHolder((I_LayerEntry) itemObject, parent);
            } catch (Throwable ex) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to default-construct view", ex);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(LayerEntryViewHolder holder, int position) {
            // Binding hands the current model to the existing entry, so a recycled entry is reused
            // for whichever row of the same type it is bound to.
            LayerModel<?> layerModel = itemsList.get(position);
            I_LayerEntry layerEntry = holder.getEntry();
            layerEntry.update(layerModel);
        }

        @Override
        public int getItemCount() {
            return itemsList.size();
        }
    }

    public void notifyModelChanged() {
        listAdapter.notifyDataSetChanged();
    }


    /**
     * A model object not found in itemsList falls back to redrawing the whole list; a found one
     * redraws only its row.
     */
    public <T> void refreshUi(T modelObject) {
        LayerModel<T> model = findModel(modelObject);
        if (model == null) {
            listAdapter.notifyDataSetChanged(); // TODO: Do we really want that here? We could silently fail.
        } else {
            int pos = itemsList.indexOf(model);
            listAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * Removes the row from itemsList and reports the removal at the same index, which keeps
     * adapter positions aligned with the list.
     */
    public <T> void removeModel(T modelObject) {
        LayerModel<T> model = findModel(modelObject);
        if (model == null) {
            listAdapter.notifyDataSetChanged(); // TODO: Do we really want that here? We could silently fail.
        } else {
            int pos = itemsList.indexOf(model);
            itemsList.remove(pos);
            listAdapter.notifyItemRemoved(pos);
        }
    }

    /**
     * Does nothing when favorites were never loaded or were just cleared by a reload. Otherwise it
     * stores them as JSON under the same account-internal key that createFavoritesModel reads.
     */
    public void writeLayerFavoritesToAccount() {
        if (layerFavorites == null) {
            return;
        }
        String layerFavoritesStr = layerFavorites.toJsonStr();
        KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "layerFavorites", layerFavoritesStr).commitSettings();
    }

    /**
     * Any throwable from the style selection is printed and swallowed, so callers never see a
     * failure.
     */
    public void selectStyleScript(String poiUniqueId, String attribUniqueId, boolean offerStandard) {
        try {
            selectStyleScriptThrow(poiUniqueId, attribUniqueId, offerStandard);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An attribute id takes precedence over the POI id. The found attribute or POI config is also
     * the object whose row is refreshed after a choice; if the lookup fails it is null, and the
     * later refreshUi redraws the whole list.
     */
    public void selectStyleScriptThrow(String poiUniqueId, String attribUniqueId, boolean offerStandard) {
        Object modelObject;
        List<AbstractVectorStyleDefinition> styleDefinitions = null;
        if (attribUniqueId != null) {
            PoiAttribConfig poiAttribConfig = PoiConfigManagerDB.getInstance().getPoiAttribConfig(attribUniqueId);
            modelObject = poiAttribConfig;
            if (poiAttribConfig != null) {
                styleDefinitions = SpatialiteStyleManager.instance().getAvailableStylescripts(poiAttribConfig);
            }
        } else {
            PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiUniqueId);
            modelObject = poiConfig;
            if (poiConfig != null) {
                styleDefinitions = SpatialiteStyleManager.instance().getAvailableStylescripts(poiConfig);
            }
        }
        final Object refreshObject = modelObject;

        // Without style scripts of a poi config, fall back to the vector tile styles of the layer
        List<GisStyle> vectorTileStyles = null;
        // The vector tile styles are fetched only when the script list is null, so an empty script
        // list leads to the early return below instead.
        if (styleDefinitions == null) {
            vectorTileStyles = AgdVectorStyleDefinition.getAvailableStyleDefinitionsVectorTile(poiUniqueId);
        }

        boolean hasStyleDefinitions = styleDefinitions != null && styleDefinitions.size() != 0;
        boolean hasVectorTileStyles = vectorTileStyles != null && vectorTileStyles.size() != 0;
        // No dialog is shown when neither source offers a style.
        if (!hasStyleDefinitions && !hasVectorTileStyles) {
            return;
        }

        List<String> styleNames = new ArrayList<>();
        if (styleDefinitions != null) {
            for (AbstractVectorStyleDefinition definition : styleDefinitions) {
                styleNames.add(definition.getName());
            }
        }
        if (vectorTileStyles != null) {
            for (GisStyle style : vectorTileStyles) {
                styleNames.add(style.getStyleName());
            }
        }
        // The standard entry is appended last: two scripts, one tile style and offerStandard give
        // four items, and picking index 3 passes a null style name.
        String standardName = context.getResources().getString(R.string.gis_stylescript_standard);
        if (offerStandard) {
            styleNames.add(standardName);
        }

        // The dialog is built on the application's current activity, not on the activity passed to
        // the constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getFennetroActivity());
        String[] items = styleNames.toArray(new String[styleNames.size()]);
        builder.setTitle(R.string.gis_stylescript_select).setItems(items, (dialog, which) -> {
            try {
                String selected = items[which];
                // The standard entry resets the style
                String styleName = selected.equals(standardName) ? null : selected;
                // The chosen style is saved first; refreshVectorOverlayLayer then clears the
                // geometry cache so both overlays redraw with it, and refreshUi updates the list
                // row.
                vectorOverlayManager.setStyleForLayer(poiUniqueId, attribUniqueId, styleName);
                refreshVectorOverlayLayer();
                refreshUi(refreshObject);
            } catch (Throwable ex) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "styleName", ex);
            }
        });
        builder.create().show();
    }

}
