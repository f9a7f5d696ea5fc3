/*
 * Names the kinds of account property, each tied to the poiUniqueId it is stored under and the
 * poiUniqueId of its parent. The lookup method resolves any of these three spellings back to a
 * constant.
 */
package net.fennetro.xbservice.account;

public enum FennetroPropertyType {

  /**
   * GlobalProperty and GenericProperty share the same parent marker, so a lookup by that marker
   * always resolves to GlobalProperty because it is declared first.
   */
  GlobalProperty("global/gqGe_GlobalProperty", I_FennetroProperty.POIUNIQUEID_NO_PARENT),
  CompanyProperty("global/gqGe_CompanyProperty", "global/gqGe_Company"),
  AccountProperty("global/gqGe_AccountProperty", "global/gqGe_Account"),
  GenericProperty("global/gqGe_Property", I_FennetroProperty.POIUNIQUEID_NO_PARENT);

  private final String poiUniqueId;
  private final String parentPoiUniqueId;

  private FennetroPropertyType(String poiUniqueId, String parentPoiUniqueId) {
    this.poiUniqueId = poiUniqueId;
    this.parentPoiUniqueId = parentPoiUniqueId;
  }
  public String getPoiUniqueId() {
    return poiUniqueId;
  }

  /**
   * @return true if a non-empty poiUniqueId is set
   */
  public boolean hasPoiUniqueId() {
    return poiUniqueId != null && poiUniqueId.length() > 0;
  }

  public String getParentPoiUniqueId() {
    return parentPoiUniqueId;
  }

  public boolean hasParentPoiUniqueId() {
    return parentPoiUniqueId != null && parentPoiUniqueId.length() > 0;
  }

  /**
   * Compares the trimmed input with each constant's name, its poiUniqueId and its
   * parentPoiUniqueId, in declaration order, and returns the first match. For example,
   * "global/gqGe_Account" returns AccountProperty through its parent id. Null or no match returns
   * defaultValue.
   */
  public static FennetroPropertyType lookup(String s, FennetroPropertyType defaultValue) {

    if(s == null) {
      return defaultValue;
    }

    s = s.trim();

    for(FennetroPropertyType poiType : values()
       ) {
      if(poiType.toString().equals(s)
          || poiType.hasPoiUniqueId()
            && poiType.getPoiUniqueId().equals(s)
          || poiType.hasParentPoiUniqueId()
            && poiType.getParentPoiUniqueId().equals(s)
          ) {
        return poiType;
      }
    }
    return defaultValue;
  }
}
