// Stand-in for the zenviVex messaging library (not served by any registry): the CORBA server interface (IDL), used by the present serverIdl stubs.
package org.zenviVex.protocol.corba.serverIdl;

public interface Server extends ServerOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
