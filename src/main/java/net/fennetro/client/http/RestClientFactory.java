/*
 * Hands callers the client from RestStandardCient.instance().
 */
package net.fennetro.client.http;

public class RestClientFactory
{
   public static I_RestClient getRestClient()
   {
      return RestStandardCient.instance();
   }

}
