/*
 * Turns one finished download, described by a RequestInfo, into a FileDetails result and hands it
 * to every registered receiver. onResponse writes the received bytes through the I_FileAccessor
 * when one is set, or wraps them in memory otherwise, then stores the resulting MD5 sum on the
 * SchemeParser. An error in the result sets a flag that isConnectionErrored reports until
 * onConnectionRetry clears it. Receivers sit in a set of CallbackWrapper objects locked on the set
 * itself, and delivery walks a snapshot copy so receivers can be added or removed meanwhile. After
 * delivery each wrapper keeps only a weak reference, and a progress listener, if given, is
 * switched off on the main thread.
 */
package net.fennetro.cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for file download, notifies the registered blob receivers.
 */
public class BlobResponseHandler implements I_ResponseDispatcher {
   protected static final Logger log = LoggerFactory.getLogger(BlobResponseHandler.class.getSimpleName());
   /**
    * The add, remove, count and snapshot methods all synchronize on this set before touching it.
    */
   private Set<CallbackWrapper> blobReceivers = new HashSet<>();
   /**
    * Set by onResponse on any failed result and cleared only by onConnectionRetry.
    */
   private boolean isConnectionErrored;
   private String fileName;
   private I_FileAccessor cache;
   private BlobCacheManagerBase blobCacheManager;
   private BlobCacheManagerBase.IAsyncIONeededListener progressBar;
   private String activeConnectionsKey;
   private SchemeParser schemeParser;

   public BlobResponseHandler(String fileName, I_FileAccessor cache, BlobCacheManagerBase blobCacheManager,
         BlobCacheManagerBase.IAsyncIONeededListener progressBar, String activeConnectionsKey, SchemeParser schemeParser) {
      this.isConnectionErrored = false;
      this.fileName = fileName;
      this.cache = cache;
      this.blobCacheManager = blobCacheManager;
      this.progressBar = progressBar;
      this.activeConnectionsKey = activeConnectionsKey;
      this.schemeParser = schemeParser;
   }

   @Override
   public void onResponse(RequestInfo info) {
      byte[] dataReceivedBytes = info.getDataReceivedBytes();
      // Because && binds tighter than ||, a null array counts as no data on its own, while a
      // non-null one counts only if it is under 200 bytes and contains the server's no-data
      // message; a 60-byte reply with that text qualifies, a 500-byte one does not.
      boolean isNoDataReceived = dataReceivedBytes == null || dataReceivedBytes.length < 200 && new String(dataReceivedBytes).contains("No picture/audio with locationPictureId=");

      FileDetails fileDetails = null;
      // Three outcomes: real data is written and delivered, a no-data reply becomes a
      // USER_NO_DATA_FOUND error, and anything else carries the request's own exception.
      if (!info.hasException() && info.hasDataReceived() && !isNoDataReceived) {
         log.info("Saved downloaded " + dataReceivedBytes.length + " bytes to cache: " + fileName);
         try {
            if (cache != null) {
               fileDetails = cache.writeFile(fileName, dataReceivedBytes);
            }
            else fileDetails = new FileDetails((File)null, dataReceivedBytes);
            if (fileDetails.isOk()) {
               // The checksum reaches the scheme parser only when the write reported success.
               schemeParser.setContentChecksum(fileDetails.getMd5Sum());
            }
            else log.warn("Failed put file download to cache:" + fileName + ": "+ fileDetails.getErrorMessage());
   
            // Set even when the write reported a failure, as long as nothing threw.
            info.setHandledByReceiver(true);
         }
         catch (Throwable e) {
            log.warn("Failed to cache file:" + fileName + "): " + e.toString());
            e.printStackTrace();
            
            // If writeFile itself threw there is no result yet, so the throwable becomes the
            // error; an exception after writeFile returned keeps that result.
            if (fileDetails == null)  // in case the cache throws exceptions
               fileDetails = new FileDetails(null, e);
         }
      }
      else if (isNoDataReceived) {
         byte[] ret = dataReceivedBytes;
         // The error text is built from the bytes, so a null array is swapped for an empty one
         // first.
         if (ret == null)
            ret = new byte[0];
         fileDetails = new FileDetails(null, new FennetroRtException(ErrorCode.USER_NO_DATA_FOUND, new String(ret)));
      }
      else fileDetails = new FileDetails(null, info.getException());

      // Any failed outcome, including the no-data case, marks the connection as errored.
      if (fileDetails.hasError()) {
         this.isConnectionErrored = true;
      }

      fileDetails.setFromRemote();
      // A snapshot is iterated so that removing stale wrappers inside the loop cannot disturb the
      // set.
      CallbackWrapper[] bRArr = getCallbackWrapperArr();
      for (CallbackWrapper callbackWrapper : bRArr) {
         I_BlobReceiver blobReceiver = callbackWrapper.getBlobReceiver();
         if (blobReceiver == null) {
            // the receiver was already garbage collected without removing itself from our list
            remove(callbackWrapper);
            continue;
         }
         // The wrapper's thread flag is passed along so the manager can choose which thread runs
         // the callback.
         blobCacheManager.callbackWithSelectedThread(callbackWrapper.isCallbackInUiThread(), fileDetails, blobReceiver);
         // once we executed onBlobFromCacheOrServer, we keep the blobreceiver only as weakreference so it can be garbage collected
         callbackWrapper.decayToWeakReference();
         
         // Only for schemes other than zenviVex is the receiver unregistered from the manager
         // after this delivery.
         if (!this.schemeParser.isZenviVex()) {
            this.blobCacheManager.remove(this.schemeParser.getIdentifier(null), blobReceiver);
         }
      }

      if (progressBar != null) {
         // The listener is switched off on the main thread rather than on the thread delivering
         // the response.
         this.blobCacheManager.runInMainThread(new Runnable() {
            @Override
            public void run() {
               progressBar.onIOActive(false);
            }
         });
      }
   }

