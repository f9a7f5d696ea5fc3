/*
 * Declares the three calls a servant implements and the stub forwards; only update returns results
 * and may throw ZenviVexException.
 */
package org.zenviVex.protocol.corba.clientIdl;

public interface BlasterCallbackOperations
{
  /**
   * ping method.
   */
  String ping (String qos);
  void updateOneway (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr);
  String[] update (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr) throws org.zenviVex.protocol.corba.serverIdl.ZenviVexException;
} // interface BlasterCallbackOperations
