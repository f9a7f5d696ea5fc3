// Stand-in for the zenviVex messaging library (not served by any registry): its checked exception.
package org.zenviVex.util;

import org.zenviVex.util.def.ErrorCode;

/**
 * The library's checked exception, carrying an ErrorCode. getMessage() holds "errorCode=&lt;code&gt; "
 * so that callers can search the text for the dotted code.
 */
public class ZenviVexException extends Exception {
   private static final long serialVersionUID = 1L;
   private final ErrorCode errorCode;
   private final String location;
   private final String embeddedMessage;

   public ZenviVexException(Global glob, ErrorCode errorCode, String location, String message, Throwable cause) {
      super("errorCode=" + (errorCode == null ? ErrorCode.INTERNAL_UNKNOWN : errorCode).getErrorCode()
            + (location == null ? "" : " location=" + location) + " message=" + message
            + (cause == null ? "" : " : " + cause), cause);
      this.errorCode = errorCode == null ? ErrorCode.INTERNAL_UNKNOWN : errorCode;
      this.location = location;
      this.embeddedMessage = message;
   }

   public ZenviVexException(Global glob, ErrorCode errorCode, String location, String message) {
      this(glob, errorCode, location, message, null);
   }

   public ZenviVexException(Global glob, ErrorCode errorCode, String message) {
      this(glob, errorCode, null, message, null);
   }

   public ErrorCode getErrorCode() { return this.errorCode; }
   /** The error code of the embedded ZenviVexException (the original failure), else null. */
   public ErrorCode getOriginalErrorCode() {
      Throwable cause = getCause();
      return cause instanceof ZenviVexException ? ((ZenviVexException)cause).getErrorCode() : null;
   }
   public String getLocation() { return this.location; }
   /** The cause, the same as getCause(). */
   public Throwable getEmbeddedException() { return getCause(); }
   /** The message as given to the constructor, without code and location. */
   public String getEmbeddedMessage() { return this.embeddedMessage; }
   public boolean isErrorCode(ErrorCode code) { return this.errorCode == code; }
   public boolean isUser() { return this.errorCode.isUser(); }
}
