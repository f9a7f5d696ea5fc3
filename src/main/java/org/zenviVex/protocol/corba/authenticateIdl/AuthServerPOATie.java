/*
 * Delegation-based servant: it lets an object that implements AuthServerOperations, without
 * extending AuthServerPOA, be activated. Each operation forwards unchanged to _delegate, while the
 * inherited _invoke handles marshalling.
 */
package org.zenviVex.protocol.corba.authenticateIdl;

import org.zenviVex.protocol.corba.serverIdl.Server;
import org.zenviVex.protocol.corba.serverIdl.ZenviVexException;

public class AuthServerPOATie extends AuthServerPOA
{
	private AuthServerOperations _delegate;
	private org.omg.PortableServer.POA _poa;
	/**
	 * With this constructor _poa stays null, so _default_POA falls back to the inherited default.
	 */
	public AuthServerPOATie (AuthServerOperations delegate)
	{
		this._delegate = delegate;
	}

	public AuthServerPOATie (AuthServerOperations delegate,
		org.omg.PortableServer.POA poa)
	{
		this._delegate = delegate;
		this._poa = poa;
	}

	public AuthServer _this()
	{
		return AuthServerHelper.narrow (_this_object());
	}

	public AuthServer _this (org.omg.CORBA.ORB orb)
	{
		return AuthServerHelper.narrow (_this_object (orb));
	}

	public AuthServerOperations _delegate() {
		return _delegate;
	}
	/**
	 * Swapping the delegate changes the target of every later call on this servant.
	 */
	public void _delegate (AuthServerOperations delegate)
	{
		this._delegate = delegate;
	}
	public org.omg.PortableServer.POA _default_POA ()
	{
		if (_poa != null)
			return _poa;	
		return super._default_POA ();
	}

	public String ping (String qos)
	{
		return _delegate.ping (qos);
	} 

	public String connect (String qos)
		throws ZenviVexException
	{
		return _delegate.connect (qos);
	}

	public void disconnect (String sessionId, String qos)
		throws ZenviVexException
	{
		_delegate.disconnect (sessionId, qos);
	}

	public void logout (Server server)
		throws ZenviVexException
	{
		_delegate.logout (server);
	}

	public Server login (String loginName, String password, String qos)
		throws ZenviVexException
	{
		return _delegate.login (loginName, password, qos);
	}
} // AuthServerPOATie
