/*
 * Builds a ClientHandler for a server and its accepted channel.
 */
package net.fennetro.socket.select;

import java.nio.channels.SocketChannel;

public interface I_ClientHandlerFactory {
	public ClientHandler create(SelectSocketServer server,SocketChannel channel);
}
