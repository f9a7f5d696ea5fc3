/*
 * Servant that forwards each Server operation to a held ServerOperations delegate, so an
 * implementation need not extend ServerPOA. ServerPOA's _invoke unmarshals a request and calls
 * these methods, which pass the arguments and results through unchanged.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.PortableServer.POA;

public class ServerPOATie extends ServerPOA
{
  /**
   * Target of every forwarded call and replaceable through _delegate(ServerOperations); a null
   * value makes each operation throw NullPointerException.
   */
  private ServerOperations _delegate;

  /**
   * Set only by the two-argument constructor; when it is null, _default_POA falls back to the
   * Servant's own default.
   */
  private POA _poa;
  public ServerPOATie(ServerOperations delegate)
  {
    this._delegate = delegate;
  }
  public ServerPOATie(ServerOperations delegate, POA poa)
  {
    this._delegate = delegate;
    this._poa = poa;
  }
  public Server _this()
  {
    return ServerHelper.narrow(super._this_object());
  }
  public Server _this(org.omg.CORBA.ORB orb)
  {
    return ServerHelper.narrow(super._this_object(orb));
  }
  public ServerOperations _delegate()
  {
    return this._delegate;
  }
  /**
   * Calls made after this swap go to the new delegate, while the servant itself stays the same.
   */
  public void _delegate(ServerOperations delegate)
  {
    this._delegate = delegate;
  }
  public POA _default_POA()
  {
    if (_poa != null)
      return _poa;
    else
      return super._default_POA();
  }
  public MessageUnit[] get (String xmlKey, String qos) throws ZenviVexException
  {
    return _delegate.get(xmlKey, qos);
  } // get

  public void publishOneway (MessageUnit[] arr)
  {
    _delegate.publishOneway(arr);
  } // publishOneway

  public String ping (String qos)
  {
    return _delegate.ping(qos);
  } // ping

  public String publish (MessageUnit arr) throws ZenviVexException
  {
    return _delegate.publish(arr);
  } // publish

  public String[] publishArr (MessageUnit[] arr) throws ZenviVexException
  {
    return _delegate.publishArr(arr);
  } // publishArr

  public String[] unSubscribe (String xmlKey, String qos) throws ZenviVexException
  {
    return _delegate.unSubscribe(xmlKey, qos);
  } // unSubscribe

  public String[] erase (String xmlKey, String qos) throws ZenviVexException
  {
    return _delegate.erase(xmlKey, qos);
  } // erase

  public String subscribe (String xmlKey, String qos) throws ZenviVexException
  {
    return _delegate.subscribe(xmlKey, qos);
  } // subscribe

} // class ServerPOATie
