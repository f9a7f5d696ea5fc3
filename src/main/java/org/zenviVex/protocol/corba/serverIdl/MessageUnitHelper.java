/*
 * Marshals a MessageUnit as a struct of xmlKey, content and qos, in that fixed order. read and
 * write must keep the same order as the struct TypeCode members, and content reuses
 * ContentTypeHelper's length-prefixed byte format.
 */
package org.zenviVex.protocol.corba.serverIdl;

import org.omg.CORBA.ORB;

public final class MessageUnitHelper
{
    private static org.omg.CORBA.TypeCode _type;
    /**
     * Built once and cached; xmlKey and qos use XmlTypeHelper's TypeCode, although read and write
     * handle them as plain strings.
     */
    public static org.omg.CORBA.TypeCode type () {
        if (_type == null) {
            _type = ORB.init().create_struct_tc (MessageUnitHelper.id (), "MessageUnit", new org.omg.CORBA.StructMember[]{new org.omg.CORBA.StructMember ("xmlKey", XmlTypeHelper.type (), null),new org.omg.CORBA.StructMember ("content", ContentTypeHelper.type (), null),new org.omg.CORBA.StructMember ("qos", XmlTypeHelper.type (), null)});
        }
        return _type;
    }
    public static void insert (org.omg.CORBA.Any any, MessageUnit that)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, that);
        any.read_value (out.create_input_stream (), type ());
    }
    public static MessageUnit extract (org.omg.CORBA.Any any)
    {
        return read (any.create_input_stream ());
    }
    public static String id () {
        return "IDL:org.zenviVex.protocol.corba/serverIdl/MessageUnit:1.0";
    }
    /**
     * Returns a new MessageUnit on each call; for key "a", content {1,2} and qos "q" the stream
     * holds that string, then count 2 and two octets, then the second string.
     */
    public static MessageUnit read (org.omg.CORBA.portable.InputStream istream)
    {
        MessageUnit value = new MessageUnit ();
        value.xmlKey = istream.read_string ();
        value.content = ContentTypeHelper.read (istream);
        value.qos = istream.read_string ();
        return value;
    }
    public static void write (org.omg.CORBA.portable.OutputStream ostream, MessageUnit value)
    {
        ostream.write_string (value.xmlKey);
        ContentTypeHelper.write (ostream, value.content);
        ostream.write_string (value.qos);
    }

}
