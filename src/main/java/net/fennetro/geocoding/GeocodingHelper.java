package net.fennetro.geocoding;

import net.fennetro.client.http.I_RestClient;
import net.fennetro.client.http.RestClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class
 *
 */
public class GeocodingHelper {
   private static Logger log = LoggerFactory.getLogger(GeocodingHelper.class.getName());
   
   
   public static I_RestClient getRestClient() {
      return RestClientFactory.getRestClient();
   }
   
   /**
    * Strips a suffix after '_' from the country code, falls back to lang if the country code is empty.
    */
   public static String fixCountryCode(String countryCode, String lang)
   {
      // A null or empty country code falls back to lang, trimmed. A null lang gives null.
      if (countryCode == null || countryCode.length() == 0)
         return lang == null ? lang : lang.trim();
      final String trimmed = countryCode.trim();
      int idx = trimmed.indexOf("_");
      // Example: "de_DE" gives "de". An underscore at index 0 keeps the whole trimmed string.
      return idx > 0 ? trimmed.substring(0, idx) : trimmed;
   }
   
}
