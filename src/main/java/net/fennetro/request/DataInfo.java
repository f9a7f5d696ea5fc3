package net.fennetro.request;

/**
 * Used internally for accumulating data from incremental responses.
 * <p>
 * Contains for each response the received data and the timestamp.
 */
final class DataInfo implements Cloneable {
   /** The received data of this response */
   byte[] data;
   /** The timestamp of the arrival of this response */
   String timestamp;

   /**
    * Clone with its own copy of the data array
    */
   protected Object clone() throws CloneNotSupportedException {
      DataInfo clone = (DataInfo)super.clone();
      if (this.data != null) {
         // Copy the array so a clone and its original never share buffer contents; a null array
         // stays null.
         clone.data = this.data.clone();
      }
      return clone;
   }

}
