/*
 * Opens, reuses or creates POI shards (UI panels) for stored GPS records and POI configurations,
 * and supplies map context-menu entries for creating new POIs. For existing records, a guid is
 * loaded into a container hierarchy, either taken from a parent shard or read from the database on
 * the calling thread or behind a progress dialog. The path from the root container to the
 * requested child is then followed: the root shard is reused or opened, and each nested child
 * shard is opened in turn. The creation paths keep only configurations that can be created and are
 * not POI-in-POI children, sort them by menu label, and then create one directly, show a selection
 * dialog or build menu entries. All methods reach the activity, shard manager and shared
 * preferences through the application singleton.
 */
package net.fennetro.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.I_MapContextMenu;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;
import net.fennetro.android.ui.dialog.PoiConfigSelectDialog;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.shard.poilist.TaggedPoiTask;
import net.fennetro.genui.PoiConfig;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are needed only as the map context-menu provider; every other entry point is static.
 */
public class PoiShardCreator implements I_MapContextMenu {
	final private static Logger log = LoggerFactory.getLogger("PoiShardCreator");

	/**
	 * Passing async false means a single guid with no parent loads its hierarchy on the calling
	 * thread.
	 */
	public static PoiShard chooseAndOpenPoi(List<String> gpsDataGuids, PoiShard parent){
		return chooseAndOpenPoi(gpsDataGuids, parent, false);
	}
	/**
	 * Returns a shard only when exactly one guid is given; with several guids the choice happens
	 * later in the dialog listener, so null is returned at once. A null or empty list also yields
	 * null.
	 */
	public static PoiShard chooseAndOpenPoi(List<String> gpsDataGuids, PoiShard parent, boolean async){
		if (gpsDataGuids==null || gpsDataGuids.size()==0){
			return null;
		}
		final FennetroApplication app = FennetroApplication.instance();
		final IShardManager shardManager = app.getFennetroActivity().getShardManager();
		final MapView mapView = app.getFennetroActivity().getMapView();
		if (gpsDataGuids.size()==1){
			return loadAndOpenPoiShardHierarchy(shardManager, app, mapView, gpsDataGuids.get(0), parent, async);
		}
		
		ArrayList<Spanned> options = new ArrayList<Spanned>();
		// guids in the same order as the shown options
		final ArrayList<String> optionGuids = new ArrayList<String>();
		DBGpsData dbGpsData = DBManager2.getInstance(null).getDBClient().getDbGpsData();
		// Guids whose record or config cannot be found are skipped from both lists, so optionGuids
		// stays index-aligned with options; e.g. guids [a, b, c] with b missing gives two options,
		// and which=1 maps to c.
		for (String guid : gpsDataGuids){
			EnmeaState state = dbGpsData.getPoiTaskByGUID(guid);
			if (state==null){
				continue;
			}
			PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(state.getGpsDataForReading().getPoiUniqueId());
			if (poiConfig==null){
				continue;
			}
			TaggedPoiTask task = new TaggedPoiTask(poiConfig, state, null, null);
			Spanned txt = TextSize.fromHtml(task.getLabelFormatNice());
			options.add(txt);
			optionGuids.add(guid);
		}
		Spanned[] optionsArray = options.toArray(new Spanned[options.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getFennetroActivity());
		builder.setTitle("")
			   .setItems( optionsArray, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	try{
				    		// Selection from the dialog always loads asynchronously, and any error
				    		// is passed to the crash reporter rather than escaping the click
				    		// callback.
				    		loadAndOpenPoiShardHierarchy(shardManager, app, mapView, optionGuids.get(which), parent, true);
				    	} catch (Throwable th){
				    		CrashReportSenderFennetro.instance().onExceptionMainThread(parent, "builder", th);
				    	}
					}
			   	});
		builder.create().show();
		
