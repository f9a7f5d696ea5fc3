package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.TypeCode;

/**
 * Helper class for : xmlType
 */
final public class XmlTypeHelper
{

    /**
     * Built on the first call to type() and reused after that.
     */
    private static TypeCode _type = null;

    /**
     * Insert xmlType into an any
     */
    public static void insert(org.omg.CORBA.Any any, String s)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        any.type(type());
        write(out, s);
        any.read_value(out.create_input_stream(), type());
    }

    /**
     * Extract xmlType from an any
     */
    public static String extract(org.omg.CORBA.Any any)
    {
        return read(any.create_input_stream());
    }

    /**
     * Return the xmlType TypeCode
     */
    public static TypeCode type()
    {
        if (_type == null) {
            // Bound 0 makes an unbounded string. The alias carries the XmlType repository ID.
            _type = org.omg.CORBA.ORB.init().create_alias_tc(id(),
                "XmlType",
                org.omg.CORBA.ORB.init().create_string_tc(0));
        }
        return _type;
    }

    /**
     * Return the xmlType IDL ID
     */
    public static String id()
    {
        // Must match the repository ID used by the peer, or the alias TypeCodes will not compare
        // equal.
        return "IDL:org.zenviVex.protocol.corba/serverIdl/XmlType:1.0";
    }

    /**
     * Read xmlType from a marshalled stream
     */
    public static String read(org.omg.CORBA.portable.InputStream istream)
    {
        String r;
        // The alias adds no framing, so on the wire an XmlType is read exactly like a plain
        // string.
        r = istream.read_string();
        return r;
    }

    /**
     * Write xmlType into a marshalled stream
     */
    public static void write(org.omg.CORBA.portable.OutputStream ostream, String s)
    {
        ostream.write_string(s);
    }

}
