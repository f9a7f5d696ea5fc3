// Stand-in for the zenviVex messaging library (not served by any registry): the client's RMI callback interface, implemented by the present RmiCallbackServer_Stub.
package org.zenviVex.protocol.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.ZenviVexException;

public interface I_ZenviVexCallback extends Remote {
   String[] update(String cbSessionId, MsgUnitRaw[] msgUnitArr) throws RemoteException, ZenviVexException;
   void updateOneway(String cbSessionId, MsgUnitRaw[] msgUnitArr) throws RemoteException;
   String ping(String qos) throws RemoteException;
}
