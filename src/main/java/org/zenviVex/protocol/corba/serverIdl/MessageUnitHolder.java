/*
 * Streamable wrapper for one MessageUnit; _read replaces value with a newly read unit, and _write
 * needs value and its fields set because MessageUnitHelper dereferences them.
 */
package org.zenviVex.protocol.corba.serverIdl;

public final class MessageUnitHolder implements org.omg.CORBA.portable.Streamable
{
    public MessageUnit value = null;

    public MessageUnitHolder ()
    {
    }

    public MessageUnitHolder (MessageUnit initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = MessageUnitHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        MessageUnitHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return MessageUnitHelper.type ();
    }

}
