/*
 * Turns any BlasterCallbackOperations object into a servant without subclassing it: each operation
 * forwards to _delegate, which can be replaced at run time through
 * _delegate(BlasterCallbackOperations). A POA passed to the constructor becomes the one
 * _default_POA returns when the servant is activated; without one the inherited default is used.
 */
package org.zenviVex.protocol.corba.clientIdl;

public class BlasterCallbackPOATie extends BlasterCallbackPOA
{
  private BlasterCallbackOperations _delegate;

  private org.omg.PortableServer.POA _poa;
  /**
   * With this constructor _poa stays null, so _default_POA falls back to the superclass.
   */
  public BlasterCallbackPOATie (BlasterCallbackOperations delegate)
  {
    this._delegate = delegate;
  }
  public BlasterCallbackPOATie (BlasterCallbackOperations delegate, org.omg.PortableServer.POA poa)
  {
    this._delegate = delegate;
    this._poa = poa;
  }
  public BlasterCallback _this()
  {
    return BlasterCallbackHelper.narrow(_this_object());
  }
  public BlasterCallback _this(org.omg.CORBA.ORB orb)
  {
    return BlasterCallbackHelper.narrow(_this_object(orb));
  }
  public BlasterCallbackOperations _delegate()
  {
    return this._delegate;
  }
  public void _delegate(BlasterCallbackOperations delegate)
  {
    this._delegate = delegate;
  }
  public org.omg.PortableServer.POA _default_POA()
  {
    if (_poa != null)
      return _poa;
    else
    return super._default_POA();
  }
  /**
   * The delegate's results and exceptions, including ZenviVexException from update, pass back to
   * _invoke unchanged.
   */
  public String ping (String qos)
  {
    return _delegate.ping(qos);
  } // ping

  public void updateOneway (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr)
  {
    _delegate.updateOneway(updateKey, arr);
  } // updateOneway

  public String[] update (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr) throws org.zenviVex.protocol.corba.serverIdl.ZenviVexException
  {
    return _delegate.update(updateKey, arr);
  } // update

} // class BlasterCallbackPOATie
