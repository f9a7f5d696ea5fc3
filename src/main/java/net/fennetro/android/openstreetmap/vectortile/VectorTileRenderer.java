/*
 * Decodes Mapbox vector tile bytes into JTS layers, turns each point, line and polygon into the
 * app's overlay geometries, and draws them onto a square bitmap sized to the screen density.
 * renderTile buffers the stream and builds a projection for the tile with createTileProjection.
 * extractGeometries then walks every layer and passes each geometry to the recursive
 * fennetroGeometryFromJts, which places vertices through toGeoPoint. Each result is drawn either
 * as is or after styling, where its attributes are turned into a fake POI. The mutable gisStyle
 * field is read on every render, so setGisStyle affects the next tile.
 */
package net.fennetro.android.openstreetmap.vectortile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Pair;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.geometry.styling.AgdVectorStyleDefinition;
import net.fennetro.android.openstreetmap.VectorTileDrawable;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.android.util.TileComputation;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.gisstyle.GisStyle;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroRtException;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.TileSystemWebMercator;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vector tile reader with rendering to a bitmap.
 *
 */
public class VectorTileRenderer {

    private static Logger log = LoggerFactory.getLogger(VectorTileRenderer.class.getName());

    // Hardcoded osm vector tile size
    private static final float OSM_TILE_SIZE_PX = 256;


    /**
     * Soft cap for extractGeometries across all layers of one tile. The size check runs after a
     * whole batch is added, so the result can overshoot: 29999 plus a collection of 3 returns
     * 30002.
     */
    private static final int MAX_GEOMS_PER_TILE = 30000;



    private GeometryFactory geometryFactory;
    private TagKeyValueMapConverter tagConverter;
    private GisStyle gisStyle;
    private GisLayerInfo gisLayerInfo;

    /**
     * Pixel side of every rendered tile, used for the bitmap, the projection and coordinate
     * scaling; for example a scale factor of 2.0 gives 512.
     */
    private int targetTileSize;

    private TileSystemWebMercator webMercator = new TileSystemWebMercator();

    /**
     * The tile size is computed once here, and the int cast truncates, so 256 × 1.3 = 332.8
     * becomes 332.
     */
    public VectorTileRenderer(GisLayerInfo gisLayerInfo, GisStyle gisStyle) {
        this.gisLayerInfo = gisLayerInfo;
        this.gisStyle = gisStyle;

        geometryFactory = new GeometryFactory();
        tagConverter = new TagKeyValueMapConverter();
        // Tile size scaled to the screen density
        targetTileSize = (int)(OSM_TILE_SIZE_PX * ScreenDpi.getDpToPixelScaleFactor());
    }

    public GisStyle getGisStyle() {
        return gisStyle;
    }

    public void setGisStyle(GisStyle gisStyle) {
        this.gisStyle = gisStyle;
    }

    /**
     * Parses the whole MVT stream and converts geometries in layer order, logging and skipping any
     * that yield nothing, and returns early once the count passes MAX_GEOMS_PER_TILE.
     */
    public List<StylableAbstractGeometry> extractGeometries(InputStream mvtInputStream, Projection projection) throws IOException {
        List<StylableAbstractGeometry> geometries = new ArrayList<StylableAbstractGeometry>();

        // Read given MVT data to Layers
        for (JtsLayer curLayer : MvtReader.loadMvt(mvtInputStream, geometryFactory, tagConverter).getLayers()) {
            // Geometries
            for (final Geometry geometry : curLayer.getGeometries()) {
                List<StylableAbstractGeometry> newGeometries = fennetroGeometryFromJts(geometry, projection);
                // An empty result comes from any type other than point, line string or polygon, or
                // from a collection holding only such types.
                if(newGeometries.size() == 0) {
                    log.error("Failed to read geometry of type " + geometry.getGeometryType());
                    continue;
                } else {
                    geometries.addAll(newGeometries);
                }

                if(geometries.size() > MAX_GEOMS_PER_TILE)
                    return geometries;
            }
        }
        return geometries;
    }

