package org.zenviVex.protocol.corba.serverIdl;

/**
 * Holder class for : xmlTypeArr
*/
final public class XmlTypeArrHolder
        implements org.omg.CORBA.portable.Streamable
{
    /**
     * Internal XmlTypeArr value
     */
    public String[] value;

    /**
     * Default constructor
     */
    public XmlTypeArrHolder()
    { }

    /**
     * Constructor with value initialisation
     * @param initial the initial value
     */
    public XmlTypeArrHolder(String[] initial)
    {
        // Keeps the array reference as given. Later changes to the caller's array show through
        // value.
        value = initial;
    }

    /**
     * Read XmlTypeArr from a marshalled stream
     * @param istream the input stream
     */
    public void _read(org.omg.CORBA.portable.InputStream istream)
    {
        // Replaces value with a newly read array. The previous array is left untouched.
        value = org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.read(istream);
    }

    /**
     * Write XmlTypeArr into a marshalled stream
     * @param ostream the output stream
     */
    public void _write(org.omg.CORBA.portable.OutputStream ostream)
    {
        // A holder whose value is still null throws when written, because write() reads s.length.
        org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.write(ostream,value);
    }

    /**
     * Return the XmlTypeArr TypeCode
     * @return a TypeCode
     */
    public org.omg.CORBA.TypeCode _type()
    {
        return org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.type();
    }

}
