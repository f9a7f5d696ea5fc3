/*
 * Turns a layer configuration into Mapsforge map data stores for rendering. Each layer entry
 * becomes stores from one source: Mapsforge map files on disk, a PostGIS query through the JDBC
 * adapter, or a dataset opened with GDAL/OGR. findMapFiles expands a file or directory path into
 * opened map files, logging and skipping those that fail to open.
 */
package net.fennetro.gisserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.gisserver.MapsForgeExtensions.OgrMapsforgeDataStore;
import net.fennetro.gisserver.MapsForgeExtensions.PostGisMapFileAdapter;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.ogr;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactory {
    private static Logger log = LoggerFactory.getLogger(DataSourceFactory.class);


    /**
     * Checks sources in the order map path, JDBC, OGR and uses only the first one set, so an entry
     * with both a map path and JDBC settings renders from the files alone. Entries with none of
     * the three add nothing, and a null layer array gives an empty list.
     */
    public List<MapDataStore> createRenderDataSources(LayerConfigBase layerConfig, String layerDirectory) {
        LayerInfo[] layerInfos = layerConfig.getLayerInfos();

        List<MapDataStore> ret = new ArrayList<>();
        if (layerInfos == null) {
            return ret;
        }
        for (LayerInfo layerInfo: layerInfos) {
            if (layerInfo.getSourceMap() != null) {
                ret.addAll(findMapFiles(new File(layerInfo.getSourceMap())));
            } else if (layerInfo.getSourceJdbc() != null) {
                PostGisMapFileAdapter a = new PostGisMapFileAdapter(layerInfo.getSourceJdbc(), layerInfo.getSql(),
                        layerInfo.getMinZoom());
                ret.add(a);
            } else if (layerInfo.getSourceOgr() != null) {
                DataSource dataSource = ogr.Open(layerInfo.getSourceOgr());
                I_LayerAttributeConverter attributeConverter = layerInfo.getLayerAttributeConverter();
                ret.add(new OgrMapsforgeDataStore(dataSource, attributeConverter, layerInfo.getMinZoom()));
            }
        }
        return ret;
    }

    /**
     * Not recursive: a directory contributes only its direct regular files whose path ends in
     * ".map" (case-sensitive), in listFiles order, which is unspecified. A path that does not
     * exist yields an empty list.
     */
    public List<MapFile> findMapFiles(File mapFile) {

        List<MapFile> l = new ArrayList<>();
        if (mapFile.isDirectory()) {
            for (File f: mapFile.listFiles()) {
                try {
                    if (f.isFile() && f.getAbsolutePath().endsWith(".map")) {
                        MapFile m = new MapFile(f);
                        l.add(m);
                    }
                } catch (Throwable t) {
                    log.error("Failed to read map file "+f.getAbsolutePath());
                    t.printStackTrace();
                }
            }
        } else if (mapFile.exists()) {
            try {
                MapFile m = new MapFile(mapFile);
                l.add(m);
            } catch (Throwable t) {
                log.error("Failed to read map file "+mapFile.getAbsolutePath());
                t.printStackTrace();
            }
        }
        return l;
    }

}
