/*
 * Streamable wrapper for one AuthServer reference, used where CORBA needs an out or inout slot.
 * Its type code, reads and writes are all delegated to AuthServerHelper.
 */
package org.zenviVex.protocol.corba.authenticateIdl;

public final class AuthServerHolder
	implements org.omg.CORBA.portable.Streamable
{
	public AuthServer value;

	public AuthServerHolder ()
	{
	}

	public AuthServerHolder (AuthServer initial)
	{
		value = initial;
	}

	public org.omg.CORBA.TypeCode _type ()
	{
		return org.zenviVex.protocol.corba.authenticateIdl.AuthServerHelper.type ();
	}

	public void _read (org.omg.CORBA.portable.InputStream in)
	{
		value = org.zenviVex.protocol.corba.authenticateIdl.AuthServerHelper.read (in);
	}

	public void _write (org.omg.CORBA.portable.OutputStream out)
	{
		org.zenviVex.protocol.corba.authenticateIdl.AuthServerHelper.write (out, value);
	}
}
