// Stand-in for the zenviVex messaging library (not served by any registry): a StringBuilder with XML and CSV escaping.
package org.zenviVex.util;

/**
 * Chainable string buffer for writing XML.
 */
public class XmlBuffer {
   private final StringBuilder buf;

   public XmlBuffer(int capacity) {
      this.buf = new StringBuilder(capacity);
   }

   public XmlBuffer append(String str) { this.buf.append(str); return this; }
   public XmlBuffer append(char c) { this.buf.append(c); return this; }
   public XmlBuffer append(int i) { this.buf.append(i); return this; }
   public XmlBuffer append(long l) { this.buf.append(l); return this; }
   public XmlBuffer append(float f) { this.buf.append(f); return this; }
   public XmlBuffer append(double d) { this.buf.append(d); return this; }

   /** Escapes text content: &amp; &lt; &gt; and the quotes, CR as a character reference. */
   public XmlBuffer appendEscaped(String text) {
      escape(this.buf, text);
      return this;
   }

   /** Escapes a value written inside '...' or "..." attribute quotes, line ends kept as references. */
   public XmlBuffer appendAttributeEscaped(String text) {
      if (text == null) return this;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\n') this.buf.append("&#xA;");
         else if (c == '\t') this.buf.append("&#x9;");
         else escape(this.buf, c);
      }
      return this;
   }

   /** Wraps the text in a CDATA section; a "]]&gt;" inside is split over two sections. */
   public XmlBuffer appendCdataEscaped(String text) {
      if (text == null) return this;
      this.buf.append("<![CDATA[").append(ReplaceVariable.replaceAll(text, "]]>", "]]]]><![CDATA[>")).append("]]>");
      return this;
   }

   /** Appends a CSV value, quoted with '"' (inner quotes doubled) when it holds the separator, a quote or a line end. */
   public XmlBuffer appendCsvEscaped(String value, char separator) {
      if (value == null) return this;
      if (value.indexOf(separator) != -1 || value.indexOf('"') != -1 || value.indexOf('\n') != -1 || value.indexOf('\r') != -1)
         this.buf.append('"').append(ReplaceVariable.replaceAll(value, "\"", "\"\"")).append('"');
      else
         this.buf.append(value);
      return this;
   }

   public void reset() { this.buf.setLength(0); }
   @Override
   public String toString() { return this.buf.toString(); }

   public static String escape(String text) {
      if (text == null) return "";
      StringBuilder sb = new StringBuilder(text.length() + 16);
      escape(sb, text);
      return sb.toString();
   }

   private static void escape(StringBuilder sb, String text) {
      if (text == null) return;
      for (int i = 0; i < text.length(); i++) escape(sb, text.charAt(i));
   }

   private static void escape(StringBuilder sb, char c) {
      switch (c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&apos;"); break;
         case '\r': sb.append("&#xD;"); break;
         default: sb.append(c);
      }
   }

   /** Reverses escaping: the five named entities and decimal or hex character references. */
   public static String unEscape(String text) {
      if (text == null || text.indexOf('&') == -1) return text;
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         int semi = c == '&' ? text.indexOf(';', i) : -1;
         if (semi == -1 || semi - i > 10) { sb.append(c); continue; }
         String ent = text.substring(i + 1, semi);
         String rep = null;
         if (ent.equals("amp")) rep = "&";
         else if (ent.equals("lt")) rep = "<";
         else if (ent.equals("gt")) rep = ">";
         else if (ent.equals("quot")) rep = "\"";
         else if (ent.equals("apos")) rep = "'";
         else if (ent.startsWith("#")) {
            try {
               int code = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
               rep = new String(Character.toChars(code));
            }
            catch (RuntimeException e) {
               rep = null;
            }
         }
         if (rep == null) { sb.append(c); continue; }
         sb.append(rep);
         i = semi;
      }
      return sb.toString();
   }

   /** True for a defined, visible character or blank: no control characters. */
   public static boolean isPrintableChar(char c) {
      if (Character.isISOControl(c) || !Character.isDefined(c) || c == 0xFFFE || c == 0xFFFF) return false;
      int type = Character.getType(c);
      return type != Character.PRIVATE_USE && type != Character.UNASSIGNED;
   }

   /** Like isPrintableChar, and also tab, line feed and carriage return. */
   public static boolean isPrintableCharExtended(char c) {
      return c == '\t' || c == '\n' || c == '\r' || isPrintableChar(c);
   }
}
