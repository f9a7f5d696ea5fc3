package net.fennetro.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GisLayerInfoTest {

    private static final String CONFIG = "{\"layerKey\":\"base_topo\",\"layerUrl\":\"https://tiles.example/{z}/{x}/{y}.png?a=1&b=2\","
            + "\"zoomMax\":18,\"layerNamesLocalized\":{\"de\":\"Topo\",\"en\":\"Topographic\"},"
            + "\"mapBoundingBox\":[5.8,47.2,15.1,55.1],"
            + "\"layerVariants\":{\"winter\":{\"name\":\"Topo winter\",\"filter\":\"season=winter\"}}}";

    @Test
    public void layerConfigWithVariantsSurvivesItsJson() {
        GisLayerInfo info = GisLayerInfo.parseJson(CONFIG, "kachel");
        assertTrue(info.isBaseLayer());
        assertEquals(18, info.getZoomMax());
        assertEquals("Topo", info.getLayerNamePlain("de"));
        assertEquals("season=winter", info.getLayerVariant("winter").getFilter());
        assertNull(info.getLayerVariant("summer"));
        assertTrue(info.getLayerUrl("https://portal.example").endsWith("crossSiteUrl=https://tiles.example/{z}/{x}/{y}.png?a=1%26b=2"));

        GisLayerInfo back = GisLayerInfo.parseJson(info.toJson(), "kachel");
        assertEquals("Topo winter", back.getLayerVariant("winter").getName());
        assertEquals(55.1, back.getMapBoundingBox()[3], 0);
    }

    @Test
    public void keyValueConfigTakesLocalizedNamesOrNamesTheLayerAfterItsUrl() {
        GisLayerInfo info = GisLayerInfo.parse("layerKey:topo;layerName[de]:Topo DE;layerName:Topo;layerUrl:https://tiles.example/topo/{z}/{x}/{y}.png", "kachel");
        assertEquals("Topo", info.getLayerNamePlain("en"));
        assertEquals("Topo DE", info.getLayerNamePlain("de"));
        // the last path segment has no extension
        assertEquals("https://tiles.example/topo", GisLayerInfo.parse("layerUrl:https://tiles.example/topo", "kachel").getLayerNamePlain("en"));
    }

    @Test
    public void timeDependentLayerKeepsItsUrlAndSettingsThroughItsJson() {
        GisLayerInfo info = GisLayerInfo.parseJson("{\"layerKey\":\"radar\",\"layerUrl\":\"https://radar.example/{ISO-8601_5min}/{z}/{x}/{y}.png\"}", "kachel");
        assertEquals(300, info.getTimeDependence().getIntervalSeconds());
        assertEquals("https://radar.example/{timeDependence}/{z}/{x}/{y}.png", info.getLayerUrl());

        GisLayerInfo exact = GisLayerInfo.parseJson("{\"layerKey\":\"radar\",\"layerUrl\":\"https://radar.example/{timeDependence}.png\","
                + "\"timeDependence\":{\"intervalSeconds\":300,\"autoBucketing\":false}}", "kachel");
        assertFalse(GisLayerInfo.parseJson(exact.toJson(), "kachel").getTimeDependence().isAutoBucketing());
    }
}
