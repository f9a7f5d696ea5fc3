/*
 * Opens a TCP connection to a configured host and port, switches it to non-blocking mode, and
 * exchanges text and bytes with the select-based server for testing. Settings are read from a
 * MapFennetro at construction. connect() must run before any read or write, because every I/O
 * method uses the channel it opens, and readAvail sizes its buffer from the receive size that
 * connect() records. Writes spin until every byte is sent. Reads either take what is waiting, spin
 * until a byte count arrives, or spin byte by byte until a terminator. Each failure is rethrown as
 * FennetroRtException with a communication error code.
 */
package net.fennetro.socket.select.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.UUID;

import net.fennetro.socket.select.SelectSocketServer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
  * Test client for {@link net.fennetro.socket.select.SelectSocketServer}, based on a non-blocking
  * java.nio.channels.SocketChannel.
  */
public class SocketClient {
    private static transient Logger log = LoggerFactory.getLogger("SocketClient");

    private SocketChannel clientChannel;
    
    private String userString;
    
    /**
     * The only terminator readLn hands to readUntil.
     */
    private final int NL = '\n';
    
    private String hostName = "socket-host.example";
    
    // 0 keeps the size chosen by the system
    private int socketReceiveBufferSize = 0;
    /**
     * connect() overwrites both sizes with what the open channel reports, so readAvail allocates
     * the real receive buffer size rather than the configured one.
     */
    private int socketSendBufferSize = 0;
    
    /**
     * Port the server listens on
     */
    private int port = 5000;
    
    /**
     * Never null after construction: a null argument is replaced by an empty map.
     */
    private MapFennetro properties;

    /**
     * Defaults to false and, unlike the buffer sizes, is always applied in connect().
     */
    private boolean socketTcpNoDelay;
    
    public SocketClient() {
        // A fresh map with no entries leaves every setting at its field initializer.
        this(new MapFennetro(null,true));
    }

    public SocketClient(MapFennetro properties) {
        if (properties != null) 
            this.properties = properties;
        else 
            this.properties = new MapFennetro(null,true);
        // Each lookup passes the field's current value as the default, so a missing key keeps the
        // initializer (port 5000, buffer sizes 0, no-delay false).
        this.socketReceiveBufferSize = this.properties.get("socketReceiveBufferSize", socketReceiveBufferSize);
        this.socketSendBufferSize = this.properties.get("socketSendBufferSize", socketSendBufferSize);
        this.socketTcpNoDelay = this.properties.get("socketTcpNoDelay", socketTcpNoDelay);
        this.hostName = this.properties.get("hostname", hostName);
        this.port = this.properties.get("port",port);
        log.info("Startup socket client to "+hostName+":"+port);
    }
    
    public void connect() {
        try {
            // open(address) connects in blocking mode, so the connection is complete before the
            // options are set and the channel is made non-blocking.
            clientChannel = SocketChannel.open(new InetSocketAddress(hostName, port));
            // Only positive sizes are applied; 0 or a negative value leaves the size the operating
            // system picked.
            if (socketReceiveBufferSize > 0)
                clientChannel.setOption( StandardSocketOptions.SO_RCVBUF, socketReceiveBufferSize);
            if (socketSendBufferSize > 0)
                clientChannel.setOption( StandardSocketOptions.SO_SNDBUF, socketSendBufferSize);
            clientChannel.setOption(StandardSocketOptions.TCP_NODELAY, socketTcpNoDelay);
            // enable non-blocking mode
            clientChannel.configureBlocking(false);
            log.info("Connected="+clientChannel.isConnected()+" socket client to "+hostName+":"+port+
                    ", RCVBUF="+clientChannel.getOption( StandardSocketOptions.SO_RCVBUF)+
                    ", SNDBUF="+clientChannel.getOption( StandardSocketOptions.SO_SNDBUF)+
                    ", NODELAY="+clientChannel.getOption(StandardSocketOptions.TCP_NODELAY)+
                    ", blocking="+clientChannel.isBlocking()+" ...");
            
            // remember the sizes actually used by the channel
            socketReceiveBufferSize = clientChannel.getOption( StandardSocketOptions.SO_RCVBUF);
            socketSendBufferSize = clientChannel.getOption( StandardSocketOptions.SO_SNDBUF);
            
        } catch (Throwable t) {
            // Any failure, including an unresolvable host or a refused connection, is wrapped with
            // host:port as the detail.
            throw new FennetroRtException(ErrorCode.COMMUNICATION,hostName+":"+port,t);
        }
    }
       
