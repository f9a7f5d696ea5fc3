/*
 * Client-side proxy for the Server interface that sends each operation to a remote object, or
 * calls a servant directly when the object is local. Each method follows the same two-path
 * pattern. While the reference is not local, it marshals arguments in declaration order through
 * _request, sends them with _invoke, and unmarshals the reply with the sequence helpers or
 * read_string. If the reference is local, it obtains the servant through _servant_preinvoke, casts
 * it to ServerOperations and calls it directly, always pairing that with _servant_postinvoke.
 * Remote failures reported as user exceptions are mapped by repository ID, and remarshal requests
 * send the call again.
 */
package org.zenviVex.protocol.corba.serverIdl;

public class _ServerStub
        extends org.omg.CORBA.portable.ObjectImpl
        implements Server
{
    /**
     * The single repository ID this proxy reports as its type. _ids returns this same array
     * instance on every call.
     */
    private String[] ids = {"IDL:org.zenviVex.protocol.corba/serverIdl/Server:1.0"};
    /**
     * Passed to _servant_preinvoke as the expected operations type. It matches the
     * ServerOperations cast applied to the returned servant.
     */
    public static final java.lang.Class _opsClass = org.zenviVex.protocol.corba.serverIdl.ServerOperations.class;

    public String[] _ids()
    {
        return ids;
    }

    /**
     * Returns the message units the server yields for the key and QoS strings, read from the reply
     * as a length-prefixed sequence.
     */
    public org.zenviVex.protocol.corba.serverIdl.MessageUnit[] get(java.lang.String xmlKey, java.lang.String qos)
        throws ZenviVexException
    {
        // _is_local is checked again on every pass. A remarshal that empties the catch block loops
        // back here and may fall through to the local path.
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                // Passing true requests a reply, which _invoke then returns as the input stream
                // read below.
                org.omg.CORBA.portable.OutputStream _os = _request("get",true);
                // Arguments must be written in the order the servant side reads them, xmlKey first
                // and then qos. Swapping them would silently exchange the two values.
                _os.write_string(xmlKey);
                _os.write_string(qos);
                _is = _invoke(_os);
                return org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.read(_is);
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                // User exceptions arrive by repository ID. Only ZenviVexException is declared
                // for get, so any other ID becomes a RuntimeException.
                String _id = _ax.getId();
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    // The exception body is unmarshalled from the stream carried by the
                    // ApplicationException and rethrown as the declared checked type.
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                // _is is still null if _invoke failed, so the release runs with whatever was
                // obtained. The finally block also runs after a successful return and after a
                // remarshal.
                _releaseReply(_is);
            }
        }

        // Local path: the ORB hands over the servant for this operation name, checked against
        // _opsClass.
        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("get",_opsClass);
        if (_so == null) {
            // A null ServantObject means the ORB refused a direct call, and no remote fallback is
            // attempted from here.
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.get(xmlKey,qos);
        } finally {
            // Runs even when the servant throws, so every successful preinvoke is matched by one
            // postinvoke.
            _servant_postinvoke(_so);
        }
    }

    /**
     * Sends an array of message units and returns nothing. No reply is requested, and no checked
     * exception is declared.
     */
    public void publishOneway(org.zenviVex.protocol.corba.serverIdl.MessageUnit[] arr)
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                // false marks the request as needing no reply, so nothing is read from the stream
                // _invoke returns.
                org.omg.CORBA.portable.OutputStream _os = _request("publishOneway",false);
                org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.write(_os,arr);
                _is = _invoke(_os);
                return;
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                // With no user exceptions declared for this operation, any application exception
                // ID is wrapped unchecked.
                throw new RuntimeException("Unexpected exception " + _id);
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("publishOneway",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            _self.publishOneway(arr);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Sends the QoS string and returns the single string the server answers with. On the local
     * path, the servant's return value passes through unchanged.
     */
    public java.lang.String ping(java.lang.String qos)
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                // ping declares no ZenviVexException. Any user exception ID therefore ends up as
                // a RuntimeException.
                org.omg.CORBA.portable.OutputStream _os = _request("ping",true);
                _os.write_string(qos);
                _is = _invoke(_os);
                // The reply body is exactly one string; no sequence length precedes it.
                return _is.read_string();
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                throw new RuntimeException("Unexpected exception " + _id);
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("ping",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.ping(qos);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Publishes one message unit, marshalled by MessageUnitHelper, and returns the server's string
     * reply.
     */
    public java.lang.String publish(org.zenviVex.protocol.corba.serverIdl.MessageUnit msgUnit)
        throws ZenviVexException
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                org.omg.CORBA.portable.OutputStream _os = _request("publish",true);
                org.zenviVex.protocol.corba.serverIdl.MessageUnitHelper.write(_os,msgUnit);
                _is = _invoke(_os);
                return _is.read_string();
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                // Only this exact repository ID maps to ZenviVexException, and any other ID falls
                // to the RuntimeException branch.
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("publish",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.publish(msgUnit);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Batch form of publish. The whole array goes out as one sequence, and one string array comes
     * back.
     */
    public java.lang.String[] publishArr(org.zenviVex.protocol.corba.serverIdl.MessageUnit[] msgUnitArr)
        throws ZenviVexException
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                org.omg.CORBA.portable.OutputStream _os = _request("publishArr",true);
                org.zenviVex.protocol.corba.serverIdl.MessageUnitArrHelper.write(_os,msgUnitArr);
                _is = _invoke(_os);
                // XmlTypeArrHelper.read takes a length and then that many strings. A reply of
                // length 2 followed by two strings yields a two-element array, and length 0 yields
                // an empty array rather than null.
                return org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.read(_is);
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("publishArr",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.publishArr(msgUnitArr);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Sends key and QoS strings and returns the string array from the reply, using the same
     * sequence decoding as publishArr.
     */
    public java.lang.String[] unSubscribe(java.lang.String xmlKey, java.lang.String qos)
        throws ZenviVexException
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                org.omg.CORBA.portable.OutputStream _os = _request("unSubscribe",true);
                _os.write_string(xmlKey);
                _os.write_string(qos);
                _is = _invoke(_os);
                return org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.read(_is);
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("unSubscribe",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.unSubscribe(xmlKey,qos);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Same wire shape as unSubscribe: two strings out and a string sequence back, with
     * ZenviVexException as the only mapped user exception.
     */
    public java.lang.String[] erase(java.lang.String xmlKey, java.lang.String qos)
        throws ZenviVexException
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                org.omg.CORBA.portable.OutputStream _os = _request("erase",true);
                _os.write_string(xmlKey);
                _os.write_string(qos);
                _is = _invoke(_os);
                return org.zenviVex.protocol.corba.serverIdl.XmlTypeArrHelper.read(_is);
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("erase",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            // The local call returns the servant's array directly, without marshalling, so the
            // caller receives whatever array instance the servant produced.
            return _self.erase(xmlKey,qos);
        } finally {
            _servant_postinvoke(_so);
        }
    }

    /**
     * Sends key and QoS strings and returns the one string the server replies with. Argument order
     * on the wire is xmlKey then qos.
     */
    public java.lang.String subscribe(java.lang.String xmlKey, java.lang.String qos)
        throws ZenviVexException
    {
        while(!this._is_local()) {
            org.omg.CORBA.portable.InputStream _is = null;
            try {
                org.omg.CORBA.portable.OutputStream _os = _request("subscribe",true);
                _os.write_string(xmlKey);
                _os.write_string(qos);
                _is = _invoke(_os);
                return _is.read_string();
            } catch (org.omg.CORBA.portable.RemarshalException _rm) {
            } catch (org.omg.CORBA.portable.ApplicationException _ax) {
                String _id = _ax.getId();
                if ( _id.equals("IDL:org.zenviVex.protocol.corba/serverIdl/ZenviVexException:1.0")) {
                    throw org.zenviVex.protocol.corba.serverIdl.ZenviVexExceptionHelper.read(_ax.getInputStream());
                } else {
                    throw new RuntimeException("Unexpected exception " + _id);
                }
            } finally {
                _releaseReply(_is);
            }
        }

        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("subscribe",_opsClass);
        if (_so == null) {
            throw new org.omg.CORBA.UNKNOWN("local invocations not supported!");
        }
        org.zenviVex.protocol.corba.serverIdl.ServerOperations _self = (org.zenviVex.protocol.corba.serverIdl.ServerOperations) _so.servant;
        try {
            return _self.subscribe(xmlKey,qos);
        } finally {
            // Matches the preinvoke above. It is placed in finally so a ZenviVexException from the
            // servant still releases the local-call state.
            _servant_postinvoke(_so);
        }
    }

}
