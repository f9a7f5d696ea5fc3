/*
 * Serves incoming BlasterCallback requests: the ORB calls _invoke with the operation name and the
 * request stream, _invoke finds the name in m_opsHash, unmarshals the arguments, calls the
 * abstract operation a subclass implements and marshals the result into a reply. _this activates
 * the servant and returns a typed reference through the helper's narrow. _all_interfaces reports
 * the one repository id.
 */
package org.zenviVex.protocol.corba.clientIdl;

public abstract class BlasterCallbackPOA extends org.omg.PortableServer.Servant
 implements BlasterCallbackOperations, org.omg.CORBA.portable.InvokeHandler
{
  /**
   * Maps operation names to the case numbers in _invoke; it is filled once in the static block and
   * only read afterwards.
   */
  private static final java.util.Hashtable m_opsHash = new java.util.Hashtable();
  static
  {
    m_opsHash.put ( "ping", new java.lang.Integer (0));
    m_opsHash.put ( "updateOneway", new java.lang.Integer (1));
    m_opsHash.put ( "update", new java.lang.Integer (2));
  }
  private String[] ids = {"IDL:org.zenviVex.protocol.corba/clientIdl/BlasterCallback:1.0"};
  public BlasterCallback _this()
  {
    return BlasterCallbackHelper.narrow(_this_object());
  }

  public BlasterCallback _this(org.omg.CORBA.ORB orb)
  {
    return BlasterCallbackHelper.narrow(_this_object(orb));
  }

  public org.omg.CORBA.portable.OutputStream _invoke (String method, org.omg.CORBA.portable.InputStream _input, org.omg.CORBA.portable.ResponseHandler handler)
  {
    org.omg.CORBA.portable.OutputStream _out = null;
    // Call the method identified by the __method variable
    java.lang.Integer __method = (java.lang.Integer)m_opsHash.get ( method );
    // A name not in the table, including one that differs only in case, raises BAD_OPERATION
    // before any argument is read.
    if (__method == null)
      throw new org.omg.CORBA.BAD_OPERATION(method + " not found");

    switch (__method.intValue())
    {
       case 0: // clientIdl/BlasterCallback/ping
       {
         // Arguments are read in the order the stub wrote them, and the reply is created before
         // ping runs so its result can be written straight into it.
         String qos = _input.read_string();
         _out = handler.createReply();
         _out.write_string(ping(qos));
         break;
       }

       case 1: // clientIdl/BlasterCallback/updateOneway
       {
         // updateKey is read before the message array, matching the stub's write order.
         String updateKey = _input.read_string();
         org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr = org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.read(_input);
         // The reply is created before updateOneway runs and carries no payload.
         _out = handler.createReply();
         updateOneway(updateKey, arr);
         break;
       }

       case 2: // clientIdl/BlasterCallback/update
       {
         String updateKey = _input.read_string();
         org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr = org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.read(_input);
         try
         {
          // Call the method and return exceptions to caller
           String[] __result = null;
           // The reply is created before update runs. If update throws ZenviVexException, the
           // catch replaces it with an exception reply. Any other exception leaves _invoke
           // unhandled.
           _out = handler.createReply();
           __result = this.update(updateKey, arr);
           org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.write(_out, __result);
         }
         catch (org.zenviVex.protocol.corba.serverIdl.ZenviVexException $ex)
         {
          // The exception reply replaces the normal reply, and the exception written into it is
          // what the stub decodes by its id.
          _out = handler.createExceptionReply();
          org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.write(_out, $ex);
         }
         break;
       }

    } // switch
    // For every known name _out has been set; the switch needs no default because the table holds
    // only 0, 1 and 2.
    return _out;
  } // _invoke

  // Type-specific CORBA::Object operations
  public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
  {
    // Returns the same array whatever poa and objectId are given.
    return ids;
  }

} // class BlasterCallbackPOA
