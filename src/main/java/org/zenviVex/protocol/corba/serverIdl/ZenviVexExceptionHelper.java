/*
 * Converts ZenviVexException to and from CORBA streams and Any values. write and read must agree
 * field by field with each other and with the exception TypeCode from type(). ServerPOA relies on
 * this format when it sends an exception reply after createExceptionReply.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.ORB;

/**
 * Marshals ZenviVexException as its repository id followed by eleven strings in declared field
 * order.
 */
public final class ZenviVexExceptionHelper
{
    private static org.omg.CORBA.TypeCode _type;
    /**
     * Built on first use and cached in _type; each member is an unbounded string TypeCode with
     * bound 0, listed in the same order that read and write use.
     */
    public static org.omg.CORBA.TypeCode type () {
        if (_type == null) {
            _type = ORB.init().create_exception_tc (ZenviVexExceptionHelper.id (), "ZenviVexException", new org.omg.CORBA.StructMember[]{new org.omg.CORBA.StructMember ("errorCodeStr", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("node", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("location", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("lang", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("message", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("versionInfo", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("timestampStr", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("stackTrace", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("embeddedMessage", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("transactionInfo", ORB.init().create_string_tc (0), null),new org.omg.CORBA.StructMember ("reserved", ORB.init().create_string_tc (0), null)});
        }
        return _type;
    }
    /**
     * Writes the exception into a scratch output stream, then read_value loads those bytes into
     * the Any under type(), so the Any holds the marshalled form rather than the Java object.
     */
    public static void insert (org.omg.CORBA.Any any, ZenviVexException that)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, that);
        any.read_value (out.create_input_stream (), type ());
    }
    /**
     * Reads straight from the Any's stream without comparing its TypeCode, so read's id check is
     * the only guard against a different content.
     */
    public static ZenviVexException extract (org.omg.CORBA.Any any)
    {
        return read (any.create_input_stream ());
    }
    public static String id () {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0";
    }
    /**
     * The id must come first and match exactly; any other leading string throws MARSHAL before a
     * field is read, so an exception of another type is never partly decoded.
     */
    public static ZenviVexException read (org.omg.CORBA.portable.InputStream istream)
    {
        ZenviVexException value = new ZenviVexException ();
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new org.omg.CORBA.MARSHAL ("wrong id");
        value.errorCodeStr = istream.read_string ();
        value.node = istream.read_string ();
        value.location = istream.read_string ();
        value.lang = istream.read_string ();
        value.message = istream.read_string ();
        value.versionInfo = istream.read_string ();
        value.timestampStr = istream.read_string ();
        value.stackTrace = istream.read_string ();
        value.embeddedMessage = istream.read_string ();
        value.transactionInfo = istream.read_string ();
        value.reserved = istream.read_string ();
        return value;
    }
    /**
     * The output order is the id, then errorCodeStr through reserved; changing the order here
     * without changing read and type() breaks decoding on the receiving side.
     */
    public static void write (org.omg.CORBA.portable.OutputStream ostream, ZenviVexException value)
    {
        // write the repository ID
        ostream.write_string (id ());
        ostream.write_string (value.errorCodeStr);
        ostream.write_string (value.node);
        ostream.write_string (value.location);
        ostream.write_string (value.lang);
        ostream.write_string (value.message);
        ostream.write_string (value.versionInfo);
        ostream.write_string (value.timestampStr);
        ostream.write_string (value.stackTrace);
        ostream.write_string (value.embeddedMessage);
        ostream.write_string (value.transactionInfo);
        ostream.write_string (value.reserved);
    }

}
