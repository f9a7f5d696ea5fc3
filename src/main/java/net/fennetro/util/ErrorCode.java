package net.fennetro.util;

/**
 * Error codes of FennetroException and FennetroRtException. Each code is a dotted string whose
 * first part names the category ("internal", "resource", "user", "communication"), e.g.
 * "user.security.authentication.accessDenied"; the string travels in service answers and is
 * turned back with toErrorCode.
 */
public enum ErrorCode {
   INTERNAL("internal", "Internal error"),
   INTERNAL_ILLEGALARGUMENT("internal.illegalArgument", "Internal illegal argument"),
   INTERNAL_ILLEGALSTATE("internal.illegalState", "Internal illegal state"),
   INTERNAL_NOTIMPLEMENTED("internal.notImplemented", "Not implemented"),
   INTERNAL_UNKNOWN("internal.unknown", "Unknown internal error"),

   RESOURCE("resource", "Resource error"),
   RESOURCE_CONFIGURATION("resource.configuration", "Resource configuration error"),
   RESOURCE_DB_UNKNOWN("resource.db.unknown", "Unknown database error"),
   RESOURCE_FILEIO("resource.fileIo", "File access failed"),
   RESOURCE_IO("resource.io", "Input or output failed"),
   RESOURCE_PARSE_ERROR("resource.parseError", "Data could not be parsed"),

   USER("user", "User error"),
   USER_CONFIGURATION("user.configuration", "Wrong configuration"),
   USER_ILLEGAL("user.illegal", "Illegal usage"),
   USER_ILLEGALARGUMENT("user.illegalArgument", "Illegal argument"),
   USER_NO_DATA_FOUND("user.noDataFound", "No data found"),
   USER_SECURITY_AUTHENTICATION_ACCESSDENIED("user.security.authentication.accessDenied", "Access denied"),
   USER_SECURITY_AUTHENTICATION_NFC_DEVICETYPE("user.security.authentication.nfc.deviceType", "NFC login: wrong device type"),
   USER_SECURITY_AUTHENTICATION_NFC_IMEI("user.security.authentication.nfc.imei", "NFC login: device not allowed"),
   USER_SECURITY_AUTHENTICATION_NFC_NOTREGISTERED("user.security.authentication.nfc.notRegistered", "NFC login: tag not registered"),
   USER_UNKOWN_ACCOUNT("user.unknownAccount", "Unknown account"),
   USER_WRONG_API_USAGE("user.wrongApiUsage", "Wrong API usage"),
   USER_WRONG_SCRITPLET_USAGE("user.wrongScriptletUsage", "Wrong script usage"),

   COMMUNICATION("communication", "Communication error"),
   COMMUNICATION_CLOSEDBYCLIENT("communication.closedByClient", "Connection closed by client"),
   COMMUNICATION_IO("communication.io", "Communication input or output failed"),
   COMMUNICATION_NOCONNECTION("communication.noConnection", "No connection"),
   COMMUNICATION_TIMEOUT("communication.timeout", "Communication timeout"),

   WANDLER("wandler", "Error reported by the converter device");

   private final String errorCode;
   private final String description;

   private ErrorCode(String errorCode, String description) {
      this.errorCode = errorCode;
      this.description = description;
   }

   public String getErrorCode() {
      return this.errorCode;
   }

   public String getDescription() {
      return this.description;
   }

   public boolean isInternal() {
      return this.errorCode.startsWith("internal");
   }

   public boolean isResource() {
      return this.errorCode.startsWith("resource");
   }

   public boolean isUser() {
      return this.errorCode.startsWith("user");
   }

   public boolean isCommunication() {
      return this.errorCode.startsWith("communication");
   }

   public boolean isAuthentication() {
      return this.errorCode.startsWith("user.security.authentication");
   }

   public boolean isAuthorization() {
      return this.errorCode.startsWith("user.security.authorization");
   }

   /** The dotted code, as sent in service answers. */
   public String toString() {
      return this.errorCode;
   }

   /**
    * @return the code of the same dotted name (or its nearest known parent), COMMUNICATION for null
    */
   public static ErrorCode fromZenviVexErrorCode(org.zenviVex.util.def.ErrorCode zenviVexErrorCode) {
      return zenviVexErrorCode == null ? COMMUNICATION : toErrorCode(zenviVexErrorCode.getErrorCode());
   }

   /**
    * @param errorCode a dotted code; a code more detailed than any known one gives its nearest
    *                  known parent, e.g. "user.security.authentication.accessDenied.wrongPassword"
    *                  gives USER_SECURITY_AUTHENTICATION_ACCESSDENIED
    * @throws IllegalArgumentException for null or a code of no known category
    */
   public static ErrorCode toErrorCode(String errorCode) {
      String code = errorCode == null ? null : errorCode.trim();
      while (code != null && code.length() > 0) {
         for (ErrorCode ec : values()) {
            if (ec.errorCode.equals(code)) {
               return ec;
            }
         }
         int dot = code.lastIndexOf('.');
         code = dot == -1 ? null : code.substring(0, dot);
      }
      throw new IllegalArgumentException("Unknown error code '" + errorCode + "'");
   }
}
