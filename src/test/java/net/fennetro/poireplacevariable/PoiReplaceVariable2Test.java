package net.fennetro.poireplacevariable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;

public class PoiReplaceVariable2Test {

    private static final String CONFIG = "{\"poiUniqueId\":\"test-poicfg/form\",\"containerTitle\":\"Form\",\"poiAttribConfigs\":["
            + "{\"id\":\"name\",\"type\":\"text\",\"label\":{\"en\":\"Name\",\"de\":\"Name\"}},"
            + "{\"id\":\"count\",\"type\":\"int\",\"min\":\"0\",\"max\":\"10\",\"label\":{\"en\":\"Count\"}}]}";

    @Test
    public void templateIsFilledFromThePoiOfItsConfig() {
        PoiConfig config = PoiConfig.parseFromJsonObjectStr(CONFIG);
        GpsData poi = new GpsData("$FENNETRO,lat=48.1,lon=11.5,ts=2017-05-17T12:28:41.000Z,poiUniqueId=test-poicfg/form,"
                + "@test-poicfg/form//name=Ulm,@test-poicfg/form//count=3");
        PoiReplaceVariable2 replacer = new PoiReplaceVariable2(config, poi, new PoiReplaceOptions());
        assertEquals("Ulm has 3 at 48.1, missing none", replacer.replace("${name} has ${count} at ${lat}, missing ${other=none}"));
        assertEquals("Count", config.getPoiAttribConfig("count").getLabel());
        assertEquals(2, PoiConfig.parseFromJsonObjectStr(config.toJsonObjectStr(0)).getPoiAttribConfigArr().length);
    }

    @Test
    public void scriptTemplateQuotesTextValues() {
        PoiReplaceVariable2 replacer = replacerForName("O'Brien");
        replacer.setConvertToJavascript(true);
        assertEquals("'O\\'Brien'.length", replacer.replace("${name}.length"));
    }

    @Test
    public void replaceAllTakesThePatternLiterally() {
        PoiReplaceVariable2 replacer = replacerForName("A+B");
        assertEquals("A-B", replacer.replace("${name.replaceAll(\"+\", \"-\")}"));
    }

    private static PoiReplaceVariable2 replacerForName(String name) {
        GpsData poi = new GpsData("$FENNETRO,lat=48.1,lon=11.5,ts=2017-05-17T12:28:41.000Z,poiUniqueId=test-poicfg/form,"
                + "@test-poicfg/form//name=" + name);
        return new PoiReplaceVariable2(PoiConfig.parseFromJsonObjectStr(CONFIG), poi, new PoiReplaceOptions());
    }
}
