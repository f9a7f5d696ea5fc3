/*
 * Wraps one accepted socket channel of a selector-based server. When the key becomes readable or
 * writable, readAsync and writeRemainingAsync run on the selector side and hand the real I/O to
 * the server's executor. Each one first removes its interest op and re-adds it once the task is
 * done. Received bytes go to onDataReceived, which subclasses override. Outgoing data is queued in
 * writeFifo by writeAsync and drained one head buffer per OP_WRITE, while writeSync writes
 * directly. Exceptions thrown inside a task go to server.shutdownClient.
 */
package net.fennetro.socket.select;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.LinkedTransferQueue;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler {
	/**
	 * Protected and static, so subclasses log through the same logger, named "ClientHandler".
	 */
	protected static final Logger log = LoggerFactory.getLogger("ClientHandler");

	/**
	 * Pending outgoing buffers in order; the head may be partly written, and its position records
	 * how far.
	 */
	private Queue<ByteBuffer> writeFifo = new LinkedTransferQueue<ByteBuffer>();
	
	private  final SelectSocketServer server;
	private  final Selector selector;
	private  final SocketChannel channel;
	/**
	 * Remote address text with its first character dropped, fixed at construction and used as a
	 * fallback log id.
	 */
	private final String key;

	private int sendBufferSize;
	private int readBufferSize;

	/**
	 * Reused for every read, so the array handed to onDataReceived is overwritten by the next
	 * read.
	 */
	private final ByteBuffer readBuffer;
	private String threadNameOrig;
	/**
	 * Optional key under which the server also indexes this handler; it is appended to the log id
	 * when non-empty.
	 */
	private String uniqueUserKey;
	private boolean blockExecutorThreadUntilAllWritten;  // when set, the executor thread writes the whole queued buffer
														//	 instead of only one chunk
	// Constructor
	public ClientHandler(SelectSocketServer server, SocketChannel channel) throws FennetroRtException {
		// Arguments are checked before any field is set, and the server must supply a selector.
		if (server == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing SelectSocketServer");
		}
		if (channel == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing AsynchronousSocketChannel");
		}
		this.server=server;
		this.selector = server.getSelector();
		if (selector == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing Selector");
		}
		this.channel = channel;

		// Throws if the remote address cannot be read, so construction fails for such a channel.
		key=getUniqueKey(channel);
		try {
			sendBufferSize = channel.socket().getSendBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
			sendBufferSize = 4096; // if your tcp send buffer really is larger MEASURE!!
		}
		try {
			readBufferSize = channel.socket().getReceiveBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
			readBufferSize = 4096;
		}
		// ByteBuffer.allocate gives a heap buffer backed by an array, so readAsync_ takes its
		// hasArray branch.
		this.readBuffer = ByteBuffer.allocate(readBufferSize);
		log.info(this.logId() + " Connected readBufferSize=" + readBufferSize + " sendBufferSize=" + sendBufferSize);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	
	/**
	 * Set while an executor read task is pending, so a second readiness report is dropped.
	 */
	private volatile boolean reading;
	/**
	 * OP_READ is removed before the hand-off so the selector stops reporting the same readiness
	 * while the task reads. The finally block clears the flag and re-adds OP_READ even after
	 * shutdownClient, and only logs a failure to do so.
	 */
	void readAsync(final SelectionKey key)  {
		if (reading) {
			log.info(this.logId() + " Duplicate reading ignored");
			return;
		}
		this.reading = true;
		server.removeInterestOps(key, SelectionKey.OP_READ);
		this.server.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					readAsync_();
				} catch (Throwable t) {
					ClientHandler.this.server.shutdownClient(key, t);
				}
				finally {
					reading = false;
					try {
						server.addInterestOps(key, SelectionKey.OP_READ, true);
					} catch (Throwable t) {
						log.warn(logId() + "addInterestOps failed: " + t.toString());
					}
				}
			}
		});
	}

	/**
	 * Reads one chunk of at most readBufferSize bytes; the count may be 0. EOF becomes
	 * COMMUNICATION_NOCONNECTION and an IOException becomes COMMUNICATION_CLOSEDBYCLIENT, and
	 * readAsync turns both into a client shutdown.
	 */
	private int readAsync_()  {
		((Buffer) readBuffer).clear();
		try {
			int count;
			if ((count = channel.read(readBuffer)) == -1) {
				throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION, "EOF -1 read");
			}
			((Buffer) readBuffer).flip(); // convert minPos=0, and max to current (=lastPosFilled)
			// The whole backing array is passed with length equal to the limit, so only the first
			// length bytes are valid: with a 4096-byte buffer and 10 bytes read, data.length is
			// 4096 and length is 10.
			if (readBuffer.hasArray()) {
				// does this cause an array copy?
				byte[] data = readBuffer.array();
				final int length = readBuffer.limit();
				onDataReceived(data, length);
				return length;
			} else {
				byte[] data = new byte[count]; // todo unneccsary with non array
				if (count > 0) {
					readBuffer.get(data, 0, count);
				}
				onDataReceived(data, count);
				return count;
			}
		} catch (IOException e) {
			throw new FennetroRtException(ErrorCode.COMMUNICATION_CLOSEDBYCLIENT,"",e);
		}
	}

	/**
	 * Default handler, run on an executor thread, only prints the decoded chunk.
	 */
	public void onDataReceived(byte[] data, int length) {
		String str=SelectSocketServer.toString(data,length);
		System.out.println("Received (todo override): "+str);
		// todo check if we can use a pool to avoid gc
	}


	/**
	 * True while an executor write task runs; writeAsync skips adding OP_WRITE then, because the
	 * task re-adds it itself.
	 */
	private volatile boolean writing;
	/**
	 * Writes the head of the write queue on the executor
	 * @param key
	 */
	void writeRemainingAsync(final SelectionKey key) throws IOException {
		// Removed first so the selector stops firing while the task writes; it is re-added when
		// bytes or buffers remain.
		server.removeInterestOps(key, SelectionKey.OP_WRITE);
		if ( writeQueuePeek() == null) {
			log.error(logId() + "Nothing to write found");
			return;
		}
		if (writing) {
			return; // the running write task re-adds OP_WRITE while bytes remain
		}
		writing = true;
		server.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					// The mode is read once per task, so a change applies from the next OP_WRITE.
					if (blockExecutorThreadUntilAllWritten) {
						writeRemainingAllSync_(key);
					} else {
						writeRemainingChunkSync_(key);
					}
					writing = false;
					// Buffers queued behind the one just written wait for the next OP_WRITE.
					if (writeQueuePeek() != null)
						server.addInterestOps(key, SelectionKey.OP_WRITE, true);
				} catch (Throwable t) {
					writing = false;
					ClientHandler.this.server.shutdownClient(key, t);
				}
			}
		});

	}
	/**
	 * One write call on the head buffer. Example: a 10000-byte head with write returning 8192
	 * leaves 1808, keeps the head and re-adds OP_WRITE; the next call writes the 1808 and removes
	 * the head.
	 */
	private void writeRemainingChunkSync_(SelectionKey key) throws IOException {
		ByteBuffer byteBuffer = writeQueuePeek();
		if (byteBuffer == null) {
			log.error(logId() + "Nothing to write found");
			return;
		}
		// Captured before the write, for the log line only.
		final int rem = byteBuffer.remaining();
		int count = channel.write(byteBuffer);
		server.addCountSnd(count);
		int left = byteBuffer.limit()-byteBuffer.position();
		if(byteBuffer.hasRemaining()) {
			server.addInterestOps(key, SelectionKey.OP_WRITE,true); // wait until the socket is writable again
			log.info(logId() + "Added OP_WRITE to write remaining="+rem+" " + left + " of " + byteBuffer.limit());
		}
		else { // sent all
			if (left>0) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "missing="+left+" count=" + count);
			}
			writeQueueRemoveHead();
		}
	}
	/**
	 * Loops on write until the head is empty, so the executor thread stays busy while a
	 * non-blocking write returns 0. The byte count is reported once and only the head is removed;
	 * later buffers wait for OP_WRITE.
	 */
	private void writeRemainingAllSync_(SelectionKey key) throws IOException {
		ByteBuffer byteBuffer = writeQueuePeek();
		if (byteBuffer == null) {
			log.error(logId() + "Nothing to write found");
			return;
		}
		int count =0;
		while(true) {
			count += channel.write(byteBuffer);
			if (byteBuffer.hasRemaining()) {
				continue;
			}
			server.addCountSnd(count);
			writeQueueRemoveHead();
			break;
		}
	}


	/**
	 * Writes from the caller's thread without writeFifo, so it has no ordering with queued
	 * buffers. Null or empty data returns 0, and an IOException becomes COMMUNICATION_IO.
	 */
	public int writeSync(byte[] data) {
		if (data == null || data.length == 0) {
			return 0;
		}
		int count=0;
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		try {
			while (true) {
				count += channel.write(byteBuffer);
				if (byteBuffer.hasRemaining()) {
					continue;
				}
				break;
			}
			if (count != data.length) {
				log.error(logId() + " Bad write implementation, written=" + count + " versus " + data.length);
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Bad write implementation, written=" + count + " versus " + data.length);
			}
			if (byteBuffer.hasRemaining()) {
				log.error(logId(), " Bad write implementation byteBuffer.hasRemaining " + byteBuffer.remaining());
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Bad write implementation byteBuffer.hasRemaining " + byteBuffer.remaining());
			}
			return count;
		} catch (IOException e) {
			throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, "writeSync " + data.length, e);
		}
	}
	
	/**
	 * ByteBuffer.wrap shares the caller's array, so data must stay unchanged until written. Null
	 * or empty data is ignored.
	 */
	public void writeAsync(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		writeQueueAdd(ByteBuffer.wrap(data));

		SelectionKey key = channel.keyFor(selector);
		if (!writing) {
			server.addInterestOps(key, SelectionKey.OP_WRITE, true); // causes that {@link #writeRemainingAsync} is called when socket becomes writable
		}
	}
	
	/**
	 * Returns null when the channel has no key for this selector.
	 */
	public SelectionKey getSelectionKey() {
		if (channel != null) {
			return (channel.keyFor(selector));
		}
		return null;
	}
	public void writeAsync(String str) {
		writeAsync(SelectSocketServer.toBytes(str));
	}
	public int writeSync(String str) {
		return writeSync(SelectSocketServer.toBytes(str));
	}

	/**
	 * LinkedTransferQueue is already concurrent; the lock keeps the three helpers from
	 * interleaving.
	 */
	private void writeQueueAdd(ByteBuffer buffer) {
		synchronized (writeFifo) {
			writeFifo.add(buffer);
		}
	}
	private void writeQueueRemoveHead() {
		synchronized (writeFifo) {
			// The size check makes removing from an empty queue a no-op instead of an exception.
			if (writeFifo.size() > 0) {
				writeFifo.remove();
			}
		}
	}
	private ByteBuffer writeQueuePeek() {
		synchronized (writeFifo) {
			return writeFifo.peek();
		}
	}

	public String getKey() {
		return key;
	}

	/**
	 * Input and output are shut down separately, and each failure is only printed so close still
	 * runs. The finally block deregisters from the server whatever happened and restores the
	 * thread name when threadNameOrig holds one.
	 */
	synchronized public void close() {
		try {
			if (channel.isOpen()) {
				log.info(logId() + " Closing socket client connection");
				try {
					channel.shutdownInput();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					channel.shutdownOutput();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				channel.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			server.removeSocketClient(this);
			if (threadNameOrig != null && threadNameOrig.length() > 0) {
				Thread.currentThread().setName(threadNameOrig);
			}
		}
	}

	public synchronized boolean isAlive() { // called from other threads
		try {
			return channel.isOpen();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}


	/**
	 * Format is the getLogId text, then "->", then the server id.
	 */
	protected String logId()  {
		return getLogId() + "->" + server.getServerId();
	}

	/**
	 * Remote address plus "-" and uniqueUserKey when set; a closed channel yields key + "-CLOSED"
	 * and any other failure yields key alone.
	 */
	public  String  getLogId() {
		try {
			String ret = channel.getRemoteAddress().toString().substring(1);
			if (hasUniqueUserKey()) {
				ret += "-" + getUniqueUserKey();
			}
			return ret;
		}
		catch (ClosedChannelException ex) {
			return  key + "-CLOSED";
		} catch (Throwable t) {
			t.printStackTrace();
			return key;
		}
	}

	public String getUniqueKey() {
		return key;
	}

	/**
	 * Only the host address, without a port; a closed channel or any failure gives "".
	 */
	public String getRemoteIp() {
		try {
			return ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
		}
		catch (ClosedChannelException ex) {
			return "";
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return "";
	}
	
	public String toString() {
		return logId();
	}

	/**
	 * Taken from the remote address at construction; an IOException becomes a FennetroRtException.
	 */
	public static String getUniqueKey(SocketChannel channel) throws FennetroRtException  {
		try {
			// substring(1) drops the first character, the '/' that InetSocketAddress.toString puts
			// before a literal address with no host name.
			return channel.getRemoteAddress().toString().substring(1); // return as key
		} catch (IOException e) {
			e.printStackTrace();
			throw new FennetroRtException(ErrorCode.COMMUNICATION,e.toString());
		}
	}

	public ByteBuffer getReadBuffer() {
		return readBuffer;
	}

	public String getUniqueUserKey() {
		return uniqueUserKey;
	}
	
	public boolean hasUniqueUserKey() {
		return (uniqueUserKey != null && uniqueUserKey.length() > 0);
	}
	
	/**
	 * The old key is deregistered first and the new one registered only if non-empty, so null or
	 * "" just removes it. The current thread is then renamed to the log id, which now includes the
	 * key.
	 */
	public void setUniqueUserKey(String uniqueUserKey) {
		if (this.uniqueUserKey != null) {
			server.removeClientHandlerByUniqueUserKey(this.uniqueUserKey);
		}
		this.uniqueUserKey = uniqueUserKey;
		if (hasUniqueUserKey()) {
			server.addClientHandlerByUniqueUserKey(this);
		}
		Thread.currentThread().setName(toString());
	}

	public boolean isBlockExecutorThreadUntilAllWritten() {
		return blockExecutorThreadUntilAllWritten;
	}

	/**
	 * Read by each write task when it starts.
	 */
	public void setBlockExecutorThreadUntilAllWritten(boolean blockExecutorThreadUntilAllWritten) {
		this.blockExecutorThreadUntilAllWritten = blockExecutorThreadUntilAllWritten;
	}

	public SelectSocketServer getServer() {
		return server;
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void isReady() {
        // override me
    }
}
