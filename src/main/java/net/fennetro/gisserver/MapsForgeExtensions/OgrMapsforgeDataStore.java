/*
 * Serves the features of every layer of a GDAL OGR data source as Mapsforge tile data. The
 * constructor builds transformations between the first layer's spatial reference and WGS84
 * (EPSG:4326). readMapData projects each tile's bounds into that reference, filters each layer
 * spatially and turns each hit into a point of interest or a way tagged with the feature's
 * attributes. Multi-part geometries are split recursively into points, lines and polygons. Field
 * names become lowercase tag keys, which is how KmlToMapsForge's __style field reaches the render
 * theme rules.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.fennetro.gisserver.I_LayerAttributeConverter;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

/**
 * Mapsforge dataststore backed by a GDAL OGR datasource.
 */
public class OgrMapsforgeDataStore extends MapDataStore { 

	private DataSource dataSource;
	/**
	 * Built from the first layer's reference and applied to all layers.
	 */
	private CoordinateTransformation transformToLL;
	private CoordinateTransformation transformToLayerproj;
	/**
	 * Tiles below this zoom level get an empty result; 0 disables the limit.
	 */
	private int minZoom;
	/**
	 * Optional; null leaves the attributes unchanged.
	 */
	private I_LayerAttributeConverter attributeConverter;

	public OgrMapsforgeDataStore(DataSource dataSource){
		this(dataSource, null, 0);
	}
	
	public OgrMapsforgeDataStore(DataSource dataSource, I_LayerAttributeConverter attributeConverter, int minZoom){
		this.dataSource = dataSource;
		
		// prepare coordinate transformations to WGS84 and back to datasource coord. system
		SpatialReference layerProj = dataSource.GetLayer(0).GetSpatialRef();
		SpatialReference wgs84 = new SpatialReference();
		wgs84.ImportFromEPSG(4326);
		// Both directions are built once and reused for every tile.
		this.transformToLL = new CoordinateTransformation(layerProj, wgs84);
		this.transformToLayerproj = new CoordinateTransformation(wgs84, layerProj);

		this.attributeConverter = attributeConverter;
		this.minZoom = minZoom;
	}

	@Override
	public BoundingBox boundingBox() {
		// Extend bbox over all layers
		BoundingBox bbox = null;

		// Unions the extents of all layers; the result stays null when no layer reports one.
		for(int i=0;i< dataSource.GetLayerCount();++i){
			Layer l = dataSource.GetLayer(i);
			double[] coords = l.GetExtent();
			if(coords == null){
				continue;
			}
			// GetExtent returns minX, maxX, minY, maxY, so indices 0 and 2 give the lower-left
			// corner and 1 and 3 the upper-right; index 0 of each transformed point is used as
			// latitude.
			double[] ll = transformToLL.TransformPoint(coords[0], coords[2]);
			double[] ur = transformToLL.TransformPoint(coords[1], coords[3]);

			if(bbox == null){
				bbox = new BoundingBox(ll[0], ll[1], ur[0], ur[1]);
			}else{
				bbox = bbox.extendCoordinates(ll[0], ll[1]);
				bbox = bbox.extendCoordinates(ur[0], ur[1]);
			}
		}
		return bbox;
	}

	@Override
	public synchronized MapReadResult readMapData(Tile tile) {
		// Get all features in tile
		MapReadResult mapReadResult = new MapReadResult();
		try{
			if(tile.zoomLevel < minZoom){
				return mapReadResult;
			}
			// go over all layers in the source
			for(int i=0;i< dataSource.GetLayerCount();++i){
				Layer l = dataSource.GetLayer(i);
				BoundingBox bbox = tile.getBoundingBox();
				
				// reproject the tile bbox into layer projection
				bbox = bbox.extendMargin(1.2f);
				// The tile box was grown by a margin factor of 1.2 so features just past the tile
				// edge are still read. Its corners are passed latitude first into the layer
				// reference.
				double[] transformedBBox_cs = transformToLayerproj.TransformPoint(bbox.minLatitude, bbox.minLongitude);
				double[] transformedBBox_ne = transformToLayerproj.TransformPoint(bbox.maxLatitude, bbox.maxLongitude);
				
				// read features intersecting tile bbox
				l.ResetReading();
				l.SetSpatialFilterRect(transformedBBox_cs[0], transformedBBox_cs[1], transformedBBox_ne[0], transformedBBox_ne[1]);
				Feature feature;
				while( (feature= l.GetNextFeature()) != null ){
					addFeature(mapReadResult, feature);
				}
				// Removes the filter so later reads of the layer see every feature.
				l.SetSpatialFilter(null);
			}
		}catch(Throwable th){
			// Errors are only printed, and whatever was collected so far is returned for the tile.
			th.printStackTrace();
		}
		return mapReadResult;
	}

