/*
 * Converts AuthServer references to and from CORBA Any values and ORB streams, and turns generic
 * object references into typed AuthServer references. Extraction and reading both go through
 * narrow. Narrow either casts the reference directly or, if the reference passes the repository-id
 * check, wraps its delegate in a new _AuthServerStub. The string from id() is the single key for
 * both the type code and the remote _is_a check.
 */
package org.zenviVex.protocol.corba.authenticateIdl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class AuthServerHelper
{
	public static void insert (Any a, AuthServer that)
	{
		a.insert_Object (that);
	}

	public static AuthServer extract (Any a)
	{
		return narrow (a.extract_Object ());
	}


	public static org.omg.CORBA.TypeCode type ()
	{
		// ORB.init() with no arguments returns the singleton ORB, which is enough to build a type
		// code without a configured ORB.
		return ORB.init().create_interface_tc (id (), "AuthServer");
	}

	public static String id ()
	{
		return "IDL:org.zenviVex.protocol.corba/authenticateIdl/AuthServer:1.0";
	}


	public static AuthServer read (InputStream _in)
	{
		return narrow (_in.read_Object ());
	}

	public static void write (OutputStream _out, AuthServer _s)
	{
		_out.write_Object ((org.omg.CORBA.Object)_s);
	}

	public static AuthServer narrow (java.lang.Object obj)
	{
		// A null argument is not an instance of either type, so it ends in BAD_PARAM here. The
		// org.omg.CORBA.Object overload returns null for null instead.
		if (obj instanceof AuthServer)
			return (AuthServer)obj;
		if (!(obj instanceof org.omg.CORBA.Object))
			throw new BAD_PARAM ("Failed to narrow in helper");
		return narrow ((org.omg.CORBA.Object)obj);
	}

	public static AuthServer narrow (org.omg.CORBA.Object obj)
	{
		return narrow (obj, false);
	}

	public static AuthServer unchecked_narrow (org.omg.CORBA.Object obj)
	{
		return narrow (obj, true);
	}

	// is_a == true skips the remote type check (unchecked narrow)
	private static AuthServer narrow (org.omg.CORBA.Object obj, boolean is_a)
	{
		if (obj == null)
			return null;
		try
		{
			// A reference that already implements AuthServer, such as an existing stub, is
			// returned unchanged. Any other reference raises ClassCastException and moves on to
			// the id check.
			return (AuthServer)obj;
		}
		catch (ClassCastException c)
		{
			if (is_a || obj._is_a (id ()))
			{
				org.zenviVex.protocol.corba.authenticateIdl._AuthServerStub stub;
				stub = new org.zenviVex.protocol.corba.authenticateIdl._AuthServerStub ();
				// The new stub shares the original reference's delegate, so it addresses the same
				// target object.
				stub._set_delegate (((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ());
				return stub;
			}
		}
		// Reached only when the cast failed and the checked narrow found that the object is not an
		// AuthServer.
		throw new BAD_PARAM ("Narrow failed");
	}
}
