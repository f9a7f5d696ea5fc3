package org.zenviVex.protocol.corba.serverIdl;

/**
 * Skeleton that decodes incoming requests by operation name and calls the matching
 * ServerOperations method on this servant.
 */
public abstract class ServerPOA extends org.omg.PortableServer.Servant
 implements ServerOperations, org.omg.CORBA.portable.InvokeHandler
{

  /**
   * Maps each operation name to its switch case; these numbers must stay in step with the cases in
   * _invoke.
   */
  private static final java.util.Hashtable m_opsHash = new java.util.Hashtable();
  static {
    m_opsHash.put ( "get", new java.lang.Integer(0));
    m_opsHash.put ( "publishOneway", new java.lang.Integer(1));
    m_opsHash.put ( "ping", new java.lang.Integer(2));
    m_opsHash.put ( "publish", new java.lang.Integer(3));
    m_opsHash.put ( "publishArr", new java.lang.Integer(4));
    m_opsHash.put ( "unSubscribe", new java.lang.Integer(5));
    m_opsHash.put ( "erase", new java.lang.Integer(6));
    m_opsHash.put ( "subscribe", new java.lang.Integer(7));
  }
  /**
   * Repository ids reported by _all_interfaces: only the Server id, with no base interfaces.
   */
  private String[] ids = {"IDL:org.zenviVex.protocol.corba/serverIdl/Server:1.0"};
  public Server _this() 
  {
    return ServerHelper.narrow(super._this_object());
  }
  public Server _this(org.omg.CORBA.ORB orb) 
  {
    return ServerHelper.narrow(super._this_object(orb));
  }
  public org.omg.CORBA.portable.OutputStream _invoke (String $method,
                                org.omg.CORBA.portable.InputStream in,
                                org.omg.CORBA.portable.ResponseHandler $rh)
    throws org.omg.CORBA.SystemException
  {
    org.omg.CORBA.portable.OutputStream out = null;
    java.lang.Integer __method = (java.lang.Integer)m_opsHash.get ( $method );
    // An unknown operation name raises BAD_OPERATION before any argument is read.
    if ( __method == null )
      throw new org.omg.CORBA.BAD_OPERATION($method + " not found");

    switch ( __method.intValue () )
    {


  //   * delivers matching messages from the zenviVex
       
      case 0:  // get 
      {
        try {
          String xmlKey = in.read_string ();
          String qos = in.read_string ();
          // The reply stream is created before the call. If get throws ZenviVexException, it is
          // replaced by an exception reply and the normal reply is dropped.
          out = $rh.createReply();
          MessageUnit $result[] = this.get (xmlKey, qos);
          MessageUnitArrHelper.write (out, $result);
        } catch (ZenviVexException $ex) {
          // Only ZenviVexException becomes a user exception reply; runtime exceptions propagate
          // to the ORB.
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }


  //   * oneway publish of an array of messages to zenviVex
       
      case 1:  // publishOneway 
      {
        MessageUnit arr[] = MessageUnitArrHelper.read (in);
        // A reply stream is created even for the oneway call, and nothing is written to it.
        out = $rh.createReply();
        this.publishOneway (arr);
        break;
      }


  //   * ping the zenviVex
       
      case 2:  // ping 
      {
        String qos = in.read_string ();
        out = $rh.createReply();
        // ping declares no user exception, so it has no try block.
        String $result = this.ping (qos);
        out.write_string ($result);
        break;
      }


  //   * publish of an message to zenviVex
       
      case 3:  // publish 
      {
        try {
          MessageUnit arr = MessageUnitHelper.read (in);
          out = $rh.createReply();
          String $result = this.publish (arr);
          out.write_string ($result);
        } catch (ZenviVexException $ex) {
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }


  //   * publish of an array of messages to zenviVex
       
      case 4:  // publishArr 
      {
        try {
          MessageUnit arr[] = MessageUnitArrHelper.read (in);
          out = $rh.createReply();
          String $result[] = this.publishArr (arr);
          // The string results are written as an XmlType sequence.
          XmlTypeArrHelper.write (out, $result);
        } catch (ZenviVexException $ex) {
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }


  //   * unsubscribe from all xmlKeys which match the key
       
      case 5:  // unSubscribe 
      {
        try {
          String xmlKey = in.read_string ();
          String qos = in.read_string ();
          out = $rh.createReply();
          String $result[] = this.unSubscribe (xmlKey, qos);
          XmlTypeArrHelper.write (out, $result);
        } catch (ZenviVexException $ex) {
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }


  //   * delete all xmlKeys which match the key
       
      case 6:  // erase 
      {
        try {
          String xmlKey = in.read_string ();
          String qos = in.read_string ();
          out = $rh.createReply();
          String $result[] = this.erase (xmlKey, qos);
          XmlTypeArrHelper.write (out, $result);
        } catch (ZenviVexException $ex) {
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }


  //   *subscribe to a xmlKey
       
      case 7:  // subscribe 
      {
        try {
          String xmlKey = in.read_string ();
          String qos = in.read_string ();
          out = $rh.createReply();
          String $result = this.subscribe (xmlKey, qos);
          out.write_string ($result);
        } catch (ZenviVexException $ex) {
          out = $rh.createExceptionReply ();
          ZenviVexExceptionHelper.write (out, $ex);
        }
        break;
      }

      // Unreachable while every value in m_opsHash has a matching case.
      default:
        return null;
    }

    return out;
  } // _invoke

  /**
   * Both arguments are ignored; the same list is returned for every POA and object id.
   */
  public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId)
  {
    return ids;
  }

} // class ServerPOA
