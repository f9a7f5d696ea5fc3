package net.fennetro.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;

public class ImportParsersTest {

    byte[] resource(String name) throws Exception {
        return getClass().getResourceAsStream(name).readAllBytes();
    }

    @Test
    public void importsPoisWithCoordinateDateNumberAndListColumns() throws Exception {
        PoiImportParser parser = new PoiImportParser("trees.csv", "de_DE", null);
        parser.parseContent(resource("trees.csv"));
        List<GpsData> trees = parser.getGpsDataArr();
        assertEquals(2, trees.size());
        GpsData oak = trees.get(0);
        assertEquals("tree-1", oak.getGuid());
        assertEquals(47.782133333, oak.getLatitudeDecimal(), 1e-8);
        assertEquals(9.1672, oak.getLongitudeDecimal(), 1e-8);
        String fennetro = oak.makeFennetroString();
        assertTrue(fennetro, fennetro.contains("@demo/trees//height=21.5"));
        assertTrue(fennetro, fennetro.contains("@demo/trees//planted=1990-04-01T00:00:00.000Z"));
        assertTrue(fennetro, fennetro.contains("@demo/trees//healthy=true"));
        assertTrue(trees.get(1).makeFennetroString().contains("@demo/trees//healthy=false"));
        assertTrue(parser.getStatistic().endsWith("Errors: 0"));
    }

    @Test
    public void keepsTheValueAfterAnAfterToken() throws Exception {
        PoiImportParser parser = new PoiImportParser("trees.csv", "de_DE", null);
        parser.parseContent("#@i poiUniqueId=demo/trees\n#@c1 guid,after=ID-\n#@c2 name\nTree ID-7,Oak\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("7", parser.getGpsDataArr().get(0).getGuid());
    }

    @Test
    public void importsAttributeListEntries() throws Exception {
        PoiAttribConfigImportParser parser = new PoiAttribConfigImportParser("activities.csv", "de_DE", null);
        parser.parseContent(resource("activities.csv"));
        assertEquals("mow:Mowing;cut:Hedge cutting;sweep:Sweeping  leaves", parser.getCsv());
        assertEquals("mow", parser.getDefaultListValue(null));
    }

    @Test
    public void refusesDataWithoutHeaders() {
        for (String csv : new String[] { "tree-1;Oak\n", "#@i poiUniqueId=trees\n#@c guid\ntree-1\n" }) {
            try {
                new PoiImportParser("bad.csv", "de_DE", null).parseContent(csv.getBytes(StandardCharsets.UTF_8));
                fail("accepted " + csv);
            } catch (FennetroRtException expected) {
            }
        }
    }
}
