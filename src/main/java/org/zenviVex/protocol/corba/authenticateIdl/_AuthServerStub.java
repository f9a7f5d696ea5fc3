/*
 * Client-side proxy for AuthServer. Each remote call marshals its arguments in the order
 * AuthServerPOA._invoke reads them, sends a request named after the operation, and unmarshals the
 * result. When the reference is colocated, the call skips marshalling and goes straight to the
 * servant between _servant_preinvoke and _servant_postinvoke. All five methods share the same
 * loop: a RemarshalException restarts the whole request, and _is_local is re-checked on each pass.
 */
package org.zenviVex.protocol.corba.authenticateIdl;

import org.omg.CORBA.UNKNOWN;
import org.zenviVex.protocol.corba.serverIdl.Server;
import org.zenviVex.protocol.corba.serverIdl.ServerHelper;
import org.zenviVex.protocol.corba.serverIdl.ZenviVexException;

public class _AuthServerStub
	extends org.omg.CORBA.portable.ObjectImpl
	implements AuthServer
{
	/**
	 * Passed to _servant_preinvoke so that a local servant is obtained as an AuthServerOperations.
	 */
	public static final Class _opsClass = AuthServerOperations.class;
	/**
	 * The single repository id, which must equal AuthServerHelper.id() for narrowing and is_a
	 * checks to agree.
	 */
	private String[] ids = {
		"IDL:org.zenviVex.protocol.corba/authenticateIdl/AuthServer:1.0"
	};

	public String[] _ids () { return ids; }

	/* IDL methods */
	public String ping (String qos)
	{
		while (true) // retry loop
		{
			if (!_is_local())
			{
				org.omg.CORBA.portable.OutputStream _output = null;
				org.omg.CORBA.portable.InputStream _input = null;
				try
				{
					_output = _request ("ping", true); /* true = responseExpected */
					_output.write_string(qos);
					// Sends the request and waits for the reply. A user exception reply surfaces
					// as ApplicationException, and a request that must be sent again surfaces as
					// RemarshalException.
					_input = _invoke(_output);
					String _result;
					_result = _input.read_string ();
					return _result;
				}
				catch (org.omg.CORBA.portable.RemarshalException _e)
				{
					// Starts over from _request with a fresh output stream. The finally block
					// still runs first, with _input null.
					continue;
				}
				catch (org.omg.CORBA.portable.ApplicationException _ax)
				{
					String _id = _ax.getId ();
					// Ping declares no user exception, so any application exception id is wrapped
					// in a RuntimeException carrying that id.
					throw new RuntimeException("Unexpected exception " + _id);
				}
				finally
				{
					// Runs on every exit, including return, throw and continue. _input is null
					// when no reply was received.
					_releaseReply (_input);
				}
			}
			else
			{
				org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke ("ping", _opsClass); // local
				// When _servant_preinvoke yields no servant, the stub throws UNKNOWN rather than
				// falling back to a remote call.
				if (_so == null)
					throw new UNKNOWN ("local invocations not supported!");
				AuthServerOperations _self = (AuthServerOperations) _so.servant;
				try
				{
					return _self.ping (qos);
				}
				finally
				{
					// Postinvoke sits in finally so the servant is released even when the
					// operation throws.
					_servant_postinvoke (_so);
				}
			}
		}
	}

	public String connect (String qos)
		throws ZenviVexException
	{
		while (true) // retry loop
		{
			if (!_is_local())
			{
				org.omg.CORBA.portable.OutputStream _output = null;
				org.omg.CORBA.portable.InputStream _input = null;
				try
				{
					_output = _request ("connect", true); // true = responseExpected
					_output.write_string(qos);
					_input = _invoke(_output);
					String _result = _input.read_string();
					return _result;
				}
				catch (org.omg.CORBA.portable.RemarshalException _r)
				{
					continue;
				}
				catch (org.omg.CORBA.portable.ApplicationException _ax)
				{
					String _id = _ax.getId ();
					// Only this repository id is decoded into a typed ZenviVexException. It must
					// match the id the server writes through ZenviVexExceptionHelper, and any
					// other id becomes a RuntimeException.
					if (_id.equals ("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0"))
						throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read (_ax.getInputStream ());
					else
					{
						throw new RuntimeException("Unexpected exception " + _id);
					}
				}
				finally
				{
					_releaseReply(_input);
				}
			}
			else
			{
				org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke ("connect", _opsClass); // local
				if (_so == null)
					throw new UNKNOWN ("local invocations not supported!");
				AuthServerOperations _self = (AuthServerOperations) _so.servant;
				try
				{
					return _self.connect (qos);
				}
				finally
				{
					_servant_postinvoke (_so);
				}
			}
		}
	}

	public void disconnect (String sessionId, String qos)
		throws ZenviVexException
	{
		while (true) // retry loop
		{
			if (!_is_local())
			{
				org.omg.CORBA.portable.OutputStream _output = null;
				org.omg.CORBA.portable.InputStream _input = null;
				try
				{
					_output = _request ("disconnect", true); // true means responseExpected
					_output.write_string(sessionId);
					_output.write_string(qos);
					_input = _invoke(_output);
					// A void operation returns as soon as the reply arrives, without reading a
					// body. The reply is still released in finally.
					return;
				}
				catch (org.omg.CORBA.portable.RemarshalException _e)
				{
					continue;
				}
				catch (org.omg.CORBA.portable.ApplicationException _ax)
				{
					String _id = _ax.getId ();
					if (_id.equals ("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0"))
						throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read (_ax.getInputStream ());
					else
					{
						throw new RuntimeException("Unexpected exception " + _id);
					}
				}
				finally
				{
					_releaseReply(_input);
				}
			}
			else
			{
				org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke ("disconnect", _opsClass); // local
				if (_so == null)
					throw new UNKNOWN ("local invocations not supported!");
				AuthServerOperations _self = (AuthServerOperations) _so.servant;
				try
				{
					_self.disconnect (sessionId, qos);
				}
				finally
				{
					_servant_postinvoke (_so);
				}
				// Without this return the loop would call the servant again.
				return;
			}
		}
	}

	public void logout (Server server)
		throws ZenviVexException
	{
		while (true) // retry loop
		{
			if (!_is_local())
			{
				org.omg.CORBA.portable.OutputStream _output = null;
				org.omg.CORBA.portable.InputStream _input = null;
				try
				{
					_output = _request ("logout", true); // true means responseExpected
					// Server is sent as an object reference through ServerHelper, which is also
					// how the skeleton reads it.
					ServerHelper.write(_output, server);
					_input = _invoke(_output);
					return;
				}
				catch (org.omg.CORBA.portable.RemarshalException _e)
				{
					continue;
				}
				catch (org.omg.CORBA.portable.ApplicationException _ax)
				{
					String _id = _ax.getId ();
					if (_id.equals ("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0"))
						throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read (_ax.getInputStream ());
					else
					{
						throw new RuntimeException("Unexpected exception " + _id);
					}
				}
				finally
				{
					_releaseReply(_input);
				}
			}
			else
			{
				org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke ("logout", _opsClass); // local
				if (_so == null)
					throw new UNKNOWN ("local invocations not supported!");
				AuthServerOperations _self = (AuthServerOperations) _so.servant;
				try
				{
					_self.logout (server);
				}
				finally
				{
					_servant_postinvoke (_so);
				}
				return;
			}
		}
	}

	public Server login (String loginName, String password, String qos)
		throws ZenviVexException
	{
		while (true) // retry loop
		{
			if (!_is_local())
			{
				org.omg.CORBA.portable.OutputStream _output = null;
				org.omg.CORBA.portable.InputStream _input = null;
				try
				{
					_output = _request ("login", true); // true means responseExpected
					// The order loginName, password, qos must match the read order in
					// AuthServerPOA._invoke, or the server gets the arguments swapped.
					_output.write_string(loginName);
					_output.write_string(password);
					_output.write_string(qos);
					_input = _invoke(_output);
					Server _result;
					// Rebuilds the returned reference through ServerHelper, matching how the
					// skeleton writes the login result.
					_result = ServerHelper.read(_input);
					return _result;
				}
				catch (org.omg.CORBA.portable.RemarshalException _rx)
				{
					continue;
				}
				catch (org.omg.CORBA.portable.ApplicationException _ax)
				{
					String _id = _ax.getId ();
					if (_id.equals ("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0"))
						throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read (_ax.getInputStream ());
					else
					{
						throw new RuntimeException("Unexpected exception " + _id);
					}
				}
				finally
				{
					_releaseReply(_input);
				}
			}
			else
			{
				org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("login", _opsClass); // local
				if (_so == null)
					throw new UNKNOWN("local invocations not supported!");
				AuthServerOperations _self = (AuthServerOperations) _so.servant;
				try
				{
					// A ZenviVexException thrown by the local servant reaches the caller directly,
					// without marshalling.
					return _self.login(loginName, password, qos);
				}
				finally
				{
					_servant_postinvoke (_so);
				}
			}
		}

	}
}
