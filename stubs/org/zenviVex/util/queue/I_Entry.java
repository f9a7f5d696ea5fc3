// Stand-in for the zenviVex messaging library (not served by any registry): an entry of a queue or storage.
package org.zenviVex.util.queue;

public interface I_Entry {
   /** Unique and ascending in the order of creation. */
   long getUniqueId();
   /** 0 (lowest) to 9 (highest). */
   int getPriority();
   long getSizeInBytes();
   boolean isPersistent();
   /** The kind of content, e.g. "publish". */
   String getEmbeddedType();
   /** The content in a plain form: for messages {qosXml, keyXml, content bytes}. */
   Object getEmbeddedObject();
   String getLogId();
}
