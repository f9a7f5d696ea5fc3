/*
 * Base class for serial console protocol parsers. It registers itself as a listener on the serial
 * link, and subclasses turn the received bytes into GpsData. Each result goes through
 * onConsoleData, which restarts the silence timer and forwards the data to a weakly held callback.
 * Periodic update() calls compare the time since the last data with getProtocolTimeoutSecs() and
 * report a timeout once per silent period. Static helpers search and convert byte arrays for the
 * subclasses.
 */
package net.fennetro.console;

import java.lang.ref.WeakReference;
import java.util.List;

import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.util.GpsData;
import net.fennetro.util.TelematicsType;

public abstract class ConsoleDataParserBase implements I_SerialDataListener {

    /**
     * Stays null when the constructor receives null; in that case no listener is registered and
     * shutdown() does nothing.
     */
    protected I_SerialComm serialComm;
    private int countGoodSentences;
    private long lastConsoleDataTsMillis;
    private boolean timeoutReported;
    /**
     * Held weakly, so the parser does not keep the callback alive. Once the callback is collected,
     * data and timeout notices are dropped.
     */
    private WeakReference<I_ConsoleDataCallback> callback;
    /**
     * Counts parse failures. Subclasses compare it with MAX_PARSE_ERRORS.
     */
    protected int countParserErrors;
    public static final int MAX_PARSE_ERRORS = 3;

    protected ConsoleDataParserBase(I_SerialComm serialComm, I_ConsoleDataCallback callback) {
        if (serialComm != null) {
            this.serialComm = serialComm;
            serialComm.addListener(this);
        }

        if (callback != null) {
            this.callback = new WeakReference<>(callback);
        }

        // Milliseconds derived from System.nanoTime(), which is monotonic and ignores wall-clock
        // changes. The timeout clock therefore starts at construction.
        this.lastConsoleDataTsMillis = System.nanoTime() / 1000000;
    }

    public void shutdown() {
        if (this.serialComm != null) {
            serialComm.removeListener(this);
        }
    }

    public abstract String getProtocol();

    public abstract TelematicsType getTelematicsPoiUniqueId();

    /**
     * Sometimes data needs to be transmitted over serial bus to keep protocol running.
     * Can be overriden, default implementation just handles protocol timeout.
     */
    public void update() {
        // The flag makes the timeout fire once per silent period; onConsoleData clears it when
        // data arrives again.
        if (isTimedOut() && !timeoutReported) {
            onProtocolTimeout();
            timeoutReported = true;
        }
    }

    public abstract int getProtocolTimeoutSecs();

    public boolean isDialogProtocol() {
        return false;
    }

    public int getCountGoodSentences() {
        return countGoodSentences;
    }

    /**
     * Pre-increment, so the method returns the new count.
     */
    public int incrementCountGoodSentences() {
        return ++countGoodSentences;
    }

    /**
     * Subclasses call this for each parsed message. The timer and flag are reset before the
     * callback runs, so a timeout can be reported again after the next silence.
     */
    protected void onConsoleData(ConsoleDataParserBase parser, GpsData gpsData) {
        this.lastConsoleDataTsMillis = System.nanoTime() / 1000000;
        this.timeoutReported = false;

        if (callback != null) {
            I_ConsoleDataCallback cb = callback.get();
            if (cb != null) {
                // Throwable is caught so that a failing callback cannot escape into the caller's
                // receive loop.
                try {
                    cb.onConsoleData(parser, gpsData);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void onProtocolTimeout() {
        if (callback != null) {
            I_ConsoleDataCallback cb = callback.get();
            if (cb != null) {
                try {
                    cb.onProtocolTimeout(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @return true, if no data was received for more than getProtocolTimeoutSecs() seconds
     */
    public boolean isTimedOut() {
        // With a 20 s timeout, this becomes true once more than 20000 ms have passed since
        // construction or the last onConsoleData.
        return (System.nanoTime() / 1000000 - this.lastConsoleDataTsMillis) > (getProtocolTimeoutSecs() * 1000);
    }

    public void resetcountGoodSentences() {
        this.countGoodSentences = 0;
    }

    public void resetParserErrors() {
        this.countParserErrors = 0;
    }

    public static String toUglyStringDump(byte[] data) {
        if (data == null) {
            return "";
        }

        StringBuilder dump = new StringBuilder(data.length + 1);
        for (byte b : data) {
            dump.append((char) b);
        }

        return dump.toString();
    }

    /**
     * Unboxes each element in order into a new array of the same size.
     */
    public static byte[] toByteArray(List<Byte> byteList) {
        byte[] result = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            result[i] = byteList.get(i);
        }
        return result;
    }

    public static boolean contains(byte[] data, byte b) {
        if (data == null) {
            return false;
        }

        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Naive search that tries every start position. An empty sublist matches any non-null list,
     * and a sublist longer than the list gives false.
     */
    public static boolean contains(byte[] list, byte[] sublist) {
        if (list != null && sublist != null) {
            for (int i = 0; i <= list.length - sublist.length; i++) {
                boolean found = true;
                for (int j = 0; j < sublist.length; j++) {
                    if (list[i + j] != sublist[j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return true;
                }
            }
        }

        return false;
    }

    public GpsData parseMessage(byte[] protocolMessage, GpsData initialData) {
        // Parses the whole array, from offset 0 to its full length.
        return parseMessage(protocolMessage, 0, protocolMessage.length, initialData);
    }

    public abstract GpsData parseMessage(byte[] protocolMessage, int offset, int len, GpsData initialData);

    @Override
    public String toString() {
        return getProtocol();
    }

}
