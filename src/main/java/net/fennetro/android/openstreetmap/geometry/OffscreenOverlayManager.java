package net.fennetro.android.openstreetmap.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.util.ScreenDpi;
import net.fennetro.android.util.TileComputation;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.RectL;
import org.osmdroid.util.TileSystemWebMercator;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overlay manager which renders its overlays offscreen instead of drawing them directly.
 * <p>
 * In background threads a tile provider renders whole OSM tiles from the held overlays,
 * so the result is compatible with the OSM MapView and is displayed through a TilesOverlay.
 * <p>
 * Rendered tiles are cached and redrawn asynchronously once the drawn geometries change.
 */
public class OffscreenOverlayManager extends DefaultOverlayManager {

	//===========================================================
	// Constants
	//===========================================================
	private static final Logger log = LoggerFactory.getLogger("OffscreenOverlayManager");

	private static int targetTileSize = ScreenDpi.dpToPixel(256);

	//===========================================================
	// Fields
	//===========================================================

	private float opacity = 1f;

	private final MapView renderMapView;
	private TilesOverlay tilesOverlay;
	private MapTileProviderArray mapTileProvider;

	private HashMap<Long, Drawable> currentCachedTiles = new HashMap<>();

	private TileSystemWebMercator webMercator;

	//===========================================================
	// Constructors
	//===========================================================
	public OffscreenOverlayManager(MapView renderMapView){
		// No overlay list is passed in. This manager draws only its own TilesOverlay in onDraw, so
		// the overlays it holds are never drawn directly on the map.
		super(null);

		this.renderMapView = renderMapView;

		webMercator = new TileSystemWebMercator();

		// One render thread, with at most ten tile requests pending. drawTile therefore runs for
		// one tile at a time.
		MapTileModuleProviderBase tileModuleProvider = new MapTileModuleProviderBase(1, 10){
			@Override
			protected String getName() {
				return "FennetroGeometryRenderer";
			}

			@Override
			protected String getThreadGroupName() {
				return getName();
			}

			@Override
			public TileLoader getTileLoader() {
				return new TileLoader(){
					@Override
					public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
						synchronized (OffscreenOverlayManager.this){
							currentCachedTiles.put(pMapTileIndex, null);
						}

						Drawable drawn = drawTile(pMapTileIndex);

						synchronized (OffscreenOverlayManager.this){
							// check if we have been canceled meanwhile
							boolean isAlive = currentCachedTiles.containsKey(pMapTileIndex);

							// if we have been canceled, mark the tile as expired (-2)
							if (!isAlive)
								ExpirableBitmapDrawable.setState(drawn, -2);

							// The drawn tile is stored even when it was cancelled. It is kept as
							// expired, so a later requestRedraw(overlay) always redraws it.
							currentCachedTiles.put(pMapTileIndex, drawn);
						}

						return drawn;
					}
				};
			}

			@Override
			public int getMaximumZoomLevel() {
				return 30;
			}

			@Override
			public int getMinimumZoomLevel() {
				return 0;
			}

			@Override
			public boolean getUsesDataConnection() {
				// Tiles are rendered locally from the overlays, so this provider never needs a
				// network connection.
				return false;
			}

			@Override
			public void setTileSource(ITileSource tileSource) {

			}
		};

		this.mapTileProvider = new MapTileProviderArray(null, new SimpleRegisterReceiver(renderMapView.getContext()),
				new MapTileModuleProviderBase[]{
						tileModuleProvider
				}){
			@Override
			public MapTileCache createTileCache() {
				return new MapTileCache(){
					@Override
					public void putTile(long pMapTileIndex, Drawable pTile) {
						// tiles get redrawn here, so an overwritten tile needs to be
						// returned to the pool
						Drawable oldTile = super.getMapTile(pMapTileIndex);

						// The old tile is fetched before it is overwritten, because after putTile
						// it can no longer be reached to return its bitmap to the pool.
						super.putTile(pMapTileIndex, pTile);

						if (oldTile != null) {
							new Handler(Looper.getMainLooper()).post(() -> {
								// Needed to run on UI Thread
								BitmapPool.getInstance().asyncRecycle(oldTile);
							});
						}
					}
				};
			}
		};

