// Stand-in for the zenviVex messaging library (not served by any registry): the CORBA form of a message (IDL struct), used by the present serverIdl helpers.
package org.zenviVex.protocol.corba.serverIdl;

public final class MessageUnit implements org.omg.CORBA.portable.IDLEntity {
   private static final long serialVersionUID = 1L;
   public String xmlKey = null;
   public byte[] content = null;
   public String qos = null;

   public MessageUnit() {
   }

   public MessageUnit(String xmlKey, byte[] content, String qos) {
      this.xmlKey = xmlKey;
      this.content = content;
      this.qos = qos;
   }
}
