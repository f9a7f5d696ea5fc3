// Stand-in for the zenviVex messaging library (not served by any registry): the key of a message delivered to a client.
package org.zenviVex.client.key;

import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.key.MsgKeyData;

public class UpdateKey {
   private final MsgKeyData data;

   public UpdateKey(Global glob, String keyXml) throws ZenviVexException {
      this.data = MsgKeyData.parse(keyXml, null);
   }

   public UpdateKey(MsgKeyData data) {
      this.data = data;
   }

   public String getOid() { return this.data.getOid(); }
   public String getContentMime() { return this.data.getContentMime(); }
   public String getContentMimeExtended() { return this.data.getContentMimeExtended(); }
   public MsgKeyData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
