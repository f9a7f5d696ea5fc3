package net.fennetro.telekom;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creating an instance already reads the secret and fetches a token through the superclass
 * constructor.
 */
public class TelekomSimClient extends TelekomRestClient {
  private static Logger log = LoggerFactory.getLogger(TelekomSimClient.class.getName());

  /**
   * Returns null when the answer has no SimDetails entry. Any failure, including a parse error, is
   * rethrown as COMMUNICATION_IO.
   */
  public TelekomSimDetails getSimDetails(String iccid) {
    if (iccid == null || iccid.isEmpty()) {
      log.error("Given ICCID was null or empty. Please provide valid ICCID");
      throw new FennetroRtException(
          ErrorCode.USER_ILLEGALARGUMENT,
          "Given ICCID was null or empty. Please provide valid ICCID");
    }
    String simUrl = "/sims/" + iccid;
    try {
      log.info("Lookup Telekom sim details for ICCID={}", iccid);
      return sendRequest(simUrl, "GET", null).toSimDetails();
    } catch (Exception e) {
      log.error(String.format("Couldn't fetch Telekom sim details for ICCID={%s}", iccid));
      throw new FennetroRtException(
          ErrorCode.COMMUNICATION_IO,
          String.format("Couldn't fetch Telekom sim details for ICCID={%s}", iccid),
          e);
    }
  }

  /**
   * Requests all sims with the default additional fields and no filters.
   *
   * @return list of telekom sim info represented as {@link TelekomSimDetails}
   */
  public List<TelekomSimDetails> getAllSims() {
    return getAllSims(null, null);
  }

  /**
   * Requests all sims. Optionally, it is possible to pass additional fields (e.g. String[] fields
   * = new String[] {"another", "field4"};) and filters (e.g. Map.of("status", "Active");) to filter
   * relevant data to request scope.
   *
   * @param additionalFields fields to request instead of the default ones
   * @param filters search filters as name and value
   * @return list of telekom sim info represented as {@link TelekomSimDetails}
   */
  public List<TelekomSimDetails> getAllSims(String[] additionalFields, Map<String, String> filters) {
    // Default field list. A non-empty additionalFields replaces it rather than adding to it.
    String fields = "additionalfields=field1;field2;field3;field4;field7;field8;msisdn;imei;status;";
    if (additionalFields != null && additionalFields.length > 0) {
      fields = "additionalfields=" + String.join(";", additionalFields);
    }
    String simUrl = "/sims?" + fields;
    if (filters == null) filters = Collections.emptyMap();
    // Each filter is appended as name:value followed by ';', with names and values placed into the
    // URL as given. Map.of("status", "Active") adds "&search=status:Active;".
    if (!filters.isEmpty()) {
      simUrl += "&search=";
      for (String filter : filters.keySet()) {
        simUrl = simUrl + filter + ":" + filters.get(filter) + ";";
      }
    }
    try {
      log.info(
          String.format(
              "Lookup Telekom sim details for with additional fields={%s} and the following filters={%s}",
              fields, filters.isEmpty() ? "none" : filters));
      return sendRequest(simUrl, "GET", null).toSimDetailsList();
    } catch (Exception e) {
      log.error(
          String.format(
              "Couldn't fetch Telekom sim details with additional requested fields={%s} and the following filters={%s}",
              fields, filters.isEmpty() ? "none" : filters),
          e);
      throw new FennetroRtException(
          ErrorCode.COMMUNICATION_IO,
          String.format(
              "Couldn't fetch Telekom sim details with additional requested fields={%s} and the following filters={%s}",
              fields, !filters.isEmpty() ? filters : "none"),
          e);
    }
  }
}
