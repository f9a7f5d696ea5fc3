package org.zenviVex.protocol.corba.serverIdl;

/**
 * Operations of the Server interface, implemented either by extending ServerPOA or behind a
 * ServerPOATie. publishOneway returns nothing and declares no exception.
 */
public interface ServerOperations
{

  /** delivers matching messages from the zenviVex */
  MessageUnit[] get (String xmlKey, String qos) throws ZenviVexException;

  /** oneway publish of an array of messages to zenviVex */
  void publishOneway (MessageUnit[] arr);

  /** ping the zenviVex */
  String ping (String qos);

  /** publish of an message to zenviVex */
  String publish (MessageUnit arr) throws ZenviVexException;

  /** publish of an array of messages to zenviVex */
  String[] publishArr (MessageUnit[] arr) throws ZenviVexException;

  /** unsubscribe from all xmlKeys which match the key */
  String[] unSubscribe (String xmlKey, String qos) throws ZenviVexException;

  /** delete all xmlKeys which match the key */
  String[] erase (String xmlKey, String qos) throws ZenviVexException;

  /**
     *subscribe to a xmlKey
     */
  String subscribe (String xmlKey, String qos) throws ZenviVexException;
} // interface ServerOperations