    /**
     * Builds an unrotated view of targetTileSize × targetTileSize pixels at the tile's zoom,
     * centred on the tile's bounding-box centre; toGeoPoint turns tile-local pixels into
     * coordinates through it.
     */
    private Projection createTileProjection(int zoom, int tilex, int tiley) {
        TileComputation.Tile tile = new TileComputation.Tile(zoom, tilex, tiley, targetTileSize);
        return new Projection(zoom, targetTileSize, targetTileSize, tile.getBoundingBox().getCenter(), 0.0f, false, false, 0 ,0);
    }
    
    /**
     * The stream is copied into memory because the bytes are used twice: once parsed here and once
     * kept in the returned drawable. An IOException becomes a FennetroRtException with
     * ErrorCode.RESOURCE, and any other throwable is rethrown unchanged.
     */
    public VectorTileDrawable renderTile(InputStream mvtInputStream, int zoom, int x, int y) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            StreamUtils.copy(mvtInputStream, os);
            byte[] tileData = os.toByteArray();

            Projection projection = createTileProjection(zoom, x, y);

            List<StylableAbstractGeometry> geometries = extractGeometries(new ByteArrayInputStream(tileData), projection);

            // The style definition stays null when no GisStyle is set, and drawGeometry then skips
            // styling.
            AgdVectorStyleDefinition styleDefinition = null;

            if(gisStyle != null)
                styleDefinition = new AgdVectorStyleDefinition(gisStyle, null);

