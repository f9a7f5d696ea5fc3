/*
 * Base for clients of a REST API. Constructing one reads a client secret from a file in the user's
 * home directory and then requests a client-credentials token, so construction performs a network
 * call. sendRequest prefixes a path with the base URL, sends the stored token in an Authorization
 * header, and wraps the reply in TelekomResponse. Both URLs can be overridden through system
 * properties. The token is fetched only once, in the constructor.
 */
package net.fennetro.telekom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.client.http.I_RestClient;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.FennetroException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TelekomRestClient {
  private static final String BEARER_URL = System.getProperty("TELEKOM_BEARER_URL",
      "https://sg-api.telekom.de/auth/realms/default/protocol/openid-connect/token");
  private static final String BASE_URL = System.getProperty("TELEKOM_BASE_URL",
      "https://sg-api.telekom.de/iot/connectivity/management/v1/partners/YOUR_PARTNER_ID");
  private final String clientSecret;
  private String bearerToken;
  private static final String PARTNER_ID = "YOUR_PARTNER_ID";
  private static final I_RestClient restClient = RestClientFactory.getRestClient();
  private static final Logger log = LoggerFactory.getLogger("TelekomRestClient");

  public TelekomRestClient() {
    // Order matters: getBearerToken sends clientSecret, so the secret must be read first.
    clientSecret = getTelekomClientSecret();
    bearerToken = getBearerToken();
  }

  private String getTelekomClientSecret() {
    String homeDir = System.getProperty("user.home");
    String clientSecret = null;
    try {
      Path path = Path.of(homeDir, "/telekomClientSecret");
      clientSecret = Files.readString(path, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing or unreadable file logs a warning and leaves the secret null, which is still
      // sent in the token request.
      log.warn("Couldn't fetch telekom client secret from home directory.", e);
    }
    if (clientSecret == null) {
      return null;
    }
    // handle case when trailed with new line character
    return clientSecret.replace("\n", "");
  }

  private String getBearerToken() {
    RestHttpRequestData httpRequestData = new RestHttpRequestData(BEARER_URL, 10000L);
    httpRequestData.addHeader("Content-Type", "application/x-www-form-urlencoded");
    httpRequestData.setPOST();
    Map<String, String> params = new HashMap<>();
    // sent as form parameters, not as headers
    params.put("grant_type", "client_credentials");
    // Sent as form parameters alongside grant_type and client_secret, together with the
    // partner-specific client id.
    params.put("client_id", "iot--tmsp--rest-" + PARTNER_ID);
    params.put("client_secret", clientSecret);
    httpRequestData.setNameValueMap(params);
    RestHttpResponseData response = null;
    try {
      response = restClient.invokeServer(httpRequestData);
    } catch (FennetroException e) {
      throw new IllegalStateException("Bearer token request failed.", e);
    }
    TelekomResponse telekomResponse = new TelekomResponse(response);
    // The token comes from the "access_token" field and is null if the reply lacks it.
    return ((String) telekomResponse.getResponseMap().get("access_token"));
  }

  public TelekomResponse sendRequest(String path, String method, String payload) {
    // The path is appended as given, so callers supply the leading slash and any query string.
    String requestUrl = BASE_URL + path;
    RestHttpRequestData requestData = new RestHttpRequestData(requestUrl, 10000L);
    requestData.addHeader("cache-control", "no-cache");
    requestData.addHeader("Content-Type", "application/x-www-form-urlencoded");
    // Authorization header is built as "bearer <token>"
    String bearerHeaderValue = "bearer " + bearerToken;
    requestData.addHeader("Authorization", bearerHeaderValue);
    // GET ignores the payload. POST needs a non-null payload, and any other combination throws
    // IllegalArgumentException.
    if ("GET".equalsIgnoreCase(method)) {
      requestData.setGET();
    } else if ("POST".equalsIgnoreCase(method) && payload != null) {
      requestData.setPOST();
      // getBytes() uses the platform default charset.
      requestData.setUploadData(payload.getBytes());
    } else {
      throw new IllegalArgumentException("Unsupported HTTP method: " + method);
    }
    RestHttpResponseData responseData = null;
    try {
      responseData = restClient.invokeServer(requestData);
    } catch (FennetroException e) {
      // Client failures become IllegalStateException naming the full URL.
      throw new IllegalStateException("Telekom API request failed: " + requestUrl, e);
    }
    return new TelekomResponse(responseData);
  }
}
