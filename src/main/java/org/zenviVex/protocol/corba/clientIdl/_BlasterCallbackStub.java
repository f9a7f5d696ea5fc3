/*
 * Client-side proxy for a BlasterCallback reference, given its delegate by
 * BlasterCallbackHelper.narrow. Each operation either marshals its arguments into a request and
 * sends it through the delegate, or, when _is_local reports the target in the same process, calls
 * the servant directly between _servant_preinvoke and _servant_postinvoke. The remote path repeats
 * on RemarshalException so the ORB can resend, and maps ApplicationException ids to exceptions.
 */
package org.zenviVex.protocol.corba.clientIdl;

public class _BlasterCallbackStub extends org.omg.CORBA.portable.ObjectImpl implements BlasterCallback
{
  /**
   * Passed to _servant_preinvoke so the ORB can check that a local servant implements the
   * operations interface.
   */
  public static final java.lang.Class _opsClass = BlasterCallbackOperations.class;

  public String[] _ids ()
  {
    return __ids;
  }

  /**
   * The single repository id this stub reports through _ids.
   */
  private String[] __ids = {
    "IDL:org.zenviVex.protocol.corba/clientIdl/BlasterCallback:1.0"};

  public String ping (String qos)
  {
    // Each pass builds a fresh request; the loop repeats only after RemarshalException and
    // otherwise leaves by return or throw, or moves to the local path once _is_local is true.
    while (!_is_local ()) {
      org.omg.CORBA.portable.InputStream in = null;
      try {
        // true marks that a reply is expected.
        org.omg.CORBA.portable.OutputStream out = _request ("ping", true);
        out.write_string (qos);
        in = _invoke (out);
        String _result = in.read_string ();
        return _result;
      } catch (org.omg.CORBA.portable.ApplicationException ex) {
        String _id = ex.getId ();
        // ping declares no user exceptions, so any id becomes a RuntimeException.
        throw new RuntimeException ("Unexpected exception " + _id );
      } catch (org.omg.CORBA.portable.RemarshalException rm) {
        // request is sent again
      } finally {
        // Runs on every path; in is still null if _invoke threw before returning.
        _releaseReply (in);
      }
    }
    // Local path: no marshalling takes place, and a null result means the ORB cannot hand out the
    // servant.
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke ("ping", _opsClass);
    if (so == null)
      throw new org.omg.CORBA.UNKNOWN ("local invocations not supported!");
    BlasterCallbackOperations servant = (BlasterCallbackOperations)so.servant;
    try {
      return servant.ping (qos);
    } finally {
      // Must follow every successful preinvoke, even when the servant throws.
      _servant_postinvoke (so);
    }
  } // ping

  public void updateOneway (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr)
  {
    while (!_is_local ()) {
      org.omg.CORBA.portable.InputStream in = null;
      try {
        // false marks a oneway request, so no result is read from in.
        org.omg.CORBA.portable.OutputStream out = _request ("updateOneway", false);
        out.write_string (updateKey);
        org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.write (out, arr);
        in = _invoke (out);
        return;
      } catch (org.omg.CORBA.portable.ApplicationException ex) {
        String _id = ex.getId ();
        throw new RuntimeException ("Unexpected exception " + _id );
      } catch (org.omg.CORBA.portable.RemarshalException rm) {
        // request is sent again
      } finally {
        _releaseReply (in);
      }
    }
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke ("updateOneway", _opsClass);
    if (so == null)
      throw new org.omg.CORBA.UNKNOWN ("local invocations not supported!");
    BlasterCallbackOperations servant = (BlasterCallbackOperations)so.servant;
    try {
      servant.updateOneway (updateKey, arr);
    } finally {
      _servant_postinvoke (so);
    }
  } // updateOneway

  public String[] update (String updateKey, org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr) throws org.zenviVex.protocol.corba.serverIdl.ZenviVexException
  {
    while (!_is_local ()) {
      org.omg.CORBA.portable.InputStream in = null;
      try {
        org.omg.CORBA.portable.OutputStream out = _request ("update", true);
        out.write_string (updateKey);
        org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.write (out, arr);
        in = _invoke (out);
        // The result is read with XmlTypeArrHelper, the same helper the POA writes it with.
        String[] _result = org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.read (in);
        return _result;
      } catch (org.omg.CORBA.portable.ApplicationException ex) {
        String _id = ex.getId ();
        // Only ZenviVexException is decoded from the reply and rethrown as declared. Any other
        // id becomes a RuntimeException.
        if (_id.equals ("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0"))
          throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read (ex.getInputStream ());
        else
          throw new RuntimeException ("Unexpected exception " + _id );
      } catch (org.omg.CORBA.portable.RemarshalException rm) {
        // request is sent again
      } finally {
        _releaseReply (in);
      }
    }
    // On the local path a ZenviVexException from the servant reaches the caller directly, without
    // being marshalled.
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke ("update", _opsClass);
    if (so == null)
      throw new org.omg.CORBA.UNKNOWN ("local invocations not supported!");
    BlasterCallbackOperations servant = (BlasterCallbackOperations)so.servant;
    try {
      return servant.update (updateKey, arr);
    } finally {
      _servant_postinvoke (so);
    }
  } // update

} // class _BlasterCallbackStub
