package net.fennetro.request;

/**
 * Here you get all responses (or timeout messages) to your requests from your fennetro
 * @see net.fennetro.request.RequestInfo
 * @see net.fennetro.request.RequestResponseDispatcher
 */
public interface I_ResponseDispatcher {

   /**
    * Response processsor of the onResponse() callback
    * @param requestInfo would never be null
    */
   public void onResponse(RequestInfo requestInfo);
   
}
