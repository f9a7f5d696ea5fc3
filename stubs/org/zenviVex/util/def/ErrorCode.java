// Stand-in for the zenviVex messaging library (not served by any registry): the typed error codes.
package org.zenviVex.util.def;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes with dotted names; the first part is the class: internal, resource, communication or user.
 */
public final class ErrorCode implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private static final Map<String, ErrorCode> CODES = new LinkedHashMap<String, ErrorCode>();

   public static final ErrorCode INTERNAL = new ErrorCode("internal", "An internal error");
   public static final ErrorCode INTERNAL_UNKNOWN = new ErrorCode("internal.unknown", "An unknown internal error");
   public static final ErrorCode RESOURCE_FILEIO = new ErrorCode("resource.fileIO", "Reading or writing a file failed");
   public static final ErrorCode RESOURCE_OVERFLOW_QUEUE_ENTRIES = new ErrorCode("resource.overflow.queue.entries", "The queue is full");
   public static final ErrorCode RESOURCE_DB_UNKNOWN = new ErrorCode("resource.db.unknown", "An unknown database error");
   public static final ErrorCode COMMUNICATION_NOCONNECTION = new ErrorCode("communication.noConnection", "No connection to the server");
   public static final ErrorCode COMMUNICATION_TIMEOUT = new ErrorCode("communication.timeout", "The server did not answer in time");
   public static final ErrorCode USER_ILLEGALARGUMENT = new ErrorCode("user.illegalArgument", "An argument is not valid");
   public static final ErrorCode USER_CLIENTCODE = new ErrorCode("user.clientCode", "A client side error");
   public static final ErrorCode USER_PTP_UNKNOWNDESTINATION = new ErrorCode("user.ptp.unknownDestination", "The point to point destination is not known");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED = new ErrorCode("user.security.authentication.accessDenied", "Login failed");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME = new ErrorCode("user.security.authentication.accessDenied.unknownLoginName", "Login failed: unknown login name");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED_WRONGPASSWORD = new ErrorCode("user.security.authentication.accessDenied.wrongPassword", "Login failed: wrong password");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_INACTIVE = new ErrorCode("user.security.authentication.inactive", "The account is inactive");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_EXPIRED = new ErrorCode("user.security.authentication.expired", "The account has expired");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ILLEGALDEVICEID = new ErrorCode("user.security.authentication.illegalDeviceId", "The device id is not allowed");

   private final String errorCode;
   private final String description;

   private ErrorCode(String errorCode, String description) {
      this.errorCode = errorCode;
      this.description = description;
      CODES.put(errorCode, this);
   }

   /** The dotted code, e.g. "user.security.authentication.accessDenied". */
   public String getErrorCode() { return this.errorCode; }
   public String getDescription() { return this.description; }
   public boolean isUser() { return this.errorCode.startsWith("user"); }

   /** The code of that name; an unknown name gives its nearest known parent, at last INTERNAL_UNKNOWN. */
   public static ErrorCode toErrorCode(String code) {
      while (code != null && code.length() > 0) {
         ErrorCode ec = CODES.get(code);
         if (ec != null) return ec;
         int dot = code.lastIndexOf('.');
         code = dot == -1 ? null : code.substring(0, dot);
      }
      return INTERNAL_UNKNOWN;
   }

   private Object readResolve() { return toErrorCode(this.errorCode); }

   @Override
   public String toString() { return this.errorCode; }
}
