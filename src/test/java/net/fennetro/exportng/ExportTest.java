package net.fennetro.exportng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;

/**
 * Two trees exported as CSV (template columns and the computed distance/time columns), and as KML
 * and Shapefile through ogr2ogr.
 */
public class ExportTest {

    static byte[] export(I_ExportData export, String template) {
        ExportOptions options = new ExportOptions();
        options.put(ExportOptions.OPTION_CSV_TEMPLATE, template);
        PoiConfigManager manager = new PoiConfigManager();
        manager.putPoiConfig(PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/tree\",\"poiAttribConfigs\":[{\"id\":\"kind\",\"type\":\"string\"}]}"), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export.exportStart(out, manager, "test-poicfg/tree", options, null, null, null);
        export.exportData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,lat=47.78,lon=9.16,ts=2024-05-01T10:00:00.000Z,@test-poicfg/tree//kind=oak"));
        export.exportData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,lat=47.781,lon=9.16,ts=2024-05-01T10:01:00.000Z,@test-poicfg/tree//kind=ash"));
        export.exportEnd();
        return out.toByteArray();
    }

    @Test
    public void exportsCsvWithTemplateColumnsAndRunningSums() {
        String[] lines = new String(export(new ExportCsv(), "${poi.kind};${deltaMeter};${meterSum};${timeSum}"), StandardCharsets.UTF_8).split("\n");
        assertEquals(3, lines.length);
        assertEquals("kind;deltaMeter;meterSum;timeSum", lines[0]);
        assertEquals("oak;0;0;0", lines[1]);
        assertEquals("ash;111.19;111.19;60", lines[2]);
    }

    @Test
    public void exportsKmlAndShapefile() throws Exception {
        String kml = new String(export(new ExportKml(), "${poi.kind}"), StandardCharsets.UTF_8);
        assertTrue(kml, kml.contains("<SimpleData name=\"kind\">oak</SimpleData>"));
        assertTrue(kml, kml.contains("<Point><coordinates>9.16,47.781</coordinates></Point>"));

        Set<String> files = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(new ExportShape(), "${poi.kind}")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;)
                files.add(e.getName());
        }
        assertTrue(files.toString(), files.containsAll(Set.of("tree.shp", "tree.shx", "tree.dbf", "tree.prj")));
    }

    @Test(expected = FennetroRtException.class)
    public void failedCopyOfTheKmlReachesTheCaller() {
        ExportOptions options = new ExportOptions();
        options.put(ExportOptions.OPTION_CSV_TEMPLATE, "${poi.kind}");
        PoiConfigManager manager = new PoiConfigManager();
        manager.putPoiConfig(PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/tree\",\"poiAttribConfigs\":[{\"id\":\"kind\",\"type\":\"string\"}]}"), false);
        ExportKml export = new ExportKml();
        export.exportStart(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        }, manager, "test-poicfg/tree", options, null, null, null);
        export.exportData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,lat=47.78,lon=9.16,ts=2024-05-01T10:00:00.000Z,@test-poicfg/tree//kind=oak"));
        export.exportEnd();
    }
}
