package org.zenviVex.protocol.corba.authenticateIdl;

import org.zenviVex.protocol.corba.serverIdl.Server;
import org.zenviVex.protocol.corba.serverIdl.ZenviVexException;

/**
 * Operations shared by the skeleton, the tie and the client stub. ZenviVexException is the only
 * declared user exception, and ping declares none.
 */
public interface AuthServerOperations
{
	/* IDL operations */
	String ping (String qos);

	String connect (String qos)
		throws ZenviVexException
	;

	void disconnect (String sessionId, String qos)
		throws ZenviVexException
	;

	void logout (Server server)
		throws ZenviVexException
	;

	Server login (String loginName, String password, String qos)
		throws ZenviVexException
	;
}
