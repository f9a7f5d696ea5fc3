/*
 * Appends every received chunk to an in-memory byte stream so that another thread can poll until a
 * newline arrives or enough bytes have collected, then take everything gathered so far. clear
 * resets both the stream and the newline flag between exchanges.
 */
package net.fennetro.socket.select;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SocketChannel;

import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public class ClientHandlerCollector extends ClientHandler {

	/**
	 * Grows until clear resets it.
	 */
	private  final ByteArrayOutputStream out;
	private final boolean verbose; // performance optimized
	/**
	 * Set when any chunk since the last clear or take contained '\n'.
	 */
	private boolean newLineFound;
	
	public static ClientHandlerCollector create(SelectSocketServer server, SocketChannel channel)  {
		return new ClientHandlerCollector(server,channel);
	}

	// Constructor
	public ClientHandlerCollector(SelectSocketServer server, SocketChannel channel) throws FennetroRtException {
		super(server, channel);
		this.verbose =server.isVerbose();
		this.out=new ByteArrayOutputStream();
	}

	@Override
	public void onDataReceived(byte[] data, int length) {
		// A non-empty array with length 0 still passes this check and appends nothing.
		if (data == null || data.length == 0) {
			log.error(getLogId() + " unexpected empty chunk");
			return;
		}
		out.write(data,0,length);
		// only the received bytes count, the array may hold stale data behind them
		for(int i=0;i<length && i<data.length;i++) {
			if (data[i] == '\n') {
				newLineFound=true;
				break;
			}
		}
		if (verbose) {
			String str=SelectSocketServer.toString(data,length);
			log.info(getLogId() + " chunk=" + length + ", total=" + out.size() + ": "+ FennetroConstants.trimTailWithElipsis(str,26));
		}
	}
	public synchronized void clear() {
		out.reset();
		newLineFound=false;
	}

	/**
	 * Polls every 100 ms for blockInSeconds*10 rounds, so 3 gives 30 polls of about 3 s. It
	 * returns all bytes collected, not only up to the newline, without resetting the stream. A
	 * timeout, or a zero or negative value, returns null.
	 */
	public byte[] blockOnNewLine(int blockInSeconds) {
		for(int i=0;i< blockInSeconds*10;i++) {
			if(newLineFound) {
				newLineFound = false;
				return out.toByteArray();
			}
			sleep(100);
		}
		return null;
	}
	/**
	 * Same polling as blockOnNewLine but waits until at least size bytes have collected; the whole
	 * stream is returned and the newline flag is left as it is.
	 */
	public byte[] blockOnLength(int blockInSeconds,int size) {
		for(int i=0;i< blockInSeconds*10;i++) {
			if(out.size() >=size) {
				return out.toByteArray();
			}
			sleep(100);
		}
		return null;
	}
	/**
	 * An interrupt is printed and swallowed, so the polling loop goes on.
	 */
	private void sleep(int val) {
		try {
			Thread.sleep(val);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Thread safe **/
	public synchronized byte[] getData() { // called from other thread
		return out.toByteArray();
	}
	
	public String getDataStr() {
		return SelectSocketServer.toString(getData());
	}
	/**
	 * Returns the collected text rather than the log id.
	 */
	public String toString() {
		return getDataStr();
	}
}
