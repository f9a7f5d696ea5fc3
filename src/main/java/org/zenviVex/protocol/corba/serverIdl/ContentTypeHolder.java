/*
 * Streamable wrapper for a byte array; _read, _write and _type delegate to ContentTypeHelper.
 * value starts null and must be set before _write, which reads its length.
 */
package org.zenviVex.protocol.corba.serverIdl;

public final class ContentTypeHolder implements org.omg.CORBA.portable.Streamable
{
    public byte value[] = null;

    public ContentTypeHolder ()
    {
    }

    public ContentTypeHolder (byte[] initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = ContentTypeHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        ContentTypeHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return ContentTypeHelper.type ();
    }

}
