// Stand-in for the zenviVex messaging library (not served by any registry): a message as it travels: key XML, content, QoS XML.
package org.zenviVex.util;

public class MsgUnitRaw implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final String key;
   private final byte[] content;
   private final String qos;

   public MsgUnitRaw(String key, byte[] content, String qos) {
      this.key = key;
      this.content = content == null ? new byte[0] : content;
      this.qos = qos;
   }

   public String getKey() { return this.key; }
   public byte[] getContent() { return this.content; }
   public String getQos() { return this.qos; }
}