    public void write(String request) {
        try {
            byte[] buffer = SelectSocketServer.toBytes(request); 
            ByteBuffer readBuffer = ByteBuffer.wrap(buffer);
            // written accumulates across calls, and the loop ends once it reaches the encoded
            // length. For example, 600 bytes sent as 400 then 200 stop after the second call. A
            // return of 0 simply spins again with no pause or timeout.
            int written = 0;
            do {
               // non-blocking channel may write only part of the data, repeat until all is written
               written += clientChannel.write(readBuffer);
            } while ( written < buffer.length);
            ((Buffer) readBuffer).clear();
           
        } catch (Throwable t) {
            // A null channel from a missing connect() is also wrapped here.
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
    }

    public String readAvailStr() {
        // Decodes whatever readAvail returned, which is an empty string when nothing was waiting.
        return SelectSocketServer.toString(readAvail());
    }
    
    /**
     * Reads whatever is currently available, up to the receive buffer size, without waiting.
     * 
     * @return the bytes read, possibly none
     */
    public byte[] readAvail() {
        ByteBuffer byteBuffer;
        try {

            ByteArrayOutputStream allReadBuffer = new ByteArrayOutputStream(socketReceiveBufferSize);

            // One call returns at most the receive size recorded by connect(); anything beyond
            // stays in the channel for the next call.
            byteBuffer=ByteBuffer.allocate(socketReceiveBufferSize);
            
            ((Buffer) byteBuffer).clear();

            // On a non-blocking channel this returns 0 when nothing has arrived, which yields an
            // empty array instead of waiting.
            int readed = clientChannel.read(byteBuffer);
            if (readed == -1) { // -1 means the connection was closed
                // Thrown inside the try, so the catch below wraps it again under
                // ErrorCode.COMMUNICATION.
                throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION,"EOF -1 read");
            }
            ((Buffer) byteBuffer).flip();
            
            // After flip, position is 0 and limit equals the count read, so limit serves as the
            // length; 37 bytes read copies array[0..36].
            allReadBuffer.write(byteBuffer.array(),byteBuffer.position(),byteBuffer.limit());

            return allReadBuffer.toByteArray();

        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
      
    }

    public String readSyncStr(int howMuchBytesAvail) {
        // Decodes exactly the requested number of bytes.
        return SelectSocketServer.toString(readSync(howMuchBytesAvail));
    }
    
    public byte[] readSync(int howMuchBytesAvail) {
        ByteBuffer byteBuffer=null;
        try {
            // Zero or negative counts return an empty array without touching the channel.
            if (howMuchBytesAvail < 1) {
                return new byte[0];
            }

            // Capacity equals the request, so reads cannot overrun it, and a full buffer is what
            // ends the loop.
            byteBuffer = ByteBuffer.allocate(howMuchBytesAvail);
            ((Buffer) byteBuffer).clear();

            int readed = -1;
            while(true) {
                // Each read appends at the current position. Asking for 100 bytes and receiving 60
                // then 40 exits after the second read with position 100. The thread spins on 0
                // with no timeout.
                readed = clientChannel.read(byteBuffer);
                if (readed ==0)
                    continue; // busy waiting until the requested number of bytes has arrived
                if (readed == -1) { // -1 means the connection was closed
                    throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION,"EOF -1 read");
                }
                if (byteBuffer.position() >= howMuchBytesAvail )
                    break;
            } 

            ((Buffer) byteBuffer).flip();

            // The buffer is exactly full here, so get fills the whole array.
            byte[] allReadBuffer = new byte[howMuchBytesAvail];
            byteBuffer.get(allReadBuffer);
            return allReadBuffer;
            
        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"read("+ howMuchBytesAvail+") failed",t);
        }
      
    }

    public String readLn() {
        // Returns text up to and including a single '\n'.
        return readUntil(new int[]{NL});
    }
    
    /**
     * Reads byte by byte until the given terminator has been received, e.g. {'\n'} or {'\r','\n'}.
     * If no terminator is given, only the available bytes are read.
     * 
     * @param nl terminator bytes
     * @return the received text including the terminator
     */
    public String readUntil(int[] nl) {
        // A null or empty terminator falls back to one non-blocking readAvailStr.
        if (nl == null || nl.length == 0)
            return readAvailStr();

        ByteArrayOutputStream allReadBuffer = new ByteArrayOutputStream(1024);
        
        // Reading one byte at a time never consumes past the terminator, so the bytes after it
        // stay in the channel for the next read.
        ByteBuffer nextByteBuffer = ByteBuffer.allocate(1);
        try {
            // Holds the previous byte, or -1 before the first one.
            int lastInLoop = -1;
            while (true) {
                ((Buffer) nextByteBuffer).clear(); // start to read on index 0
                int readed = clientChannel.read(nextByteBuffer);
                if (readed == -1) { // -1 means the connection was closed
                    throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION,"EOF -1 read");
                }
                if (readed == 0)
                    continue;
                
                ((Buffer) nextByteBuffer).flip();
                // get() returns a signed byte widened to int, so bytes 0x80 to 0xFF arrive as
                // negative values and match only terminators given that way.
                int c = nextByteBuffer.get();

                allReadBuffer.write(c);
                // Stops when the current byte equals the last terminator value and, for longer
                // terminators, the previous byte equals the second-to-last. Only these two
                // positions are compared. With {'\r','\n'}, "ok\r\n" stops at '\n', but a lone
                // '\n' keeps reading.
                if (c == nl[nl.length-1] && (nl.length == 1 || (lastInLoop != -1 && nl[nl.length-2] == lastInLoop)))
                    break;
                lastInLoop = c;
            } 

            // The returned text includes the terminator bytes.
            return SelectSocketServer.toString(allReadBuffer.toByteArray());

        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
      
    }
    
    public void close() {
        try {
            // If connect() was never called, the NullPointerException is wrapped like any other
            // failure.
            clientChannel.close();
        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
    }
    
    public String logId() {
        try {
            // Formats the local address, then the remote one; on IOException it prints the trace
            // and returns a fixed marker string.
            return clientChannel.getLocalAddress().toString()+" -> "+clientChannel.getRemoteAddress().toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "OohOjj";
        }       
    }

    /**
     * Sends three newline-terminated messages, each followed by a blocking line read and a 3 s
     * pause, so it only progresses if the server answers every message with one line.
     */
    public void test() {
        try {
            // Exchange messages with server
            String[] messages = new String[] { "Time goes fast.\n", "What now?\n", "Bye.\n",  };
            System.out.println("Client sending messages to server...");
            for (int i = 0; i < messages.length; i++) {
                write(messages[i]);
                System.out.println("-> "+messages[i]);
                System.out.println("<- "+readLn());
                Thread.sleep(3000);
            }
            
            
        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
    }

    /**
     * Returns a random line of len characters, the last one being '\n'.
     * @param len length of the line including '\n'
     * @return the line
     */
    public static String createLine(int len) {
        // Appends characters of random UUID strings (hex digits and hyphens) until len-1 are
        // collected, then '\n'. With len 40, 36 characters come from the first UUID and 3 from a
        // second. A len of 1 or less yields just "\n".
        StringBuilder stb = new StringBuilder(len);
        int carLen = 0;
        while(carLen < len-1) {
            String car = UUID.randomUUID().toString();
            for (int i = 0; i < car.length() & carLen < len-1; i++,carLen++) {
                stb.append(car.charAt(i));
            }
        }
        stb.append('\n');
        return stb.toString();
    }
    
    /**
     * Random printable bytes, the last byte being 0x0A.
     * @param len number of bytes including the trailing newline
     * @return the bytes
     */
    public static byte[] createBytes(int len) {
        // len must be at least 1, or data[len-1] is out of bounds.
        byte[] data = new byte[len];
        for (int dbLen = 0; dbLen < len-1; dbLen++) {
            // Yields 0 to 254. Values below 32 and from 127 to 159 become spaces, so each byte
            // comes from 32 to 126 or 160 to 254. The byte cast turns the upper range into
            // negative byte values.
            int myByte = (int) (Math.random()*255);
            if (myByte < 32) // no control characters
               myByte = 32;
            if ( myByte > 126 & myByte < 160)
               myByte = 32;
            data[dbLen] = (byte) Character.toChars(myByte)[0];
        }
        data[len-1]='\n'; 
        return data; 
    }

    /**
     * Sends a random line of the given length and checks that the server echoes it back.
     * @param length length of the line including '\n'
     */
    public void testEcho(int length) {
        try {
            // The request ends in '\n', so readLn returns the echoed line with its terminator and
            // equals compares whole lines.
            String request = createLine(length);

            write(request);
            System.out.println("-> Sent "+ length +" bytes, waiting for response ...");
            String response = readLn();
            System.out.println("<- "+response+"");
            if (!request.equals(response) ) {
                System.out.println("Sent "+request.length()+" but received "+response.length()+" "+response+"");
                // Wrapped by the catch below like every other failure.
                throw new IllegalArgumentException("WRONG RESPONSE");
            }
            System.out.println("SUCCESS sending "+length+" bytes and echo back");
        } catch (Throwable t) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION,"",t);
        }
    }
 
    /**
     * An interruption is printed and swallowed, ending the sleep early.
     */
    private  void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public void shutdown() {
        try {
            // Skipped when never connected or already closed. Both directions are shut down before
            // closing, and errors are printed rather than thrown.
            if (clientChannel != null && clientChannel.isOpen()) {
                clientChannel.shutdownInput();
                clientChannel.shutdownOutput();
                clientChannel.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Only stored and returned; nothing else in this class reads it.
     */
    public String getUserString() {
        return userString;
    }

    public void setUserString(String userString) {
        this.userString = userString;
    }

    public static void main(String[] args) {

        // Command-line arguments become the properties map, so host, port and socket options can
        // be given there.
        MapFennetro argsMap = new MapFennetro(args,true);
        
        // Sends System.out back to the console instead of through SLF4J, so the printed exchange
        // stays visible.
        SysOutOverSLF4J.restoreOriginalSystemOutputs();

 
        SocketClient app = new SocketClient(argsMap);
        app.connect();
        // Expects the server to send a greeting line first, then echo 600 bytes, then send ten
        // more lines; each readLn spins until its line arrives.
        System.out.println("Received: "+app.readLn());
        app.testEcho(600);
        for (int i = 0; i < 10; i++) {

            System.out.println(i+"/10: "+app.readLn());
        }
        app.sleep(1000);
        app.close();
        System.exit(0);
    }
    
}
