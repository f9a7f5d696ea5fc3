/*
 * Converts account properties between the FennetroProperty2023 object and the generic GpsData
 * attribute map, in both directions, through one shared lazily created instance. toGpsData copies
 * the identity fields and timestamps onto GpsData and stores visibility, key, legacy key, type,
 * parent links, attribute config and value under fixed path ids. toFennetroProperty reads those
 * same path ids back through fillFennetroProperty. Each path id written on one side must be read
 * on the other, so adding a field means changing both methods.
 */
package net.fennetro.xbservice.account;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

public class FennetroPropertyConverter {

  private static FennetroPropertyConverter theFennetroPropertyConverter;
  /**
   * Lazily creates the single converter with double-checked locking, so the constructor runs at
   * most once even when first calls race. The instance holds no mutable state, so every caller
   * shares it.
   */
  public static FennetroPropertyConverter instance() {
    if(theFennetroPropertyConverter == null) {
      synchronized (FennetroPropertyConverter.class) {
        if(theFennetroPropertyConverter == null)
          theFennetroPropertyConverter = new FennetroPropertyConverter();
      }
    }
    return theFennetroPropertyConverter;
  }

  private final boolean useParent = true;

  private FennetroPropertyConverter() {
  }

  /**
   * Returns null for a null property and also for a property whose attribute id is null or blank.
   * No GpsData is ever produced without a key.
   */
  public GpsData toGpsData(FennetroProperty2023 fennetroProperty) {

    if(fennetroProperty == null) {
      return null;
    }

    // Passing null as the fallback means a missing attribute id yields null here, which aborts the
    // conversion below.
    String key = getKey(fennetroProperty, null);

    if(key == null) {
      return null;
    }

    GpsData gpsData = new GpsData();

    String guid = fennetroProperty.getGuid();
    if(guid != null && guid.length() > 0)
      gpsData.setGuid(guid.trim());

    String poiUniqueId = fennetroProperty.getPoiUniqueId();
    // A property with no poiUniqueId of its own is stored under the GenericProperty id, so GpsData
    // always carries a non-empty poiUniqueId.
    if(poiUniqueId == null || poiUniqueId.length() == 0) {
      poiUniqueId = FennetroPropertyType.GenericProperty.getPoiUniqueId();
    }
    gpsData.setPoiUniqueId(poiUniqueId);

    String creationTsStr = fennetroProperty.getCreationTsStr();
    if(creationTsStr != null && creationTsStr.length() > 0)
      gpsData.setTimestamp(creationTsStr.trim(), true);

    String modDate = fennetroProperty.getModifiedTsStr();
    if(modDate != null && modDate.length() > 0)
      gpsData.setModifiedTimestamp(modDate.trim());

    boolean isVisible = fennetroProperty.isVisibleAttribute();
    
    // Visibility is written unconditionally, unlike the optional string fields, so false is stored
    // explicitly rather than left absent.
    gpsData.put(PathId.POI("visible"), isVisible);

    gpsData.put(I_FennetroProperty.PATHID_KEY, key);

    String keyLegacy = fennetroProperty.getKeyLegacy();
    if(keyLegacy != null && keyLegacy.length() > 0)
      gpsData.put(PathId.POI("keyLegacy"), keyLegacy);

    FennetroPropertyType propertyType = fennetroProperty.getPropertyType();
    if(propertyType != null) {
      gpsData.put(PathId.POI("propertyType"), propertyType.toString());
    }

    String parentPoiUniqueId = fennetroProperty.getParentPoiUniqueId();
    if(parentPoiUniqueId != null && parentPoiUniqueId.length() > 0) {
      gpsData.put(PathId.PARENT_STD("poiUniqueId"), parentPoiUniqueId.trim());
    }

    String parentGuid = fennetroProperty.getParentGuid();
    if(parentGuid != null && parentGuid.length() > 0) {
      gpsData.put(PathId.PARENT_STD("guid"), parentGuid.trim());
    }

    PoiAttribConfig poiAttribConfig = fennetroProperty.getPoiAttribConfig(false);
    if(poiAttribConfig != null) {
      gpsData.put(PathId.STD("poiAttribConfig"), poiAttribConfig);
    }

    Object valueObj = fennetroProperty.getValueObj();
    // The value is always stored, wrapped even when null, so the reverse conversion always finds a
    // value attribute for data made here.
    gpsData.put(PathId.POI("value"), new GpsDataTrivialValue(valueObj));

    return gpsData;
  }

