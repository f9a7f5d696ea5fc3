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

   public static final ErrorCode INTERNAL = new ErrorCode("internal");
   public static final ErrorCode INTERNAL_UNKNOWN = new ErrorCode("internal.unknown");
   public static final ErrorCode RESOURCE_FILEIO = new ErrorCode("resource.fileIO");
   public static final ErrorCode RESOURCE_OVERFLOW_QUEUE_ENTRIES = new ErrorCode("resource.overflow.queue.entries");
   public static final ErrorCode RESOURCE_DB_UNKNOWN = new ErrorCode("resource.db.unknown");
   public static final ErrorCode COMMUNICATION_NOCONNECTION = new ErrorCode("communication.noConnection");
   public static final ErrorCode COMMUNICATION_TIMEOUT = new ErrorCode("communication.timeout");
   public static final ErrorCode USER_ILLEGALARGUMENT = new ErrorCode("user.illegalArgument");
   public static final ErrorCode USER_CLIENTCODE = new ErrorCode("user.clientCode");
   public static final ErrorCode USER_PTP_UNKNOWNDESTINATION = new ErrorCode("user.ptp.unknownDestination");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED = new ErrorCode("user.security.authentication.accessDenied");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME = new ErrorCode("user.security.authentication.accessDenied.unknownLoginName");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ACCESSDENIED_WRONGPASSWORD = new ErrorCode("user.security.authentication.accessDenied.wrongPassword");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_INACTIVE = new ErrorCode("user.security.authentication.inactive");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_EXPIRED = new ErrorCode("user.security.authentication.expired");
   public static final ErrorCode USER_SECURITY_AUTHENTICATION_ILLEGALDEVICEID = new ErrorCode("user.security.authentication.illegalDeviceId");

   private final String errorCode;

   private ErrorCode(String errorCode) {
      this.errorCode = errorCode;
      CODES.put(errorCode, this);
   }

   /** The dotted code, e.g. "user.security.authentication.accessDenied". */
   public String getErrorCode() { return this.errorCode; }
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
