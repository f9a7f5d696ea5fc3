/*
 * Declares an HTTP client that sends either a built request or a GET URI with a retry count.
 */
package net.fennetro.client.http;

import net.fennetro.util.FennetroException;

public interface I_RestClient
{
   String getKeyStoreName();

   String getKeyStorePassword();

   /**
    * Only the two full-response calls declare the checked FennetroException.
    */
   RestHttpResponseData invokeServer(RestHttpRequestData requestData) throws FennetroException;

   RestHttpResponseData invokeServerGet(String uriStr, int retries) throws FennetroException;

   byte[] invokeServerGetBytes(RestHttpRequestData requestData);

   byte[] invokeServerGetBytes(String uriStr, int retries);

   String invokeServerGetStr(String uriStr, int retries);

   void setKeyStoreName(String keyStoreName);

   void setKeyStorePassword(String keyStorePassword);

}
