package net.fennetro.client;

public enum SendStatusEnum {
   SENT,    // all done
   QUEUED,  // no connection, we cache the message to be send later
   ONEWAY,  // sent but no feedback
   UNKOWN,  // We garant you nothing
   ERROR,   // Something went wrong
   ERROR_DEAD,
   ERROR_NOHANDLE;
   
   /**
    * True for every state except the three ERROR variants, so QUEUED and UNKOWN also count as
    * processed.
    */
   public boolean isProcessed() {
      if (this == QUEUED || this == SENT || this == ONEWAY || this == UNKOWN)
         return true;
      return false;
   }
};
