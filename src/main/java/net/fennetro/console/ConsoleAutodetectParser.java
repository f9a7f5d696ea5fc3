/*
 * Feeds the same serial data to a fixed set of console protocol parsers at once and narrows them
 * to the first one that reports enough good sentences. Each parser is built with this object as
 * its callback, so every parsed record comes back through onConsoleData. There it counts toward
 * the sender's good sentences, triggers the narrowing check, and is then forwarded to this
 * object's own callback. While more than one parser remains, no current parser is reported.
 * Removing the last parser starts sniffing again with a fresh set.
 */
package net.fennetro.console;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.GpsData;
import net.fennetro.util.TelematicsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sniffs the serial data with all known console protocol parsers and keeps the first one
 * that delivers enough good sentences.
 */
public class ConsoleAutodetectParser extends ConsoleDataParserBase implements I_ConsoleDataCallback {
    private static Logger log = LoggerFactory.getLogger(ConsoleAutodetectParser.class.getSimpleName());
    /**
     * The candidate parsers. Because this is a HashSet, the order in which they are checked is not
     * defined.
     */
    private Set<ConsoleDataParserBase> parsers = new HashSet<ConsoleDataParserBase>();
    private int countProtocolsMax;
    private long initTsMillis = -1;
    /**
     * A parser wins once its good sentence count is above this value, i.e. after 4 good sentences
     * with the default of 3.
     */
    public static int MAX_MSG_TO_CHECK = 3;

    public ConsoleAutodetectParser(I_SerialComm serialComm, I_ConsoleDataCallback parser) {
        super(serialComm, parser);
        reInitProtocols();
    }

    /**
     * Shuts down and drops the old parsers before adding new ones, so calling this again does not
     * leave two parsers of the same kind running.
     */
    public void reInitProtocols() {
        destroy();
        parsers.add(new VPadMessageParser(serialComm, this));
        parsers.add(new EN1MessageParser(serialComm, this));
        parsers.add(new ALMessageParser(serialComm, this));
        parsers.add(new ELMRMessageParser(serialComm, this));
        parsers.add(new MtransMessageParser(serialComm, this));
        // This string comparison is always false, so only the log line runs and five parsers take
        // part.
        if ("LH5000".equals("")) {
            parsers.add(new LH5000MessageParser(serialComm, this));
        } else {
            log.info("LH5000 sentence permanently disabled to save RS232-EH power");
        }

        countProtocolsMax = parsers.size();
        // Milliseconds from the monotonic clock, used by update to hold back the parsers for the
        // first 5 seconds.
        initTsMillis = System.nanoTime() / 1000000;
        log.info(dumpProtocols() + " Are supported console protocol sentence for sniffing");
    }

    public boolean isInSniffingMode() {
        return parsers.size() > 1;
    }

    /**
     * Returns null while several parsers remain. Otherwise it returns the single remaining parser,
     * or null when the set is empty.
     */
    public ConsoleDataParserBase getCurrentParser() {
        if (isInSniffingMode()) {
            return null;
        }
        ConsoleDataParserBase[] parserBaseArr = getConsoleDataParserBaseArr();
        if (parserBaseArr.length > 0) {
            return parserBaseArr[0];
        } else {
            return null;
        }
    }
    @Override
    public TelematicsType getTelematicsPoiUniqueId() {
        ConsoleDataParserBase parser = getCurrentParser();
        // Falls back to TRACKING while no single parser has been chosen.
        return parser != null ? parser.getTelematicsPoiUniqueId() : TelematicsType.TRACKING;
    }

    public void remove(I_SerialDataListener l) {
        if (l instanceof ConsoleDataParserBase) {
            final ConsoleDataParserBase consoleParserBase = (ConsoleDataParserBase) l;
            consoleParserBase.shutdown();
        }
        parsers.remove(l);
        log.info(dumpProtocols() + " sentence listener " + l.toString() + " removed");
        // Once the set is empty, sniffing restarts with every parser.
        if (parsers.size() == 0) {
            reInitProtocols();
        }
    }

    @Override
    public String getProtocol() {
        return "->AUTODETECT";
    }

