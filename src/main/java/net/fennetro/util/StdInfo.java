/*
 * Wraps the attribute map of a "std" structure, giving typed access to the "guid" and
 * "poiUniqueId" entries, each stored as a GpsDataTrivialValue, and writes the whole map as one
 * JSON object with the FORMATTERS_STD formatters. A transient flag records whether the guid was
 * generated automatically. Every putDirect of "guid", setGuid included, clears it, so the flag
 * must be set after the guid is stored.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see GpsDataKeys#FORMATTERS_STD
 */
public class StdInfo extends GpsDataObjectValue {

  private static Logger log = LoggerFactory.getLogger(StdInfo.class.getSimpleName());
  /**
   * Transient, so Java serialization skips it and a deserialized instance reads false.
   */
  private transient boolean guidGeneratedAutomatically = false;
  
  public StdInfo() {
    super();
  }

  public StdInfo(Map<String, ? extends Object> stdMap) {
    super(stdMap);
  }

  /**
   * Deep copy: each attribute is cloned and entries with null values are dropped. The
   * automatic-guid flag is not carried over, so the copy starts with false.
   */
  public StdInfo(StdInfo other) {
    for (Map.Entry<String, GpsDataAttribValue> entry : other.getValueMap().entrySet()) {
      GpsDataAttribValue attrib = entry.getValue();
      if (attrib == null) continue;
      getValueMap().put(entry.getKey(), attrib.clone());
    }
  }
  
  @Override
  public GpsDataAttribValue clone() {
    return new StdInfo(this);
  }
  
  /**
   * @return the "poiUniqueId" value as string or null if not exist
   */
  public String getPoiUniqueId() {
    GpsDataAttribValue value = getDirect("poiUniqueId");
    if (value != null) {
      return value.toString();
    }
    return null;
  }
  
  public String getGuid() {
    GpsDataAttribValue value = getDirect("guid");
    if (value != null) {
      return value.toString();
    }
    return null;
  }
  
  public void setGuid(String guid) {
    GpsDataAttribValue value = new GpsDataTrivialValue(guid);
    putDirect("guid", value);
  }
  
  /**
   * @see #getGuid()
   */
  @Override
  public GpsDataAttribValue putDirect(String key, GpsDataAttribValue attribValue) {
    
    if ("guid".equals(key)) { // invalidate automatic guid
      this.guidGeneratedAutomatically = false;
    }
    
    return super.putDirect(key, attribValue);
  }
  
  /**
   * @param guidGeneratedAutomatically The guidGeneratedAutomatically to set
   */
  protected void setGuidGeneratedAutomatically(boolean guidGeneratedAutomatically) {
    this.guidGeneratedAutomatically = guidGeneratedAutomatically;
  }

  /**
   * @return Returns the guidGeneratedAutomatically.
   */
  protected boolean isGuidGeneratedAutomatically() {
    return this.guidGeneratedAutomatically;
  }

  /**
   * Sets poiUniqueId, a value starting with '@' is logged and fixed first
   * @param poiUniqueId
   */
  public void setPoiUniqueId(String poiUniqueId) {
    // An id starting with '@' is logged with a fresh Throwable for its stack trace and replaced by
    // GpsDataStructureHelper's fixed form; null is passed on to GpsDataTrivialValue unchanged.
    if (poiUniqueId != null && poiUniqueId.startsWith("@")) {
      log.error("'std' structure invalid poiUniqueId: "+ poiUniqueId, new Throwable());
      poiUniqueId = GpsDataStructureHelper.tofixedPoiUniqueId(poiUniqueId);
    }

    GpsDataAttribValue value = new GpsDataTrivialValue(poiUniqueId);
    putDirect("poiUniqueId", value);
  }
  
  /**
   * Write this object as is as JSON
   * @param jsonGenerator
   * @throws IOException
   */
  @Override
  public void writeValue(JsonGenerator jsonGenerator, GpsDataSerializationOptions gpds) throws IOException {
    // Start and end object bracket the map so its entries become fields of one JSON object.
    jsonGenerator.writeStartObject();
    GpsDataAttribFactory.getInstance().writeMap(jsonGenerator, getValueMap(), gpds, GpsDataKeys.FORMATTERS_STD);
    jsonGenerator.writeEndObject();
  }
  
}
