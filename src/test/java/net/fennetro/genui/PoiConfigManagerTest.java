package net.fennetro.genui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** POI types with a parent/child tree, written as XML files and read back. */
public class PoiConfigManagerTest {

  @Test
  public void parentChildTreeSurvivesXmlFiles() throws Exception {
    PoiConfigManager manager = new PoiConfigManager();
    PoiConfig street = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/street\",\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\"}]}");
    PoiConfig lamp = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/lamp\",\"poiAttribConfigs\":["
        + "{\"id\":\"test-poicfg/street//guid\",\"type\":\"foreignKey\"},{\"id\":\"watt\",\"type\":\"int\"},"
        + "{\"id\":\"pin\",\"type\":\"string\",\"textConstraintStr\":\"NUMERIC;PASSWORD\"}]}");
    manager.putPoiConfig(lamp, false);
    manager.putPoiConfig(street, false);
    assertEquals(street, manager.getParent(lamp));
    assertEquals(Arrays.asList(lamp), manager.getChildrenPoiConfigArr(street));
    assertTrue(manager.isTopMostParent(street));
    assertEquals(street, manager.getAll_parentsFirst().get(0));

    // the file name carries the parents
    File dir = Files.createTempDirectory("poiconfigs").toFile();
    assertEquals(2, manager.writePoiConfigsToPath(dir.getAbsolutePath(), ""));
    assertTrue(new File(dir, "PoiConfig#test-poicfg~street#test-poicfg~lamp.xml").exists());

    PoiConfigManager loaded = PoiConfigManager.loadPoiConfigManagerFromPath(dir.getAbsolutePath(), "", ".xml");
    PoiConfig lampBack = loaded.getPoiConfig("test-poicfg/lamp");
    assertEquals("test-poicfg/street", loaded.getParent(lampBack).getPoiUniqueId());
    assertEquals("int", lampBack.getPoiAttribConfig("watt").getType());
    assertTrue(lampBack.getPoiAttribConfig("pin").isPassword());
    assertNull(loaded.getParent(loaded.getPoiConfig("test-poicfg/street")));
  }
}
