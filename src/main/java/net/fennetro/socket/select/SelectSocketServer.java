/*
 * Runs a non-blocking TCP server on a single Selector. init reads its settings from the properties
 * map, binds a ServerSocketChannel and registers it for OP_ACCEPT, and initAndListen then starts
 * the thread that runs the select loop in run. Each accepted channel gets a ClientHandler from the
 * configured factory; the handler is stored in connectedClientMap, attached to the channel's
 * SelectionKey, and given the key's writable and readable events through writeRemainingAsync and
 * readAsync. Both client maps are guarded by mapMonitor, and the interest-op helpers wake the
 * selector so that changes made from other threads take effect. A failure on one key closes only
 * that client, while leaving the loop calls shutdown, which runs once and closes the clients, the
 * selector, the server channel and the executor.
 */
package net.fennetro.socket.select;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
 * Acts as its own default I_ClientHandlerFactory because clientHandlerFactory starts as this, so
 * create is used unless setClientHandlerFactory replaces it before connections are accepted.
 */
public class SelectSocketServer implements Runnable, I_ClientHandlerFactory {

    private static Logger log = LoggerFactory.getLogger(SelectSocketServer.class);

    /**
     * Defaults only; init overwrites both from the "hostname" and "port" properties.
     */
    private String hostName = "xbhost";
    private int port = 5000;
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private Thread selectThread;
    private final String selectThreadPostfix = "[selectThread]";
    private String serverId; // hostName/hostAddress:port
    /**
     * Guards both client maps, and every read and write of them is made under it.
     */
    private Object mapMonitor = new Object();
    private Map<String, ClientHandler> connectedClientMap = new HashMap<String, ClientHandler>(); // ClientHandler.getKey() -> ClientHandler
    
    /**
     * Holds a subset of connectedClientMap. addClientHandlerByUniqueUserKey refuses handlers that
     * are not already in connectedClientMap, and adding a second handler with the same user key
     * replaces the first.
     */
    private Map<String, ClientHandler> uniqueUserKeyMap = new HashMap<String, ClientHandler>(); // ClientHandler.getUniqueUserKey() -> ClientHandler
    
    /**
     * Created in init as a fixed pool of numberOfSocketReadThreads threads, handed to handlers
     * through getExecutor and shut down in shutdown.
     */
    private ExecutorService executor;

    /**
     * Cleared by shutdown; the select loop checks it before and after each select.
     */
    private boolean running = true;
    private boolean verbose;
    /**
     * The key currently handled by the select loop, kept in a field so that the catch block knows
     * which client to close; it is null while accept runs.
     */
    private SelectionKey keyCurr;
    
    private int numberOfSocketReadThreads = 10;
    /**
     * A value of zero or below leaves the socket option at the operating system default; only
     * positive values are applied.
     */
    private int socketReceiveBufferSize = -1;
    private int socketSendBufferSize = -1;
    private boolean socketTcpNoDelay;
    
    private I_ClientHandlerFactory clientHandlerFactory = this;
    private boolean sendConnectionGreetings;
    /**
     * Set once under shutdownMonitor so that shutdown does its work only on the first call,
     * whether it comes from the select thread or from the console.
     */
    private boolean isShuttingDown;
    private final Object shutdownMonitor = new Object();
    private boolean ready; // true while the selectThread is in its select loop

    private MapFennetro properties;
    
    /**
     * A null map is replaced by an empty MapFennetro so that every later properties.get falls back
     * to the field defaults.
     */
    public SelectSocketServer(MapFennetro properties) {
        if (properties == null) this.properties = new MapFennetro(null, true);
        else this.properties = properties;
        // The calling thread is renamed again by init once serverId is known.
        Thread.currentThread().setName(getClass().getSimpleName() + "-MAIN");
    }

    /**
     * I_ClientHandlerFactory, overwrite to modify
     * {@link I_ClientHandlerFactory#create(SelectSocketServer, SocketChannel)}
     */
    @Override
    public ClientHandler create(SelectSocketServer selectSocketServer, SocketChannel clientChannel) {
        return new ClientHandlerEcho(selectSocketServer, clientChannel);
    }
    