		tilesOverlay = new TilesOverlay(mapTileProvider, renderMapView.getContext());
		tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

		this.mapTileProvider.getTileCache().setTileRemovedListener(index -> {
			synchronized (OffscreenOverlayManager.this){
				// request for render cancelling after tile has been removed

				// NOTE: Makes sense to interrupt rendering of a tile when the cache knows
				// we no longer display it. If it is still displayed the cache is not
				// allowed to touch it.
				currentCachedTiles.remove(index);
			}
		});
	}

	//===========================================================
	// Getter & Setter
	//===========================================================
	public void setOpacity(float opacity){
		this.opacity = opacity;

		// For example, 0.5 rounds to 128, so tiles are multiplied by white at alpha 128. At 1.0
		// the value is 255 and the filter is removed.
		int intOpacity = Math.round(255 * opacity);

		if (intOpacity != 255){
			int transparentWhite = Color.argb(intOpacity, 255, 255, 255);
			// multiplying with a translucent white applies the opacity to the rendered tiles
			tilesOverlay.setColorFilter(new PorterDuffColorFilter(transparentWhite, PorterDuff.Mode.MULTIPLY));
		} else {
			tilesOverlay.setColorFilter(null);
		}

		// Cached tiles are invalidated so the overlay redraws under the new filter.
		requestRedraw();
	}

	//===========================================================
	// Methods for/from SuperClass/Interfaces
	//===========================================================

	@Override
	public void add(int index, Overlay object) {
		if (object instanceof OffscreenRenderableOverlay){
			((OffscreenRenderableOverlay) object).setOverlayManager(this);
		}

		super.add(index, object);
	}

	@Override
	public synchronized boolean add(Overlay object) {
		// A duplicate is rejected before it is registered, so it is neither added twice nor
		// redrawn.
		if (contains(object)){
			return false;
		}

		if (object instanceof OffscreenRenderableOverlay){
			((OffscreenRenderableOverlay) object).setOverlayManager(this);
		}

		super.add(object);

		// We assume any add means the overlays changed something of the output.
		if (object instanceof OffscreenRenderableOverlay){
			requestRedraw((OffscreenRenderableOverlay) object);
		}

		return true;
	}

	@Override
	public boolean remove(Object object) {
		if (object instanceof OffscreenRenderableOverlay){
			requestRedraw((OffscreenRenderableOverlay) object);
		}

		super.remove(object);

		renderMapView.postInvalidate();

		return true;
	}

	/**
	 * Keeps only overlays contained in presentOverlays. An empty collection removes everything.
	 */
	public synchronized void removeMissing(final Collection<OffscreenRenderableOverlay> presentOverlays){
		List<Overlay> removed = new ArrayList<>();
		removeIf(entry -> {
			if (!presentOverlays.contains(entry)){
				removed.add(entry);
				return true;
			}
			return false;
		});

		// Redraws are requested only after removal, so renders started from them no longer include
		// the removed overlays.
		for (Overlay o: removed) {
			if (!(o instanceof OffscreenRenderableOverlay)){
				continue;
			}

			requestRedraw((OffscreenRenderableOverlay)o);
		}

		renderMapView.postInvalidate();
	}

	@Override
	public boolean addAll(Collection<? extends Overlay> collection) {
		for (Overlay entry: collection){
			if (!(entry instanceof OffscreenRenderableOverlay)){
				continue;
			}

			((OffscreenRenderableOverlay)entry).setOverlayManager(this);
		}

		overlays().addAll(collection);
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends Overlay> collection) {
		for (Overlay entry: collection){
			if (!(entry instanceof OffscreenRenderableOverlay)){
				continue;
			}

			((OffscreenRenderableOverlay)entry).setOverlayManager(this);
		}

		return overlays().addAll(index, collection);
	}

	@Override
	public void clear() {
		overlays().clear();
	}

	public synchronized void setNewContent(Collection<OffscreenRenderableOverlay> newOverlays){
		// Every cached tile is invalidated, because clear and addAll request no redraw themselves.
		requestRedraw();

		clear();
		addAll(newOverlays);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return super.onTouchEvent(event, mapView);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return super.onSingleTapConfirmed(e, mapView);
	}

	/**
	 * The projection is centred on the tile, unrotated and without wrapping. Overlay pixel
	 * coordinates then fall in 0..targetTileSize when they lie inside this tile.
	 */
	private Projection createTileProjection(int zoom, int tileX, int tileY){
		TileComputation.Tile geoTile = new TileComputation.Tile(zoom, tileX, tileY, targetTileSize);

		return new Projection(zoom,
				targetTileSize,
				targetTileSize,
				geoTile.getBoundingBox().getCenter(),
				0f,
				false,
				false,
				0,
				0
		);
	}

	private Drawable drawTile(long index){
		int tileSize = (int) (256 * ScreenDpi.getDpToPixelScaleFactor());
		int tileX = MapTileIndex.getX(index);
		int tileY = MapTileIndex.getY(index);
		int zoom = MapTileIndex.getZoom(index);

		Projection offscreenProjection = createTileProjection(zoom, tileX, tileY);
		RectL tileBounds = new RectL(0, 0, tileSize, targetTileSize);

		List<OffscreenRenderableOverlay> shownOverlays = new ArrayList<>(overlays().size());
		for (Overlay raw: overlays()){
			if (!(raw instanceof OffscreenRenderableOverlay)){
				log.error("UNEXPECTED: Skipping drawing of overlay type " + raw.getClass().getName() + " as it is not Offscreen renderable!");
				continue;
			}

			OffscreenRenderableOverlay drawable = (OffscreenRenderableOverlay) raw;

			if (!drawable.isEnabled()){
				continue;
			}

			// only show what actually is displayed
			RectL bounds = drawable.getRelativeDrawingBounds(offscreenProjection);

			if (bounds != null && RectL.intersects(tileBounds, bounds)) {
				shownOverlays.add(drawable);
			}
		}

		// When no overlay touches the tile, a transparent drawable is returned and no bitmap is
		// taken from the pool.
		if (shownOverlays.size() == 0){
			return new ColorDrawable(Color.TRANSPARENT);
		}

		BitmapPool bitmapPool = BitmapPool.getInstance();
		Bitmap bitmap;
		bitmap = bitmapPool.obtainSizedBitmapFromPool(targetTileSize, targetTileSize);

		if (bitmap == null){
			bitmap = Bitmap.createBitmap(targetTileSize, targetTileSize, Bitmap.Config.ARGB_8888);
		} else {
			// A pooled bitmap still holds its previous tile, so it is erased before drawing.
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		bitmap.setHasAlpha(true);

		Canvas cachedCanvas = new Canvas(bitmap);
		for (int i = 0; i < shownOverlays.size(); i++) {
			OffscreenRenderableOverlay entry = shownOverlays.get(i);

			// Checked again because an overlay may be disabled after the filtering above.
			if (entry.isEnabled()){
				entry.drawOffscreen(cachedCanvas, offscreenProjection);

				// to improve performance do some cancelling checks
				if (i % 10 == 0) {
					synchronized (OffscreenOverlayManager.this) {
						// request for render cancelling after tile has been removed

						// NOTE: Makes sense to interrupt rendering of a tile when the cache knows
						// we no longer display it. If it is still displayed the cache is not
						// allowed to touch it.
						if (!currentCachedTiles.containsKey(index)) {
							break;
						}
					}
				}
			}
		}

		return new ReusableBitmapDrawable(bitmap);
	}

	@Override
	public void onDetach(MapView mapView) {
		super.onDetach(mapView);

		// The tiles overlay is attached to nothing else, so it is detached here together with this
		// manager.
		tilesOverlay.onDetach(mapView);
	}

	@Override
	public void onDraw(Canvas c, MapView mapView) {
		tilesOverlay.draw(c, mapView.getProjection());
	}

	/**
	 * Only enabled StylableAbstractGeometry overlays are tested. The geometry returned by their
	 * hitTest is collected, in overlay order. The list is empty when nothing is hit.
	 */
	public synchronized List<OffscreenRenderableOverlay> hitTest(MotionEvent e, Projection projection){
		List<OffscreenRenderableOverlay> hits = new ArrayList<>();

		for (Overlay overlay : overlays()) {
			if (!overlay.isEnabled()){
				continue;
			}

			if (!(overlay instanceof StylableAbstractGeometry)){
				continue;
			}

			StylableAbstractGeometry hit = ((StylableAbstractGeometry) overlay).hitTest(e, projection);

			if (hit != null){
				hits.add(hit);
			}
		}

		return hits;
	}


	/**
	 * A copy is taken because requestRedraw(long) removes keys while the callers iterate.
	 */
	private synchronized Map<Long, Drawable> cachedTilesClone(){
		return new HashMap<>(currentCachedTiles);
	}

	/**
	 * A null entry is a tile still being rendered. Removing its key makes loadTile mark the
	 * finished result expired.
	 */
	public synchronized void requestRedraw(long tileKey){
		Drawable drawable = currentCachedTiles.get(tileKey);
		if (drawable != null){
			// DANGER: This tries to reclaim a bitmap while something is drawing it
			ExpirableBitmapDrawable.setState(drawable, -2);
		}

		// Although the tile was not cancelled yet, we have to clear it from the renderer so
		// it knows it has to redraw it
		currentCachedTiles.remove(tileKey);

		renderMapView.postInvalidate();
	}

	public synchronized void requestRedraw(BoundingBox bounds){
		Map<Long, Drawable> cachedTiles = cachedTilesClone();

		for (Long i: cachedTiles.keySet()) {
			TileComputation.Tile tile = new TileComputation.Tile(i, targetTileSize);

			// The overlap is tested at the map's current zoom level, not at the tile's own zoom.
			if (tile.getBoundingBox().overlaps(bounds, renderMapView.getZoomLevel())) {
				requestRedraw(i);
			}
		}

		renderMapView.postInvalidate();
	}

	/**
	 * Can be used from any overlay to indicate that it changed variables being used by the drawing
	 * process and thus the drawn data went stale. Cached tiles the overlay draws into are cleared,
	 * as well as tiles that are still being drawn or already expired.
	 */
	public synchronized void requestRedraw(OffscreenRenderableOverlay overlay){
		// A null overlay invalidates every cached tile.
		if (overlay == null){
			requestRedraw();
			return;
		}

		RectL tileBounds = new RectL(0, 0, targetTileSize, targetTileSize);

		Map<Long, Drawable> rootTiles = cachedTilesClone();

		for (Map.Entry<Long, Drawable> e: rootTiles.entrySet()){
			Long index = e.getKey();
			Drawable tile = e.getValue();

			// tiles still being drawn or already expired (-2) are always redrawn
			if (tile == null || ExpirableBitmapDrawable.getState(tile) == -2){
				requestRedraw(index);
				continue;
			}

			Projection offscreenProjection = createTileProjection(MapTileIndex.getZoom(index),
					MapTileIndex.getX(index),
					MapTileIndex.getY(index));

			RectL bounds = overlay.getRelativeDrawingBounds(offscreenProjection);

			if (bounds != null && RectL.intersects(bounds, tileBounds)) {
				requestRedraw(index);
			}
		}

		renderMapView.postInvalidate();
	}

	public synchronized void requestRedraw(){
		Map<Long, Drawable> cachedTiles = cachedTilesClone();
		for (Long index: cachedTiles.keySet()) {
			requestRedraw(index);
		}

		renderMapView.postInvalidate();
	}
}
