// Stand-in for the zenviVex messaging library (not served by any registry): the client connection to the message server.
package org.zenviVex.client;

import org.zenviVex.client.key.EraseKey;
import org.zenviVex.client.key.GetKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UnSubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.client.qos.DisconnectQos;
import org.zenviVex.client.qos.EraseQos;
import org.zenviVex.client.qos.EraseReturnQos;
import org.zenviVex.client.qos.GetQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UnSubscribeQos;
import org.zenviVex.client.qos.UnSubscribeReturnQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.dispatch.I_PostSendListener;
import org.zenviVex.util.error.I_MsgErrorHandler;
import org.zenviVex.util.queue.I_Queue;

public interface I_ZenviVexAccess {
   /**
    * Logs in. If the server can't be reached and reconnects are allowed, returns in POLLING state
    * and logs in later by itself.
    * @param callback gets the messages of subscriptions made without their own callback, may be null
    */
   ConnectReturnQos connect(ConnectQos qos, I_Callback callback) throws ZenviVexException;
   /** Ends the session on the server and closes the connection. */
   boolean disconnect(DisconnectQos qos);
   /** Closes the connection but keeps the session, its subscriptions and queue on the server. */
   void leaveServer(java.util.Map<String, String> map);

   PublishReturnQos publish(MsgUnit msgUnit) throws ZenviVexException;
   void publishOneway(MsgUnit[] msgUnitArr) throws ZenviVexException;
   SubscribeReturnQos subscribe(SubscribeKey key, SubscribeQos qos) throws ZenviVexException;
   /** The updates of this subscription go to cb instead of the connect callback. */
   SubscribeReturnQos subscribe(SubscribeKey key, SubscribeQos qos, I_Callback cb) throws ZenviVexException;
   UnSubscribeReturnQos[] unSubscribe(UnSubscribeKey key, UnSubscribeQos qos) throws ZenviVexException;
   MsgUnit[] get(GetKey key, GetQos qos) throws ZenviVexException;
   EraseReturnQos[] erase(EraseKey key, EraseQos qos) throws ZenviVexException;
   /**
    * Publishes msgUnit with a reply topic in the client property "__jms:JMSReplyTo" and waits for
    * up to maxEntries replies published to that topic.
    * @return the replies that came within timeout milliseconds, maybe none
    */
   MsgUnit[] request(MsgUnit msgUnit, long timeout, int maxEntries) throws ZenviVexException;

   Global getGlobal();
   String getId();
   SessionName getSessionName();
   ConnectQos getConnectQos();
   ConnectReturnQos getConnectReturnQos();
   /** Messages waiting to be sent. */
   I_Queue getQueue();
   boolean isConnected();
   boolean isAlive();
   boolean isPolling();
   boolean isDead();
   Object getUserObject();
   void registerConnectionListener(I_ConnectionStateListener listener);
   /** null unregisters. */
   void registerPostSendListener(I_PostSendListener listener);
   void setClientErrorHandler(I_MsgErrorHandler handler);
   String toXml();
}
