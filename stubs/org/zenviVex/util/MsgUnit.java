// Stand-in for the zenviVex messaging library (not served by any registry): a message: key, content and QoS.
package org.zenviVex.util;

import java.nio.charset.StandardCharsets;

import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.util.key.MsgKeyData;
import org.zenviVex.util.qos.MsgQosData;

public class MsgUnit implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final MsgKeyData key;
   private final byte[] content;
   private final MsgQosData qos;

   public MsgUnit(PublishKey key, byte[] content, PublishQos qos) {
      this(key.getData(), content, qos.getData());
   }

   public MsgUnit(PublishKey key, String content, PublishQos qos) {
      this(key.getData(), content == null ? null : content.getBytes(StandardCharsets.UTF_8), qos.getData());
   }

   public MsgUnit(Global glob, String keyXml, byte[] content, String qosXml) throws ZenviVexException {
      this(MsgKeyData.parse(keyXml, null), content, MsgQosData.parse(qosXml, new MsgQosData()));
   }

   public MsgUnit(Global glob, String keyXml, String content, String qosXml) throws ZenviVexException {
      this(glob, keyXml, content == null ? null : content.getBytes(StandardCharsets.UTF_8), qosXml);
   }

   public MsgUnit(MsgKeyData key, byte[] content, MsgQosData qos) {
      this.key = key == null ? new MsgKeyData(null) : key;
      this.content = content == null ? new byte[0] : content;
      this.qos = qos == null ? new MsgQosData() : qos;
   }

   public String getKeyOid() { return this.key.getOid(); }
   public String getContentMime() { return this.key.getContentMime(); }
   public byte[] getContent() { return this.content; }
   /** The content as UTF-8 text. */
   public String getContentStr() { return new String(this.content, StandardCharsets.UTF_8); }
   public MsgQosData getQosData() { return this.qos; }
   public String getKey() { return this.key.toXml(); }
   public String getQos() { return this.qos.toXml(); }

   public MsgUnitRaw getMsgUnitRaw() {
      return new MsgUnitRaw(getKey(), this.content, getQos());
   }

   public long size() {
      return this.content.length + getKey().length() + getQos().length();
   }

   public String toXml() {
      return new XmlBuffer(this.content.length + 256).append("<MsgUnit>").append(getKey()).append("<content><![CDATA[")
            .append(getContentStr()).append("]]></content>").append(getQos()).append("</MsgUnit>").toString();
   }
}
