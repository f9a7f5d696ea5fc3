package net.fennetro.android.client;

import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.util.FennetroException;
import net.fennetro.client.http.I_RestClient;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.geocoding.GeocodingHelper;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestResponseDispatcher;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
	private static Logger log = LoggerFactory.getLogger(RestClient.class.getName());

	private ServiceMain serviceMain;
	private I_RestClient restRawClient;
	private String uriGenerateAccount;
	private String uriGetPurchaseList;
	private String pwHelper = "to";

	public RestClient(ServiceMain serviceMain) {
		this.serviceMain = serviceMain;
		this.restRawClient = RestClientFactory.getRestClient();
		String restHostPort = "http://rest-a.example";
		this.uriGenerateAccount = restHostPort + "/io/rest/account/register";
		if (this.uriGenerateAccount.length() == 0) {
			this.uriGenerateAccount = "http://rest-a.example/io/rest/account/register";
		}
		this.uriGetPurchaseList = "http://rest-b.example/io/rest/purchaselist";
		if (this.uriGetPurchaseList.length() == 0) {
			this.uriGetPurchaseList = "http://rest-b.example/io/rest/purchaselist";
		}
	}

	/**
	 * Get the next number from a number range.
	 * 
	 * This method is non blocking and returns immediately.
	 * 
	 * @param template
	 *            If the template starts with "http:" or "https:" it is used as is
	 * @param responseDispatcher
	 *            The listener receiving the result data
	 */
	public void getNumberRangeNextVal(final String serverName, final String template,
			I_ResponseDispatcher responseDispatcher) {
		final String bounceId = "getNumberRangeNextVal-" + RequestResponseDispatcher.getRequestIdNextVal();
		RequestResponseDispatcher.getInstance().registerRequest(bounceId, 5, responseDispatcher, "");
		new Thread(new Runnable() {
			public void run() {
				String numberRange = getNumberRangeNextValSync(serverName, template);
				RestClient.log.info("Received for template={} numberRange={}", template, numberRange);
				RequestResponseDispatcher.getInstance().onResponseOrException(bounceId, numberRange, null, false, null);
			}
		}).start();
	}

	/**
	 * Get the next number from a number range.
	 * 
	 * @param template
	 * @return The next number or null on failure
	 */
	public String getNumberRangeNextValSync(String serverName, String template) {
		String responseStr = null;
		String numberUri = (template == null) ? "" : template.trim();
		try {
			String uri = numberUri;

			// Relative templates are resolved against serverName
			if (!numberUri.toLowerCase().startsWith("http:") && !numberUri.toLowerCase().startsWith("https:")) {
				if (numberUri.startsWith("/io/rest/numberRange/")) {
					uri = serverName + numberUri;
				} else {
					uri = serverName + "/io/rest/numberRange/" + numberUri;
				}
			}

			RestHttpRequestData req = new RestHttpRequestData(uri, 20000L);
			req.setLoginName(serviceMain.getMyLoginName());
			req.setPassword(serviceMain.getMyPassword());
			req.setAuthScheme("basic");
			RestHttpResponseData data = GeocodingHelper.getRestClient().invokeServer(req);
			if (data.isOk()) {
				responseStr = FennetroConstants.toUtf8String(data.getResponse());
			} else {
				RestClient.log.warn("getNumberRangeNextVal: " + uri + "  -->  " + data.getResponse());
			}
		} catch (FennetroException ex) {
			RestClient.log.warn("getNumberRangeNextVal failed: " + ex.toString());
		} catch (Throwable t) {
			RestClient.log.error("getNumberRangeNextVal failed: " + t.toString());
		}
		return responseStr;
	}

	public String generateAccount(int len, boolean includeDigits) throws FennetroException {
		return null;
	}

	public PropertyCollections getPurchaseList() throws FennetroException {
		return null;
	}
}
