package net.fennetro.xbauth;

public final class SudoAdminLoginNameParser {

   /** Fennetro HTTPBasic auth.username:password separator (it is sudo loginName:loginNameAdmin) */
   public static final String HTTPAUTH_SEP = ":";

   private final String loginName;
   private final String loginNameAdmin;
   private final String password;

   public SudoAdminLoginNameParser(final String loginNameComplete) {
      if (loginNameComplete == null || loginNameComplete.length() == 0) {
         this.loginName = null;
         this.loginNameAdmin = null;
         this.password = null;
         return;
      }
      // With no separator the whole trimmed input is the login name, and there is no admin or
      // password.
      if (loginNameComplete.indexOf(HTTPAUTH_SEP) == -1) {
         this.loginName = loginNameComplete.trim();
         this.loginNameAdmin = null;
         this.password = null;
         return;
      }
      if (!HTTPAUTH_SEP.equals(":")) {
         // for this I should do FIRST and LAST index of ":" and get 2 strings
         throw new IllegalArgumentException("SudoAdminLoginNameParser: sudo separator differs from HTTP auth separator, such parser not yet implemented");
      }

      // String.split takes a regex, but ":" has no special meaning there. With a limit of three,
      // further separators stay in the password and trailing empty parts are kept, so "bob:" gives
      // an empty admin and "bob:admin:secret" gives loginName "bob", admin "admin", password "secret".
      final String[] items = loginNameComplete.split(HTTPAUTH_SEP, 3);
      if (items.length == 3) {
         this.loginName = items[0].trim();
         this.loginNameAdmin = items[1].trim();
         this.password = items[2].trim();
      } else if (items.length == 2) {
         this.loginName = items[0].trim();
         this.loginNameAdmin = items[1].trim();
         this.password = null;
      } else if (items.length == 1) {
         this.loginName = items[0].trim();
         this.loginNameAdmin = null;
         this.password = null;
      } else { // should never happen
         this.loginName = null;
         this.loginNameAdmin = null;
         this.password = null;
      }
   }

   /**
    * @return true if LoginName is not null and not empty
    */
   public boolean hasLoginName() {
      return loginName != null && loginName.length() > 0;
   }

   /**
    * @return loginName as string, maybe "" but not null
    */
   public String getLoginName() {
      return loginName == null ? "" : loginName;
   }

   /**
    * @return true if LoginNameAdmin is not null and not empty
    */
   public boolean hasLoginNameAdmin() {
      return loginNameAdmin != null && loginNameAdmin.length() > 0;
   }

   /**
    * @return loginNameAdmin as string, maybe "" but not null
    */
   public String getLoginNameAdmin() {
      return loginNameAdmin == null ? "" : loginNameAdmin;
   }

   public boolean hasPassword() {
      return password != null && password.length() > 0;
   }

   public String getPassword() {
      return password == null ? "" : password;
   }

   /**
    * @return true if passed string is in SUDO format
    */
   public static boolean isSudo(final String loginNameComplete) {
      if (loginNameComplete == null || loginNameComplete.length() == 0) return false;
      if (loginNameComplete.indexOf(HTTPAUTH_SEP) == -1) return false;
      return true;
   }

   /**
    * convenience method
    * @param loginNameComplete null string will NOT produce exception, "" is returned
    * @return "" or loginName
    */
   public static String toLoginNamePlain(final String loginNameComplete) {
      if (loginNameComplete == null || loginNameComplete.length() == 0) return "";
      // Input without a separator is returned as-is, untrimmed, unlike the trimmed value the
      // constructor would store.
      if (loginNameComplete.indexOf(HTTPAUTH_SEP) == -1) return loginNameComplete;
      final SudoAdminLoginNameParser parser = new SudoAdminLoginNameParser(loginNameComplete);
      return parser.getLoginName();
   }

   /**
    * convenience method
    * @param loginNameComplete null string will NOT produce exception, "" is returned
    * @return "" or "loginNameAdmin"
    */
   public static String toLoginNameAdmin(final String loginNameComplete) {
      if (loginNameComplete == null || loginNameComplete.length() == 0) return "";
      // Input without a separator has no admin part.
      if (loginNameComplete.indexOf(HTTPAUTH_SEP) == -1) return "";
      final SudoAdminLoginNameParser parser = new SudoAdminLoginNameParser(loginNameComplete);
      return parser.getLoginNameAdmin();
   }

   /**
    * @return LoginName + [SEP + loginNameAdmin]
    */
   public String getLoginNameComplete() {
      // The password is never included, so toString() gives the same login text with or without
      // one.
      return hasLoginNameAdmin()
          ? getLoginName() +  HTTPAUTH_SEP + getLoginNameAdmin()
          : getLoginName();
   }

   public String toString() {
      return this.getLoginNameComplete();
   }
}