    @Override
    public void shutdown() {
        ConsoleDataParserBase[] parserBaseArr = getConsoleDataParserBaseArr();
        for (ConsoleDataParserBase parser : parserBaseArr) {
            parser.shutdown();
        }
    }

    public void destroy() {
        shutdown();
        parsers.clear();
    }

    private void disableUnusedProtocols() {
        if (!isInSniffingMode()) {
            return;
        }
        ConsoleDataParserBase goodParser = null;
        for (ConsoleDataParserBase parser : getConsoleDataParserBaseArr()) {
            // Takes the first parser, in set order, whose good sentence count is above
            // MAX_MSG_TO_CHECK.
            if (parser.getCountGoodSentences() > MAX_MSG_TO_CHECK) {
                goodParser = parser;
                break;
            }
        }
        // disable all other protocols
        if (goodParser != null) {
            // Iterates over an array copy, because removing from the set while looping over it
            // directly would throw ConcurrentModificationException.
            for (ConsoleDataParserBase consoleParserBase : getConsoleDataParserBaseArr()) {
                if (consoleParserBase != goodParser) {
                    consoleParserBase.shutdown();
                    parsers.remove(consoleParserBase);
                }
            }
            log.info(goodParser.getProtocol() + " sentence to be used. Stop sniffing protocols");
        }
    }

    private ConsoleDataParserBase[] getConsoleDataParserBaseArr() {
        return parsers.toArray(new ConsoleDataParserBase[parsers.size()]);
    }

    @Override
    public int getProtocolTimeoutSecs() {
        // The largest timeout of the remaining parsers, but never less than 5 seconds. With the AL
        // parser still present it is at least 130.
        int res = 5;
        for (ConsoleDataParserBase parser : getConsoleDataParserBaseArr()) {
            if (parser.getProtocolTimeoutSecs() > res) {
                res = parser.getProtocolTimeoutSecs();
            }
        }

        return res;
    }

    public String dumpProtocols() {
        StringBuilder msg = new StringBuilder();
        for (ConsoleDataParserBase parser : getConsoleDataParserBaseArr()) {
            if (msg.length() > 0) {
                msg.append(";");
            }
            msg.append(parser.getProtocol()).append("#").append(parser.getCountGoodSentences());
        }
        return msg.toString();
    }

    @Override
    public String toString() {
        return dumpProtocols();
    }

    @Override
    public void onConsoleData(ConsoleDataParserBase sender, GpsData data) {
        // The count goes up even when data is null, and the narrowing check runs before anything
        // is forwarded.
        sender.incrementCountGoodSentences();
        disableUnusedProtocols();
        if (data == null) {
            return;
        }
        super.onConsoleData(sender, data);
    }

    @Override
    public void onConnect() {
        //ConsoleDataParserBase. must not reach here
    }

    @Override
    public void onDisconnect() {
        //ConsoleDataParserBase. must not reach here
    }

    @Override
    public void onConnectFailed() {
        //ConsoleDataParserBase. must not reach here
    }

    @Override
    public void onConnectLowLevel() {
        //ConsoleDataParserBase. must not reach here
    }

    @Override
    public ProtocolType onData(byte[] data, int len, I_SerialAddress serialComm) {
        //ConsoleDataParserBase. must not reach here
        return null;
    }

    @Override
    public void onProtocolTimeout(ConsoleDataParserBase consoleParserBase) {
        //ConsoleDataParserBase. must not reach here
    }

    @Override
    public GpsData parseMessage(byte[] data, int offset, int len, GpsData o) {
        //ConsoleDataParserBase. must not reach here
        return null;
    }

    @Override
    public boolean isDialogProtocol() {
        // True if any remaining parser is a dialog protocol.
        for (ConsoleDataParserBase parser : getConsoleDataParserBaseArr()) {
            if (parser.isDialogProtocol()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void update() {
        super.update();
        long now = System.nanoTime() / 1000000;

        // Parsers are updated only once 5 seconds have passed since the last reInitProtocols.
        if (now - initTsMillis >= 5 * 1000) {
            for (ConsoleDataParserBase parser : getConsoleDataParserBaseArr()) {
                parser.update();
            }
        }

    }
}
