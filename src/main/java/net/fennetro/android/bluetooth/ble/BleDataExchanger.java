/*
 * Runs one Bluetooth Low Energy link as a serial data exchanger. initialize creates a manager and
 * queues a connect, and the ConnectionObserver callbacks then move connectionState from CONNECTING
 * to CONNECTED_LOW_LEVEL. Once GATT services are discovered, onGattServicesDiscovered looks up the
 * UART send and receive characteristics, marks the link CONNECTED and notifies listeners. Incoming
 * notifications pass through onUartData to the registered listeners, and write queues outgoing
 * data on the send characteristic. A failed connect or a disconnect closes and drops the manager,
 * then reports either a failed connect or a disconnect, depending on how far the connection had
 * got.
 */
package net.fennetro.android.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.AbstractDataExchanger;
import net.fennetro.android.bluetooth.BleDeviceConnectorBase;
import net.fennetro.android.bluetooth.BleRecorder;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.console.ConsoleAutodetectParser;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;

import no.nordicsemi.android.ble.observer.ConnectionObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bluetooth Low Energy communication handler for Fennetro
 */
public class BleDataExchanger extends AbstractDataExchanger implements ConnectionObserver  {
    private static Logger log= LoggerFactory.getLogger("BleDataExchanger");

    public static final UUID UART_SERVICE_UUID= UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * RX_CHAR_UUID is the characteristic this class writes to, and TX_CHAR_UUID is the one whose
     * notifications carry incoming data.
     */
    public static final UUID RX_CHAR_UUID= UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID= UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public static final UUID WBOX_SERVICE_UUID= UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final UUID WBOX_DATA_CHAR_UUID= UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");

    public static final UUID WBOX_RELAY_SERVICE_UUID= UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    public static final UUID WBOX_RELAY_DATA_CHAR_UUID= UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");

    /**
     * A new manager is created by each initialize call and set to null by close. The MTU, PHY,
     * queue and write methods check it for null, so they do nothing once it has been dropped.
     */
    private FennetroBleManager bleManager;

    /**
     * When this is false, onGattServicesDiscovered skips the characteristic lookup and marks the
     * link CONNECTED at once, so write finds no send characteristic and returns 0.
     */
    private boolean autoConnectUart;

    /**
     * The normal order is DISCONNECTED, CONNECTING, CONNECTED_LOW_LEVEL, then CONNECTED. A failed
     * connect or a disconnect sets the state back to DISCONNECTED.
     */
    enum ConnectionState {
        DISCONNECTED,

        /** Android BLE low level starts connecting */
        CONNECTING,

        /** Android BLE low level connected - no GATT services or characteristics. I.e. no ability to send, receive */
        CONNECTED_LOW_LEVEL,

        /** Connected - device supports UART interface - send, receive */
        CONNECTED,

        ;
    }

    /**
     * Only CONNECTED makes isRunning and isConnected true. DISCONNECTED makes both shutdown and
     * onDeviceDisconnected return early.
     */
    private ConnectionState connectionState= ConnectionState.DISCONNECTED;
    /**
     * Both characteristics are filled in onGattServicesDiscovered, and either one stays null if
     * the device lacks it.
     */
    private BluetoothGattCharacteristic uartReceiveCharacteristic;
    private BluetoothGattCharacteristic uartSendCharacteristic;
    /**
     * This listener is created on the first service discovery and reused after that; it only
     * forwards data to onUartData.
     */
    private I_SerialDataListener uartListener;

    private BluetoothAdapter bluetoothAdapter;

    public BleDataExchanger(BluetoothAdapter bluetoothAdapter, BluetoothDeviceFennetro bluetoothDevice) {
        super(bluetoothDevice);
        this.bluetoothAdapter= bluetoothAdapter;
    }

    /**
     * @return true if initialization succeeded. Important: this doesn't mean that we are connected.
     * You need to wait for I_SerialDataListener.onConnect()
     */
    public boolean initialize(boolean autoConnectUart, boolean initConnectPrecondition) {
        // Always returns true, because connect errors surface later, only through
        // onDeviceFailedToConnect or onDeviceDisconnected.
        log.info("BLE "+bluetoothDevice.getNameAndAddress());
        // The state is set before the connect is queued, so a disconnect that arrives mid-connect
        // is not ignored by onDeviceDisconnected and is reported as a failed connect.
        connectionState = ConnectionState.CONNECTING;
        this.autoConnectUart= autoConnectUart;
        bleManager= new FennetroBleManager(this, initConnectPrecondition);
        // The connect below is only queued: a direct connection with a 5000 ms timeout and up to 3
        // retries 100 ms apart. Its outcome arrives later through the observer callbacks.
        bleManager.setConnectionObserver(this);
        //noinspection MissingPermission
        bleManager.connect(bluetoothDevice.getBluetoothDevice())
                .useAutoConnect(false)
                .timeout(5000)
                .retry(3, 100)
                .usePreferredPhy(7) // 1M, 2M and coded PHY
                .enqueue();
        return true;
    }

