package net.fennetro.gis.kml.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.fennetro.util.Base64;

/**
 * Loads the bytes of an image given by URL.
 */
public class BonusPackHelper {

	/**
	 * @param url an http(s), file or other URL Java can open, or a "data:" URI with base64 data
	 * @return the bytes, null if they could not be loaded
	 */
	public static byte[] loadBitmap(String url) {
		try {
			if (url.startsWith("data:")) {
				int comma = url.indexOf(',');
				if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) {
					return null;
				}
				return Base64.decode(url.substring(comma + 1));
			}
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
