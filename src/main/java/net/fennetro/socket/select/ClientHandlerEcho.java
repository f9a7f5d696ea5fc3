/*
 * Sends each non-empty received chunk back to the peer through the write queue, and logs a
 * shortened copy when the server is verbose.
 */
package net.fennetro.socket.select;

import java.nio.channels.SocketChannel;

import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public class ClientHandlerEcho extends ClientHandler {


	private final boolean verbose; // performance optimized

	public static ClientHandlerEcho create(SelectSocketServer server, SocketChannel	 channel)  {
		return new ClientHandlerEcho(server,channel);
	}
	// Constructor
	public ClientHandlerEcho(SelectSocketServer server, SocketChannel	channel) throws FennetroRtException {
		super(server, channel);
		this.verbose =server.isVerbose();
	}

	@Override
	public void onDataReceived(byte[] data, int length) {
		// Bytes are decoded to a String and encoded again by writeAsync(String) before being
		// echoed.
		String msg=SelectSocketServer.toString(data,length);
		if(msg!=null && msg.length() >0) {
			if (verbose) {
				String logMsg="Echo Test len=" + msg.length() + ": " + FennetroConstants.trimTailWithElipsis(msg, 26);
				log.info(getLogId() + logMsg);
			}
			writeAsync(msg);
		}
	}
}