   /**
    * @return blobReceiver if suppliedRef has been removed from list
    */
   public CallbackWrapper remove(I_BlobReceiver suppliedRef) {
      // Matches the referent by identity, so a wrapper whose receiver was already collected never
      // matches; removing inside the loop is allowed only because the method returns at once.
      synchronized (this.blobReceivers) {
         for (CallbackWrapper blobReceiver : this.blobReceivers) {
            if (blobReceiver.getBlobReceiver() == suppliedRef) {
               this.blobReceivers.remove(blobReceiver);
               return blobReceiver;
            }
         }
      }
      return null;
   }

   public void onConnectionRetry() {
      this.isConnectionErrored = false;
   }

   public boolean isConnectionErrored() {
      return this.isConnectionErrored;
   }

   /**
    * CallbackWrapper does not override equals, so this removes only that exact wrapper object and
    * returns false if it was not present.
    */
   public boolean remove(CallbackWrapper blobReceiver) {
      synchronized (this.blobReceivers) {
         return this.blobReceivers.remove(blobReceiver);
      }
   }

   public CallbackWrapper[] getCallbackWrapperArr() {
      synchronized (this.blobReceivers) {
         // Returns a copy taken under the lock, so callers can iterate it without holding the
         // lock.
         return this.blobReceivers.toArray(new CallbackWrapper[this.blobReceivers.size()]);
      }
   }

   public void addBlobReceiver(CallbackWrapper blobReceiver) {
      synchronized (this.blobReceivers) {
         this.blobReceivers.add(blobReceiver);
      }
   }

   public void removeBlobReceiver(CallbackWrapper blobReceiver) {
      synchronized (this.blobReceivers) {
         this.blobReceivers.remove(blobReceiver);
      }
   }

   public int countBlobReceiver() {
      synchronized (this.blobReceivers) {
         return this.blobReceivers.size();
      }
   }

   @Override
   public String toString() {
      return fileName + ",blobReceiversCount=" + blobReceivers.size();
   }

   public SchemeParser getSchemeParser() {
      return schemeParser;
   }

   public String getActiveConnectionsKey() {
      return activeConnectionsKey;
   }
}
