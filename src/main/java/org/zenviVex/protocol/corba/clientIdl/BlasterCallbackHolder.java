/*
 * Carries a BlasterCallback as an out or inout argument; _read and _write go through
 * BlasterCallbackHelper, so a read value has been narrowed.
 */
package org.zenviVex.protocol.corba.clientIdl;

public final class BlasterCallbackHolder	implements org.omg.CORBA.portable.Streamable
{
  /**
   * Stays null until set or read from a stream.
   */
  public BlasterCallback value = null;

  public BlasterCallbackHolder ()
  {
  }

  public BlasterCallbackHolder (BlasterCallback initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = BlasterCallbackHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    BlasterCallbackHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return BlasterCallbackHelper.type ();
  }

}
