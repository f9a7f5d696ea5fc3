/*
 * Draws geometries from the geometry database as an osmdroid map overlay, fetching and styling
 * them on a background thread and handing the styled renderables to an offscreen overlay manager.
 * On each draw it paints the manager's current content, snaps the visible area to tile edges and,
 * when that area changes or a rebuild is forced, posts the area and zoom to the fetcher thread.
 * That thread queries the database, sorts the rows, reuses styled entries from the previous pass
 * by guid, styles new ones with per-layer style scripts, and publishes the list to currentEntries
 * and the manager. currentEntries and the style-script cache are shared between the UI thread and
 * the fetcher, and many methods lock on the overlay. Taps, long presses and snapping all work on
 * the last published entries.
 */
package net.fennetro.android.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Pair;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.geometry.styling.AbstractVectorStyleDefinition;
import net.fennetro.android.geometry.styling.JsVectorStyleDefinition;
import net.fennetro.android.geometry.styling.SpatialiteStyleManager;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JavascriptInterpreterAndroid;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.openstreetmap.geometry.OffscreenOverlayManager;
import net.fennetro.android.openstreetmap.geometry.OffscreenRenderableOverlay;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelection;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelectionsManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.TileComputation;
import net.fennetro.android.util.FennetroVibrator;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class does the following:
 * <ul>
 * <li>keep a list of {@link StylableAbstractGeometry} to be displayed in the
 * overlay</li>
 * <li>distinguish between cached and non cached {@link StylableAbstractGeometry}
 * </li>
 * <li>keeps interface to other overlays (PersonalLocationOverlay)</li>
 * <li>partially logic for disable/enable overlay</li>
 * <li>partially logic for open POI on singleTapConfirmed</li>
 * </ul>
 *
 */
public class SpatialiteVectorOverlay extends Overlay {
	private final Logger log = LoggerFactory.getLogger("SpatialiteVectorOverlay");

	/**
	 * Extended-data key on a placemark; when its value reads as true, onSingleTapConfirmed skips
	 * the entry, so tapping it never opens a POI.
	 */
	private static final String KEY_IGNORE_FOR_TAPPING = "_ignore_tapping";

	/**
	 * afterRender is called at the end of rebuildOverlay, which the fetcher thread runs, after the
	 * new content has gone to the overlay manager.
	 */
	public interface VectorOverlayListener {
		public void afterRender(SpatialiteVectorOverlay layer);
	}

	/**
	 * style script cache, keyed by attribute config ID and style script name
	 */
	protected final HashMap<String, AbstractVectorStyleDefinition> styleScriptCache = new HashMap<String, AbstractVectorStyleDefinition>();
	/**
	 * list of the all the entries in the overlay
	 */
	protected ArrayList<GeometryEntry> currentEntries = new ArrayList<GeometryEntry>();

	/**
	 * Pending area to zoom to; draw applies it once the map view has a measured height, then sets
	 * it back to null.
	 */
	protected KmlBoundingBox boundingBoxToSet = null;

	/**
	 * Fetch is performed in separate thread
	 */
	private final FetcherThread fetcherThread;
	/**
	 * Requests coalesce: only the newest area and zoom are kept, so several requests that arrive
	 * during one fetch lead to a single further fetch for the last of them.
	 */
	private static class FetcherThread extends Thread {
		private final static Logger log = LoggerFactory.getLogger("SpatialiteVectorOverlay.FetcherThread");

		/**
		 * Pending request, guarded by this thread's monitor; null means there is nothing to fetch.
		 */
		BoundingBox currentRebuildBbox;
		float currentRebuildZoomLevel;

		/**
		 * Held weakly so the thread does not keep the overlay reachable; once the overlay is gone
		 * doFetch does nothing.
		 */
		WeakReference<SpatialiteVectorOverlay> outerWeak;

		public FetcherThread(SpatialiteVectorOverlay outer) {
			outerWeak = new WeakReference<SpatialiteVectorOverlay>(outer);
		}

		/**
		 * Called from draw; it overwrites any request not yet taken and wakes the waiting loop.
		 */
		public synchronized void requestRebuild(BoundingBox bbox,
				float zoomLevel) {
			currentRebuildBbox = bbox;
			currentRebuildZoomLevel = zoomLevel;
			notifyAll();
		}

