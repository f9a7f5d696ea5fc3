/*
 * Wraps one accepted asynchronous socket channel with the identity used to track and log it: a key
 * from the remote address, set once in the constructor, and an IMEI that may be set later. The
 * constructor renames the calling thread after the connection and close restores the name it
 * saved, so both belong on the same thread; setImei renames the current thread again so the name
 * includes the IMEI.
 */
package net.fennetro.socket.nio2;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

public class ClientHandler {

    public AsynchronousSocketChannel channel;

    public String imei;

    private String key;

    private String threadNameOrig;

    public ClientHandler(AsynchronousSocketChannel channel) throws FennetroRtException {
        if (channel == null) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing AsynchronousSocketChannel");
        }
        this.channel = channel;
        // The key is fixed here, so it can still be used for lookup and removal after the channel
        // closes.
        this.key = getKey(channel);
        Thread t = Thread.currentThread();
        threadNameOrig = t.getName();
        t.setName(toString()); //Name current thread and pending socket operations for debugging purposes
    }

    public AsynchronousSocketChannel getChannel() {
        return channel;
    }

    public boolean hasImei() {
        // An empty string counts as no IMEI.
        return imei != null && imei.length() > 0;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
        Thread.currentThread().setName(toString()); //Name current thread again for debugging purposes
    }

    public String getKey() {
        return key;
    }

    public void close() {
        try {
            if (channel.isOpen())
                channel.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Thread.currentThread().setName(threadNameOrig); //Restore original thread name
    }

    public String getLogId() {
        try {
            String ret = channel.getRemoteAddress().toString().substring(1);
            if (hasImei()) {
                ret += "-" + getImei();
            }
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, such as reading the address of a closed channel, yields the exception
            // text as the id instead of throwing, so toString stays usable.
            return t.toString();
        }
    }

    @Override
    public String toString() {
        return getLogId();
    }

    public static String getKey(AsynchronousSocketChannel channel) throws FennetroRtException {
        try {
            return channel.getRemoteAddress().toString();
        } catch (IOException e) {
            e.printStackTrace();
            // The I/O failure becomes a COMMUNICATION error, so the constructor fails when the
            // remote address cannot be read.
            throw new FennetroRtException(ErrorCode.COMMUNICATION, e.toString());
        }
    }

}