    @Override
    public boolean initialize() {
        // The default path looks up the UART characteristics and passes true as the manager's
        // precondition flag.
        return initialize(true, true);
    }

    @Override
    public void startAndWaitForThreadToBeReady() {
        // There is no worker thread here; the BLE library's callbacks do the work.
        log.debug("Nothing to do");
    }

    public void onGattServicesDiscovered() {
        // This guard makes repeated service discovery harmless, so listeners get onConnect only
        // once per connection.
        if (connectionState == ConnectionState.CONNECTED) {
            // already connected
            return;
        }

        log.info("BLE called "+bluetoothDevice.getNameAndAddress());

        if (autoConnectUart) {
            if (uartListener == null) {
                // The connection callbacks are no-ops because this class reports connection
                // changes itself through its invoke methods.
                uartListener = new I_SerialDataListener() {
                    @Override
                    public void onConnect() {
                    }

                    @Override
                    public void onDisconnect() {
                    }

                    @Override
                    public void onConnectFailed() {
                    }

                    @Override
                    public void onConnectLowLevel() {
                    }

                    @Override
                    public ProtocolType onData(byte[] data, int size, I_SerialAddress fromDevice) {
                        return onUartData(data, size);
                    }
                };
            }
            // The send characteristic gets no listener, so notifications are enabled only on the
            // receive characteristic.
            uartSendCharacteristic = connectCharacteristics(UART_SERVICE_UUID, RX_CHAR_UUID, null);
            uartReceiveCharacteristic = connectCharacteristics(UART_SERVICE_UUID, TX_CHAR_UUID, uartListener);

            // Failure is reported only when neither characteristic was found. With just one of
            // them present, the link still becomes CONNECTED.
            if (uartSendCharacteristic == null && uartReceiveCharacteristic == null) {
                log.warn(bluetoothDevice.getNameAndAddress()+" BLE characteristics couldn't be connected. Reporting failed to connect");
                // onDeviceFailedToConnect treats reason -1 specially, so this also stops scanning
                // and schedules a rescan.
                onDeviceFailedToConnect(bluetoothDevice.getBluetoothDevice(), -1);
                return;
            }
        }
        connectionState = ConnectionState.CONNECTED;

        // The state is set first, so listeners that react to onConnect already see isConnected()
        // as true.
        invokeOnConnect();
    }

