// Stand-in for the zenviVex messaging library (not served by any registry): a login session on the server side, to which plugins attach their objects.
package org.zenviVex.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zenviVex.util.SessionName;

public class SessionInfo {
   private final SessionName sessionName;
   private final Map<String, Object> userObjects = new ConcurrentHashMap<String, Object>();

   public SessionInfo(SessionName sessionName) {
      this.sessionName = sessionName;
   }

   public SessionName getSessionName() { return this.sessionName; }
   public void setUserObject(String key, Object value) { if (key != null && value != null) this.userObjects.put(key, value); }
   public Object getUserObject(String key) { return key == null ? null : this.userObjects.get(key); }
   public void removeUserObject(String key) { if (key != null) this.userObjects.remove(key); }
}
