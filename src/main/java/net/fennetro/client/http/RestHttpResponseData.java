/*
 * Holds one HTTP reply: protocol version, status code, reason phrase, headers, body bytes, charset
 * and the called URL. The body is decoded to text with the charset, which falls back to UTF-8 when
 * it is unset or empty.
 */
package net.fennetro.client.http;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RestHttpResponseData {
   private String protocolVersion;
   private int statusCode;
   private String reasonPhrase;
   /**
    * The constructor replaces this empty map with whatever it is given, so getResponseHeaders can
    * return null.
    */
   private Map<String, String> responseHeaders = new HashMap<String, String>();
   private byte[] response;
   private String charset = "UTF-8";
   private URL callUrl;

   public RestHttpResponseData(String protocolVersion, int statusCode, String reasonPhrase, byte[] response,
         Map<String, String> responseHeaders) {
      this.protocolVersion = protocolVersion;
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
      this.response = response;
      // The caller's map and array are kept by reference, not copied.
      this.responseHeaders = responseHeaders;
   }

   public String getProtocolVersion() {
      return this.protocolVersion;
   }

   public int getStatusCode() {
      return this.statusCode;
   }

   public Map<String, String> getResponseHeaders() {
      return this.responseHeaders;
   }

   /**
    * @return true if the server returned 200 - 299
    */
   public boolean isOk() {
      // Both bounds are inclusive, so 204 counts as ok and 300 does not.
      return this.statusCode >= 200 && this.statusCode <= 299;
   }

   public String getReasonPhrase() {
      return this.reasonPhrase;
   }

   public boolean hasResponse() {
      // Unlike getResponse, this tells a missing body apart from an empty one.
      return this.response != null;
   }

   /**
    * Is an empty byte array in case the response has not been set
    */
   public byte[] getResponse() {
      if (this.response == null) {
         // Each call allocates a new empty array, so callers and toString never get null.
         return new byte[0];
      }
      return this.response;
   }

   public String getResponseStr() {
      try {
         // An unknown charset name throws here, and the platform default charset then decodes
         // instead.
         return new String(getResponse(), getCharset());
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return new String(getResponse());
      }
   }

   public void setResponse(byte[] response) {
      this.response = response;
   }

   @Override
   public String toString() {
      // The length comes from getResponse, so a missing body shows len=0.
      return protocolVersion+" "+this.statusCode+" "+this.reasonPhrase+" len="+getResponse().length;
   }

   /**
    * @return The character set of the response data. The default is "UTF-8"
    */
   public String getCharset() {
      if (this.charset == null || this.charset.length() == 0) {
         return "UTF-8";
      }
      return this.charset;
   }

   public void setCharset(String charset) {
      this.charset = charset;
   }

   /**
    * The called URL, null if not set
    */
   public URL getCallUrl() {
      return callUrl;
   }

   public void setCallUrl(URL callUrl) {
      this.callUrl = callUrl;
   }

   /**
    * The called URL, never null
    */
   public String getCallUrlStr() {
      if (this.callUrl == null) {
         return "";
      }
      return this.callUrl.toString();
   }
}
