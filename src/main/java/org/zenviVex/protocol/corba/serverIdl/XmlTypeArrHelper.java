package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.TypeCode;

/**
 * Helper class for : xmlTypeArr
 */
final public class XmlTypeArrHelper
{

    /**
     * Built on the first call to type() and reused after that.
     */
    private static TypeCode _type = null;

    /**
     * Insert xmlTypeArr into an any
     */
    public static void insert(org.omg.CORBA.Any any, String[] s)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        // The any is given the XmlTypeArr alias TypeCode before the data is written, so extract()
        // and the receiving side see the aliased type, not a bare sequence.
        any.type(type());
        write(out, s);
        any.read_value(out.create_input_stream(), type());
    }

    /**
     * Extract xmlTypeArr from an any
     */
    public static String[] extract(org.omg.CORBA.Any any)
    {
        return read(any.create_input_stream());
    }

    /**
     * Return the xmlTypeArr TypeCode
     */
    public static TypeCode type()
    {
        if (_type == null) {
            // Bound 0 makes an unbounded sequence. Each element uses the XmlType string alias.
            _type = org.omg.CORBA.ORB.init().create_alias_tc(id(),
                "XmlTypeArr",
                org.omg.CORBA.ORB.init().create_sequence_tc(0,XmlTypeHelper.type()));
        }
        return _type;
    }

    /**
     * Return the xmlTypeArr IDL ID
     */
    public static String id()
    {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/XmlTypeArr:1.0";
    }

    /**
     * Read xmlTypeArr from a marshalled stream
     */
    public static String[] read(org.omg.CORBA.portable.InputStream istream)
    {
        String r[] = null;
        // The wire format is a length prefix followed by that many strings. A length of 0 gives an
        // empty array, never null. A negative length makes the array allocation throw.
        int _length0 = istream.read_long();
        r = new String[_length0];
        for (int _index1 = 0; _index1 < _length0; _index1++)
            r[_index1] = istream.read_string();
        return r;
    }

    /**
     * Write xmlTypeArr into a marshalled stream
     */
    public static void write(org.omg.CORBA.portable.OutputStream ostream, String[] s)
    {
        // The count is written first to mirror read(). A null array throws here.
        ostream.write_long(s.length);
        for (int _i0 = 0; _i0 < s.length; _i0++)
            ostream.write_string(s[_i0]);
    }

}
