/*
 * Extends the shared layer manager so that, after the default OSM layers, map files found on
 * device storage are added as layers. addLocalOnlyLayers walks netwake/maps and netwake/tiles,
 * including subfolders, under each mount point listed by FileUtils, and collects .map, .db and
 * .gpkg files. It registers each file that has a readable .properties file beside it.
 * findFileOnExternalStorage returns the first readable match of a relative path across the same
 * mount points.
 */
package net.fennetro.android.openstreetmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.fennetro.android.util.FileUtils;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GisLayerInfoManagerAndroid extends GisLayerInfoManager {

    private static Logger log = LoggerFactory.getLogger(GisLayerInfoManagerAndroid.class.getName());

    public GisLayerInfoManagerAndroid(String pOsmTileSource) {
        super(pOsmTileSource);
    }

    public GisLayerInfoManagerAndroid(String pOsmTileSource, boolean includeKartenBasis) {
        super(pOsmTileSource, includeKartenBasis);
    }

    @Override
    public void addDefaultOsmLayers() {
        super.addDefaultOsmLayers();

        // now add "local only" layers - map files found in the netwake/maps
        // and netwake/tiles folders of the mount points

        addLocalOnlyLayers();
    }


    /**
     * Checks mount points in list order and returns the first readable hit. It returns null when
     * nothing matches or listing fails.
     */
    public static File findFileOnExternalStorage(String relPath) {
        try {
            ArrayList<File> mountPoints = FileUtils.getMountPoints();
            for (File mountPoint : mountPoints) {
                File probe = new File(mountPoint, relPath);
                if (probe.exists() && probe.canRead()) return probe;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public void addLocalOnlyLayers() {
        ArrayList<File> localStorages = FileUtils.getMountPoints();
        // netwake/maps folders
        // netwake/tiles folders

        ArrayList<File> segments = new ArrayList<>();
        ArrayList<File> foundMapFiles = new ArrayList<>();
        for (File pMountPoint : localStorages) {
            segments = new ArrayList<>();
            segments.add(new File(pMountPoint, "/netwake/maps/"));
            segments.add(new File(pMountPoint, "/netwake/tiles/"));
            // Subfolders are appended to segments while it is traversed by index, which gives a
            // breadth-first walk; a for-each loop here would throw
            // ConcurrentModificationException.
            for (int i = 0; i < segments.size(); ++i) {
                File seg = segments.get(i);
                try {
                    if (seg.exists() && seg.isDirectory() && seg.canRead()) {
                        // If listFiles returns null, the resulting exception is caught below and
                        // logged. Only this folder is skipped; the walk goes on with the next
                        // segment.
                        File[] files = seg.listFiles();
                        for (File f : files) {
                            if (f.isDirectory()) {
                                segments.add(f);
                            } else {
                                // The suffix match is case-sensitive, so "area.MAP" is not picked
                                // up.
                                if (f.canRead() && f.isFile() && (f.toString().endsWith(".map") || f.toString().endsWith(".db") || f.toString().endsWith(".gpkg"))) {
                                    log.info("Found map/db/gpkg file: " + f.getAbsolutePath());
                                    foundMapFiles.add(f);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    log.error("Failed to scan mount point " + pMountPoint.getAbsolutePath());
                    t.printStackTrace();
                }
            }
        }

        segments = new ArrayList<>();
        for (File f : foundMapFiles) {
            try {
                String path = f.getAbsolutePath();
                // For /sdcard/netwake/maps/area.v2.map, this tries area.v2.properties first and
                // then area.properties. The fallback cuts at the first dot in the whole path, so a
                // dot in a folder name changes the result.
                File eigenschaftsDatei = new File(path.substring(0, path.lastIndexOf('.'))+".properties");
                if (!eigenschaftsDatei.exists()) eigenschaftsDatei = new File(path.substring(0, path.indexOf('.'))+".properties");
                // The key is the file name up to its first dot: "base_area.v2.map" gives
                // "base_area", which also makes it a base layer unless the properties say
                // otherwise.
                String layerKey = f.getName().substring(0, f.getName().indexOf('.'));
                String filePath = f.getAbsolutePath();
                boolean isBaseLayer = layerKey.startsWith("base_");
                boolean visible = false;
                // .map files become Mapsforge layers; .db and .gpkg files both become local tile
                // layers.
                String layerType = (f.getName().endsWith(".map"))?LAYER_TYPE_MAPSFORGE_LOCAL:LAYER_TYPE_KACHEL_LOCAL;
                String layerName = layerKey;
                // only map files with a readable properties file are added
                if (eigenschaftsDatei.exists() && eigenschaftsDatei.canRead()) {
                    Map<String, String> props = FennetroConstants.readFilePropertiesUtf8(eigenschaftsDatei);
                    // Properties may override the name, visibility and base-layer flag; the
                    // current values are passed as defaults when a key is absent.
                    if (props.containsKey("layerName")) layerName = props.get("layerName");
                    visible = FennetroConstants.toBooleanRelaxed(props.get("visible"), visible);
                    isBaseLayer = FennetroConstants.toBooleanRelaxed(props.get("isBaseLayer"), isBaseLayer);
                    GisLayerInfo gisLayer = new GisLayerInfo(layerKey, layerName, filePath, false, isBaseLayer, layerType);
                    gisLayer.setVisible(visible);
                    gisLayer.setGisLayerInfoManager(this);
                    addGisLayerInfo(gisLayer);
                }
            } catch (Throwable t) {
                log.error("Failed to add map file " + f.getAbsolutePath());
                t.printStackTrace();
            }
        }

    }

}
