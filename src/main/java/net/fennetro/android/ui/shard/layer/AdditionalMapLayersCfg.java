/*
 * Holds the settings of one extra map layer (an id, an opacity and a snappable flag) and converts
 * them to and from JSON through a shared Jackson mapper.
 */
package net.fennetro.android.ui.shard.layer;

import net.fennetro.util.GpsDataAttribFactory;

public class AdditionalMapLayersCfg {

  private String id;
  private float opacity;
  private boolean snappable;
  
  /**
   * Used when JSON is read: the fields keep Java defaults (null id, opacity 0) until setters or
   * the mapper fill them.
   */
  public AdditionalMapLayersCfg() {
  }
  
  public AdditionalMapLayersCfg(final String id) {
    this.id = id;
    opacity = 0.5f;
    snappable = false;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public float getOpacity() {
    return opacity;
  }

  public void setOpacity(final float opacity) {
    this.opacity = opacity;
  }

  public boolean isSnappable() {
    return snappable;
  }

  public void setSnappable(final boolean snappable) {
    this.snappable = snappable;
  }
  
  /**
   * Any parse failure is printed and turned into null, so callers must check the result.
   */
  public static AdditionalMapLayersCfg fromJson(final String layer) {
	try {
      return GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.readValue(layer, AdditionalMapLayersCfg.class);
	} catch (final Throwable t) {
	  t.printStackTrace();
	}
	
	return null;
  }
  
  public String toJson() {
	try {
      return GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
	} catch (final Throwable t) {
	  t.printStackTrace();
	}
	
	return null;
  }
}
