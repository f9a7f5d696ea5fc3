package net.fennetro.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of blobs, properties and attachments, done by java.util.Base64.
 */
public class Base64 {

   /** Option of encodeBytesNoThrow: break the output into lines of 76 characters. */
   private static final int DO_BREAK_LINES = 8;

   /** null (a mail without attachment) gives null. */
   public static String encodeBytes(byte[] source) {
      if (source == null) {
         return null;
      }
      return java.util.Base64.getEncoder().encodeToString(source);
   }

   /**
    * @param options 8 breaks the output into lines of 76 characters, 0 gives one line
    */
   public static String encodeBytesNoThrow(byte[] source, int options) {
      if (source != null && (options & DO_BREAK_LINES) != 0) {
         return java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(source);
      }
      return encodeBytes(source);
   }

   /**
    * Line breaks and other characters outside the alphabet are skipped.
    * @throws IOException if the text is no valid base64
    */
   public static byte[] decode(String base64) throws IOException {
      try {
         return java.util.Base64.getMimeDecoder().decode(base64);
      } catch (IllegalArgumentException e) {
         throw new IOException("Invalid base64 data: " + e.getMessage(), e);
      }
   }
}
