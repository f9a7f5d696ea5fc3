/*
 * Renders map images from a mapsforge data store with a shared render theme, either one tile at a
 * time or as a whole bounding box stitched from tiles. Both paths use DatabaseRenderer instances
 * built over the same tile cache and label store. renderTile draws labels into each tile.
 * renderBox renders its tiles in parallel without labels, then reads the box's labels from the
 * shared label store and draws them once over the finished image. renderBox returns null whenever
 * any tile fails or times out, or an exception escapes.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.OsmTileSystemHelpers;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.TilePosition;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.mapsforge.map.util.LayerUtil;

public class FennetroMapsforgeRenderer {
	
	static {
		// Sets a mapsforge-wide static value when the class loads, so it applies to every
		// mapsforge renderer in the JVM, not just to instances of this class.
		Parameters.NUMBER_OF_THREADS = 2;
	}
	
	private CoordTransformation transform = new CoordTransformation();
	private TileCache tileCache = new InMemoryTileCache(20);	
	
	private TileBasedLabelStore labelStore;
	private RenderThemeFuture themeFuture; 
	private MapDataStore mapDataStore;
	private GraphicFactory graphicFactory;
	private DatabaseRenderer rendererWithLabels;
	private DatabaseRenderer rendererWithoutLabels;
	
	public FennetroMapsforgeRenderer(MapDataStore mapDataStore,GraphicFactory awtgraphicfactory,RenderThemeFuture theme) {
		// Defaults to a label store of 500 entries and a tile cache of 20 tiles.
		this(mapDataStore, awtgraphicfactory, 500, 20, theme);
	}
	
	public FennetroMapsforgeRenderer(MapDataStore mapDataStore, GraphicFactory awtgraphicfactory, int labelStoreCapacity, int tileCacheCacpacity, RenderThemeFuture themeFuture) {
		this.labelStore = new TileBasedLabelStore(labelStoreCapacity);
		this.tileCache = new InMemoryTileCache(tileCacheCacpacity);
		this.themeFuture = themeFuture;
		this.mapDataStore = mapDataStore;
		this.graphicFactory = awtgraphicfactory;
		// Both renderers share the tile cache and the label store; the first boolean turns on
		// drawing labels into the tile, so only rendererWithLabels puts labels into its output.
		rendererWithLabels = new DatabaseRenderer(mapDataStore, awtgraphicfactory, tileCache, this.labelStore, true, true, null);
		rendererWithoutLabels = new DatabaseRenderer(mapDataStore, awtgraphicfactory, tileCache, this.labelStore, false, true, null);
	}
	
	public TileBitmap renderTile(Tile t,DisplayModel displayModel,float scaleFactor,boolean transparent) {
		// Labels are drawn straight into this single tile, unlike renderBox, which adds them
		// afterwards.
		RendererJob job = new RendererJob(t, mapDataStore, themeFuture, displayModel, scaleFactor, transparent, false);
		return rendererWithLabels.executeJob(job);
	}
		
	
	public Bitmap renderBox(BoundingBox box,int imageWidth,int imageHeight,int minZoom,DisplayModel displayModel,float scaleFactor,boolean transparent,boolean labelsOnTop) {
		return renderBox(box,imageWidth,imageHeight,minZoom,displayModel,scaleFactor,transparent,labelsOnTop,null);
	}
	
	public Bitmap renderBox(BoundingBox box,int imageWidth,int imageHeight,int minZoom,final DisplayModel displayModel,final float scaleFactor,final boolean transparent,final boolean labelsOnTop,final String filterExpression) {		
		try {
		// Converts the box corners from WGS84 longitude/latitude (EPSG:4326) to Web Mercator
		// metres (EPSG:3857), which the zoom and pixel computations below expect.
		Coordinate leftupper = transform.transform(box.minLongitude, box.minLatitude, 4326, 3857);
		Coordinate rightlower = transform.transform(box.maxLongitude, box.maxLatitude, 4326, 3857);
		// A negative minZoom requests automatic choice: the highest zoom at which the box fits the
		// image size.
		if (minZoom < 0) {
			minZoom = OsmTileSystemHelpers.determineBestZoomForMapMercator(leftupper,rightlower,imageWidth,imageHeight,displayModel.getTileSize(),null);
		}
		// The image's origin in world pixels at minZoom; LayerUtil derives each tile's offset in
		// the image from it, and the labels are later placed relative to the same point.
		Coordinate leftupper_pos = OsmTileSystemHelpers.mercatorToPixel(leftupper.getRechts(),rightlower.getHoch(), minZoom,displayModel.getTileSize());
		Point pagePos = new Point(leftupper_pos.getRechts(),leftupper_pos.getHoch());
		final Bitmap bitmap = graphicFactory.createBitmap(imageWidth, imageHeight);
		if (!transparent) {
			// get() waits until the theme is available; the theme's map background then fills the
			// image, so areas without tiles are not transparent.
			bitmap.setBackgroundColor(themeFuture.get().getMapBackground());
		}
	
		List<TilePosition> containers = LayerUtil.getTilePositions(box, (byte)minZoom, pagePos, displayModel.getTileSize());
		final Canvas canvas = graphicFactory.createCanvas();
		canvas.setBitmap(bitmap);
		
		// A new pool of 16 threads is created for each call so the tiles of one box render
		// concurrently; it is shut down below so that it does not outlive the call.
		ExecutorService pool = Executors.newFixedThreadPool(16);
		
		// Shared by all tasks, which only ever set it to false, so a failed tile cannot be masked
		// by another tile that succeeds.
		final MutableBoolean completeSuccess = new MutableBoolean(true);
		for(final TilePosition tp : containers) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Tile tileToUse = tp.tile;
						if (filterExpression!=null)
							tileToUse = new FilteredTile(tp.tile.tileX, tp.tile.tileY, tp.tile.zoomLevel, tp.tile.tileSize, filterExpression);
						RendererJob job = new RendererJob(tileToUse, mapDataStore, themeFuture, displayModel, scaleFactor, transparent, false);
						TileBitmap tb = rendererWithoutLabels.executeJob(job);
						if (tb!=null) {
							// The Canvas is shared by all tasks, so drawing onto it is serialized.
							synchronized(canvas) {
								canvas.drawBitmap(tb, (int)tp.point.x, (int)tp.point.y);
							}
						} else {
							completeSuccess.setFalse();
						}
					} catch(Throwable t) {
						completeSuccess.setFalse();
						//rendering errors mark the box as incomplete
					}
				}
			};
			pool.submit(r);
		}

		pool.shutdown();
		try {
			// Waits at most 60 seconds for all tiles; on timeout the remaining tasks are
			// interrupted and the box counts as failed.
			if (pool.awaitTermination(60,TimeUnit.SECONDS)==false) {
				completeSuccess.setFalse();
				pool.shutdownNow();
			}
		} catch (InterruptedException e) {
			completeSuccess.setFalse();
			pool.shutdownNow();
		}
		
		// A partial image is never returned: any null tile, exception, timeout or interrupt makes
		// the result null.
		if (completeSuccess.getValue()!=true)
			return null;
					
		Tile tileUpperLeft = LayerUtil.getUpperLeft(box, (byte) minZoom, displayModel.getTileSize());
		Tile tileLowerRight = LayerUtil.getLowerRight(box, (byte) minZoom, displayModel.getTileSize());
		// The labels that the label-free renderer stored for the tiles from the box's upper-left
		// to its lower-right tile.
		List<MapElementContainer> labels = labelStore.getVisibleItems(tileUpperLeft, tileLowerRight);
		// Removes labels that collide with others, then sorts the rest so that they are drawn in
		// their natural order.
		List<MapElementContainer> items = LayerUtil.collisionFreeOrdered(labels, Rotation.NULL_ROTATION);
		Collections.sort(items);

		for(MapElementContainer item : items) {
			// Each label is placed relative to the image origin rather than to its tile, so a
			// label that crosses a tile border is drawn once and in full.
			item.draw(canvas, new Point(leftupper_pos.getRechts(),leftupper_pos.getHoch()), AwtGraphicFactory.INSTANCE.createMatrix(), Rotation.NULL_ROTATION);				
		}
		
		return bitmap;
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public RenderThemeFuture getRenderTheme() {
		return themeFuture;
	}
}
