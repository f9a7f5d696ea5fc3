/*
 * Streamable wrapper for a Server reference; _read narrows the incoming reference through
 * ServerHelper.read, and _type builds a fresh interface TypeCode on each call.
 */
package org.zenviVex.protocol.corba.serverIdl;

public final class ServerHolder implements org.omg.CORBA.portable.Streamable
{
    public Server value = null;

    public ServerHolder ()
    {
    }

    public ServerHolder (Server initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = ServerHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        ServerHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return ServerHelper.type ();
    }

}
