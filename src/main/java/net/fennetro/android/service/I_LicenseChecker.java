/*
 * Declares license checks run threaded, with a callback or synchronously, plus shutdown.
 */
package net.fennetro.android.service;

public interface I_LicenseChecker {
   void checkLicenseAsyncThreaded();

   void checkLicenseAsync(Object callback);
   
   boolean checkLicenseSync();
   
   void shutdownLicense();
}
