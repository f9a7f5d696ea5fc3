/*
 * Adds an offline fallback to reverse geocoding. When the base factory's lookup gives null or a
 * non-OK HTTP result, the local map data files for the target layer are scanned. The first file
 * whose bounding box holds the point and whose header comment parses as JSON configuration is
 * queried: its points of interest and ways near the point are read at zoom 17, wrapped as
 * FileQueryResult entries and sorted. reversegeGeocodeGeneric then picks the first entry of the
 * geometry kind named by the config's "reverseGeocodingMethod" and fills the GeocodingInfo through
 * fillAttribsGeneric, or through reverseGeocodeSib for "SIB". The JSON config also decides which
 * tags become attributes and under which names.
 */
package net.fennetro.android.offlinetiles.geocoding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.fennetro.android.openstreetmap.MapTileProviderList;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.geocoding.ReverseOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.reader.MapFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodingFactoryAndroid extends GeocodingFactory {

    private final static Logger log = LoggerFactory.getLogger("GeocodingFactoryAndroid");

    public static GeocodingFactory instance() {
        // Locks on GeocodingFactory.class, not on this subclass, so lazy creation is serialized
        // with other code that locks the same class. If theInstance is already set, that object is
        // returned as is, whatever its class.
        synchronized (GeocodingFactory.class) {
            if (theInstance == null) {
                theInstance = new GeocodingFactoryAndroid();
            }
            return theInstance;
        }
    }

    @Override
    public GeocodingInfo getReverseGeocodingSync(GeocodingMeta geocodingMeta, String geocodingMetaAttributes, double lat, double lon, ReverseOptions reverseOptions) {
        // The base lookup always runs first. Local map files are consulted only when it fails, and
        // if no file yields a result, the base result (possibly null) is returned unchanged.
        GeocodingInfo geocodingInfo = super.getReverseGeocodingSync(geocodingMeta, geocodingMetaAttributes, lat, lon, reverseOptions);

        if (geocodingInfo == null || !geocodingInfo.isHttpCodeOk()) {
            //handle reverse geocoding by mapsforge

            String type = "map";
            boolean enforceExactLayerKey = true;

            // Files are tried in the order findLocalMapDataFiles returns them, and the first
            // non-null result wins.
            for (File mapFileAssetName : MapTileProviderList.findLocalMapDataFiles("netwake/mapupdate", geocodingMeta.getTargetLayerKey(), type, enforceExactLayerKey)) {
                MapFile mapFile = null;
                try {
                    mapFile = new MapFile(mapFileAssetName);
                    // Skipping with continue still runs the finally block, so the file is closed.
                    if (!mapFile.boundingBox().contains(lat, lon)) {
                        continue;
                    }

                    // The header comment carries the JSON configuration, and files without one are
                    // skipped.
                    String comment = mapFile.getMapFileHeader().getMapFileInfo().comment;
                    if (comment == null || comment.length() == 0) {
                        continue;
                    }

                    // A comment that is not valid JSON throws here; the catch below absorbs it and
                    // the loop goes on to the next file.
                    JSONObject jsonObject = new JSONObject(comment);

                    GeocodingInfo mapFileGeocodingInfo = reverseGeocodeFromMapFile(mapFile, geocodingMeta, jsonObject, geocodingMetaAttributes, lat, lon, reverseOptions);
                    if (mapFileGeocodingInfo != null) {
                        mapFileGeocodingInfo.setComputedBy("mapsforge");
                        return mapFileGeocodingInfo;
                    }
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }
                finally {
                    // mapFile stays null when the constructor threw, so only files that were
                    // opened get closed.
                    if (mapFile != null) {
                        mapFile.close();
                    }
                }
            }
        }

        return geocodingInfo;
    }

    /**
     * Returns null when getGeocodingInfo gives no object or when no read feature matches the
     * configured method; otherwise it returns the filled object.
     */
    private GeocodingInfo reverseGeocodeFromMapFile(final MapFile mapFile, final GeocodingMeta geocodingMeta, final JSONObject jsonObject,
            final String geocodingMetaAttributes, final double lat, final double lon, final ReverseOptions reverseOptions)
    {
        GeocodingInfo geocodingInfo = getGeocodingInfo(geocodingMeta, geocodingMetaAttributes, null, true, ',', '=', reverseOptions);
        if (geocodingInfo == null) {
            log.warn("Reverse geocode failed, GeocodingInfo is null for layerKey=" + geocodingMeta);
            return null;
        }

        // maxDist is used as a pixel offset at zoom 17 below, since it is added to and subtracted
        // from pixel coordinates.
        int queryRadius = reverseOptions.getMaxDist();

        // create bounding box via pixel using mapsforge api
        int dpToPixelScaleFactor = Math.round(256 * ScreenDpi.getDpToPixelScaleFactor());
        long mapSize = MercatorProjection.getMapSize((byte)17, dpToPixelScaleFactor);
        double queryPixelX = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double queryPixelY = MercatorProjection.latitudeToPixelY(lat, mapSize);

        // The query square reaches queryRadius pixels on each side of the point, and its corners
        // become tile numbers. With 256-pixel tiles, pixel x 1000 and radius 50 give tiles 950/256
        // = 3 to 1050/256 = 4.
        final int tileXMin = MercatorProjection.pixelXToTileX(queryPixelX - queryRadius, (byte) 17, dpToPixelScaleFactor);
        final int tileXMax = MercatorProjection.pixelXToTileX(queryPixelX + queryRadius, (byte) 17, dpToPixelScaleFactor);
        final int tileYMin = MercatorProjection.pixelYToTileY(queryPixelY - queryRadius, (byte)17, dpToPixelScaleFactor);
        final int tileYMax = MercatorProjection.pixelYToTileY(queryPixelY + queryRadius, (byte)17, dpToPixelScaleFactor);

        // Given two tiles, readMapData reads the whole block of tiles from the upper-left to the
        // lower-right one.
        MapReadResult mapReadResult = mapFile.readMapData(new Tile(tileXMin, tileYMin, (byte) 17, dpToPixelScaleFactor), new Tile(tileXMax, tileYMax, (byte) 17, dpToPixelScaleFactor));

        List<FileQueryResult> resultList = new ArrayList<FileQueryResult>();
        for (PointOfInterest poi : mapReadResult.pois) {
            resultList.add(new FileQueryResult(lat, lon, poi));
        }
        for (Way way : mapReadResult.ways) {
            resultList.add(new FileQueryResult(lat, lon, way));
        }

        // The order comes from FileQueryResult's compareTo. Because the first matching entry is
        // used later, this order decides which feature wins.
        Collections.sort(resultList);

        // A missing reverseGeocodingMethod gives "", which matches no method, so null comes
        // back.
        geocodingInfo = reversegeGeocodeGeneric(jsonObject.optString("reverseGeocodingMethod", ""), geocodingInfo, resultList, geocodingMeta.getTargetLayerKey(), jsonObject, lat, lon);

        return geocodingInfo;
    }

    private void fillAttribsGeneric(GeocodingInfo geocodingInfo, FileQueryResult fileQueryResult, String layerKey, JSONObject jsonObject, double lat, double lon)
    {
        // An absent, JSON-null or empty-object "reverseGeocodingAttribs" copies every tag under
        // its own key. A JSONArray copies only the listed keys, so an empty array copies none. A
        // JSONObject maps a tag key to a new name, so {"ref":"id"} turns tag ref=12 into id=12.
        // Any other value type copies no tags.
        Object configAttribs = jsonObject.opt("reverseGeocodingAttribs");
        // opt returns JSONObject.NULL for an explicit null, which is not a Java null, so this
        // check is needed to treat it as "no filter".
        if (jsonObject.isNull("reverseGeocodingAttribs")) {
            configAttribs = null;
        }
        if (configAttribs instanceof JSONObject) {
            if (((JSONObject)configAttribs).length() == 0) {
                configAttribs = null;
            }
        }

        HashMap<String, String> resMap = new HashMap<String, String>();
        for (Tag tag : fileQueryResult.getTags()) {
            String attribName = tag.key;
            if (configAttribs == null) {
                resMap.put(attribName, tag.value);
            }
            else if (configAttribs instanceof JSONArray) {
                JSONArray cofAttribsArray = (JSONArray) configAttribs;
                for (int i = 0; i < cofAttribsArray.length(); ++i) {
                    String cofAttribName = cofAttribsArray.optString(i);
                    if (attribName.equals(cofAttribName)) {
                        resMap.put(attribName, tag.value);
                    }
                }
            }
            else if (configAttribs instanceof JSONObject) {
                JSONObject cofAttribsObject = (JSONObject) configAttribs;
                if (cofAttribsObject.has(tag.key)) {
                    String newAttribName = cofAttribsObject.optString(tag.key);
                    resMap.put(newAttribName, tag.value);
                }
            }
        }

        // These fixed keys are written after the tags, so they overwrite any tag with the same
        // name.
        resMap.put("layerKey", layerKey);

        // The snap-in point comes from FileQueryResult and is stored next to the original query
        // point.
        resMap.put(GeocodingInfo.KEY_LON_SNAPIN, String.valueOf(fileQueryResult.getSnapinPoint().longitude));
        resMap.put(GeocodingInfo.KEY_LAT_SNAPIN, String.valueOf(fileQueryResult.getSnapinPoint().latitude));

        resMap.put(GeocodingInfo.KEY_LAT, String.valueOf(lat));
        resMap.put(GeocodingInfo.KEY_LON, String.valueOf(lon));

        // A missing layer name or label is stored as an empty string.
        resMap.put("layerName", jsonObject.optString("reverseGeocodingLayerName", ""));
        resMap.put("humanReadableTemplate", jsonObject.optString("reverseGeocodingHumanReadableLabel", ""));

        geocodingInfo.parseMapBase(resMap);
    }

    private GeocodingInfo reverseGeocodeSib(GeocodingInfo geocodingInfo, FileQueryResult fileQueryResult, String layerKey, JSONObject jsonObject, double lat, double lon)
    {
        try {
            fillAttribsGeneric(geocodingInfo, fileQueryResult, layerKey, jsonObject, lat, lon);

            if (geocodingInfo instanceof GeocodingSibInfo) {
                GeocodingSibInfo geocodingSibInfo = (GeocodingSibInfo) geocodingInfo;

                // station rounded down to a multiple of 200 m
                int stationM = (int) fileQueryResult.getOffsetM() / 200 * 200;
                // The cast applies to getOffsetM before the division. An offset of 1234.5 m gives
                // 1234 / 200 * 200 = 1200 as the station and 34.5 as the remaining offset.
                double stationOffsetM = fileQueryResult.getOffsetM() - stationM;

                geocodingSibInfo.setStationM(String.valueOf(stationM));
                geocodingSibInfo.setStationOffsetM(String.valueOf(stationOffsetM));
                geocodingSibInfo.setSibDistanceM(String.valueOf(fileQueryResult.getDistPrecise()));
                geocodingSibInfo.setSource("SIB");
            }

            return geocodingInfo;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills from the first result whose geometry kind matches the method; PLOT is handled like
     * POLYGON_GENERIC. With no match, or when something throws, null comes back.
     */
    private GeocodingInfo reversegeGeocodeGeneric(String reverseMethod, GeocodingInfo geocodingInfo, List<FileQueryResult> fileQueryResultList, String layerKey, JSONObject jsonObject, double lat, double lon)
    {
        try {
            // Each entry is checked in sorted order against the method, and the first match
            // returns at once. An unknown method matches nothing, so the loop ends and null comes
            // back.
            for (FileQueryResult fileQueryResult : fileQueryResultList) {
                if ("POLYGON_GENERIC".equals(reverseMethod) || "PLOT".equals(reverseMethod)) {
                    if (fileQueryResult.isPolygon()) {
                        fillAttribsGeneric(geocodingInfo, fileQueryResult, layerKey, jsonObject, lat, lon);
                        return geocodingInfo;
                    }
                }
                if ("POINT_GENERIC".equals(reverseMethod)) {
                    if (fileQueryResult.isPoint()) {
                        fillAttribsGeneric(geocodingInfo, fileQueryResult, layerKey, jsonObject, lat, lon);
                        return geocodingInfo;
                    }
                }
                if ("LINE_GENERIC".equals(reverseMethod)) {
                    if (fileQueryResult.isLine()) {
                        fillAttribsGeneric(geocodingInfo, fileQueryResult, layerKey, jsonObject, lat, lon);
                        return geocodingInfo;
                    }
                }
                // SIB accepts the same line results as LINE_GENERIC, but adds station fields when
                // the info is a GeocodingSibInfo.
                if ("SIB".equals(reverseMethod)) {
                    if (fileQueryResult.isLine()) {
                        reverseGeocodeSib(geocodingInfo, fileQueryResult, layerKey, jsonObject, lat, lon);
                        return geocodingInfo;
                    }
                }
            }
            // nothing found
            return null;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
