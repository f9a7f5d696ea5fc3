package net.fennetro.schema;

import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.util.FennetroRtException;

/**
 * Executes the request a SchemeParser describes, e.g. a messaging subscribe, an HTTP GET or an
 * Android intent.
 */
public interface I_SchemaInvoker {

   /** Fire and forget. */
   public void invokeSchema(SchemeParser schemeParser) throws FennetroRtException;

   /**
    * @param responseDispatcher gets the response(s), may be null
    */
   public void requestSchema(SchemeParser schemeParser, I_ResponseDispatcher responseDispatcher) throws FennetroRtException;

   /** @param scheme e.g. "http" or "zenviVex" */
   public boolean supportsScheme(String scheme);

   /** @return true if a request gets one response only and is not to be triggered again */
   public boolean isFireOnce(SchemeParser schemeParser);
}
