/*
 * Server-side skeleton for AuthServer. The ORB calls _invoke with an operation name, the argument
 * stream and a reply handler. _invoke maps the name to an index through m_opsHash, reads the
 * arguments, and calls the abstract operation that a subclass or the tie implements. It then
 * writes either the result or a ZenviVexException into the reply. _this activates or looks up the
 * servant through the POA and narrows the result to an AuthServer reference.
 */
package org.zenviVex.protocol.corba.authenticateIdl;

import org.zenviVex.protocol.corba.serverIdl.Server;
import org.zenviVex.protocol.corba.serverIdl.ServerHelper;

public abstract class AuthServerPOA
	extends org.omg.PortableServer.Servant
	implements org.omg.CORBA.portable.InvokeHandler, AuthServerOperations
{
	/**
	 * Static table shared by all servants. Its keys must equal the names the stub passes to
	 * _request, and its values must equal the case labels in _invoke.
	 */
	static private final java.util.Hashtable m_opsHash = new java.util.Hashtable();
	static
	{
		m_opsHash.put ("ping", new java.lang.Integer(0));
		m_opsHash.put ("connect", new java.lang.Integer(1));
		m_opsHash.put ("disconnect", new java.lang.Integer(2));
		m_opsHash.put ("logout", new java.lang.Integer(3));
		m_opsHash.put ("login", new java.lang.Integer(4));
	}

	private String[] ids = {
		"IDL:org.zenviVex.protocol.corba/authenticateIdl/AuthServer:1.0"
	};

	public AuthServer _this()
	{
		return AuthServerHelper.narrow (_this_object());
	}

	public AuthServer _this (org.omg.CORBA.ORB orb)
	{
		return AuthServerHelper.narrow (_this_object (orb));
	}

	public org.omg.CORBA.portable.OutputStream _invoke (
		String method,
		org.omg.CORBA.portable.InputStream _input,
		org.omg.CORBA.portable.ResponseHandler hand)
		throws org.omg.CORBA.SystemException
	{
		org.omg.CORBA.portable.OutputStream _out;
		java.lang.Integer opsIndex = (java.lang.Integer)m_opsHash.get(method);
		// An unknown operation name goes back to the caller as a BAD_OPERATION system exception.
		if ( null == opsIndex )
			throw new org.omg.CORBA.BAD_OPERATION (method + " not found");

		switch (opsIndex.intValue())
		{
			case 0: // ping
			{
				// Ping has no catch block because it declares no user exception, so anything it
				// throws leaves _invoke and goes to the ORB.
				String qos = _input.read_string();
				_out = hand.createReply();
				_out.write_string (ping (qos));
				break;
			}

			case 1: // connect
			{
				// Arguments are read in the same order the stub writes them. Only
				// ZenviVexException becomes a user exception reply; other exceptions leave
				// _invoke and go to the ORB.
				try
				{
					String qos = _input.read_string();
					// The normal reply is created before the call. If the call throws
					// ZenviVexException, _out is replaced by an exception reply and the partly
					// built normal reply is not returned.
					_out = hand.createReply();
					_out.write_string (connect (qos));
				}
				catch (org.zenviVex.protocol.corba.serverIdl.ZenviVexException ex)
				{
					_out = hand.createExceptionReply();
					org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.write (_out, ex);
				}
				break;
			}

			case 2: // disconnect
			{
				try
				{
					String sessionId = _input.read_string();
					String qos = _input.read_string();
					_out = hand.createReply();
					// Disconnect returns nothing, so a successful reply carries no body.
					disconnect (sessionId, qos);
				}
				catch (org.zenviVex.protocol.corba.serverIdl.ZenviVexException ex)
				{
					_out = hand.createExceptionReply();
					org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.write (_out, ex);
				}
				break;
			}

			case 3: // logout
			{
				try
				{
					// The Server argument arrives as an object reference and is rebuilt through
					// ServerHelper, matching how the stub writes it.
					Server server = ServerHelper.read(_input);
					_out = hand.createReply();
					logout(server);
				}
				catch (org.zenviVex.protocol.corba.serverIdl.ZenviVexException ex)
				{
					_out = hand.createExceptionReply();
					org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.write (_out, ex);
				}
				break;
			}

			case 4: // login
			{
				try
				{
					String loginName = _input.read_string();
					String password = _input.read_string();
					String qos = _input.read_string();
					_out = hand.createReply();
					// The Server returned by login is sent back as an object reference, which the
					// stub reads with ServerHelper.
					ServerHelper.write(_out, login(loginName, password, qos));
				}
				catch (org.zenviVex.protocol.corba.serverIdl.ZenviVexException ex)
				{
					_out = hand.createExceptionReply();
					org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.write (_out, ex);
				}
				break;
			}

			default:
				return null;
		}

		return _out;
	}

	public String[] _all_interfaces (
		org.omg.PortableServer.POA poa,
		byte[] objectId)
	{
		// Returns the same single repository id regardless of the POA or object id passed in.
		return ids;
	}
}
