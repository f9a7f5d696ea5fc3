// Stand-in for the zenviVex messaging library (not served by any registry): the CORBA login interface (IDL), used by the present authenticateIdl stubs.
package org.zenviVex.protocol.corba.authenticateIdl;

public interface AuthServer extends AuthServerOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