		@Override
		public void run() {
			setName("SpatialiteVectorFetcherThread");

			new JavascriptInterpreterAndroid(null);

			// The loop stops on interrupt, from onDetach or finalize: through the catch below
			// while waiting, or through this check otherwise.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					BoundingBox bbox = null;
					float zoom = 0.0f;
					synchronized (this) {
						try {
							while (null == currentRebuildBbox) {
								wait();
							}
						}
						catch (InterruptedException ie) {
							// happens on shutdown, just exit loop.
							break;
						}
						bbox = currentRebuildBbox;
						zoom = currentRebuildZoomLevel;
						// Clearing the request inside the lock marks it as taken, so a
						// requestRebuild during doFetch leaves a fresh value and causes another
						// pass.
						currentRebuildBbox = null; // processing data now
					} // synchronized
					// The fetch runs outside the lock, so draw can post new requests without
					// waiting for the database query.
					doFetch(bbox, zoom);

				} catch (Throwable ex) {
					// Any failure is printed and the loop goes on, so one bad rebuild does not end
					// the thread.
					ex.printStackTrace();
				}
			}
			log.info("Offscreen spatialite fetcher thread stopped");
		}

		/**
		 * Failures from rebuildOverlay are logged and swallowed here rather than passed up to run.
		 */
		private void doFetch(BoundingBox bbox, float zoom) {
			try {
				SpatialiteVectorOverlay owner = outerWeak.get();
				if (null != owner) {
					owner.rebuildOverlay(bbox, zoom);
				}
			} catch (Throwable ex) {
				log.error("Overlay rebuild failed: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	} // class FetchThread


	protected final MapView mapView;
	/**
	 * Captured once in the constructor; styleOverlay passes this same projection to every
	 * buildOverlay call.
	 */
	protected Projection baseProjection;
	/**
	 * Holds the styled renderables: draw paints it, rebuildOverlay replaces its content, and
	 * touch, long-press and hit tests go through it.
	 */
	protected final OffscreenOverlayManager overlayManager;

	protected JsVectorStyleDefinition defaultStyle;
	/**
	 * Set by forceRebuild() and consumed by the next draw, which then posts a request even if the
	 * area is unchanged.
	 */
	private boolean forceRebuild = false;
	/**
	 * When set, fetchRequiredGeometries uses it as an ad hoc WHERE condition instead of the
	 * visible layer list, and isLayerVisible shows every entry.
	 */
	protected String queryFilter;
	protected JsQueryFilter jsQueryFilter;
	protected JsQueryFilter jsQueryFilterGeometryAttribs;
	protected boolean openPoisOnTap = true;
	protected boolean snappable = true;
	protected VectorOverlayListener renderListener;
	protected boolean indicateBearingOnLongPress = true;
	protected PoiShard poiShardParent;
	/**
	 * Pattern bound as the parameter of regexp(?, input_id) in the fetch query; when set it also
	 * bypasses the per-layer visibility check.
	 */
	protected String poiAttribConfigFilter;

	/**
	 * zoom the last draw is performed at
	 */
	protected int lastZoomLevel = -1;

	/**
	 * shows if sub-overlay is zoom dependent
	 */
	protected boolean hasZoomGisStyle = false;
	/**
	 * True while a refresh thread from refreshLayerAsync has been started but has not yet begun
	 * its work.
	 */
	private boolean isRefreshQueued = false;
	protected FennetroApplication app = FennetroApplication.instance();
	protected FennetroActivity activity;
	/**
	 * Tile-aligned area of the last posted request; null makes the next draw post one, since
	 * bboxEquals treats null as different.
	 */
	private BoundingBox lastBbox;

	/**
	 * The fetcher thread starts at once and waits until the first draw posts an area.
	 */
	public SpatialiteVectorOverlay(FennetroActivity wa, MapView mapView) {
		super();
		this.activity = wa;
		this.mapView = mapView;
		this.baseProjection = mapView.getProjection();
		overlayManager = new OffscreenOverlayManager(mapView);
		defaultStyle = new JsVectorStyleDefinition(null, null);

		fetcherThread = new FetcherThread(this);
		fetcherThread.start();
	}

	public SpatialiteVectorOverlay(FennetroActivity wa, MapView mapView,
			String poiAttribConfigFilter) {
		this(wa, mapView);
		this.poiAttribConfigFilter = poiAttribConfigFilter;
	}

	public void setIndicateBearingOnLongPress(boolean b) {
		this.indicateBearingOnLongPress = b;
	}

	public void setPoiShardParent(PoiShard parent) {
		this.poiShardParent = parent;
	}

	public void setOverlayListener(VectorOverlayListener i) {
		this.renderListener = i;
	}

	public void setOpacity(float opacity) {
		overlayManager.setOpacity(opacity);
	}

	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	public void setJsQueryFilter(JsQueryFilter jsQueryFilter) {
		this.jsQueryFilter = jsQueryFilter;
	}

	public void setJsQueryFilterGeometryAttribs(JsQueryFilter jsQueryFilter) {
		this.jsQueryFilterGeometryAttribs = jsQueryFilter;
	}

	/**
	 * Stops the fetcher thread when the overlay is collected without having been detached.
	 */
	@Override
	protected void finalize() throws Throwable {
		fetcherThread.interrupt();
		super.finalize();
	}

	/**
	 * Exact double comparison of all four edges; because the boxes are tile-aligned, the same
	 * tiles give equal values. A null box on either side counts as different.
	 */
	private boolean bboxEquals(BoundingBox bbox1, BoundingBox bbox2) {
		return bbox1 != null
				&& bbox2 != null
				&& bbox1.getLonEast() == bbox2.getLonEast()
				&& bbox1.getLonWest() == bbox2.getLonWest()
				&& bbox1.getLatSouth() == bbox2.getLatSouth()
				&& bbox1.getLatNorth() == bbox2.getLatNorth();
	}

	@Override
	public void draw(Canvas canvas, Projection pj) {
		// The pj param is not used here.

		if (null != boundingBoxToSet && mapView.getMeasuredHeight() > 0) {
			mapView.zoomToBoundingBox(
					GeometryUtil.toOsmdroid(GeometryUtil
							.ensureBboxSize(boundingBoxToSet)), false, 20);
			boundingBoxToSet = null;
			mapView.postInvalidate();
			return;
		}

		// draw the cached list first
		overlayManager.onDraw(canvas, mapView);

		// align bbox to tile boundaries
		float zoomLevel = (float) mapView.getZoomLevelDouble();
		BoundingBox bbox = GeometryUtil.getMapViewBoundingBox(mapView);
		// With no border, moves that keep the corners inside the same tiles give the same aligned
		// box, so no refetch happens until the view crosses a tile edge.
		bbox = alignBboxToTiles(bbox, zoomLevel, 0);

		// Only the integer zoom counts; when a zoom-dependent style is in use, the cached entries
		// are dropped so the next rebuild restyles them instead of reusing them.
		if (zoomHasChanged((int) zoomLevel)) {
			if (gisStyleIsZoomDependend()) {
				clearCachedEntries();
			}
		}

		if (!bboxEquals(bbox, lastBbox) || forceRebuild) {
			forceRebuild = false;
			fetcherThread.requestRebuild(bbox, zoomLevel);
			// Recorded only when a request is posted, and cut to an integer.
			lastZoomLevel = (int) mapView.getZoomLevelDouble();
			lastBbox = bbox;
		}
	}

	/**
	 * An empty list leaves nothing for the next rebuildOverlay to reuse, so every entry is styled
	 * again.
	 */
	public void clearCachedEntries() {
		currentEntries.clear();
	}

	public boolean zoomHasChanged(int newZoomLevel) {
		return lastZoomLevel != newZoomLevel;
	}

	/**
	 * The editable subclass always returns false, so zoom changes never discard its entries.
	 */
	public boolean gisStyleIsZoomDependend() {
		if (this instanceof EditableSpatialiteVectorOverlay) {
			return false;
		}
		return hasZoomGisStyle;
	}

	/**
	 * The invalidate makes draw run and act on the flag.
	 */
	protected void forceRebuild() {
		forceRebuild = true;
		mapView.invalidate();
	}

	/**
	 * The fetcher thread is interrupted and never restarted; later requests from draw are stored
	 * but no longer processed.
	 */
	@Override
	public void onDetach(MapView mapView) {
		super.onDetach(mapView);
		fetcherThread.interrupt();
		overlayManager.onDetach(mapView);
	}

	/**
	 * compute {@link KmlBoundingBox} object for all entries.
	 * @param recalculateAllBBs true disables any use of cached values: time-consuming!
	 * @return calculated bounding-box
	 */
	public KmlBoundingBox computeBoundingBox(ArrayList<GeometryEntry> planeEntries,
			boolean recalculateAllBBs) {
		// An empty list gives null; so does a first entry without a box, or any exception.
		if (planeEntries.size() == 0) {
			return null;
		}

		try {
			/*
			 * y = lat = NORTH/SOUTH x = lon = EAST / WEST let's start with the
			 * first entry
			 */
			GeometryEntry e = planeEntries.get(0);
			if (e.boundingBox == null || recalculateAllBBs) {
				e.recomputeBoundingbox();
			}
			KmlBoundingBox retbbox = e.getKmlBoundingBox();
			if (retbbox == null) {
				return null;
			}
			// Merging happens on this clone rather than on the first entry's own box; the loop
			// below visits the first entry again, which merges a box with a copy of itself.
			retbbox = retbbox.clone();

			for (GeometryEntry entry : planeEntries) {
				if (entry.boundingBox == null || recalculateAllBBs) {
					entry.recomputeBoundingbox();
				}
				retbbox.merge(entry.getKmlBoundingBox());
			}
			return retbbox;
		} catch (Throwable tr) {
			tr.printStackTrace();
			return null;
		}
	}

	private static interface CacheMapValueCreator {
		int doCreate();
	}

	/**
	 * The creator runs only on a miss, so each key is computed once per map; values are boxed
	 * ints, so a stored null never occurs.
	 */
	private <KeyT> int cacheMapGetOrCreate(Map<KeyT, Integer> cache, KeyT key, CacheMapValueCreator creator) {
		Integer value = cache.get(key);
		if (value == null) {
			value = creator.doCreate();
			cache.put(key, value);
		}
		return value;
	}

	/**
	 * Final tiebreak in sortGeometries: a point scores +1 and a polygon -1, so on equal scores
	 * polygons sort before lines and lines before points.
	 */
	private int geomTypeOrderingOffset(GeometryEntry ge) {
		if (ge.placemark.mGeometry instanceof KmlPoint)
			return 1;
		if (ge.placemark.mGeometry instanceof KmlPolygon)
			return -1;
		return 0;
	}

	/**
	 * sorts the entry set by (in this order)
	 * <ol>
	 * <li>Style drawing order</li>
	 * <li>layer order</li>
	 * <li>geometry type (points above lines, etc)</li>
	 * </ol>
	 */
	protected void sortGeometries(ArrayList<GeometryEntry> data) {
		// The caches live for one sort call, so each style order and layer index is looked up once
		// per key instead of on every comparison.
		final HashMap<String, Integer> styleOrderingCache = new HashMap<String, Integer>();
		final HashMap<Pair<Object, String>, Integer> layerOrderingCache = new HashMap<Pair<Object, String>, Integer>();

		// Without an activity the list is returned unsorted.
		FennetroActivity wa = FennetroApplication.instance().getFennetroActivity();
		if (wa != null) {
			final VectorOverlaySelectionsManager vosm = wa.getVectorOverlayManager();

			try {
				// Example: two entries with style order 5 each fall through to their own drawing
				// orders; if those are both 3, the layer indexes decide; if those also match, a
				// point (offset +1) sorts after a line (0). The ascending result puts lower scores
				// first.
				Collections.sort(data, (lhs, rhs) -> {
					int scoreL = cacheMapGetOrCreate(styleOrderingCache, lhs.attribId, () -> getStyleScript(lhs.attribId).getDrawingOrder());
					int scoreR = cacheMapGetOrCreate(styleOrderingCache, rhs.attribId, () -> getStyleScript(rhs.attribId).getDrawingOrder());
					if (scoreL == scoreR || lhs.attribId.equals(rhs.attribId)) {
						scoreL = lhs.getDrawingOrder();
						scoreR = rhs.getDrawingOrder();
					}
					if (scoreL == scoreR) {
						scoreL = cacheMapGetOrCreate(layerOrderingCache, new Pair<>(lhs.poiUniqueId, lhs.attribId), () -> vosm.getDrawingIndexForLayer(lhs.poiUniqueId, lhs.attribId));
						scoreR = cacheMapGetOrCreate(layerOrderingCache, new Pair<>(rhs.poiUniqueId, rhs.attribId), () -> vosm.getDrawingIndexForLayer(rhs.poiUniqueId, rhs.attribId));
					}

					if (scoreL == scoreR) {
						scoreL += geomTypeOrderingOffset(lhs);
						scoreR += geomTypeOrderingOffset(rhs);
					}

					return Integer.compare(scoreL, scoreR);
				});
			} catch (Throwable tr) {
				log.error("Failed to sort POI geometries: " + tr.getMessage());
			}
		}
	}

	/**
	 * Takes the tiles under the north-west and south-east corners at the integer zoom and joins
	 * their boxes, so the result covers the input and ends on tile edges. A non-zero fraction then
	 * widens each side by that fraction of the input's span: with 0.1 and a 0.02 degree longitude
	 * span, 0.002 degrees go on the west and on the east. A null input gives null.
	 */
	public BoundingBox alignBboxToTiles(BoundingBox bbox, float zoomLevel, float borderSizeFraction) {
		if (null == bbox) {
			return null;
		}
		final double x1 = bbox.getLonWest();
		final double y1 = bbox.getLatNorth();

		TileComputation.Tile topLeftTile = TileComputation.getOsmTile(x1, y1, (int) zoomLevel);
		TileComputation.Tile bottomRightTile = TileComputation.getOsmTile(bbox.getLonEast(), bbox.getLatSouth(), (int) zoomLevel);

		BoundingBox alignedBbox = topLeftTile.getBoundingBox().concat(bottomRightTile.getBoundingBox());

		if (borderSizeFraction != 0) {
			// expand bbox for smooth move
			final double lonSpanBorder = bbox.getLongitudeSpanWithDateLine() * borderSizeFraction;
			final double latSpanBorder = bbox.getLatitudeSpan() * borderSizeFraction;
			alignedBbox.setLonWest(alignedBbox.getLonWest() - lonSpanBorder);
			alignedBbox.setLonEast(alignedBbox.getLonEast() + lonSpanBorder);
			alignedBbox.setLatNorth(alignedBbox.getLatNorth() + latSpanBorder);
			alignedBbox.setLatSouth(alignedBbox.getLatSouth() - latSpanBorder);
		}

		return alignedBbox;
	}

	protected ArrayList<GeometryEntry> fetchRequiredGeometries(BoundingBox bbox, float zoomLevel) throws Exception {
		ArrayList<GeometryEntry> data;

		// The 10% border fetches geometries a little beyond the view, so small moves past the
		// aligned area still have data.
		bbox = alignBboxToTiles(bbox, zoomLevel, 0.1f);
		long time = System.nanoTime();


		java.util.List<VectorOverlaySelection> layers = activity.getVectorOverlayManager().getVisiblePoiAttribConfigLayers();

		double lonWest = bbox.getLonWest();
		double latNorth = bbox.getLatNorth();
		TileComputation.getOsmTile(lonWest, latNorth, (int) zoomLevel);
		TileComputation.getOsmTile(bbox.getLonEast(), bbox.getLatSouth(), (int) zoomLevel);

		// Either filter switches to the ad hoc query, which ignores the visible layer list; with
		// queryFilter "a=1" and a pattern set, the condition becomes "a=1 AND regexp(?, input_id)
		// " with the pattern bound to the placeholder.
		if (queryFilter != null || poiAttribConfigFilter != null) {
			String adHocWhere = queryFilter;
			String[] overrideLayerIdParams = null;
			if (poiAttribConfigFilter != null) {
				overrideLayerIdParams = new String[1];
				overrideLayerIdParams[0] = poiAttribConfigFilter;
				if (adHocWhere == null) {
					adHocWhere = " regexp(?, input_id) ";
				}
				else {
					adHocWhere += " AND regexp(?, input_id) ";
				}
			}

			data = DBManager2.getInstance(null).getGeometryDb().getGeometries(
					bbox, (int) zoomLevel, adHocWhere, overrideLayerIdParams,
					jsQueryFilter, jsQueryFilterGeometryAttribs, true, -1);
		}
		else {
			// Without filters, only the layers the selections manager reports as visible are
			// queried.
			data = DBManager2.getInstance(null).getGeometryDb().getGeometries(
					bbox, (int) zoomLevel, layers,
					jsQueryFilter, jsQueryFilterGeometryAttribs, -1);
		}

		long queryTime = (System.nanoTime() - time) / 1000000L;
		// Only queries slower than 20 ms are logged.
		if (queryTime > 20) {
			log.debug("Spatialite query time: " + queryTime + "ms");
		}

		sortGeometries(data);
		return data;
	}

	protected void rebuildOverlay(BoundingBox bbox, float zoomLevel) throws Exception {
		long startTime = System.currentTimeMillis();
		ArrayList<GeometryEntry> data = fetchRequiredGeometries(bbox, zoomLevel);

		// reuse already styled entries of the previous rebuild
		Map<String, GeometryEntry> oldEntries = new HashMap<String, GeometryEntry>();
		for (GeometryEntry e : currentEntries) {
			oldEntries.put(e.getIdentifyingGuid(), e);
		}

		List<OffscreenRenderableOverlay> overlays = new ArrayList<OffscreenRenderableOverlay>();
		DBGpsData dbGpsData = DBManager2.getInstance(null).getDBClient().getDbGpsData();

		if (data.size() > 0) {
			log.debug("Rebuilding layer with " + data.size() + " objects...");
		}

		HashMap<Object, ValueHolderContainer> containers = new HashMap<Object, ValueHolderContainer>();
		int cachedCount = 0;
		int parsedCount = 0;
		for (int i = 0; i < data.size(); i++) {
			GeometryEntry e = data.get(i);
			String guid = e.getIdentifyingGuid();
			if (oldEntries.containsKey(guid)) {
				e = oldEntries.get(guid);
				// Writing the reused entry back into data keeps its overlay in the list that
				// becomes currentEntries.
				data.set(i, e);
			}
			// Skipped entries stay in data, and so in currentEntries, but add nothing to the
			// overlay manager.
			if ((e.placemark.mGeometry == null && e.renderOverlay == null) || !isLayerVisible(e)) {
				continue;
			}
			if (e.renderOverlay != null) {
				overlays.add(e.renderOverlay);
				cachedCount++;
				continue;
			}

			parsedCount++;
			KmlPlacemark placemark = e.placemark;
			// One container per POI guid for this pass, shared by all geometries of that POI.
			ValueHolderContainer container = containers.get(e.poiGuid);
			// Cluster entries skip the POI lookup and are styled with a null container.
			if (container == null && !e.isClusterEntry) {
				EnmeaState state = dbGpsData.getGpsDataForReading(e.poiGuid);
				if (state != null) {
					PoiConfig poiConfig = PoiConfigManagerDB.getInstance()
							.getPoiConfig(state.getGpsDataForReading().getPoiUniqueId());
					if (poiConfig != null) {
						container = new ValueHolderContainer(poiConfig, state, null, false);
						containers.put(state.getGpsDataForReading().getGuid(), container);
					}
				}
			}
			// A non-cluster entry whose POI state or config is not found keeps a null
			// renderOverlay and is tried again on the next rebuild.
			if (container != null || e.isClusterEntry) {
				e.renderOverlay = styleOverlay(container, e, placemark);
				overlays.add(e.renderOverlay);
			}
		}

		// Swapped under the overlay lock, which the tap, long-press, snap and visibility methods
		// also take.
		synchronized (this) {
			currentEntries = data;
		}

		if (cachedCount > 0 || parsedCount > 0) {
			long totalTime = System.currentTimeMillis() - startTime;
			log.debug("Layer rebuild done. " + String.valueOf(cachedCount) + " objects were cached, "
					+ String.valueOf(parsedCount) + " had to be parsed. Total time: " + totalTime);
		}

		// The manager receives overlays in the sorted order of data, minus skipped entries.
		overlayManager.setNewContent(overlays);

		// A local copy, so a listener cleared by another thread between the check and the call
		// does not cause a null dereference.
		VectorOverlayListener listener = renderListener;
		if (listener != null) {
			listener.afterRender(this);
		}
	}

	protected StylableAbstractGeometry styleOverlay(ValueHolderContainer container, GeometryEntry e,
			KmlPlacemark placemark) {
		// Cluster entries have no container, so their attribute config comes from the global
		// config manager.
		PoiAttribConfig attribConfig = container != null
				? container.getPoiConfig().getPoiAttribConfig(e.attribId)
				: PoiConfigManagerDB.getInstance().getPoiAttribConfig(e.attribId);
		AbstractVectorStyleDefinition style = getStyleScript(attribConfig);
		// Once any used style has a zoom style the flag stays set for the life of the overlay;
		// refreshLayer does not reset it.
		if (!hasZoomGisStyle && style.hasZoomStyle()) {
			hasZoomGisStyle = true;
		}
		StylableAbstractGeometry overlay = style.buildOverlay(container, baseProjection, placemark, false);
		overlay.setColorFilter(getColorFilterForOpacity(getOpacity(attribConfig)));
		return overlay;
	}

	protected ColorFilter getColorFilterForOpacity(float opacity) {
		// At 0.99 or above no filter is returned. Below, white with alpha round(opacity*255) is
		// multiplied in: 0.5 gives alpha 128, scaling drawn alpha to about half while keeping
		// colours.
		if (opacity >= 0.99f) {
			return null;
		}
		int color = Color.argb(Math.round(opacity * 255.0f), 255, 255, 255);
		return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Resolves the ID through the config manager and then uses the same cache and fallbacks as the
	 * overload below; sortGeometries calls it.
	 */
	protected synchronized AbstractVectorStyleDefinition getStyleScript(String attribConfigId) {
		return getStyleScript(PoiConfigManagerDB.getInstance().getPoiAttribConfig(attribConfigId));
	}

	protected synchronized VectorOverlaySelection getVectorOverlaySelection(PoiAttribConfig attribConfig) {
		// Null when the config or its POI config is missing; otherwise the selection keyed by POI
		// unique ID plus complete attribute ID.
		if (attribConfig != null && attribConfig.getPoiConfig() != null) {
			PoiConfig poiConfig = attribConfig.getPoiConfig();
			return activity.getVectorOverlayManager().getInfo(poiConfig.getPoiUniqueId(),
					attribConfig.getIdComplete());
		}
		return null;
	}

	/**
	 * Without a selection, layers draw fully opaque.
	 */
	public synchronized float getOpacity(PoiAttribConfig attribConfig) {
		VectorOverlaySelection selection = getVectorOverlaySelection(attribConfig);
		if (selection == null) {
			return 1.0f;
		}
		return selection.getOpacity();
	}

	/**
	 * Falls back to defaultStyle when there is no selection, no style name, or no available script
	 * with that name. Only matches are cached, under keys such as "attribId/StyleName", so a
	 * missing name is searched again on every call until refreshLayer clears the cache.
	 */
	protected synchronized AbstractVectorStyleDefinition getStyleScript(PoiAttribConfig attribConfig) {
		VectorOverlaySelection selection = getVectorOverlaySelection(attribConfig);
		if (selection == null) {
			return defaultStyle;
		}
		String styleName = selection.getStyleScript();
		if (styleName == null) {
			return defaultStyle;
		}
		String cacheKey = attribConfig.getIdComplete() + "/" + styleName;
		if (styleScriptCache.containsKey(cacheKey)) {
			return styleScriptCache.get(cacheKey);
		}
		for (AbstractVectorStyleDefinition style : SpatialiteStyleManager.instance()
				.getAvailableStylescripts(attribConfig)) {
			if (style.getName().equals(styleName)) {
				styleScriptCache.put(cacheKey, style);
				return style;
			}
		}
		return defaultStyle;
	}

	/**
	 * Calls made before the worker thread starts are dropped, since that thread will refresh
	 * anyway; the flag is cleared before refreshLayer runs, so a call during a running refresh
	 * queues another one.
	 */
	public void refreshLayerAsync() {
		synchronized (this) {
			if (isRefreshQueued) {
				return;
			}
			isRefreshQueued = true;
		}
		new Thread() {
			@Override
			public void run() {
				synchronized (SpatialiteVectorOverlay.this) {
					isRefreshQueued = false;
				}
				refreshLayer();
			}
		}.start();
	}

	/**
	 * Reloads the style scripts, then clears the style cache and entries so everything is
	 * restyled, and nulls lastBbox so the next draw posts a fetch.
	 */
	public void refreshLayer() {
		SpatialiteStyleManager.instance().refresh();
		synchronized (this) {
			styleScriptCache.clear();
			currentEntries.clear();
			lastBbox = null;
			overlayManager.requestRedraw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// The manager sees the event first; only if it declines does this method react.
		if (overlayManager.onTouchEvent(event, mapView)) {
			return true;
		}
		// On finger lift the view is invalidated, so draw runs after the gesture and can post a
		// request for the new area.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mapView.invalidate();
		}
		return false;
	}

	/**
	 * sorts entries by overlay type: points first, then lines, then the rest;
	 * entries without overlay go last
	 */
	protected void sortByGeometryType(List<GeometryEntry> entries) {
		// Points rank 0, polylines 1 and other overlays 2, in ascending order; an entry without an
		// overlay is ranked after the other entry.
		Collections.sort(entries, (lhs, rhs) -> {
			if (lhs.renderOverlay == null) {
				return 1;
			}
			if (rhs.renderOverlay == null) {
				return -1;
			}
			int rankL;
			if (lhs.renderOverlay instanceof FennetroPointOverlay) {
				rankL = 0;
			} else if (lhs.renderOverlay instanceof FennetroPolylineOverlay) {
				rankL = 1;
			} else {
				rankL = 2;
			}
			int rankR;
			if (rhs.renderOverlay instanceof FennetroPointOverlay) {
				rankR = 0;
			} else if (rhs.renderOverlay instanceof FennetroPolylineOverlay) {
				rankR = 1;
			} else {
				rankR = 2;
			}
			if (rankL < rankR) {
				return -1;
			}
			if (rankL == rankR) {
				return 0;
			}
			return 1;
		});
	}

	@Override
	public synchronized boolean onLongPress(MotionEvent event, MapView mapView) {
		// With POI opening off, long presses are passed to no one and return false.
		if (!openPoisOnTap) {
			return false;
		}
		if (indicateBearingOnLongPress) {
			// Only point overlays under the press take part; the first one with points sets the
			// bearing target and ends the handling.
			for (OffscreenRenderableOverlay overlay : overlayManager.hitTest(event, mapView.getProjection())) {
				if (!(overlay instanceof FennetroPointOverlay)) {
					continue;
				}
				FennetroPointOverlay pointOverlay = (FennetroPointOverlay) overlay;
				FennetroApplication.instance().getFennetroActivity().getLayerSelectionShard()
						.enableMyLocationOverlay();
				PersonalLocationOverlay locationOverlay = FennetroApplication.instance().getFennetroActivity()
						.getLayerSelectionShard().getPersonalLocationOverlay();
				List<?> points = pointOverlay.getPoints();
				if (locationOverlay != null && points.size() > 0) {
					// toggle the bearing target: tapping the current target again clears it
					KmlGeoPoint target = locationOverlay.getTargetLocation();
					// Pressing the current target again (closer than 0.001 in distanceToAsDouble's
					// units) clears it; any other point becomes the new target.
					if (target != null && target.distanceToAsDouble((KmlGeoPoint) points.get(0)) < 0.001) {
						locationOverlay.setTargetLocation(null);
					} else {
						locationOverlay.setTargetLocation((KmlGeoPoint) points.get(0));
					}
					FennetroVibrator.vibrateLongClick(mapView);
					return true;
				}
			}
		}
		// Reached when bearing is off, no point was hit, or no location overlay exists.
		return overlayManager.onLongPress(event, mapView);
	}

	/**
	 * RTK support points are never shown; with either filter set, everything the filtered query
	 * returned is shown; otherwise the per-layer setting decides.
	 */
	public synchronized boolean isLayerVisible(GeometryEntry e) {
		if (e.isRtkSupportPoint()) {
			return false;
		}
		if (poiAttribConfigFilter != null) {
			return true;
		}
		if (queryFilter != null) {
			return true;
		}

		// all Poi-attribute-configs share the same names - thus, we MUST
		// differentiate them by POI-ID
		return activity.getVectorOverlayManager().isLayerEnabled(e.poiUniqueId, e.attribId);
	}

	public void setOpenPoisOnTap(boolean enabled) {
		this.openPoisOnTap = enabled;
	}

	public void setSnappable(boolean snappable) {
		this.snappable = snappable;
	}

	public boolean isSnappable() {
		return this.snappable;
	}

	/**
	 * Projects the location into the plane the overlays use, asks each live overlay that the
	 * callback accepts for its nearest point, keeps the one at least geometric distance and
	 * projects it back. Returns null when no overlay yields a point.
	 */
	public synchronized GeoPoint findClosestPointOnScreen(GeoPoint loc,
			I_CanSnapCallback snapCheck) {
		PointL ptLocal = GeometryUtil.project(loc.getLatitude(),
				loc.getLongitude(), null);
		double bestDist = Double.MAX_VALUE;
		PointL bestPoint = null;

		for (GeometryEntry e : currentEntries) {
			if (e.renderOverlay == null || e.renderOverlay.getIsRemoved()) {
				continue;
			}
			if (snapCheck != null && !snapCheck.canSnapTo(e.renderOverlay)) {
				continue;
			}
			PointL snap = e.renderOverlay.findNearestPoint(ptLocal);
			if (snap == null) {
				continue;
			}

			double dist = GeometryUtil.geometricDistance(ptLocal, snap);
			if (dist < bestDist) {
				bestDist = dist;
				bestPoint = snap;
			}
		}

		if (bestPoint != null) {
			return GeometryUtil.unproject(bestPoint, null);
		}
		return null;
	}

	@Override
	public synchronized boolean onSingleTapConfirmed(MotionEvent event,
			MapView mapView) {
		// With POI opening off, taps are ignored.
		if (!openPoisOnTap) {
			return false;
		}
		IGeoPoint northEast = mapView.getProjection().fromPixels(
				(int) event.getX() + 20, (int) event.getY() + 20);
		IGeoPoint southWest = mapView.getProjection().fromPixels(
				(int) event.getX() - 20, (int) event.getY() - 20);
		new BoundingBox(northEast.getLatitude(),
				northEast.getLongitude(), southWest.getLatitude(),
				southWest.getLongitude());

		try {
			List<GeometryEntry> geometries = new ArrayList<GeometryEntry>();
			Set<String> poiGuids = new HashSet<String>();
			// Entries are hit-tested one by one against their own overlays; only visible, enabled
			// ones count.
			for (GeometryEntry e : currentEntries) {
				if (FennetroConstants.toBooleanRelaxed(
						e.placemark.getExtendedDataStr(KEY_IGNORE_FOR_TAPPING),
						false)) {
					continue;
				}
				if (e.renderOverlay == null) {
					continue;
				}

				if (isLayerVisible(e) && e.renderOverlay.isEnabled()
						&& e.renderOverlay.hitTest(event, mapView.getProjection()) != null) {
					geometries.add(e);
					// Several hit geometries of the same POI collapse to one guid, so each POI is
					// offered once.
					poiGuids.add(e.poiGuid);
				}
			}
			log.info("Got " + geometries.size() + " geometries at tap location");
			if (poiGuids.size() > 0) {
				// Handles one or several POIs; a tap counts as consumed only when at least one POI
				// was hit.
				PoiShardCreator.chooseAndOpenPoi(new ArrayList<>(poiGuids), poiShardParent, true);
				return true;
			}

		} catch (Exception ex) {
			// Any failure is logged and the tap is left unconsumed.
			log.warn("Couldn't fetch geometries for onLongPressEvent");
			ex.printStackTrace();
		}
		return false;
	}

}
