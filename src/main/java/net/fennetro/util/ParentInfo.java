/*
 * A GpsData variant for parent entries that writes its CSV value as JSON, reads attributes raw,
 * and leaves parent relations and timestamps untouched.
 */
package net.fennetro.util;

import java.util.Map;

import net.fennetro.genui.PoiConfigManager;

public class ParentInfo extends GpsData {

  public ParentInfo() {
    super();
    // Removes the guid entry, so a new ParentInfo starts without one.
    remove(GpsData.toStdPathId("guid"));
  }

  public <T> ParentInfo(Map<String, T> map) {
    super(map);
  }

  /**
   * @return "[...]" GpsDataSerializationOptions.JSON2023
   */
  @Override
  public String toCsvValue() {
    return this.toJsonStr(GpsDataSerializationOptions.JSON2023);
  }

  @Override
  protected GpsDataAttribValue getDirect(String key) {
    return getRaw(key);
  }

  @Override
  protected GpsData newInstance() {
    // Instances created here keep the ParentInfo overrides.
    return new ParentInfo();
  }

  @Override
  public void reorderGpsDataParentRelations(PoiConfigManager poiConfigManager) {
    // ignore
  }

  @Override
  public boolean setTsToCurrentIfMissing() {
    return false;
  }
}
