// Stand-in for the zenviVex messaging library (not served by any registry): the name of a login session.
package org.zenviVex.util;

/**
 * Accepts "client/joe/session/6", "joe/6" and "joe" (also with a leading "/node/&lt;id&gt;/").
 * The public session id is positive when the client chose it, negative when the server gave it,
 * and 0 when the name is only a login (all sessions of it).
 */
public class SessionName implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final String loginName;
   private final long pubSessionId;

   public SessionName(Global glob, String name) {
      String n = name == null ? "" : name.trim();
      if (n.startsWith("/node/")) {
         int pos = n.indexOf('/', 6);
         n = pos == -1 ? "" : n.substring(pos + 1);
      }
      if (n.startsWith("client/")) n = n.substring(7);
      String[] parts = n.split("/");
      long id = 0L;
      String login = parts[0];
      if (parts.length >= 2) {
         String idStr = parts[parts.length - 1];
         try {
            id = Long.parseLong(idStr);
         }
         catch (NumberFormatException e) {
            id = 0L;
         }
      }
      this.loginName = login;
      this.pubSessionId = id;
   }

   public SessionName(Global glob, String loginName, long pubSessionId) {
      this.loginName = loginName;
      this.pubSessionId = pubSessionId;
   }

   public String getLoginName() { return this.loginName; }
   public long getPublicSessionId() { return this.pubSessionId; }
   /** Names one session, not only a login. */
   public boolean isSession() { return this.pubSessionId != 0L; }
   /** The session id was given by the server. */
   public boolean isPubSessionIdInternal() { return this.pubSessionId < 0L; }
   public boolean isPubSessionIdUser() { return this.pubSessionId > 0L; }

   /** "client/joe/session/6", or "client/joe" for a login only. */
   public String getAbsoluteName() {
      return "client/" + this.loginName + (this.pubSessionId == 0L ? "" : "/session/" + this.pubSessionId);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SessionName && ((SessionName)o).getAbsoluteName().equals(getAbsoluteName());
   }

   @Override
   public int hashCode() { return getAbsoluteName().hashCode(); }

   @Override
   public String toString() { return getAbsoluteName(); }
}
