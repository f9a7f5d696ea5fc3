// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a login.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.qos.ConnectQosData;
import org.zenviVex.util.qos.address.Address;

/**
 * Login name (session) and password come from the settings "session.name" and "passwd" unless
 * given; "session.timeout" is how long the server keeps the session when the connection is lost.
 */
public class ConnectQos {
   private final ConnectQosData data = new ConnectQosData();
   private final Address address;
   private boolean trySyncMode = true;

   public ConnectQos(Global glob) {
      this(glob, null, null);
   }

   public ConnectQos(Global glob, String loginName, String passwd) {
      this.address = new Address(glob);
      String name = loginName != null ? loginName : glob.getProperty().get("session.name", "guest");
      this.data.setSessionName(new SessionName(glob, name));
      this.data.setPasswd(passwd != null ? passwd : glob.getProperty().get("passwd", ""));
      this.data.setSessionTimeout(glob.getProperty().get("session.timeout", 86400000L));
   }

   public SessionName getSessionName() { return this.data.getSessionName(); }
   public void setPtpAllowed(boolean ptpAllowed) { this.data.setPtpAllowed(ptpAllowed); }
   /**
    * true (unless set): publish directly while connected and nothing is queued; false: every publish goes through
    * the queue and is sent by the dispatch thread, which tells the post-send listener.
    */
   public void setTrySyncMode(boolean trySyncMode) { this.trySyncMode = trySyncMode; }
   public boolean isTrySyncMode() { return this.trySyncMode; }
   /** Where to connect; client side only. */
   public Address getAddress() { return this.address; }
   public ConnectQosData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
