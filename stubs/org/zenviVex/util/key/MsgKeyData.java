// Stand-in for the zenviVex messaging library (not served by any registry): the key of a published or delivered message.
package org.zenviVex.util.key;

import org.zenviVex.util.ZenviVexException;

public class MsgKeyData extends KeyData {
   private static final long serialVersionUID = 1L;

   public MsgKeyData(String oid) {
      super(oid);
   }

   public static MsgKeyData parse(String xml, String defaultOid) throws ZenviVexException {
      MsgKeyData key = new MsgKeyData(defaultOid);
      key.parse(xml);
      return key;
   }
}
