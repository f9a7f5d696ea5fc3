/*
 * Fetches geoid and quasi-geoid heights for one coordinate from a remote web service and copies
 * them onto the coordinate. callGeoidHeight posts latitude, longitude and ellipsoid height as form
 * values. extract then scrapes the results from the returned HTML. The same coordinate fields as
 * GeoidHeightFile are set.
 */
package net.fennetro.gis;

import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoidHeightRest {

	private static Logger log = LoggerFactory.getLogger(GeoidHeightRest.class.getName()); 

	private String baseUrl;

	public GeoidHeightRest() {
		super();
		baseUrl = "http://gibs.bkg.bund.de/geoid/gscomp.php?p=g";
	}

	/**
	 * requests geoid and quasi geoid height of the given coordinate;
	 * the coordinate is returned unchanged if it has no ellipsoid height
	 */
	public Coordinate callGeoidHeight(Coordinate c) {
		// Without an ellipsoid height there is nothing to convert, so no request is sent.
		if (!c.hasHeightEllipsoid())
			return c;
		RestHttpRequestData req = new RestHttpRequestData(baseUrl, 10000L);
		req.setPOST();
		req.addNameValue("ilatd", c.getLat());
		req.addNameValue("ilond", c.getLng());
		req.addNameValue("iheighte", c.getHeightEllipsoid());
		req.addNameValue("sendit", "1");
		try {
			RestHttpResponseData ret = RestClientFactory.getRestClient().invokeServer(req);
			// Any 2xx status counts as success; any other status throws with the response body as
			// the message.
			if (ret.getStatusCode() >= 200 && ret.getStatusCode() <= 299) {
				double geoidHeight = extract("oheightn", ret.getResponseStr()); 
				c.setHeightGeoid(geoidHeight);
				c.setHeightQuasiGeoid(extract("oheightg", ret.getResponseStr()));
				c.setGeoidCalcMode("DHHN2016");
				log.info(c.toCSVStr() + " Called REST " + baseUrl + " --> hGeoid=" + geoidHeight);
				return c;
			} else {
				throw new FennetroRtException(ErrorCode.RESOURCE, ret.getResponseStr());
			}
		} catch (FennetroRtException fe) {
			// Already-wrapped errors are rethrown unchanged, so they are not wrapped twice.
			// Anything else becomes a RESOURCE error naming the service URL.
			throw fe;
		} catch (Throwable err) {
			err.printStackTrace();
			throw new FennetroRtException(ErrorCode.RESOURCE, baseUrl, err);
		}
	}
	
	// extracts the value attribute of the element with the given id from the HTML response
	private double extract(String var, String str) {
		// Looks for id="var", then the next value=" and then the closing quote. For example,
		// id="oheightn" value="47.5" gives 47.5. Each missing step logs a warning and returns 0,
		// so a changed page yields height 0 rather than an exception.
		String startToken = "id=\"" + var + "\"";
		int ix = str.indexOf(startToken);
		if (ix <= 0) {
			log.warn("Can't parse " + var + " value from " + str);
			return 0;
		}
		String sub = str.substring(ix + startToken.length());
		startToken = "value=\"";
		ix = sub.indexOf(startToken);
		if (ix <= 0) {
			log.warn("Can't parse " + var + " value from " + str);
			return 0;
		}
		sub = sub.substring(ix + startToken.length());
		ix = sub.indexOf("\"");
		if (ix <= 0) {
			log.warn("Can't parse " + var + " value from " + str);
			return 0;
		}
		return FennetroConstants.toDouble(sub.substring(0, ix), 0.0);
	}

	/**
	 * Runs one sample request against the service.
	 */
	public static void main(String[] args) {
		GeoidHeightRest gr = new GeoidHeightRest();
		Coordinate rest = new Coordinate(9.30781533, 47.77765633, 455.204);
		gr.callGeoidHeight(rest);
	}
}
