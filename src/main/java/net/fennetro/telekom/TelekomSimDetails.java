/*
 * Read-only view over one SIM record map that returns selected fields as strings by key. Any value
 * that is absent or not a String reads as null.
 */
package net.fennetro.telekom;

import java.util.HashMap;
import java.util.Map;

public class TelekomSimDetails {
  private static final String KEY_LOGIN_NAME = "field1";
  private static final String KEY_DESCRIPTION = "field3";
  /**
   * Empty by default, so an instance built without a map answers null to every getter.
   */
  private Map<String, Object> telekomSimDetails = new HashMap<>();

  public TelekomSimDetails() {}

  public TelekomSimDetails(Map<String, Object> simDetails) {
    // Stores the given map itself; a null here makes every getter throw NullPointerException.
    this.telekomSimDetails = simDetails;
  }

  public Map<String, Object> getSimDetailsMap() {
    return telekomSimDetails;
  }

  /**
   * Returns the same map as getSimDetailsMap.
   */
  public Map<String, Object> getTelekomSimDetails() {
    return telekomSimDetails;
  }

  public String getIccid() {
    return getStringValue("iccid");
  }

  public String getImsi() {
    return getStringValue("imsi");
  }

  public String getMsisdn() {
    return getStringValue("msisdn");
  }

  public String getStatus() {
    return getStringValue("status");
  }

  public String getLoginName() {
    return getStringValue(KEY_LOGIN_NAME);
  }

  public String getDescription() {
    return getStringValue(KEY_DESCRIPTION);
  }

  private String getStringValue(String key) {
    Object value = telekomSimDetails.get(key);
    return (value instanceof String) ? (String) value : null;
  }
}
