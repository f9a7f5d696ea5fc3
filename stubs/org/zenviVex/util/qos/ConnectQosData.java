// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a login and of its answer.
package org.zenviVex.util.qos;

import org.zenviVex.util.SessionName;
import org.zenviVex.util.ZenviVexException;

/**
 * Login: session name, password, whether point-to-point messages are accepted, how long the
 * server keeps the session after the connection is lost (0 forever). Answer: the session name the
 * server gave, the id of the server run, whether an existing session was taken over.
 */
public class ConnectQosData extends QosData {
   private static final long serialVersionUID = 1L;

   public static ConnectQosData fromXml(String xml) throws ZenviVexException {
      ConnectQosData qos = new ConnectQosData();
      qos.parse(xml);
      return qos;
   }

   public SessionName getSessionName() {
      String name = getSetting("session", "name");
      return name == null ? null : new SessionName(null, name);
   }
   public void setSessionName(SessionName sessionName) { setSetting("session", "name", sessionName == null ? null : sessionName.getAbsoluteName()); }
   /** Milliseconds the server keeps the session after losing the connection, 0 forever. */
   public long getSessionTimeout() { return getLong("session", "timeout", 86400000L); }
   public void setSessionTimeout(long timeout) { setSetting("session", "timeout", timeout); }
   public String getPasswd() { return getSetting("securityService", "passwd"); }
   public void setPasswd(String passwd) { setSetting("securityService", "passwd", passwd); }
   public boolean isPtpAllowed() { return getBool("ptp", true); }
   public void setPtpAllowed(boolean ptp) { setSetting("ptp", "", ptp); }
   public String getInstanceId() { return getSetting("instanceId", ""); }
   public void setInstanceId(String id) { setSetting("instanceId", "", id); }
   public boolean isReconnected() { return getBool("reconnected", false); }
   public void setReconnected(boolean reconnected) { setSetting("reconnected", "", reconnected); }
}
