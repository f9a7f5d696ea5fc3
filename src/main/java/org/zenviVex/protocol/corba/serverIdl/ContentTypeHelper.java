/*
 * Marshals a byte array as a length-prefixed octet sequence. write emits a 32-bit count and then
 * the bytes, and read reverses it. insert and extract carry the same format through an Any tagged
 * with the cached alias TypeCode.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.ORB;

public final class ContentTypeHelper
{
    private static org.omg.CORBA.TypeCode _type;
    public static void insert (org.omg.CORBA.Any any, byte[] that)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, that);
        any.read_value (out.create_input_stream (), type ());
    }
    public static byte[] extract (org.omg.CORBA.Any any)
    {
        return read (any.create_input_stream ());
    }
    /**
     * Built on the first call and kept in _type; the alias wraps a sequence with bound 0, meaning
     * unbounded.
     */
    public static org.omg.CORBA.TypeCode type () {
        if (_type == null) {
            _type = ORB.init().create_alias_tc (ContentTypeHelper.id (), "ContentType", ORB.init().create_sequence_tc (0, ORB.init().get_primitive_tc (org.omg.CORBA.TCKind.from_int (10))));
        }
        return _type;
    }
    public static String id () {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/ContentType:1.0";
    }
    /**
     * For bytes {7,8,9} put out by write, the stream holds count 3 and then three octets, and this
     * returns a new three-element array.
     */
    public static byte[] read (org.omg.CORBA.portable.InputStream istream)
    {
        byte value[] = null;
        int _len0 = istream.read_long ();
        value = new byte[_len0];
        istream.read_octet_array (value, 0, _len0);
        return value;
    }
    public static void write (org.omg.CORBA.portable.OutputStream ostream, byte[] value)
    {
        // value must be non-null, because its length is read first.
        ostream.write_long (value.length);
        ostream.write_octet_array (value, 0, value.length);
    }

}