            Bitmap bmp = Bitmap.createBitmap(targetTileSize, targetTileSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // Geometries are drawn in extraction order, so later features paint over earlier ones.
            for (StylableAbstractGeometry geometry : geometries) {
                drawGeometry(canvas, styleDefinition, geometry, projection);
            }

            return new VectorTileDrawable(bmp, projection, tileData);
        } catch(IOException e) {
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.RESOURCE, "Failed to load MVT");
        } catch(Throwable t) {
            throw t;
        }
    }

    /**
     * With a style, each geometry gets its own resolver holding only its POI config. The resolver
     * must be set on the definition before onGeometry, which styles the geometry from the fake
     * GpsData before it is drawn.
     */
    private void drawGeometry(Canvas canvas, AgdVectorStyleDefinition styleDefinition, StylableAbstractGeometry geometry, Projection projection) {
        if(styleDefinition == null) {
            // no styling:
            geometry.drawOffscreen(canvas, projection);
        } else {
            I_FennetroResolver replaceResolver = new FennetroResolverSimple();

            Pair<PoiConfig, GpsData> poiEx = attributesToPoi(geometry);
            PoiConfig poiConfig = poiEx.first;
            replaceResolver.getPoiConfigManager().putPoiConfig(poiConfig, false);

            styleDefinition.setFennetroResolver(replaceResolver);
            styleDefinition.onGeometry(geometry, poiEx.second);

            geometry.drawOffscreen(canvas, projection);
        }
    }

    /**
     * Builds a fake POI from the layer key and the placemark's extended data (the MVT tags) and
     * returns the config together with the GpsData that carries it.
     */
    private Pair<PoiConfig, GpsData> attributesToPoi(StylableAbstractGeometry geometry) {
        GpsData fakeGpsData = PoiAttribConfigFactory.createFakePoi(gisLayerInfo.getLayerKey(), geometry.getKmlPlacemark().getExtendedData());
        PoiConfig poi = fakeGpsData.getPoiConfig();

        return new Pair<PoiConfig, GpsData>(poi, fakeGpsData);
    }

    /**
     * Null or any non-Map user data becomes an empty map. A Map is returned as the same reference
     * through an unchecked cast.
     */
    private Map<String, Object> toExtendedDate(Object userData) {
        if(!(userData instanceof Map)) {
            return new HashMap<String, Object>();
        } else {
            return (Map<String, Object>)userData;
        }
    }

    private FennetroPointOverlay toFennetroPoint(Point point, Projection projection) {
        KmlPlacemark placemark = new KmlPlacemark();
        placemark.setExtendedData(toExtendedDate(point.getUserData()));

        FennetroPointOverlay poly = new FennetroPointOverlay(FennetroApplication.instance(), projection, placemark);
        poly.setPosition(toGeoPoint(point.getCoordinate(), projection));
        return poly;
    }

    private FennetroPolylineOverlay toFennetroPolyline(LineString line, Projection projection) {
        KmlPlacemark placemark = new KmlPlacemark();
        placemark.mGeometry = new KmlLineString();
        placemark.setExtendedData(toExtendedDate(line.getUserData()));

        // Each vertex is mapped through toGeoPoint in order, and the overlay is marked not
        // editable.
        List<KmlGeoPoint> points = new ArrayList<KmlGeoPoint>();
        for(Coordinate coord : line.getCoordinates())
            points.add(toGeoPoint(coord, projection));

        FennetroPolylineOverlay poly = new FennetroPolylineOverlay(FennetroApplication.instance(), projection, placemark);
        poly.setPoints(points);
        poly.setIsEditable(false);
        return poly;

    }

    private FennetroPolygonOverlay toFennetroPolygon(Polygon jtsPolygon, Projection projection) {
        KmlPlacemark placemark = new KmlPlacemark();
        placemark.mGeometry = new KmlPolygon();
        placemark.setExtendedData(toExtendedDate(jtsPolygon.getUserData()));

        List<KmlGeoPoint> points = new ArrayList<KmlGeoPoint>();
        for(Coordinate coord : jtsPolygon.getExteriorRing().getCoordinates())
            points.add(toGeoPoint(coord, projection));

        // Each interior ring becomes its own hole list, kept in getInteriorRingN order.
        List<List<KmlGeoPoint>> holes = new ArrayList<List<KmlGeoPoint>>();
        for(int i = 0; i < jtsPolygon.getNumInteriorRing(); i++) {
            LineString jtsHole = jtsPolygon.getInteriorRingN(i);
            List<KmlGeoPoint> hole = new ArrayList<KmlGeoPoint>();
            for(Coordinate coord : jtsHole.getCoordinates())
                hole.add(toGeoPoint(coord, projection));
            holes.add(hole);
        }

        FennetroPolygonOverlay poly = new FennetroPolygonOverlay(FennetroApplication.instance(), projection, placemark);
        poly.setPoints(points);
        poly.setHoles(holes);
        poly.setIsEditable(false);
        return poly;

    }

    /**
     * Scales MVT coordinates from a 4096 extent to tile pixels; with a tile size of 512, x = 2048
     * gives pixel 256, the centre. The int cast drops sub-pixel detail, and buffer coordinates
     * outside 0..4096 map to pixels outside the tile.
     */
    private KmlGeoPoint toGeoPoint(Coordinate coord, Projection projection) {
        // MVT coordinates use an extent of 4096 per tile
        IGeoPoint geoPoint = projection.fromPixels((int)( (coord.x / 4096.0)* targetTileSize), (int)((coord.y / 4096.0)* targetTileSize));
        return new KmlGeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Multi-geometries are GeometryCollection subclasses, so they are split here recursively. A
     * collection matches none of the later branches, so it adds only its children's results.
     */
    private List<StylableAbstractGeometry> fennetroGeometryFromJts(Geometry jtsGeometry, Projection projection) {
        ArrayList<StylableAbstractGeometry> geometries = new ArrayList<StylableAbstractGeometry>();

        if(jtsGeometry instanceof org.locationtech.jts.geom.GeometryCollection) {
            for(int i = 0; i < jtsGeometry.getNumGeometries(); i++) {
                Geometry child = jtsGeometry.getGeometryN(i);
                // A child with no user data takes the parent's tags, while a child that already
                // has tags keeps them.
                if(child.getUserData() == null)
                    child.setUserData(jtsGeometry.getUserData());
                geometries.addAll(fennetroGeometryFromJts(child, projection));
            }
        }


        // A LinearRing is a LineString, so it becomes a polyline, and any other type adds nothing.
        if(jtsGeometry instanceof org.locationtech.jts.geom.Point) {
            geometries.add(toFennetroPoint((org.locationtech.jts.geom.Point)jtsGeometry, projection));
        } else if(jtsGeometry instanceof org.locationtech.jts.geom.LineString) {
            geometries.add(toFennetroPolyline((org.locationtech.jts.geom.LineString)jtsGeometry, projection));
        }
        else if(jtsGeometry instanceof org.locationtech.jts.geom.Polygon) {
            geometries.add(toFennetroPolygon((org.locationtech.jts.geom.Polygon)jtsGeometry, projection));
        }

        return geometries;
    }
}