		return null;
	}

	/**
	 * With a parent, the hierarchy already held by the parent's container is searched and the
	 * database is not read. Without a parent, the async branch returns null because the shard only
	 * exists once the callback has run, while the sync branch returns null if no container is
	 * stored for the guid.
	 */
	public static PoiShard loadAndOpenPoiShardHierarchy(final IShardManager shardManager, final FennetroApplication app, final MapView mapView,
			final String guid, final PoiShard parent, final boolean async) {
		if (parent!=null){
			ValueHolderContainer container = parent.getValueHolderContainer();
			List<ValueHolderContainer> path = container.findPathToChild(guid);
			return openPoiShardHierarchy(shardManager, app, mapView, container, path, parent);
		} else {
			if (async){
				final ProgressDialog progressDialog = new ProgressDialog(FennetroApplication.instance().getFennetroActivity());
				progressDialog.setTitle(R.string.poi_table_loading);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				// The callback opens the hierarchy and then closes the progress dialog, which
				// cannot be dismissed by the user before this.
				ValueHolderContainer.loadHierarchyFromDb(guid,
					(loadedContainer)->{					
					List<ValueHolderContainer> path = loadedContainer.findPathToChild(guid);
					openPoiShardHierarchy(shardManager, app, mapView, loadedContainer, path, parent);
					progressDialog.cancel();
				});
			} else {
				ValueHolderContainer container = ValueHolderContainer.loadHierarchyFromDb(guid);
				if (container==null){
					log.warn("No container found for guid="+guid);
					return null;
				}
				List<ValueHolderContainer> path = container.findPathToChild(guid);
				return openPoiShardHierarchy(shardManager, app, mapView, container, path, parent);
			}
			return null;
		}
	}
	
	/**
	 * Reuses the parent shard, or else an open shard for the root guid, and only creates a new one
	 * when neither exists. The path is expected to begin with the root container. The caller's
	 * list is modified in place: the root is removed and the remaining entries are opened as
	 * nested children.
	 */
	public static PoiShard openPoiShardHierarchy(final IShardManager shardManager, final FennetroApplication app, final MapView mapView,
			ValueHolderContainer container, List<ValueHolderContainer> path, final PoiShard parent) {
		PoiShard poiShard;
		poiShard = parent;
		if (poiShard==null){
			poiShard = showPoiShardIfExists(shardManager, container.getGuid());
		}
		if (poiShard==null){
			// PoiShard does not exist -> open new shard
			poiShard = new PoiShard(container.getPoiConfig(), container, true, false, null, null, null);			
			// A new shard is added, hidden shards are unhidden and the new one is opened, so it
			// becomes visible.
			shardManager.addShard(poiShard, true);
			shardManager.unhideShards();
			shardManager.openShard(poiShard);
		}
		
		if (path!=null && path.size()>0){
			// ignore root container because it has already loaded
			path.remove(0);
		}
		
		if (path!=null && path.size()>0){
			return openPoiShardChildren(poiShard, path);
		} else {
			return poiShard;
		}
	}
		
	/**
	 * Recursive and needs a non-empty path. It opens the first entry as a child of poiShard, drops
	 * that entry and continues from the new child; e.g. path [B, C] opens B inside poiShard, then
	 * C inside B, and returns C's shard. If a child cannot be opened, null is returned and the
	 * rest of the path is ignored.
	 */
	public static PoiShard openPoiShardChildren(final PoiShard poiShard, List<ValueHolderContainer> path) {
		poiShard.getValueHolderContainer();
		
		// Create and open Children of my PoiShard
		PoiShard poiInPoi = poiShard.openPoiInPoiChild(path.get(0));
		
		path.remove(0);
		if (poiInPoi!=null && path.size()>0){
			return openPoiShardChildren(poiInPoi, path);
		} else {
			return poiInPoi;
		}
	}

	/**
	 * Shard ids are derived from the record guid, so this finds a shard opened earlier for the
	 * same record and brings it to the front; the cast assumes such ids only belong to PoiShards.
	 */
	public static PoiShard showPoiShardIfExists(IShardManager shardManager, String gpsDataGuid){
		Shard shard = shardManager.findShard(PoiShard.createShardId(gpsDataGuid));
		if (shard!=null){
			shardManager.openShard(shard);
			return (PoiShard)shard;
		} 
		return null;
	}
	
	/**
	 * Returns null when no activity exists; otherwise the new shard is added and opened at
	 * geopoint, optionally under a parent container.
	 */
	public static PoiShard createAndOpenPoi(final PoiConfig poiConfig, GeoPoint geopoint, ValueHolderContainer parent, Map<String,Object> optionMap){
		FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
		if (fennetroActivity==null){
			return null;
		}

		PoiShard poiShard = new PoiShard(poiConfig, parent, false, false, null, geopoint, optionMap);
		
		// Open new poi shard
		fennetroActivity.getShardManager().addShard(poiShard, true);

		fennetroActivity.getShardManager().openShard(poiShard);

		return poiShard;
	}
	
	/**
	 * Returns an already open shard for the record; otherwise it loads the container
	 * asynchronously behind a progress dialog and returns null, because the new shard is created
	 * in the callback.
	 */
	public static PoiShard openPoiShardUpdateMode(final PoiConfig poiConfig, EnmeaState state){
		if (FennetroApplication.instance().getFennetroActivity()==null){
			return null;
		}
		final IShardManager shardManager = FennetroApplication.instance().getFennetroActivity().getShardManager();
		PoiShard poiShard = showPoiShardIfExists(shardManager, state.getGpsDataGuid());
		if (poiShard!=null){
			return poiShard;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(FennetroApplication.instance().getFennetroActivity());
		progressDialog.setTitle(R.string.poi_table_loading);
		progressDialog.setCancelable(false);
		progressDialog.show();

		ValueHolderContainer.loadFromDb(poiConfig, state, (valueHolderContainer)->{
			// Open new poi shard
			PoiShard poiShard2 = new PoiShard(poiConfig, valueHolderContainer, true, false, null, null, null);			
			shardManager.addShard(poiShard2, true);

			shardManager.openShard(poiShard2);
			progressDialog.cancel();
		});
		return null;
	}

	/**
	 * Returns true when a POI was created or the selection dialog was shown. Returns false when
	 * the feature is turned off, no activity exists, no configuration qualifies or creation fails.
	 * An unset or empty favourites set falls back to every known configuration.
	 */
	public static boolean createPoiFromFavorites(GeoPoint geopoint) {
		Set<String> poiIDs = FennetroApplication.instance().sharedPreferences.getStringSet("config_favorite_poiconfigs", null);
		// The favourites feature counts as active when the preference has never been set.
		boolean createPoiFavoritesActive = FennetroApplication.instance().sharedPreferences.getBoolean("config_favorite_active", true);
		if (!createPoiFavoritesActive){
			return false;
		}
		
		if (poiIDs==null || poiIDs.size()==0){
			poiIDs = PoiConfigManagerDB.instance().getPoiUniqueIds();
		}
		
		final FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
		if (fennetroActivity==null){
			return false;
		}

		List<PoiConfig> poiConfigs = new ArrayList<>();
		for (String poiID : poiIDs){
			PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiID);
			if (poiConfig != null && poiConfig.isCanCreate() && !poiConfig.isPoiInPoiChild(PoiConfigManagerDB.instance())){
				poiConfigs.add(poiConfig);
			}
		}
		// Sorting by menu label gives the dialog and the context menu the same alphabetical order.
		Collections.sort(poiConfigs, Comparator.comparing((PoiConfig config) -> config.getLabelMenue()));
		if (poiConfigs.isEmpty()){
			return false;
		}
		
		if (poiConfigs.size()==1){
			PoiConfig poiConfig = poiConfigs.get(0);
			PoiShard poiShard = createAndOpenPoi(poiConfig, geopoint, null, null);
			if (poiShard!=null){
				return true;
			}
			return false;
		} else {
			PoiConfigSelectDialog poiConfigSelectDialog = new PoiConfigSelectDialog(fennetroActivity);
			poiConfigSelectDialog.setIsMultiSelect(false);
			poiConfigSelectDialog.setAvailablePoiConfigs(poiConfigs);
			// The dialog is single-select, so only the first selected config is used; an empty
			// selection creates nothing.
			poiConfigSelectDialog.setOnPoiConfigsSelectedListener((selectedPoiConfigs)->{
					if (selectedPoiConfigs.size()>0){
						PoiConfig config = selectedPoiConfigs.iterator().next();
						createAndOpenPoi(config, geopoint, null, null);
					}
				});
			poiConfigSelectDialog.show();
			return true;
		}
	}

	@Override
	public List<MenuEntry> onContextMenu(MotionEvent event, MapView mapView) {
		List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
		
		boolean createPoiFavoritesActive = FennetroApplication.instance().sharedPreferences.getBoolean("config_favorite_active", true);
		if (!createPoiFavoritesActive){
			return null;
		}
		
		boolean createPoiFavoritesAtGPSPos = FennetroApplication.instance().sharedPreferences.getBoolean("config_favorite_at_gps_pos", false);
		GeoPoint geopoint = null;
		// When POIs are created at the GPS position, geopoint stays null here. Otherwise the
		// touched pixel is converted to map coordinates, and a touch on the personal location
		// marker uses the device's own location instead.
		if (!createPoiFavoritesAtGPSPos){
			geopoint = (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
			FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
			if (fennetroActivity!=null){
				PersonalLocationOverlay overlay = fennetroActivity.getLayerSelectionShard().getPersonalLocationOverlay();
				if (overlay.hitTest((int) event.getX(), (int) event.getY())){
					geopoint = overlay.getMyLocation();
				}
			}
		}
		
		Set<String> poiIDs = FennetroApplication.instance().sharedPreferences.getStringSet("config_favorite_poiconfigs", null);
		if (poiIDs==null || poiIDs.size()==0){
			poiIDs = PoiConfigManagerDB.instance().getPoiUniqueIds();
		}
		
		final FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
		if (fennetroActivity==null){
			return null;
		}

		List<PoiConfig> poiConfigs = new ArrayList<>();
		for (String poiID : poiIDs){
			PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiID);
			if (poiConfig != null && poiConfig.isCanCreate() && !poiConfig.isPoiInPoiChild(PoiConfigManagerDB.instance())){
				poiConfigs.add(poiConfig);
			}
		}
		Collections.sort(poiConfigs, Comparator.comparing((PoiConfig config) -> config.getLabelMenue()));
		if (poiConfigs.isEmpty()){
			return null;
		}
		
		for (PoiConfig poiConfig : poiConfigs){
			if (poiConfig.isPoiVisibleInMenu(PoiConfigManagerDB.instance())){
				if (poiConfig.isCanCreate()){
					Bitmap iconBitmap = FileUtils.loadPoiIconBitmap(mapView.getContext(), poiConfig);
					BitmapDrawable icon = null;
					if (iconBitmap!=null){
						icon = new BitmapDrawable(iconBitmap);
					}
					// Final copies let the anonymous menu entry capture this iteration's values.
					final GeoPoint finalGeoPoint = geopoint;
					final PoiConfig finalPoiConfig = poiConfig;
					// The entry id is "favorite_" followed by the config's unique id.
					MenuEntry menuEntry = new MenuEntry(mapView.getContext(), "favorite_"+poiConfig.getPoiUniqueId(), poiConfig.getLabelMenue(), icon){
						@Override
						public void onClick() {
							createAndOpenPoi(finalPoiConfig, finalGeoPoint, null, null);
						}
					};
					
					menuEntries.add(menuEntry);
				}
			}
		}

		return menuEntries;
	}

	/**
	 * With a state, the new shard gets a container built from that record; with a null state, it
	 * gets a null container.
	 */
	public static void openPoiShardCreateMode(PoiConfig poiConfig, EnmeaState state){
		ValueHolderContainer valueHolderContainer = null;
		if (state!=null){
			valueHolderContainer = new ValueHolderContainer(poiConfig, state, null, true);
		}
		PoiShard poiShard = new PoiShard(poiConfig, valueHolderContainer, false, false, null, null, null);			
		IShardManager shardManager = FennetroApplication.instance().getFennetroActivity().getShardManager();
		shardManager.addShard(poiShard, true);
		shardManager.openShard(poiShard);
	}
}
