/*
 * Collects one GpsDataDiff per object id in a map and, next to it, the newer GpsData of each pair
 * in a second map. toJson turns each diff into JSON together with its cached newer record.
 * fromJson restores only the diffs, so after parsing the record cache is empty and toJson passes
 * null as the newer record.
 */
package net.fennetro.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GpsDatasDiff {
  private Map<String, GpsDataDiff> diffs;
  /**
   * Newer record per object id, read only by toJson.
   */
  private Map<String, GpsData> gpsDataCache;

  public GpsDatasDiff() {
    this.diffs = new HashMap<String, GpsDataDiff>();
    this.gpsDataCache = new HashMap<String, GpsData>();
  }

  /**
   * Replaces any diff already stored under that id and leaves the record cache unchanged.
   */
  public void addDiff(String objectId, GpsDataDiff diff) {
    this.diffs.put(objectId, diff);
  }

  public void addDiff(GpsData newerGpsData, GpsData olderGpsData, boolean onlyChanged) {
    addDiff(newerGpsData, olderGpsData, false, onlyChanged);
  }

  /**
   * With onlyChanged, diffs whose logical count is zero are dropped. The id is the older record's
   * guid, else the newer one's; when both records are null nothing is stored.
   */
  public void addDiff(GpsData newerGpsData, GpsData olderGpsData, boolean oldNewInverse, boolean onlyChanged) {
    GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(olderGpsData, newerGpsData, oldNewInverse);
    if (!onlyChanged || diff.getLogicalDiffCount() != 0) {
      String objectId;
      if (olderGpsData != null)
        objectId = olderGpsData.getGuid();
      else if (newerGpsData != null)
        objectId = newerGpsData.getGuid();
      else
        return;
      addDiff(objectId, diff);

      if (newerGpsData != null)
        gpsDataCache.put(objectId, newerGpsData);
    }
  }

  public GpsDataDiff getDiff(String objectId) { return this.diffs.get(objectId); }

  public boolean hasDiff(String objectId) { return this.diffs.containsKey(objectId); }

  /**
   * Returns the live map, so changes made through it show up in toJson.
   */
  public Map<String, GpsDataDiff> getAllDiffs() { return this.diffs; }

  public String toJson() {
    JSONObject json = new JSONObject();

    for (Map.Entry<String, GpsDataDiff> gpsDataDiffEntry : diffs.entrySet()) {
      String diffKey = gpsDataDiffEntry.getKey();
      GpsData newObj = gpsDataCache.get(diffKey);
      json.put(diffKey, gpsDataDiffEntry.getValue().toJsonObject(newObj));
    }

    return json.toString();
  }

  /** Parses the diffs keyed by guid from JSON, returns null for empty input. */
  public static GpsDatasDiff fromJson(String diffJson) {
    if (diffJson == null || diffJson.length() == 0)
      return null;

    JSONObject jsonObj = new JSONObject(diffJson);
    GpsDatasDiff diff = new GpsDatasDiff();

    Set<String> keysSet = jsonObj.keySet();
    for (String guidKey : keysSet) {
      GpsDataDiff gpsDataDiff = GpsDataDiff.fromJsonObject(jsonObj.getJSONObject(guidKey));
      diff.diffs.put(guidKey,gpsDataDiff);
    }
    return diff;
  }
}
