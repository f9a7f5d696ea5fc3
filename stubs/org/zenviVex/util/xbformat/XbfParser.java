// Stand-in for the zenviVex messaging library (not served by any registry): printable rendering of raw bytes.
package org.zenviVex.util.xbformat;

public class XbfParser {
   /** The bytes as text, with a non printable byte shown as "\" and its decimal value; "null" for null. */
   public static String createLiteral(byte[] bytes) {
      if (bytes == null) return "null";
      StringBuilder sb = new StringBuilder(bytes.length + 16);
      for (byte b : bytes) {
         int c = b & 0xFF;
         if (c >= 32 && c < 127) sb.append((char)c);
         else sb.append('\\').append(c);
      }
      return sb.toString();
   }
}
