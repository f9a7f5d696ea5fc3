// Stand-in for the zenviVex messaging library (not served by any registry): the CORBA client callback interface (IDL), used by the present clientIdl stubs.
package org.zenviVex.protocol.corba.clientIdl;

public interface BlasterCallback extends BlasterCallbackOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
