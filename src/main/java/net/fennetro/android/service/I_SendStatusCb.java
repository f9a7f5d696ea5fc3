package net.fennetro.android.service;

/**
 * Callback that receives the status of a send, OK 0 or ERROR 1.
 */
public interface I_SendStatusCb {
   
   /**
    * @param status The status, OK or ERROR
    */
   void sendInfoSync(int status);
   
   int OK = 0;
   int ERROR = 1;
}
