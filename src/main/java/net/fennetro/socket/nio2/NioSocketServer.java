package net.fennetro.socket.nio2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioSocketServer {

	private static Logger log = LoggerFactory.getLogger(NioSocketServer.class);

	private AsynchronousServerSocketChannel listener;

    //Connected clients by remote address key
    private Map<String, ClientHandler> clientMap = new HashMap<>();

    private String serverId;

	public void startSocketListener(String host, int port) {

	    //Prepare local listening socket
        InetSocketAddress address = new InetSocketAddress(host, port);
        // The trailing space lets serverId prefix log lines directly.
        serverId = address.getHostName() + ":" + address.getPort() + " ";

        try {
            // Each open conversation holds one pooled thread until it ends; the pool grows as needed.
            listener = AsynchronousServerSocketChannel.open(AsynchronousChannelGroup.withThreadPool(Executors.newCachedThreadPool())).bind(address);
            log.info("Bound to " + serverId + "local=" + listener.getLocalAddress() + " ...");

            //Start the async listener now
            listener.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {    //Callback upon connection invokes onSocketConnected once the socket is connected

                @Override
                public void completed(AsynchronousSocketChannel ch, Void att) {

                    //Handle new incoming socket connection in dedicated thread
                    Thread t = Thread.currentThread();
                    ClientHandler c = addSocketClient(ch);  //ClientHandler object is created here
                    t.setName(c.toString());    //Name this thread for better debugging now after connection is established

                    //Call application callback and continue listening loop
                    boolean continueListening = false;
                    try {
                        log.info(serverId + "New socket connection coming from " + c.getLogId() + " att=" + att + " Thread#" + t.getId() + " " + t.getName() + " isDaemon=" + t.isDaemon() + " prio=" + t.getPriority());

                        //Keep listening for subsequent client connect requests
                        listener.accept(null, this);    //Be ready for next connection

                        continueListening = onSocketConnected(c);
                        if (continueListening) {
                            log.info(c.toString() + "Continue listening ...");
                        }
                    } catch (Throwable t1) {
                        t1.printStackTrace();
                        try {
                            ch.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        //Cleanup resources when not reentering listening loop
                        if (!continueListening) {
                            log.info(c.toString() + "Cleanup resources");
                            removeSocketClient(c);
                        }
                    }
                }

                @Override
                public void failed(Throwable th, Void att) {
                    log.info("Client connect failed att=" + att + ": " + th.toString());
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	//Echoes each received line back to the client until an empty line, end of stream or an error
	public boolean onSocketConnected(ClientHandler c) throws Throwable {

        AsynchronousSocketChannel ch = c.getChannel();

        String msgTo = (ch.getRemoteAddress().toString().substring(1) + "->" + serverId + " ");
	    String msgFrom = (ch.getRemoteAddress().toString().substring(1) + "<-" + this.serverId + " ");

        //Greet the client
        Future<Integer> fw = ch.write(toByteBuffer(msgTo + "Gidday, I am the fennetro echo server, you have " + Integer.MAX_VALUE + " seconds to ask" + "\n"));    //Should not block
        // The greeting may take at most 1 s. A TimeoutException propagates to the caller's catch.
        int lenW = fw.get(1, TimeUnit.SECONDS);
        log.info(msgFrom + "Written len=" + lenW + " bytes");

        ByteBuffer b = ByteBuffer.allocate(4096);
        int lenR;

        while (true) {
            try {
                Future<Integer> fr = ch.read(b);
                // Integer.MAX_VALUE seconds makes the read wait effectively unbounded.
                lenR = fr.get( Integer.MAX_VALUE, TimeUnit.SECONDS);
                log.info(msgTo + "Bytes read to buffer: " + lenR);
            } catch (InterruptedException e) {
                e.printStackTrace();
                log.error(msgTo + "Interrupted " + e.toString());
                break;
            } catch (ExecutionException e) {
                e.printStackTrace();
                log.error(msgTo + "Executed problem " + e.toString());
                break;
            } catch (TimeoutException e2) {
                e2.printStackTrace();
                ch.write(this.toByteBuffer("Good Bye after waiting " + Integer.MAX_VALUE + " seconds for questions" + "\n"));
                log.warn(msgTo + "Connection timed out after waiting " + Integer.MAX_VALUE + " seconds, closing connection: "+ e2.toString());
                break;
            }

            boolean continueReading = true;
            // The buffer is cleared after every echo, so position equals this read's length. A
            // read of 2 bytes or fewer (CR LF, CR, or nothing at end of stream) ends the
            // conversation.
            if (b.position() > 2) { //CR LF or pure CR
                //Echo the command and show server status
                b.flip();
                // lenR equals the flipped buffer's limit here, so the whole read is decoded.
                String msgInbound = toLine(b, lenR);
                log.info(msgTo + msgInbound);

                // The echo write is not awaited.
                ch.write(this.toByteBuffer(msgInbound));

                log.info(msgFrom + "Echo: " + msgInbound);

                b.clear();    //Reset buffer for the next read
            } else {
                b.flip();   //Just for end of conversation message content debug log
                // lenR is -1 at end of stream. Math.max keeps the array length at 0.
                log.info(msgTo + "Received empty line '" + byteArrayToHex(toBytes(b, Math.max(lenR, 0))) + "', end of conversation, closing socket now");
                continueReading = false;
            }

            //Exit endless reading loop
            if (lenR == -1 || !continueReading) {
                break;
            }
        }

        //Cleanup resources and leave this  thread
        c.close();

        // Always false, so completed() removes the client.
        return false;   //Becomes true if we should start next read on this thread again
	}

	//Stop listening for connections
	public void shutdown() {
	    try {
            listener.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	//Convert string to byte buffer
	private ByteBuffer toByteBuffer(String s) {
		// Encodes with the platform default charset, while toLine decodes as UTF-8.
		return ByteBuffer.wrap(s.getBytes());
	}

	//Convert byte buffer to string
	private String toLine(ByteBuffer bb, int len) {
		byte[] bytes = new byte[len];   //Read all "len" bytes from pos 0
		bb.get(bytes, 0, len);  //Copies len bytes from the buffer to offset 0 of the bytes array
		String s;
		try {
			s = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = new String(bytes);
		}
		return s;
	}
	
    private byte[] toBytes(ByteBuffer bb, int len) {
        byte[] bytes = new byte[len];   //Read all "len" bytes from pos 0
        bb.get(bytes, 0, len);  //Copies len bytes from the buffer to offset 0 of the bytes array
        return bytes;
    }

    /**
     * Returns null for a null channel. A second handler with the same remote address replaces the
     * first in the map.
     */
    public ClientHandler addSocketClient(AsynchronousSocketChannel channel) {
        if (channel == null)
            return null;
        synchronized (clientMap) {
            ClientHandler c = new ClientHandler(channel);
            clientMap.put(c.getKey(), c);
            return c;
        }
    }

    public void removeSocketClient(AsynchronousSocketChannel channel) {
        if (channel != null) {
            try {
                synchronized (clientMap) {
                    clientMap.remove(ClientHandler.getKey(channel));
                }
            } catch (FennetroRtException e) {
                e.printStackTrace();
            }
        }
    }

	public void removeSocketClient(ClientHandler c) {
		if (c == null)
			return;
		synchronized (clientMap) {
			clientMap.remove(c.getKey());
		}
	}

	public ClientHandler[] getConnectedClients() {
		synchronized (clientMap) {
			// Copies under the lock so callers iterate a snapshot without holding it.
			return clientMap.values().toArray(new ClientHandler[clientMap.size()]);
		}
	}

	/**
	 * Keeps main from returning. Interrupts are logged and the sleep resumes.
	 */
	private void daemonBlock() {
        while (true) {
          try {
            Thread.sleep(60000);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

    }

    public String toConnectedClientList() {
		StringBuilder sb = new StringBuilder();
		for (ClientHandler client: getConnectedClients()) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(client.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return serverId + toConnectedClientList();
	}

    /**
     * Two hex digits per byte, e.g. {0x0d, 0x0a} gives "0d0a". The & 0xff makes -1 print as "ff".
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

	public static void main(String[] args) {
		NioSocketServer sc = new NioSocketServer();
        // Arguments: host and port, by default xbhost 5000
        sc.startSocketListener(args.length > 0 ? args[0] : "xbhost", args.length > 1 ? Integer.parseInt(args[1]) : 5000);

        //Block main thread for the rest of the time
        sc.daemonBlock();   //Sleeps forever at 1 min intervals

	}

}
