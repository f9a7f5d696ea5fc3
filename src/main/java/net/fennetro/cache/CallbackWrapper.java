/*
 * Holds a blob receiver both strongly and weakly, plus whether its callback should run on the UI
 * thread. The strong reference keeps the receiver alive until decayToWeakReference drops it;
 * afterwards getBlobReceiver returns null once the receiver is garbage collected.
 */
package net.fennetro.cache;

import java.lang.ref.WeakReference;

public class CallbackWrapper {

   private final WeakReference<I_BlobReceiver> receiver;

   private I_BlobReceiver receiverStrongRef;

   private final boolean callbackInUiThread;

   public CallbackWrapper(I_BlobReceiver blobReceiver, boolean callbackInUiThread) {
      this.receiver = new WeakReference<I_BlobReceiver>(blobReceiver);
      this.receiverStrongRef = blobReceiver;
      this.callbackInUiThread = callbackInUiThread;
   }
   
   public void decayToWeakReference() {
      if (this.receiverStrongRef != null)
         this.receiverStrongRef = null;
   }

   public I_BlobReceiver getBlobReceiver() {
      return receiver.get();
   }

   public boolean isCallbackInUiThread() {
      return callbackInUiThread;
   }

   public String toString() {
      return this.getClass().getSimpleName() + ",weakReference=" + receiver.get();
   }
}