    /**
     * Logs a warning and returns null when the service or the characteristic is missing.
     */
    public BluetoothGattCharacteristic connectCharacteristics(UUID service, UUID characteristic, I_SerialDataListener uartListener) {
        BluetoothGattService svc= bleManager.getGatt().getService(service);
        if (svc == null) {
            log.warn("BLE "+bluetoothDevice.getNameAndAddress()+" service not found: "+service.toString());
            return null;
        }

        BluetoothGattCharacteristic c= svc.getCharacteristic(characteristic);
        if (c == null) {
            log.warn("BLE "+bluetoothDevice.getNameAndAddress()+" characteristic not found: "+characteristic.toString());
            return null;
        }
        // Every characteristic found, including the receive one, is set to write without response,
        // so writes do not wait for an acknowledgement from the device.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (uartListener != null) {
            // Each notification is passed to the given listener as its byte array and size,
            // together with this device's BLE address.
            bleManager.setNotificationCallback(c).with((device, data) -> {
                // warning; called on BLE's threads
                uartListener.onData(data.getValue(), data.size(), bluetoothDevice.getBleAddress());
            });
            // Enabling notifications goes through the manager's queue, so it takes effect only
            // after any earlier queued requests.
            bleManager.enableNotifications(c).enqueue();
        }
        return c;
    }

    BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isRunning() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public void shutdown() {
        log.info("BLE "+bluetoothDevice.getNameAndAddress()+" shutdown request from app");
        // A second shutdown, or a shutdown after a failed connect, does nothing.
        if (connectionState == ConnectionState.DISCONNECTED) {
            log.info(bluetoothDevice.getNameAndAddress()+" Ignoring BLE shutdown request - already disconnected");
            return;
        }
        if (hasBluetoothDevice()) {
            log.warn("Cancel of "+super.toString());
        } else {
            log.info("Called without remote device");
        }
        // This only queues the disconnect. The state change, close and listener callbacks follow
        // later in onDeviceDisconnected.
        bleManager.disconnect().enqueue();
    }

    @Override
    public void flush() {
        for (int i= 0; i < 10; i++) {
        }
    }

    /**
     * Returns the number of bytes accepted, not bytes sent. For example, 20 bytes with a send
     * characteristic and a manager give 20 as soon as they are queued, while null, empty data, or
     * a missing characteristic or manager give 0. The method is synchronized, so concurrent
     * callers queue one whole message at a time.
     */
    @Override
    public synchronized int write(ProtocolType protocol, byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        if (uartSendCharacteristic == null) {
            log.warn("Can't send "+(new String(data))+", uartSendCharacteristic is null");
            return 0;
        }
        if (bleManager == null) {
            log.warn("Can't send "+(new String(data))+", bleManager is null");
            return 0;
        }
        BleRecorder bleRecorder= BleDeviceConnectorBase.getBleRecorder();
        if (bleRecorder != null) {
            // TBD keep reference to device if we'd handle more than one BLE connection
            bleRecorder.recordTx(bluetoothDevice, data);
        }

        bleManager.ensureQueueNotOverflowing();
        // split() lets the library break data larger than one packet into several writes, and this
        // call returns without waiting for them.
        bleManager.writeCharacteristic(uartSendCharacteristic, data).split().enqueue();
        return data.length;
    }

    @Override
    public int writeAndFlush(ProtocolType protocol, byte[] data) {
        // no need to flush
        return write(protocol, data);
    }


    /**
     * Returns the first registered listener that is a ConsoleAutodetectParser, or null if there is
     * none.
     */
    public ConsoleAutodetectParser lookupConsoleAutodetectParser() {
        for (I_SerialDataListener listener: getRegisteredListenersCopy()) {
            if (listener instanceof ConsoleAutodetectParser) {
                return (ConsoleAutodetectParser) listener;
            }
        }
        return null;
    }

    /**
     * BLE callback. Warning! called on non main thread.
     */
    public ProtocolType onUartData(byte[] data, int len) {
        // Received bytes are recorded before any listener sees them, whenever a recorder is
        // active.
        BleRecorder bleRecorder= BleDeviceConnectorBase.getBleRecorder();
        if (bleRecorder != null) {
            // TBD keep reference to device if we'd handle more than one BLE connection
            bleRecorder.recordRx(bluetoothDevice, data);
        }

        // Each listener call overwrites mode, so the method returns the result of the last
        // listener called, or null if no listener other than this object is registered.
        ProtocolType mode = null;

        for (I_SerialDataListener listener: getRegisteredListenersCopy()) {
            // Skips this object in case it is registered as one of its own listeners.
            if (listener != null && this != listener) {
                try {
                    mode= listener.onData(data, len, bluetoothDevice.getBleAddress());
                    // When a listener returns INVALID_DATA, the autodetect parser re-detects the
                    // protocol, unless the parser is in sniffing mode.
                    if (mode != null && mode == ProtocolType.INVALID_DATA) {
                        ConsoleAutodetectParser parser= lookupConsoleAutodetectParser();
                        if (parser != null) {
                            if (!parser.isInSniffingMode()) {
                                // invalid data - re-detect protocol
                                listener.toString();
                                parser.reInitProtocols();
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable keeps one failing listener from stopping the others or
                    // throwing into the BLE library's thread; the error goes to the crash reporter
                    // instead.
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
                }
            }
        }
        return mode;
    }

    /* ConnectionObserver handling */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        log.debug("BLE " + getNameAddress(device));
        connectionState = ConnectionState.CONNECTING;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        log.debug("BLE "+getNameAddress(device));
        // The link is up but services are not yet known, so write still has no characteristic;
        // listeners are told through onConnectLowLevel.
        connectionState= ConnectionState.CONNECTED_LOW_LEVEL;
        invokeOnConnectLowLevel();
    }

    @Override
    public void invokeOnConnectLowLevel() {
        super.invokeOnConnectLowLevel();
    }

    @Override
    public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
        log.warn("Failed connect BLE "+getNameAddress(device)+" "+disconnectReasonToString(reason));
        // The state is set to DISCONNECTED first so that a later onDeviceDisconnected is ignored.
        // The manager is closed before listeners are told, so a listener that calls initialize
        // again keeps its fresh manager.
        connectionState= ConnectionState.DISCONNECTED;
        close();
        invokeOnConnectFailed();

        // Reason -1 comes from onGattServicesDiscovered finding no UART characteristics. Scanning
        // stops now and restarts on the main thread 10 seconds later.
        if (reason == -1) {
            log.error("Detected potentially crashed Android BLE driver - restarting BLE scanner in 10 seconds");

            FennetroApplication.instance().service(true).getBluetoothDeviceManager().stopScanning();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                FennetroApplication.instance().service(true).getBluetoothDeviceManager().performScan(true);
            }, 10 * 1000);
        }
    }

    @Override
    public void invokeOnConnectFailed() {
        super.invokeOnConnectFailed();
    }

    @Override
    public void invokeOnDisconnect() {
        super.invokeOnDisconnect();
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        log.debug("BLE "+getNameAddress(device));
        // PHY setup runs only after the library reports the device as ready.
        bleManager.initializePhy();
    }

    /**
     * Falls back to the address alone when reading the name throws SecurityException.
     */
    public static String getNameAddress(BluetoothDevice device) {
        try {
            return device.getName()+"["+device.getAddress()+"]";
        } catch (SecurityException securityException) {
            // probably no BLUETOOTH_CONNECT permission
            return device.getAddress();
        }
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        log.info("BLE " + getNameAddress(device));
    }

    /**
     * Maps observer reason codes to their names for logs. Unknown codes give "??? " plus the
     * number; for example, 42 gives "??? 42".
     */
    public static String disconnectReasonToString(int reason) {
        switch (reason) {
            case ConnectionObserver.REASON_UNKNOWN:
                return "REASON_UNKNOWN";
            case ConnectionObserver.REASON_SUCCESS:
                return "REASON_SUCCESS";
            case ConnectionObserver.REASON_TERMINATE_LOCAL_HOST:
                return "REASON_TERMINATE_LOCAL_HOST";
            case ConnectionObserver.REASON_TERMINATE_PEER_USER:
                return "REASON_TERMINATE_PEER_USER";
            case ConnectionObserver.REASON_LINK_LOSS:
                return "REASON_LINK_LOSS";
            case ConnectionObserver.REASON_NOT_SUPPORTED:
                return "REASON_NOT_SUPPORTED";
            case ConnectionObserver.REASON_TIMEOUT:
                return "REASON_TIMEOUT";
        }
        return "??? "+reason;
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, int reason) {
        // Returns early when the state is already DISCONNECTED, for example after
        // onDeviceFailedToConnect, so listeners do not get a second callback.
        if (connectionState == ConnectionState.DISCONNECTED) {
            return;
        }

        // Reason 0 is logged at info level, and any other reason at warn level.
        if (reason == 0) {
            log.info("BLE device "+getNameAddress(device)+" disconnected "
                    +disconnectReasonToString(reason)+", oldState="+connectionState);
        } else {
            log.warn("BLE device "+getNameAddress(device)+" disconnected "
                    +disconnectReasonToString(reason)+", oldState="+connectionState);
        }

        ConnectionState oldState= connectionState;
        connectionState= ConnectionState.DISCONNECTED;
        close();

        // A drop before CONNECTED counts as a failed connect. For example, losing the link in
        // CONNECTED_LOW_LEVEL gives onConnectFailed, while losing it in CONNECTED gives
        // onDisconnect.
        if (oldState == ConnectionState.CONNECTING || oldState == ConnectionState.CONNECTED_LOW_LEVEL) {
            invokeOnConnectFailed();
        } else {
            invokeOnDisconnect();
        }
    }

    @Override
    public int getRssi() {
        // Returns 0 when there is no device.
        if (bluetoothDevice == null) {
            return 0;
        }
        return bluetoothDevice.getRssi();
    }

    /**
     * Afterwards bleManager is null, and the methods that check it return early.
     */
    private void close() {
        if (bleManager != null) {
            bleManager.close();
            bleManager= null;
        }
    }

    /**
     * The manager-backed helpers below do nothing, or return 0 or an empty string, when no manager
     * exists.
     */
    public void requestMaxMtu() {
        if (bleManager == null) {
            return;
        }
        bleManager.requestMaxMtu();
    }

    public void requestMtu(int mtu) {
        if (bleManager == null) {
            return;
        }
        // The result is only logged: the new MTU on success, or the reason on failure.
        bleManager.requestMtu(mtu).with((device, mtuSet) -> {
            log.info(bluetoothDevice.getNameAndAddress()+" set MTU to "+mtuSet);
        }).fail((device, reason) -> {
            log.warn("Request MTU failed: "+reason);
        }).enqueue();
    }

    public void pruneTxQueue() {
        if (bleManager == null) {
            return;
        }
        bleManager.pruneTxQueue();
    }

    public int getMtu() {
        if (bleManager == null) {
            return 0;
        }
        return bleManager.getMtu();
    }

    public String getRxPhy() {
        if (bleManager == null) {
            return "";
        }
        return bleManager.getRxPhy();
    }

    public String getTxPhy() {
        if (bleManager == null) {
            return "";
        }
        return bleManager.getTxPhy();
    }

    /**
     * Always returns true, since there is no worker thread to wait for.
     */
    public boolean threadHasStarted() {
        return true;
    }
}
