// Stand-in for the zenviVex messaging library (not served by any registry): a typed name/value pair carried in a QoS.
package org.zenviVex.util.qos;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.zenviVex.util.XmlBuffer;
import org.zenviVex.util.def.Constants;

/**
 * Value kept as text with its type ("String", "int", "long", "double", "float", "boolean").
 * Text that XML can't carry is written base64 encoded.
 * XML: &lt;clientProperty name='a' type='int'&gt;5&lt;/clientProperty&gt;
 */
public class ClientProperty implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   public static final String TYPE_STRING = "String";
   private final String name;
   private final String type;
   private final String value;

   /**
    * @param encoding Constants.ENCODING_BASE64 if value is base64 encoded, else plain
    */
   public ClientProperty(String name, String type, String encoding, String value) {
      this.name = name;
      this.type = type == null || type.length() == 0 ? TYPE_STRING : type;
      this.value = value != null && Constants.ENCODING_BASE64.equals(encoding)
            ? new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8) : value;
   }

   /** From a Java value: its type is taken from the class (Integer gives "int" ...), anything else is a String. */
   public static ClientProperty of(String name, Object value) {
      String type = value instanceof Integer ? "int" : value instanceof Long ? "long" : value instanceof Double ? "double"
            : value instanceof Float ? "float" : value instanceof Boolean ? "boolean" : TYPE_STRING;
      return new ClientProperty(name, type, Constants.ENCODING_NONE, value == null ? null : value.toString());
   }

   public String getName() { return this.name; }
   public String getType() { return this.type; }
   public String getStringValue() { return this.value; }

   public int getIntValue() { return (int)getLongValue(); }

   public long getLongValue() {
      try { return (long)Double.parseDouble(this.value.trim()); }
      catch (RuntimeException e) { return 0L; }
   }

   public double getDoubleValue() {
      try { return Double.parseDouble(this.value.trim()); }
      catch (RuntimeException e) { return 0.0; }
   }

   public boolean getBooleanValue() {
      return this.value != null && (this.value.trim().equalsIgnoreCase("true") || this.value.trim().equals("1"));
   }

   public String toXml() {
      XmlBuffer sb = new XmlBuffer(64).append("<clientProperty name='").appendAttributeEscaped(this.name).append("'");
      if (!TYPE_STRING.equals(this.type)) sb.append(" type='").appendAttributeEscaped(this.type).append("'");
      if (this.value == null) return sb.append("/>").toString();
      if (needsBase64(this.value))
         return sb.append(" encoding='").append(Constants.ENCODING_BASE64).append("'>")
               .append(Base64.getEncoder().encodeToString(this.value.getBytes(StandardCharsets.UTF_8))).append("</clientProperty>").toString();
      return sb.append(">").appendEscaped(this.value).append("</clientProperty>").toString();
   }

   private static boolean needsBase64(String s) {
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') return true;
         if (c == 0xFFFE || c == 0xFFFF) return true;
      }
      return false;
   }

   @Override
   public String toString() { return this.value; }
}
