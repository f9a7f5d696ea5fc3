/*
 * Converts between BlasterCallback references and CORBA's generic forms: it writes and reads them
 * on streams and in Any values, builds their TypeCode, and turns a plain object reference into a
 * typed stub. read and extract both pass through narrow, so a reference taken off the wire is
 * either already a BlasterCallback or is checked against the repository id before a
 * _BlasterCallbackStub is wrapped around its delegate. unchecked_narrow does the same wrapping
 * without that check.
 */
package org.zenviVex.protocol.corba.clientIdl;

/**
* Helperklasse : Wird für den Zugriff auf eine IDL-Schnittstelle benötigt.
*/
public final class BlasterCallbackHelper
{
  /**
   * Repository id used by narrow's _is_a check and placed in the TypeCode; it must match the ids
   * held by the POA and the stub.
   */
  private static String  _id = "IDL:org.zenviVex.protocol.corba/clientIdl/BlasterCallback:1.0";

  public static void insert (org.omg.CORBA.Any a, BlasterCallback that)
  {
    a.insert_Object (that);
  }

  public static BlasterCallback extract (org.omg.CORBA.Any a)
  {
    return narrow (a.extract_Object ());
  }

  public static org.omg.CORBA.TypeCode type ()
  {
    // The argument-less ORB.init() returns the singleton ORB, which is enough to create a
    // TypeCode.
    return org.omg.CORBA.ORB.init ().create_interface_tc (BlasterCallbackHelper.id (), "BlasterCallback");
  }

  public static String id ()
  {
    return _id;
  }

  public static BlasterCallback read (org.omg.CORBA.portable.InputStream istream)
  {
    return narrow (istream.read_Object ());
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, BlasterCallback value)
  {
    ostream.write_Object (value);
  }

  public static BlasterCallback narrow (java.lang.Object obj)
  {
    // An object already implementing BlasterCallback is returned as is, a non-CORBA object is
    // rejected, and any other object goes to the CORBA-object overload.
    if (obj instanceof BlasterCallback)
      return (BlasterCallback)obj;
    else if (!(obj instanceof org.omg.CORBA.Object))
      throw new org.omg.CORBA.BAD_PARAM ("Failed to narrow in helper");
    return narrow ((org.omg.CORBA.Object)obj);
  }

  /**
   * Magic method to narrow an object.  This is the first step to transform a CORBA object reference to an appropriate stub.
   */

  public static BlasterCallback narrow (org.omg.CORBA.Object obj)
  {
    // A null reference yields null rather than an exception; _is_a may ask the remote object
    // whether it supports the id.
    if (obj == null)
      return null;
    else if (obj instanceof BlasterCallback)
      return (BlasterCallback)obj;
    else if (!obj._is_a (id ()))
      throw new org.omg.CORBA.BAD_PARAM ("Narrow failed");

    // The new stub shares the original reference's delegate, so both reach the same remote object;
    // obj must be an ObjectImpl or the cast fails.
    _BlasterCallbackStub result = new _BlasterCallbackStub();
    result._set_delegate(((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate());
    return result;
  }

  public static BlasterCallback unchecked_narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BlasterCallback)
      return (BlasterCallback)obj;

    // Without the _is_a check no remote call is made, and a wrong type only shows up when an
    // operation fails.
    _BlasterCallbackStub result = new _BlasterCallbackStub();
    result._set_delegate(((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate());
    return result;
  }

}
