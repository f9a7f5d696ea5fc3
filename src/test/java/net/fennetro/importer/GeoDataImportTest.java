package net.fennetro.importer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.fennetro.genui.PoiConfig;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.GpsData;

/**
 * GeoJSON features become POIs through a field mapping definition.
 */
public class GeoDataImportTest {

    @Test
    public void importsGeoJsonFeaturesThroughTheFieldMapping() throws Exception {
        File file = new File(Files.createTempDirectory("geodata").toFile(), "wells.geojson");
        Files.copy(getClass().getResourceAsStream("wells.geojson"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PoiConfig wells = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/well\",\"poiAttribConfigs\":["
                + "{\"id\":\"name\",\"type\":\"string\"},{\"id\":\"depth\",\"type\":\"double\"}]}");
        PoiConfigManager manager = new PoiConfigManager();
        manager.putPoiConfig(wells, false);
        FennetroResolverSimple resolver = new FennetroResolverSimple();
        resolver.setPoiContainerManager(new PoiContainerManager(manager));

        DataIODefinition definition = new DataIODefinition(new GpsData(true));
        definition.addField(new DataIODefinitionField(new GpsData(true)).setForeignFeildId("NAME").setLocalFieldId("name"));
        definition.addField(new DataIODefinitionField(new GpsData(true)).setForeignFeildId("DEPTH").setLocalFieldId("depth"));
        List<GpsData> imported = new ArrayList<>();
        definition.importData(file, wells, resolver, imported::add);

        assertEquals(2, imported.size());
        assertEquals("test-poicfg/well", imported.get(0).getPoiUniqueId());
        assertEquals("Marktbrunnen", imported.get(0).getPoiValue("name", (String) null));
        assertEquals("12.5", imported.get(0).getPoiValue("depth", (String) null));
    }
}
