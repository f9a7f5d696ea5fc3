/*
 * Asks one BLE device for its firmware version and reports the outcome once to an
 * I_FirmwareQueryListener. The constructor registers itself and a SerialGpsDispatcher on the
 * connection's data exchanger and picks the command set for the device family from the device
 * name. If the exchanger is already connected, it sends the query at once; otherwise it waits for
 * onConnect or the first incoming data. The reply reaches onFennetro, either parsed by the
 * dispatcher or, for wbox, assembled from raw text in onData. A background thread fails the query
 * after 5 seconds without a result, and each ending path calls stop, which turns later callbacks
 * into no-ops.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.serial.SerialGpsDispatcher;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFirmwareQuery implements I_SerialDataListener, SerialGpsDispatcher.I_SerialGpsListener {
    private static Logger log = LoggerFactory.getLogger("DeviceFirmwareQuery");

    private BluetoothConnectionBase connection;
    /**
     * stopped is set only by stop. resultReceived is set only on success and is checked by the
     * timeout thread.
     */
    private boolean stopped, resultReceived;
    private I_FirmwareQueryListener listener;
    private SerialGpsDispatcher serialDispatcher;
    /**
     * Collects raw wbox text across onData calls and is never cleared, so a reply split over
     * several packets is joined before parsing.
     */
    private String dataBuffer = "";
    /**
     * 0 means no query is active. queryVersion sets it to the send time, stop resets it, and
     * onData treats 0 as "query not sent yet".
     */
    private long queryStartTime;

    private FirmwareDownloadInfoBase fwInfo;

    public DeviceFirmwareQuery(BluetoothConnectionBase connection, I_FirmwareQueryListener listener) {
        this.connection = connection;
        String devName = connection.getBtDevice().getName();
        this.listener = listener;
        this.connection.getDataExchanger().addListener(this);
        serialDispatcher = new SerialGpsDispatcher(this.connection.getDataExchanger(), this);
        // create returns null for an unrecognised name. queryVersion then logs and returns without
        // setting queryStartTime, so each later onData call logs again.
        fwInfo = FirmwareDownloadInfoBase.create(devName);
        if (this.connection.getDataExchanger().isConnected()) {
            onConnect();
        } else {
            log.warn("OTA BLE not server connection, OTA request for " + devName + " ignored");
        }
    }

    private void stop() {
        log.info("Deregistering listeners: " + connection.getBtDevice().getName());
        // Resetting to 0 makes any pending timeout thread's check fail.
        queryStartTime = 0;
        stopped = true;
        connection.getDataExchanger().removeListener(serialDispatcher);
        connection.getDataExchanger().removeListener(this); // last
    }

    private void queryVersion() {
        if (fwInfo == null) {
            // device type not supported
            log.error("Unknown BLE device type " + connection.getBtDevice().getName());
            return;
        }
        log.info("Querying device firmware: " + connection.getBtDevice().getName());
        this.queryStartTime = System.currentTimeMillis();
        // The command text is encoded with the platform default charset.
        connection.getDataExchanger().writeAndFlush(ProtocolType.PROTO_FENNETRO, fwInfo.getFWQueryCommand().getBytes());
        // Each call starts its own timer thread. If queryVersion runs again at t=3s, the first
        // thread wakes at t=5s, sees only 2s since the newest start and does nothing; the second
        // thread decides at t=8s.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            if (queryStartTime > 0 && System.currentTimeMillis() - queryStartTime > 5000 && !resultReceived) {
                log.info("Firmware version query timed out: "+connection.getBtDevice().getName());
                stop();
                listener.onFirmwareResultFailed(connection, DeviceFirmwareQuery.this);
            }
        }).start();
    }

    @Override
    public ProtocolType onData(byte[] data, int length, I_SerialAddress serialAddress) {
        if (stopped) {
            // ignore queued data after the query has ended
            return null;
        }
        // Incoming data before any query, as when the constructor ran unconnected, triggers
        // sending it.
        if (queryStartTime == 0) {
            queryVersion();
        }
        // Only wbox replies are parsed here as raw text. Other types deliver their version through
        // onFennetro from the SerialGpsDispatcher.
        if (fwInfo instanceof FirmwareDownloadInfoWbox) {
            // wbox
            dataBuffer += (new String(data));
            // A reply counts as complete once it contains "fw=" and ends in CR or LF. The
            // "$FENNETRO," prefix lets it be parsed like a dispatcher sentence.
            if (dataBuffer.contains("fw=") && (dataBuffer.endsWith("\r") || dataBuffer.endsWith("\n"))) {
                onFennetro("$FENNETRO,"+dataBuffer);
            }
        }
        return null;
    }

    @Override
    public void onConnect() {
        // Sends the query again even if one is pending, which restarts the timeout window.
        queryVersion();
    }

    @Override
    public void onConnectFailed() {
        stop();
        // Both connect failure and disconnect end the query as failed, after stop has unregistered
        // the listeners.
        listener.onFirmwareResultFailed(connection, DeviceFirmwareQuery.this);
    }

    @Override
    public void onDisconnect() {
        stop();
        listener.onFirmwareResultFailed(connection, DeviceFirmwareQuery.this);
    }

    @Override
    public void onConnectLowLevel() {
    }

    @Override
    public void onError(ProtocolType protocolType, SerialGpsDispatcher.ErrorType errorType, byte[] data) {
    }

    @Override
    public void onNmea(String nmeaSentence) {
    }

    @Override
    public void onUbx(byte[] data) {
    }

    @Override
    public void onRtcm(byte[] rtcm, int length) {
    }

    @Override
    public void onFennetro(String fennetro) {
        if (stopped) {
            return;
        }
        // Sentences without a firmware version are ignored and the query keeps waiting.
        BleFennetroInfo gps = new BleFennetroInfo(new GpsData(fennetro));
        if (gps.hasFirmwareVersion()) {
            log.info("Received firmware version '" + gps.getFirmwareVersion() + "' from " + connection.getBtDevice().getName());
            // Set before stop so that a timeout thread waking at the same moment sees the result
            // and does not also report failure.
            resultReceived = true;
            stop();
            listener.onFirmwareResultReceived(connection, DeviceFirmwareQuery.this, gps.getFirmwareVersion());
        }
    }

}