	/**
	 * Add a feature to a datastore tile.
	 * 
	 * @param mapReadResult tile-result to add geometry to
	 * @param feature to add
	 */
	private void addFeature(MapReadResult mapReadResult, Feature feature) {
		// extract feature attributes
		Map<String, String> attributesIn = new HashMap<>();
		List<Tag> attributes = new ArrayList<>();
		for(int i=0; i< feature.GetFieldCount();++i){
			// Keys are lowercased, so a field named Name becomes the tag key name.
			attributesIn.put(feature.GetFieldDefnRef(i).GetName().toLowerCase(), feature.GetFieldAsString(i));
		}
		
		// transform attributes
		if(attributeConverter != null){
			// The converter may return a different map, which replaces the collected one.
			attributesIn = attributeConverter.convertAttributes(attributesIn);
		}
		// to mapsforge format
		for(Entry<String, String> entry : attributesIn.entrySet()){
			// Null or empty keys and values are dropped, so fields without a value become no tag.
			if(entry.getKey() != null && entry.getKey().length() > 0 && entry.getValue() != null && entry.getValue().length() > 0){
				attributes.add(new Tag(entry.getKey(), entry.getValue()));
			}
		}
		
		// reproject geometry
		Geometry geom = feature.GetGeometryRef().Clone();
		geom.Transform(transformToLL); 
		
		// finally add the attributed geometry to the tile
		addGeometry(mapReadResult, attributes, geom);
	}

	/**
	 * Add a geometry to the tile (with its attributes)
	 * 
	 * @param mapReadResult
	 * @param attributes
	 * @param geom
	 */
	private void addGeometry(MapReadResult mapReadResult, List<Tag> attributes, Geometry geom) {
		// Flattening removes the 2.5D flag, so 3D geometries match the plain type checks.
		int type = ogr.GT_Flatten(geom.GetGeometryType());
		
		if(type == ogr.wkbPoint){
			double[] pp = geom.GetPoint(0);
			// Layer 2 draws points above lines (1) and polygons (0).
			PointOfInterest poi = new PointOfInterest((byte)2, attributes, new LatLong(pp[0], pp[1]));
			mapReadResult.pois.add(poi);
			return;
		}
		if(type == ogr.wkbLineString){
			LatLong[] points = convertCoords(geom.GetPoints());
			// Hack because mapsforge auto-closes lines iff they start and end at the same coord pair
			while(LatLongUtils.isClosedWay(points)){
				points[0] = new LatLong(points[0].latitude+0.0000001, points[0].longitude);
			}
			Way way = new Way((byte) 1, attributes, new LatLong[][]{points}, null);
			mapReadResult.ways.add(way);
			return;
		}
		if(type == ogr.wkbPolygon){
			// One array per ring, in OGR ring order.
			LatLong[][] points = new LatLong[geom.GetGeometryCount()][];
			for(int i=0; i < geom.GetGeometryCount();++i){
				points[i] = convertCoords(geom.GetGeometryRef(i).GetPoints());
			}
			LatLong labelPosition = null;
			// PointOnSurface lies inside the polygon, so the label is placed inside it.
			if(geom.PointOnSurface() != null){
				double[] pp = geom.PointOnSurface().GetPoint(0);
				labelPosition = new LatLong(pp[0], pp[1]);
			}
			Way way = new Way((byte) 0, attributes, points, labelPosition);
			mapReadResult.ways.add(way);
			return;
		}
		// Not atomic geom, enumerate subgeoms recursivley
		for(int i=0; i < geom.GetGeometryCount();++i){
			// Collections and multi-geometries recurse until atomic parts remain; every part
			// shares the same attribute list.
			addGeometry(mapReadResult, attributes, geom.GetGeometryRef(i));
		}
	}
	
	/**
	 * Convert an OGR point list into a mapsforge latlong array 
	 */
	private LatLong[] convertCoords(double[][] points) {
		LatLong[] ll = new LatLong[points.length];
		for(int i=0; i < points.length;++i){
			// Index 0 of each OGR point is used as latitude.
			ll[i] = new LatLong(points[i][0], points[i][1]);
		}
		return ll;
	}

	@Override
	public LatLong startPosition() { 
		// Takes the centre of the union of layer extents.
		return this.boundingBox().getCenterPoint();
	}

	@Override
	public Byte startZoomLevel() {
		// Fixed zoom level, independent of the data.
		return 13;
	}

	@Override
	public void close() { }

	@Override
	public long getDataTimestamp(Tile tile) {
		// Always 0, whatever the tile.
		return 0;
	}

	@Override
	public MapReadResult readPoiData(Tile tile) {
		// Always null; all data is served through readMapData.
		return null;
	}

	@Override
	public boolean supportsArea(BoundingBox bbox, byte zoom) {
		// These support checks always answer true, regardless of the data's extent.
		return true;
	}

	@Override
	public boolean supportsFullArea(BoundingBox bbox, byte zoom) {
		return true;
	}

	@Override
	public boolean supportsFullTile(Tile tile) {
		return true;
	}

	@Override
	public boolean supportsTile(Tile tile) {
		return true;
	}
}
