// Stand-in for the zenviVex messaging library (not served by any registry): the server's RMI interface, implemented by the present ZenviVexImpl_Stub.
package org.zenviVex.protocol.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.ZenviVexException;

/** The first argument of each call is the session id given at login. */
public interface I_ZenviVex extends Remote {
   String subscribe(String sessionId, String xmlKey, String qos) throws RemoteException, ZenviVexException;
   String[] unSubscribe(String sessionId, String xmlKey, String qos) throws RemoteException, ZenviVexException;
   String publish(String sessionId, MsgUnitRaw msgUnit) throws RemoteException, ZenviVexException;
   String[] publishArr(String sessionId, MsgUnitRaw[] msgUnitArr) throws RemoteException, ZenviVexException;
   void publishOneway(String sessionId, MsgUnitRaw[] msgUnitArr) throws RemoteException;
   String[] erase(String sessionId, String xmlKey, String qos) throws RemoteException, ZenviVexException;
   MsgUnitRaw[] get(String sessionId, String xmlKey, String qos) throws RemoteException, ZenviVexException;
   String ping(String qos) throws RemoteException;
}