    /**
     * Initialize the address and starts the listener thread. 
     */
    public void initAndListen() {
        // init must come first because run reads selector and serverId as soon as the thread
        // starts.
        init();
        selectThread = new Thread(this);
        selectThread.start();
    }
    
    public void init() {
        hostName = properties.get("hostname", hostName);
        port = properties.get("port", port);
        
        init(hostName, port);
    }

    /**
     * Replaces the whole interest set and returns the set now in effect. An unchanged set returns
     * early with no wakeup, and the wakeup is skipped on the select thread itself because that
     * thread is not blocked in select while it runs this code.
     */
    final int setInterestOps(SelectionKey key, int interestOps, boolean wakeUp) {
        if (key.interestOps() == interestOps)
            return interestOps;
        key.interestOps(interestOps);
        if (wakeUp && Thread.currentThread() != selectThread)
            selector.wakeup();
        return key.interestOps();
    }

    /**
     * Adds bits to the interest set, and an invalid key returns 0 with nothing changed. The early
     * exit fires only when the current set equals interestOps exactly, so adding OP_WRITE to
     * OP_READ|OP_WRITE leaves the set as it is but still wakes the selector.
     */
    final int addInterestOps(SelectionKey key, int interestOps, boolean wakeUp) {
        if (!key.isValid())
            return 0;
        if (key.interestOps() == interestOps)
            return interestOps;
        int base = key.interestOps();
        key.interestOps(key.interestOps() | interestOps);
        if (wakeUp && Thread.currentThread() != selectThread) {
            if (verbose)
                log.info(Thread.currentThread().getName() + " wakeup addInterestOps " + fromOps(base) + " -> " + fromOps(interestOps) + " was added");
            selector.wakeup();
        }
        return key.interestOps();
    }

    /**
     * Clears the given bits and always wakes the selector, whichever thread calls it; for example,
     * OP_READ|OP_WRITE minus OP_WRITE leaves OP_READ. There is no validity check, so callers such
     * as shutdownClient wrap it in a try.
     */
    final int removeInterestOps(SelectionKey key, int interestOps) {
        int base = key.interestOps();
        key.interestOps(base & ~interestOps);
        if (verbose)
            log.info(Thread.currentThread().getName() + " removeInterestOps " + fromOps(base) + " -> " + fromOps(key.interestOps()));
        selector.wakeup();
        return key.interestOps();
    }

    /**
     * Names the set bits in the fixed order READ, WRITE, CONNECT, ACCEPT, joined by "|". For
     * example, OP_READ|OP_WRITE gives "OP_READ|OP_WRITE" and 0 gives "NONE".
     */
    final String fromOps(int interestOps) {
        StringBuilder sb = new StringBuilder();
        if ((interestOps & SelectionKey.OP_READ) > 0)
            sb.append("OP_READ");
        if ((interestOps & SelectionKey.OP_WRITE) > 0)
            sb.append((sb.length() > 0 ? "|" : "") + "OP_WRITE");
        if ((interestOps & SelectionKey.OP_CONNECT) > 0)
            sb.append((sb.length() > 0 ? "|" : "") + "OP_CONNECT");
        if ((interestOps & SelectionKey.OP_ACCEPT) > 0)
            sb.append((sb.length() > 0 ? "|" : "") + "OP_ACCEPT");
        return (sb.length() == 0) ? "NONE" : sb.toString();
    }