  /**
   * Fills the given property, or a new one when null is passed. The type string is resolved with
   * GenericProperty as the fallback, so an unknown or missing type produces a generic property.
   */
  public FennetroProperty2023 toFennetroProperty(GpsData gpsData, FennetroProperty2023 fennetroProperty) {

    if(gpsData == null) {
      return null;
    }

    String propertyTypeStr = gpsData.get(PathId.POI("propertyType"), "").trim();
    FennetroPropertyType propertyType = FennetroPropertyType.lookup(propertyTypeStr, FennetroPropertyType.GenericProperty);

    // For a generic type the new object keeps its default type; any other type is set explicitly
    // in the next block. In both cases fillFennetroProperty may set the type again.
    if(fennetroProperty == null) {
      if(FennetroPropertyType.GenericProperty.equals(propertyType) && fennetroProperty == null) {
        fennetroProperty = new FennetroProperty2023();
      }
    }

    if(fennetroProperty == null) {
      fennetroProperty = new FennetroProperty2023();
      fennetroProperty.setPropertyType(propertyType);
    }

    fillFennetroProperty(gpsData, fennetroProperty);
    
    return fennetroProperty;
  }

  /**
   * Overwrites every mapped field of the target. Absent string attributes become empty strings and
   * absent visibility becomes false, so values already on a reused target are replaced rather than
   * kept.
   */
  private void fillFennetroProperty(GpsData gpsData, FennetroProperty2023 fennetroProperty) {

    fennetroProperty.setGuid(gpsData.getGuid());
    fennetroProperty.setPoiUniqueId(gpsData.getPoiUniqueId());

    fennetroProperty.setVisibleAttribute(gpsData.get(PathId.POI("visible"), false));
    fennetroProperty.setKey(gpsData.get(I_FennetroProperty.PATHID_KEY).asString());
    String keyLegacy = gpsData.get(PathId.POI("keyLegacy"), "");
    fennetroProperty.setKeyLegacy(keyLegacy);

    String creationTsStr = gpsData.getTimestampUtcIsoStr();
    fennetroProperty.setCreationTs(creationTsStr);

    String modifiedTsStr = gpsData.getModifiedTimestampStr();
    fennetroProperty.setModifiedTs(modifiedTsStr);

    String propertyTypeStr = gpsData.get(PathId.POI("propertyType"), "").trim();
    // Unlike the caller, this uses null as the fallback, so an unrecognised type string leaves the
    // target's current type unchanged.
    FennetroPropertyType propertyType = FennetroPropertyType.lookup(propertyTypeStr, null);
    if(propertyType != null) {
      fennetroProperty.setPropertyType(propertyType);
    }

    String parentPoiUniqueId = gpsData.get(PathId.PARENT_STD("poiUniqueId"), "").trim();
    fennetroProperty.setParentPoiUniqueId(parentPoiUniqueId);

    String parentGuid = gpsData.get(PathId.PARENT_STD("guid"), "").trim();
    fennetroProperty.setParentGuid(parentGuid);

    GpsDataAttribValue valueAttrib = gpsData.get(PathId.POI("value"));
    if(valueAttrib != null) {
      fennetroProperty.setValueRaw(valueAttrib.toObjectRaw());
    }

    PoiAttribConfig poiAttribConfig = (PoiAttribConfig)gpsData.get(PathId.STD("poiAttribConfig"));
    fennetroProperty.setPoiAttribConfig(poiAttribConfig);
  }

  /**
   * Returns the trimmed attribute id when it has any non-blank text, otherwise the given fallback.
   * For example, " k1 " gives "k1", and "  " gives the fallback.
   */
  private String getKey(FennetroProperty2023 fennetroProperty, String key) {
    if(fennetroProperty != null) {
      String attribId = fennetroProperty.getAttribId();
      if(attribId != null) {
        attribId = attribId.trim();
        if(attribId.length() != 0) {
          return attribId;
        }
      }
    }
    return key;
  }

  /**
   * Produces a one-line "key=value" text, for example "color=red", for log output.
   */
  public String getDump(FennetroProperty2023 fennetroProperty) {
    if(fennetroProperty == null) {
      return "fennetroProperty == null";
    }

    return fennetroProperty.getKey() + "=" + fennetroProperty.getValueObj();
  }

}
