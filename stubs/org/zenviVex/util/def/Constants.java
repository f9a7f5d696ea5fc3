// Stand-in for the zenviVex messaging library (not served by any registry): shared constants.
package org.zenviVex.util.def;

public final class Constants {
   /** Encoding of a client property value written as plain text. */
   public static final String ENCODING_NONE = null;
   /** Encoding of a client property value written as base64. */
   public static final String ENCODING_BASE64 = "base64";

   private Constants() {}
}
