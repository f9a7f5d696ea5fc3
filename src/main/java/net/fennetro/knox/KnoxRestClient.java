/*
 * Sends GET requests or form-encoded POST requests to a base URL and wraps each reply in a
 * KnoxResponse. Each instance reads a bearer token from a file in the user's home directory when
 * it is built and adds it to every request. The HTTP client and base URL are static and shared by
 * all instances. Transport failures come back as unchecked COMMUNICATION_IO errors.
 */
package net.fennetro.knox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fennetro.client.http.I_RestClient;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used as a helper class when directly accessing Samsung Knox Server. 
 */
public abstract class KnoxRestClient {
	
	private final static Logger log = LoggerFactory.getLogger("KnoxRestClient");
	
	private final static I_RestClient restClient = RestClientFactory.getRestClient();
	
	/**
	 * Read once at class load from the KNOX_BASE_URL system property. servicePath is appended with
	 * no separator added, so it must supply its own leading slash.
	 */
	private final static String BASE_URL = System.getProperty("KNOX_BASE_URL", "https://eu04.manage.samsungknox.com/emm/oapi");
	
	// Read from the file "knoxToken" in the user's home directory
	private final String bearerToken; 
	
	
	public KnoxRestClient() {
		// Construction fails with a USER_CONFIGURATION error when the token file cannot be read or
		// is empty, so an instance never exists without a token.
		bearerToken = getBearerToken();
	}
	

	private String getBearerToken() {	
		Path knoxToken = Path.of(System.getProperty("user.home"), "/knoxToken");
		String knoxTokenStr = null;		
		try {
			 knoxTokenStr = Files.readString(knoxToken, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "Please provide Knox bearer token in file " + knoxToken, e);
		}
		if ((knoxTokenStr == null) || (knoxTokenStr.length() == 0)) {
			throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "Please provide Knox bearer token in file " + knoxToken);
		}
		// Trimming drops surrounding whitespace such as a trailing newline in the file, which
		// would otherwise end up in the Authorization header.
		return knoxTokenStr.trim();
	}
	
	public KnoxResponse sendRequest(String servicePath, String requestType, String requestParameters) {
		
		String url = BASE_URL + servicePath;

	    // A fixed timeout of 10000 ms, the same unit the request constructor takes elsewhere.
	    RestHttpRequestData request = new RestHttpRequestData(url, 10000L);
	    
	    request.addHeader("cache-control", "no-cache");
	    request.addHeader("Authorization", "bearer " + bearerToken);
	    request.addHeader("Content-Type", "application/x-www-form-urlencoded");
	    
		// GET ignores requestParameters. POST needs non-null parameters, and a POST with null
		// parameters falls through to the unsupported-method error.
		if ("GET".equalsIgnoreCase(requestType)) {
			request.setGET();
		}
		else if ("POST".equalsIgnoreCase(requestType) && requestParameters != null)	{
			request.setPOST();
			request.setUploadData(requestParameters.getBytes());
		}
		else {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Unsupported HTTP method: " + requestType);
		}

		RestHttpResponseData restHttpResponseData;
		try {
			restHttpResponseData = restClient.invokeServer(request);
		}
		catch (FennetroException e) {
			// The checked FennetroException is rethrown unchecked as COMMUNICATION_IO.
			throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, "Knox server request failed", e);
		}
		
		return new KnoxResponse(restHttpResponseData);
	}
}
