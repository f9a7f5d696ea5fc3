/*
 * Parses an HTTP response body at construction into both a Jackson JsonNode and a HashMap,
 * throwing FennetroRtException with RESOURCE_PARSE_ERROR if parsing fails. The map serves
 * single-record lookups under "SimDetails" and raw field access such as reading a token. The tree
 * is walked for the "simListResult"."sims" array, and each entry's "sim" object becomes a
 * TelekomSimDetails.
 */
package net.fennetro.telekom;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelekomResponse {
  private static final Logger log = LoggerFactory.getLogger(TelekomResponse.class.getName());
  /**
   * Replaced by the parsed map; the empty initializer never outlives a successful constructor.
   */
  private Map<String, Object> responseMap = new HashMap<>();
  private JsonNode responseJsonNode;

  public TelekomResponse(RestHttpResponseData restResponseData) {
    try {
      responseJsonNode = JacksonUtils.parseJson(restResponseData.getResponseStr());
      log.info("Successfully parsed Telekom reponse (RestHttpResponseData) to Jackson JsonNode.");
      responseMap = JacksonUtils.parseJsonNode(HashMap.class, responseJsonNode);
    } catch (IOException e) {
      log.error("Couldn't parse Telekom response (RestHttpResponseData).", e);
      responseJsonNode = null;
      throw new FennetroRtException(
          ErrorCode.RESOURCE_PARSE_ERROR,
          "Couldn't parse Telekom response (RestHttpResponseData).",
          e);
    }
  }

  public Map<String, Object> getResponseMap() {
    return responseMap;
  }

  public TelekomSimDetails toSimDetails() {
    // A missing key yields null rather than an exception.
    if (!responseMap.containsKey("SimDetails")) {
      log.warn("Telekom response does not contain SimDetails");
      return null;
    }
    Object obj = responseMap.get("SimDetails");
    if (!(obj instanceof Map)) {
      log.error("SimDetails is not a valid map: {}", obj);
    }
    // The cast is unchecked, and the map itself is handed over, not copied.
    return new TelekomSimDetails(((Map<String, Object>) responseMap.get("SimDetails")));
  }

  public List<TelekomSimDetails> toSimDetailsList() {
    List<TelekomSimDetails> telekomSimDetails = new ArrayList<>();
    // Returns an empty, mutable list when no tree is present.
    if (responseJsonNode == null) {
      log.warn("Response JsonNode is null, returning empty SIM details list.");
      return telekomSimDetails;
    }
    JsonNode simListResult = responseJsonNode.get("simListResult");
    if (simListResult == null || !simListResult.has("sims")) {
      log.warn("Missing 'simListResult' or 'sims' in response, returning empty list.");
      return telekomSimDetails;
    }
    JsonNode simsNode = simListResult.get("sims");
    // Iterates the elements of the "sims" node.
    for (JsonNode sim : simsNode) {
      try {
        var simDetails = JacksonUtils.parseJsonNode(HashMap.class, sim.get("sim"));
        log.info("Succecssfully parsed Telekom sim detail response to Map.");
        telekomSimDetails.add(new TelekomSimDetails(simDetails));
      } catch (IOException e) {
        log.warn("Unable to convert JsonNode to TelekomSimDetails (HashMap) ", e);
        // An entry that cannot be converted still adds an empty record whose getters all return
        // null, so the list length always equals the number of entries.
        telekomSimDetails.add(new TelekomSimDetails());
      }
    }
    return telekomSimDetails;
  }
}
