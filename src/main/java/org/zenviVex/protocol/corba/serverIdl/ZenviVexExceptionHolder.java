package org.zenviVex.protocol.corba.serverIdl;

/**
 * Holder for ZenviVexException; _write requires value to be set, since the helper reads its
 * fields directly.
 */
final public class ZenviVexExceptionHolder implements org.omg.CORBA.portable.Streamable
{
    public ZenviVexException value = null;

    public ZenviVexExceptionHolder ()
    {
    }

    public ZenviVexExceptionHolder (ZenviVexException initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        value = ZenviVexExceptionHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        ZenviVexExceptionHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return ZenviVexExceptionHelper.type ();
    }

}
