/*
 * Converts between object references and Server. read and extract narrow an incoming reference,
 * write and insert send it as a plain CORBA object, and narrow wraps a checked reference in a
 * _ServerStub that shares its delegate.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.ORB;

public final class ServerHelper
{
    public static void insert (org.omg.CORBA.Any a, Server that)
    {
        a.insert_Object (that);
    }

    public static Server extract (org.omg.CORBA.Any a)
    {
        return narrow (a.extract_Object ());
    }

    /**
     * Not cached, unlike the other helpers: each call builds a new interface TypeCode.
     */
    public static org.omg.CORBA.TypeCode type ()
    {
        return ORB.init ().create_interface_tc (id (), "Server");
    }

    public static String id ()
    {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/Server:1.0";
    }

    public static Server read (org.omg.CORBA.portable.InputStream istream)
    {
        return narrow (istream.read_Object ());
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, Server value)
    {
        ostream.write_Object ((org.omg.CORBA.Object) value);
    }

    /**
     * A null or non-CORBA argument throws BAD_PARAM here, whereas the CORBA.Object overload, used
     * by read and extract, returns null for null.
     */
    public static Server narrow (java.lang.Object obj)
    {
        if (obj instanceof Server)
            return (Server)obj;
        if (!(obj instanceof org.omg.CORBA.Object))
            throw new org.omg.CORBA.BAD_PARAM ("Failed to narrow in helper");
        return narrow ((org.omg.CORBA.Object) obj);
    }

    /**
     * If _is_a does not confirm id(), BAD_PARAM is thrown; the cast below requires obj to be an
     * ObjectImpl.
     */
    public static Server narrow (org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        else if (obj instanceof Server)
            return (Server)obj;
        else if (!obj._is_a (id ()))
            throw new org.omg.CORBA.BAD_PARAM ("Narrow failed");
        _ServerStub stub = new _ServerStub ();
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        return stub;
    }

    /**
     * No _is_a check is made, so a reference of another type is wrapped anyway.
     */
    public static Server unchecked_narrow (org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        else if (obj instanceof Server)
            return (Server)obj;
        _ServerStub stub = new _ServerStub ();
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        return stub;
    }

}
