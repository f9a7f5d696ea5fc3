// Stand-in for the zenviVex messaging library (not served by any registry): the key of a publish: topic id and content mime types.
package org.zenviVex.client.key;

import org.zenviVex.util.Global;
import org.zenviVex.util.key.MsgKeyData;

public class PublishKey {
   private final MsgKeyData data;

   public PublishKey(Global glob, String oid) {
      this(glob, oid, null, null);
   }

   public PublishKey(Global glob, String oid, String contentMime) {
      this(glob, oid, contentMime, null);
   }

   public PublishKey(Global glob, String oid, String contentMime, String contentMimeExtended) {
      this.data = new MsgKeyData(oid);
      this.data.setContentMime(contentMime);
      this.data.setContentMimeExtended(contentMimeExtended);
   }

   public String getOid() { return this.data.getOid(); }
   public MsgKeyData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