    /** @see init() */
    private void init(String hostName, int port) {
        // Returns without effect once a selector or channel exists, so a repeated init does not
        // open a second listener.
        if (this.selector != null || this.serverChannel != null) return;
        // The assignment inside the argument stores the configured thread count in the field, so
        // the startup log reports the value actually used.
        this.executor = Executors.newFixedThreadPool(this.numberOfSocketReadThreads=
                properties.get("numberOfSocketReadThreads", this.numberOfSocketReadThreads));
        this.socketReceiveBufferSize = properties.get("socketReceiveBufferSize", this.socketReceiveBufferSize);
        this.socketSendBufferSize = properties.get("socketSendBufferSize", this.socketSendBufferSize);
        this.socketTcpNoDelay = properties.get("socketTcpNoDelay", this.socketTcpNoDelay);

        log.info("Startup server -hostname=" + hostName+ " -port=" + port +
                " -numberOfSocketReadThreads=" + numberOfSocketReadThreads +
                " -socketReceiveBufferSize=" + socketReceiveBufferSize + " -socketSendBufferSize=" + socketSendBufferSize +
                " -socketTcpNoDelay=" + socketTcpNoDelay + " ...");
        try {
            // using SocketChannel (nio) for server socket ...
            InetSocketAddress add = new InetSocketAddress(hostName, port);
            this.serverId = add.getHostName() + "/" + add.getAddress().getHostAddress() + ":" + add.getPort();
            // Renames the thread that calls init, so that getServerId returns that thread's name
            // unchanged.
            Thread.currentThread().setName(this.serverId + "[listenerThread]");
            this.selector = Selector.open();
            this.serverChannel = ServerSocketChannel.open();
            // The channel must be non-blocking before it can be registered with a Selector.
            serverChannel.configureBlocking(false); 
            // Set before bind, and accept sets the same value again on each client channel.
            if (socketReceiveBufferSize > 0) {
                serverChannel.setOption(StandardSocketOptions.SO_RCVBUF, this.socketReceiveBufferSize);
            }
            // A backlog of 0 asks the platform to use its default queue length.
            serverChannel.socket().bind(new InetSocketAddress(hostName, port), 0);
            // The accept key carries no attachment, and run tells it apart from client keys
            // through isAcceptable.
            SelectionKey selKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT, null);
            log.info(getLogId() + "Listener bound " + hostName + ":" + port + " and registered OP_ACCEPT=" + selKey.interestOps()
                    + ", RCVBUF=" + serverChannel.getOption(StandardSocketOptions.SO_RCVBUF)
                    + ", blocking=" + serverChannel.isBlocking());
        }
        catch (IOException ex) {
            // Bind and open failures are wrapped with the COMMUNICATION code, which main prints
            // without a stack trace before exiting.
            throw new FennetroRtException(ErrorCode.COMMUNICATION, getLogId() + "No listener established", ex);
        }
    }

    /**
     * Select loop, run by the selectThread.
     * Accepts new connections and hands write and read events to the client handlers
     * until the selector is closed, the thread is interrupted or the server stops running.
     */
    @Override
    public void run() {
        // Because this name contains serverId, getServerId returns it unchanged when called on the
        // select thread.
        Thread.currentThread().setName(this.serverId + selectThreadPostfix);
        log.info(getLogId() + "Now accepting connections with clientHandlerFactory=" + getClientHandlerFactoryName() + " ...");

        try {
            // Counts consecutive empty selects so that only every third one is logged: returns of
            // 0, 0, 0 raise it to 1, 2 and 3, log a warning at 3 and reset it to 0.
            int logEmptyCounter = 0; 
            while (selector.isOpen() && !Thread.currentThread().isInterrupted() && running) {
                ready = true;
                // blocks here until a key is selected or the selector is woken up
                int cnt = selector.select();
                // A zero count follows a selector.wakeup(), such as those from the interest-op
                // helpers, so this branch usually has nothing to handle.
                if (cnt == 0) {
                    if (!running)
                        break;
                    logEmptyCounter++;
                    if (logEmptyCounter > 2) {
                        log.warn(getLogId() + "Not expected return from select with zero keys, no client is identifyable, ignoring situation, logEmptyCounter=" + logEmptyCounter);
                        logEmptyCounter=0;
                        continue;
                    }
                    else {
                        continue;
                    }
                }
                // The loop flags are checked again after a non-empty select because shutdown may
                // have run on another thread while select was blocked.
                logEmptyCounter = 0; 
                if (!selector.isOpen() || Thread.currentThread().isInterrupted() || !running)  {
                    log.warn(getLogId() + "Stopping listener isOpen()=" + selector.isOpen() + ", interrupted=" + Thread.currentThread().isInterrupted() + ", running=" + running);
                    break;
                }

                Set<SelectionKey> keys = selector.selectedKeys();
                // Keys stay in the selected set until they are removed, so a handled key that was
                // not removed through the iterator would be processed again after the next select.
                Iterator<SelectionKey> keyIt = keys.iterator();
                while(keyIt.hasNext()) {
                    // Reset on every pass so that the catch block never closes the key from the
                    // previous iteration.
                    keyCurr = null;
                    try {
                        if ((this.keyCurr = keyIt.next()) == null) continue;
                        
                        // The key has to be removed from the selected key set, but not from the selector
                        keyIt.remove();
                        
                        // A key cancelled earlier, for example by shutdownClient, may still show
                        // up once; it is skipped and nothing is closed.
                        if (!this.keyCurr.isValid()) {
                            log.warn(getLogId() + "Not expected invalid SelectionKey " + this.keyCurr);
                            continue;
                        }
                        else if (this.keyCurr.isAcceptable()) { // Server socket accept connection
                            SelectionKey acceptKey = this.keyCurr;
                            this.keyCurr = null; // a failing accept must not close the server key
                            // If accept throws, keyCurr is still null, so shutdownClient only logs
                            // and the server key stays registered.
                            this.keyCurr = accept(acceptKey);
                        }
                        else {

                            // Client keys are normally registered with their handler attached.
                            // Otherwise getClientHandler looks up connectedClientMap and throws
                            // when the channel is unknown, and the catch block turns that into
                            // shutdownClient.
                            if (this.keyCurr.attachment() == null)
                                this.keyCurr.attach(getClientHandler(this.keyCurr));
                            // OP_CONNECT is never requested by this server, so it is only logged.
                            if (this.keyCurr.isConnectable()) { 
                                log.info(getLogId(this.keyCurr) + "Unhandled OP_CONNECT"); 
                            }
                            // When a key is both writable and readable, the pending write is
                            // passed on before the read.
                            if (this.keyCurr.isWritable()) {
                                ((ClientHandler) this.keyCurr.attachment()).writeRemainingAsync(this.keyCurr);
                            }
                            if (this.keyCurr.isReadable()) {
                                ((ClientHandler) this.keyCurr.attachment()).readAsync(this.keyCurr);
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure on one key closes only that client, and the loop goes on
                        // with the next key. FennetroRtException is not printed as a stack trace.
                        if (!(e instanceof FennetroRtException)) 
                            e.printStackTrace();
                        // Uses the field rather than a local, so the client handled when the
                        // failure occurred is the one closed.
                        shutdownClient(keyCurr, e);
                    }
                }
            }
        } catch (Throwable e) {
            // Failures of the selector itself, outside any single key, end the loop.
            e.printStackTrace();
        } finally {
            // Any exit from the loop, normal or by exception, clears ready and shuts the whole
            // server down.
            ready = false;
            shutdown();
        }
    }

    /**
     * Called on external client-socket-open request, creates the new client.
     * @param key The accept-event key
     * @return The SelectionKey on which the read and write operation events should be registered to this clients connection
     */
    private SelectionKey accept(SelectionKey key) throws IOException {
        // it's an accept key, create a client entity
        SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();
        // A non-blocking accept returns null when no connection is pending, and that is reported
        // as an illegal state.
        if (channel == null) throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "SocketChannel is null");
        // Must be non-blocking before it is registered with the selector a few lines below.
        channel.configureBlocking(false);
        if (socketReceiveBufferSize > 0)
            channel.setOption(StandardSocketOptions.SO_RCVBUF, this.socketReceiveBufferSize);
        if (socketSendBufferSize > 0)
            channel.setOption(StandardSocketOptions.SO_SNDBUF, this.socketSendBufferSize);
        // TCP_NODELAY is always set, to false unless the socketTcpNoDelay property enables it.
        channel.setOption(StandardSocketOptions.TCP_NODELAY, this.socketTcpNoDelay);

        // The handler enters the client maps before its channel is registered, so it is already
        // known when its first event arrives.
        ClientHandler clientHandler = addSocketClient(channel);
        // Only OP_READ is requested at first, and write interest is added later through the
        // interest-op helpers.
        SelectionKey clientKey = channel.register(selector, SelectionKey.OP_READ, clientHandler);

        log.info(getLogFrom(clientKey) + "New socket connected, clientCount=" + getConnectedClientsCount()
                + " receiveBufferSize=" + channel.socket().getReceiveBufferSize()
                + " sendBufferSize=" + channel.socket().getSendBufferSize()
                + " clientConfigureBlocking=false");

        clientHandler.isReady();
        if (sendConnectionGreetings) {
            // The greeting starts with getLogTo, i.e. the handler log id, " <- " and the server
            // id, and is written on the select thread.
            int written = clientHandler.writeSync(toBytes(getLogTo(clientHandler) + "Hello, and a warm welcome\n"));
            log.info("sendConnectionGreetings len=" + written + " done");
        }
        return clientKey;
    }

    /**
     * Returns null and stores nothing for a null channel or when the factory returns null. The
     * nested addClientHandlerByUniqueUserKey takes mapMonitor again, which works because Java
     * monitors are reentrant, and its membership check passes because the put comes first.
     */
    public ClientHandler addSocketClient(SocketChannel channel) {
        if (channel == null) return null;
        ClientHandler handler = this.clientHandlerFactory.create(this, channel);
        if (handler == null) return null;
        synchronized(this.mapMonitor) {
            connectedClientMap.put(handler.getKey(), handler);
            if (handler.hasUniqueUserKey()) {
                addClientHandlerByUniqueUserKey(handler);
            }
            return handler;
        }
    }

    /**
     * Prefers the key's attachment, then falls back to connectedClientMap using the key derived
     * from the channel, and throws if neither has a handler.
     */
    public ClientHandler getClientHandler(SelectionKey key) {
        if (key == null) return null;
        ClientHandler ret = (ClientHandler) key.attachment();
        if (ret != null) return ret; // normal case
        ret = getClientHandler(ClientHandler.getUniqueKey((SocketChannel) key.channel()));
        if (ret == null) throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Missing key.attachment");
        return ret;
    }
    
    /**
     * Returns null for a null key or for a key no handler is registered under.
     */
    public ClientHandler getClientHandler(String key) {
        if (key == null) return null;
        synchronized(this.mapMonitor) {
            return this.connectedClientMap.get(key);
        }
    }

    /**
     * Removes the client from our list.
     * WARNING: It may be that the clientHandler is null (e.g. illegal socket after crash)
     */
    public void removeSocketClient(SocketChannel chan) {
        if (chan == null) return;
        try {
            synchronized(this.mapMonitor) {
                // If deriving the key throws a FennetroRtException, it is printed and nothing is
                // removed.
                ClientHandler handler = this.connectedClientMap.remove(ClientHandler.getUniqueKey(chan));
                // The user-key entry is removed only if it still points to this handler, so a
                // newer handler that took over the same user key keeps its entry.
                if (handler != null && this.uniqueUserKeyMap.get(handler.getUniqueUserKey()) == handler) {
                    removeClientHandlerByUniqueUserKey(handler.getUniqueUserKey());
                }
            }
        } catch (FennetroRtException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same removal as the channel variant, but it uses the handler's own key and does nothing for
     * null.
     */
    public void removeSocketClient(ClientHandler handler) {
        if (handler == null) return; 
        synchronized(this.mapMonitor) {
            this.connectedClientMap.remove(handler.getKey());
            if (this.uniqueUserKeyMap.get(handler.getUniqueUserKey()) == handler)
                removeClientHandlerByUniqueUserKey(handler.getUniqueUserKey());
        }
    }
    
    public int getConnectedClientsCount() {
        synchronized(this.mapMonitor) {
            return this.connectedClientMap.size();
        }
    }
    
    /**
     * Returns a snapshot taken under the lock, so callers iterate without holding mapMonitor and
     * do not see clients added or removed afterwards.
     */
    public ClientHandler[] getConnectedClients() {
        synchronized(this.mapMonitor) {
            return this.connectedClientMap.values().toArray(new ClientHandler[this.connectedClientMap.size()]);
        }
    }

    /**
     * Convert the byte array to a String.
     * @param len Number of bytes to use
     */
    public String toLine(ByteBuffer buffer, int len) {
        // Reads len bytes from the buffer's current position, which advances it, and decodes them
        // as UTF-8. ByteBuffer.get throws BufferUnderflowException if fewer than len bytes remain.
        final byte[] b = new byte[len];
        buffer.get(b, 0, len);
        return toString(b);
    }

    /**
     * Convert the byte buffer to a byte array.
     * @param len Number of bytes to use
     */
    public byte[] toBytes(ByteBuffer buffer, int len) {
        // Same read as toLine without decoding: the buffer position moves forward by len.
        final byte[] b = new byte[len];
        buffer.get(b, 0, len);
        return b;
    }

    public static byte[] toBytes(String line) {
        // Null or empty input gives a zero-length array. UTF-8 is a charset every Java platform
        // must support, so the fallback branch is not reached in practice.
        if (line == null || line.length()==0) return new byte[0];
        try {
            return line.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return line.getBytes();
        }
    }

    public static String toString(byte[] bytes) {
        if (bytes == null || bytes.length==0) return "";
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new String(bytes);
        }
    }
    
    /**
     * Decodes only the first len bytes, while the fallback branch decodes the whole array with the
     * platform charset.
     */
    public static String toString(byte[] bytes, int len) {
        if (bytes == null || bytes.length==0) return "";
        try {
            return new String(bytes, 0, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new String(bytes);
        }
    }

    public String getServerId() {
        String selectThreadName = Thread.currentThread().getName();
        if (selectThreadName != null && selectThreadName.contains(this.serverId))
            return selectThreadName;
        return this.serverId + "[" + selectThreadName + "]";
    }
    
    /**
     * Takes mapMonitor through getConnectedClientsCount on every call.
     */
    public String getLogId() {
        return getServerId() + " clientCount=" + getConnectedClientsCount() + " ";
    }

    private String getLogId(SelectionKey key) {
        if (key == null)
            return getServerId() + " ";
        // Casts the attachment, and the select loop calls it only after the attachment has been
        // filled in.
        return ((ClientHandler)key.attachment()).getLogId() + "-" + getServerId() + " ";
    }

    private String getLogFrom(SelectionKey key) {
        if (key == null)
            return getServerId() + " ";
        return getLogFrom((ClientHandler)key.attachment());
    }

    public String getLogTo(SelectionKey key) {
        if (key == null)
            return getServerId() + " ";
        return getLogTo((ClientHandler)key.attachment());
    }

    /**
     * "<-" marks output sent to the client and "->" marks input from it, both followed by the
     * server id.
     */
    public String getLogTo(ClientHandler handler) {
        if (handler == null)
            return getServerId() + " ";
        return handler.getLogId() + " <- " + getServerId() + " ";
    }
    
    public String getLogFrom(ClientHandler handler) {
        if (handler == null)
            return getServerId() + " ";
        return handler.getLogId() + " -> " + getServerId() + " ";
    }

    /**
     * With a null key there is nothing to cancel, so only the closing line is logged (handler is
     * still null and removeSocketClient ignores it). A null cause is logged as a normal close, a
     * FennetroRtException at info and any other throwable at error.
     */
    public void shutdownClient(SelectionKey key, Throwable e) {
        ClientHandler handler = null;
        if (key == null) {
            removeSocketClient(handler);
            int clients = getConnectedClientsCount();
            if (e == null)
                log.info(getLogFrom(key) + "Closed connection, clientCount=" + clients);
            else if (e instanceof FennetroRtException)
                log.info(getLogFrom(key) + "Closed connection, clientCount=" + clients + ": " + e.toString());
            else
                log.error(getLogFrom(key) + "Closed connection, clientCount=" + clients + ": " + e.toString());
            return;
        }

        // Clearing interest runs in its own try so that a cancelled key, which makes interestOps
        // throw, does not stop the cancel and close steps that follow.
        try {
            removeInterestOps(key, SelectionKey.OP_READ);
            removeInterestOps(key, SelectionKey.OP_WRITE);
        }
        catch (Throwable e1) {
            e1.printStackTrace();
        }
        try {
            handler = (ClientHandler)key.attachment();
            // Cancelling deregisters the channel from the selector before the handler closes it.
            key.cancel();
            if (handler != null) handler.close();
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            // Runs in finally so the client leaves the maps even if close throws.
            removeSocketClient(handler);
            int clients = getConnectedClientsCount();
            if (e == null)
                log.info(getLogFrom(key) + "Closed connection, clientCount=" + clients);
            else if (e instanceof FennetroRtException)
                log.info(getLogFrom(key) + "Closed connection, clientCount=" + clients + ": " + e.toString());
            else
                log.error(getLogFrom(key) + "Closed connection, clientCount=" + clients + ": " + e.toString());
        }
    }
    
    /**
     * Only the first caller passes the check under shutdownMonitor, and any later call returns at
     * once.
     */
    public void shutdown() {
        synchronized(this.shutdownMonitor) {
            if (this.isShuttingDown) {
                return;
            }
            this.isShuttingDown = true;
        }

        log.info(getLogId() + "Closing server listener, shutdown ...");
        
        // Ends the select loop. Closing the selector below also wakes a thread blocked in select,
        // after which the loop sees isOpen() as false.
        this.running = false;
        if (this.selector != null) {
            // Works on a snapshot because handler.close may remove the handler from the map while
            // the loop runs. Each close has its own try so that one failure does not skip the
            // rest.
            ClientHandler[] handlerArr = getConnectedClients();
            for (ClientHandler client : handlerArr) {
                try {
                    client.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                this.selector.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                this.serverChannel.socket().close();
                this.serverChannel.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Lets tasks already submitted finish but accepts no new ones.
        this.executor.shutdown();
        
        log.info(getLogId() + "Server listener is shutdown");
    }

    /**
     * Picks a client by its index in a fresh snapshot; for example, with two clients index 2 logs
     * a warning and returns false.
     */
    private boolean testWrite(int key, String msg) {
        ClientHandler[] arr = getConnectedClients();
        if (key < arr.length) {
            ClientHandler handler = arr[key];
            testWrite(handler.getKey(), msg);
            return true;
        }
        log.warn(getLogId() + " No client for index=" + key);
        return false;
    }
    
    /**
     * Looks up the handler by its map key and passes the text to writeAsync.
     */
    public void testWrite(String key, String msg) {
        getClientHandler(key).writeAsync(msg);
    }
    
    public void testBroadcast(String msg) {
        ClientHandler[] arr = getConnectedClients();
        for (ClientHandler handler : arr) {
            testWrite(handler.getKey(), msg);
        }
    }
    
    public boolean isSendConnectionGreetings() {
        return this.sendConnectionGreetings;
    }

    public void setSendConnectionGreetings(boolean sendConnectionGreetings) {
        this.sendConnectionGreetings = sendConnectionGreetings;
    }

    // STATISTICS ----
    private int countRcv;
    private int countSnd;
    private int countEcho;
    
    public int getCountRcv() {
        return this.countRcv;
    }

    public int getCountSnd() {
        return countSnd;
    }

    /**
     * Returns the new total; for example, countSnd 10 after addCountSnd(5) returns 15.
     */
    public int addCountSnd(int cnt) {
        return this.countSnd += cnt;
    }

    public int getCountEcho() {
        return this.countEcho;
    }

    /**
     * Returns the new total after adding cnt, in the same way as addCountSnd.
     */
    public int addCountEcho(int cnt) {
        return this.countEcho += cnt;
    }

    // GETTER/SETTER ----
    
    public boolean isVerbose() {
        return this.verbose;
    }
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public Selector getSelector() {
        return this.selector;
    }
    
    /**
     * Handlers reach the read pool through this getter.
     */
    public ExecutorService getExecutor() {
        return this.executor;
    }

    public I_ClientHandlerFactory getClientHandlerFactory() {
        return this.clientHandlerFactory;
    }
    
    public String getClientHandlerFactoryName() {
        if (this.clientHandlerFactory == null)
            return "null";
        return this.clientHandlerFactory.getClass().getName();
    }
    
    public void setClientHandlerFactory(I_ClientHandlerFactory factory) {
        this.clientHandlerFactory = factory;
    }

    public ClientHandler getClientHandlerByUniqueUserKey(String uniqueUserKey) {
        if (uniqueUserKey == null) return null;
        synchronized(this.mapMonitor) {
            return this.uniqueUserKeyMap.get(uniqueUserKey);
        }
    }

    /**
     * Removes only the user-key index entry; the handler stays in connectedClientMap.
     */
    public ClientHandler removeClientHandlerByUniqueUserKey(String uniqueUserKey) {
        if (uniqueUserKey == null) return null;
        synchronized(this.mapMonitor) {
            return this.uniqueUserKeyMap.remove(uniqueUserKey);
        }
    }
    
    /**
     * Returns null and stores nothing when the handler has no user key. It throws if the handler
     * is not yet in connectedClientMap, and otherwise returns the handler it replaced under the
     * same user key, or null.
     */
    public ClientHandler addClientHandlerByUniqueUserKey(ClientHandler handler) {
        if (handler == null) return null;
        if (!handler.hasUniqueUserKey()) return null;
        if (getClientHandler(handler.getKey()) == null) throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "ClientHandler unknown " + handler.getLogId());
        synchronized(this.mapMonitor) {
            return this.uniqueUserKeyMap.put(handler.getUniqueUserKey(), handler);
        }
    }
    
    /**
     * @return true while the selectThread is in its select loop
     */
    public boolean isReady() {
        // Read from other threads to tell whether the select thread has entered its loop.
        return this.ready;
    }

    
    private void runInConsole(MapFennetro mapFennetro) {
        boolean isRunning = true;
        while (isRunning) {
            try {
                // '0', '1' and '2' pick a client by index in the current snapshot. Only
                // FennetroRtException is caught here; other throwables end the console loop and
                // reach main.
                int ret = Global.waitOnKeyboardHit("'p'=ping, '1'=SendToClient, 'b'=Broadcast, 'q' quit");
                if (!isRunning) break;
                // Compares the returned key code with character literals; 'q' shuts the server
                // down before leaving the loop.
                if (ret == 'q') {
                    isRunning = false;
                    log.info("Pressed quit");
                    shutdown();
                    break;
                }
                else if (ret == 'p') {
                    log.info("Pressed ping");
                }
                else if (ret == '0') {
                    testWrite(0, "Gidday 0, I am the fennetro echo server\n");
                }
                else if (ret == '1') {
                    testWrite(1, "Gidday 1, I am the fennetro echo server\n");
                }
                else if (ret == '2') {
                    testWrite(2, "Gidday 2, I am the fennetro echo server\n");
                }
                else if (ret == 'b') {
                    testBroadcast("Broadcast message from server\n");
                }
                else if (ret == '\n') {
                    // ignore
                }
                else {
                    log.info("Unknown keyboard key '" + ret + "'");
                }
            }
            catch(FennetroRtException e) {
                log.error(e.toString());
            }
        }
    }
    // java net.fennetro.socket.select.SelectSocketServer -hostname localhost -port 7769
    public static void main(String[] args) {     
        // Builds the properties from the command-line arguments, e.g. "-hostname localhost -port
        // 7769".
        MapFennetro mapFennetro = new MapFennetro(args, true);

        // Puts back the original System.out and System.err streams so that console output is
        // written directly.
        SysOutOverSLF4J.restoreOriginalSystemOutputs();

        SelectSocketServer selectServer = new SelectSocketServer(mapFennetro);
        // Greetings default to on here, although the field alone defaults to false.
        selectServer.setSendConnectionGreetings(mapFennetro.get("sendConnectionGreetings", true));
        
        try {
            selectServer.initAndListen();
        } catch (FennetroRtException e) {
            // Communication errors, such as a failed bind wrapped by init, are printed without a
            // stack trace. Any FennetroRtException from startup exits with code 1.
            if (!e.getErrorCode().isCommunication()) e.printStackTrace();
            // Exits with code 1 when startup fails.
            System.err.println("EXIT! " + e.toString());
            System.exit(1);
        }
        
        // With runInConsole false, main returns while the select thread, a non-daemon thread,
        // keeps the JVM alive.
        if (mapFennetro.get("runInConsole", true)) {
            try {
                selectServer.runInConsole(mapFennetro);
                System.out.println("Leaving main, exit(0) ...");
                // Exit code 0 after the console quits, and 2 if the console loop ends with an
                // uncaught throwable.
                System.exit(0);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(2);
            }
        }
    }

}
