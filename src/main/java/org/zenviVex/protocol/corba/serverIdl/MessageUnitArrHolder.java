/*
 * Streamable wrapper for a MessageUnit array; _read, _write and _type delegate to
 * MessageUnitArrHelper. value starts null and must be set before _write, which takes its length.
 */
package org.zenviVex.protocol.corba.serverIdl;

public final class MessageUnitArrHolder implements org.omg.CORBA.portable.Streamable
{
    public MessageUnit value[] = null;

    public MessageUnitArrHolder ()
    {
    }

    public MessageUnitArrHolder (MessageUnit[] initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = MessageUnitArrHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        MessageUnitArrHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return MessageUnitArrHelper.type ();
    }

}
