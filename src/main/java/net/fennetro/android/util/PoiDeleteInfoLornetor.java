/*
 * Adds an SID field to the base delete-info JSON when the attached GPS data carries one.
 */
package net.fennetro.android.util;

import net.fennetro.poi.PoiDeleteInfo;
import net.fennetro.util.GpsData;

import org.json.JSONObject;

public class PoiDeleteInfoLornetor extends PoiDeleteInfo {

  public PoiDeleteInfoLornetor(String poiGuid_, String name_, String image_, boolean leave_) {
    super(poiGuid_, name_, image_, leave_);
  }

  @Override
  public JSONObject toJsonObject() {
    JSONObject ret = super.toJsonObject();
    try {
      // make sure the field "SID" exists if any variant of it is found
      if (gpsDataJson != null) {
        GpsData gpsData = new GpsData(gpsDataJson);
        // Lookup order is poi value sid, info sid, poi value SID, info SID. The first non-null
        // wins, and if none is found the JSON has no SID. Failures are printed and the base JSON
        // is returned.
        String sid = gpsData.getPoiValue("sid", (String)null);
        if (sid == null) {
          sid = gpsData.getInfo("sid");
        }
        if (sid == null) {
          sid = gpsData.getPoiValue("SID", (String)null);
        }
        if (sid == null) {
          sid = gpsData.getInfo("SID");
        }
        if (sid != null) {
          ret.put("SID", sid);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return ret;
  }

}
