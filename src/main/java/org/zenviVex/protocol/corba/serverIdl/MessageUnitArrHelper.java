/*
 * Marshals a MessageUnit array as a 32-bit count followed by each element in MessageUnitHelper's
 * format. insert and extract carry the same bytes through an Any tagged with a cached alias
 * TypeCode over an unbounded sequence of MessageUnit.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.ORB;

public final class MessageUnitArrHelper
{
    private static org.omg.CORBA.TypeCode _type;
    public static void insert (org.omg.CORBA.Any any, MessageUnit[] that)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, that);
        any.read_value (out.create_input_stream (), type ());
    }
    public static MessageUnit[] extract (org.omg.CORBA.Any any)
    {
        return read (any.create_input_stream ());
    }
    public static org.omg.CORBA.TypeCode type () {
        if (_type == null) {
            _type = ORB.init().create_alias_tc (MessageUnitArrHelper.id (), "MessageUnitArr", ORB.init().create_sequence_tc (0, MessageUnitHelper.type()));
        }
        return _type;
    }
    public static String id () {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/MessageUnitArr:1.0";
    }
    /**
     * Elements are read in stream order, so index i of the result is the i-th unit written; a
     * count of 0 yields an empty array, not null.
     */
    public static MessageUnit[] read (org.omg.CORBA.portable.InputStream istream)
    {
        MessageUnit value[] = null;
        int _len0 = istream.read_long ();
        value = new MessageUnit[_len0];
        for (int _o1 = 0;_o1 < value.length; ++_o1)
            value[_o1] = MessageUnitHelper.read (istream);
        return value;
    }
    /**
     * A null array or a null element fails when it is dereferenced.
     */
    public static void write (org.omg.CORBA.portable.OutputStream ostream, MessageUnit[] value)
    {
        ostream.write_long (value.length);
        for (int _i0 = 0;_i0 < value.length; ++_i0)
            MessageUnitHelper.write (ostream, value[_i0]);
    }

}
