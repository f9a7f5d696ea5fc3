/*
 * Wraps the Nordic BLE library's BleManager for one connection owned by a BleDataExchanger.
 * getGattCallback builds a single GATT callback that accepts every device and keeps its
 * BluetoothGatt. On initialize, the callback enqueues a high connection-priority request, an
 * optional MTU negotiation and an RSSI read, then tells the exchanger that services were
 * discovered. ensureQueueNotOverflowing reads the library's private task queue by reflection and
 * cancels the whole queue once it grows past 50 entries. PHY values read by initializePhy are
 * stored as ints and turned into labels only when asked for.
 */
package net.fennetro.android.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Deque;

import net.fennetro.android.FennetroApplication;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectionPriorityRequest;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.ReadRssiRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.WriteRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroBleManager extends BleManager {
    private static Logger log = LoggerFactory.getLogger("FennetroBleManager");

    /**
     * Set after the first reflection failure, so the error is logged at most once per manager and
     * later failures stay silent.
     */
    private boolean queueAccessFailedLogged = false;

    private BleDataExchanger dataExchanger;
    private boolean maxMtu;
    /**
     * Created once in getGattCallback. ensureQueueNotOverflowing reads the task queue from this
     * object, so calling it earlier throws inside the try and only logs.
     */
    private BleManagerGattCallback gattCallback;
    /**
     * Null until service discovery has reached isRequiredServiceSupported.
     */
    private BluetoothGatt gatt;

    public FennetroBleManager(BleDataExchanger dataExchanger, boolean maxMtu) {
        super(FennetroApplication.instance().getApplicationContext());
        this.dataExchanger = dataExchanger;
        this.maxMtu = maxMtu;
    }

    public void ensureQueueNotOverflowing() {
        // NOTE: cares about keeping internal queue of BleManagerHandler
        // internal caller access within BleManager parent class via reflection:
        try {
            // Walks two superclasses up from the anonymous callback class created in
            // getGattCallback. If no class there declares "taskQueue", getDeclaredField throws and
            // the catch below handles it.
            Field fieldQueue = gattCallback.getClass().getSuperclass().getSuperclass().getDeclaredField("taskQueue");
            fieldQueue.setAccessible(true);
            @SuppressWarnings("unchecked")
            Deque<?> queue = (Deque<?>)fieldQueue.get(gattCallback);
            // A null queue is skipped; pruning starts at 51 queued tasks.
            if (queue != null && queue.size() > 50) {
                log.warn("Pruning overflowing BLE task queue... Old size: " + queue.size());
                // cancelQueue drops every pending request, not only the excess, so queued writes
                // are lost too.
                pruneTxQueue();
            }
        } catch (Throwable exc) {
            if (!queueAccessFailedLogged) {
                log.error("Failed to access BLE task queue: " + exc.getMessage());
            }
            queueAccessFailedLogged = true;
        }
    }

    public void pruneTxQueue() {
        super.cancelQueue();
    }

    public void requestMaxMtu() {
        log.info("Requesting mtu 512");
        // The 251 fallback is enqueued only from the failure callback of the 512 request, and its
        // own outcome is not logged.
        requestMtu(512)
                .with((device, mtu) -> {
                    log.info("Set MTU to " + mtu);
                }).fail((device, status) -> {
                    log.warn("Request MTU failed: " + status + " Trying 251 instead");
                    requestMtu(251).enqueue();
                })
                .enqueue();
    }

    @Override
    public BleManagerGattCallback getGattCallback() {
        // Lazy creation means every call returns the same instance, which is the object
        // ensureQueueNotOverflowing inspects.
        if (gattCallback == null) {
            gattCallback = new BleManagerGattCallback() {

                @Override
                protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                    FennetroBleManager.this.gatt = gatt;
                    // Returning true lets the connection proceed whatever services the device
                    // offers.
                    return true;
                }

                @Override
                protected void initialize() {
                    super.initialize();
                    // Priority, MTU and RSSI requests are only enqueued here, so
                    // onGattServicesDiscovered below may run before any of them has finished.
                    requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).enqueue();
                    if (maxMtu) {
                        requestMaxMtu();
                    }
                    ReadRssiRequest request = readRssi();
                    request.with((BluetoothDevice device, int rssi) -> {
                        try {

                            // getMtu is read when the RSSI result arrives, after the earlier MTU
                            // request in the queue.
                            log.info(FennetroBleManager.this.toString() + " MTU=" + FennetroBleManager.this.getMtu() + ",RSSI="+rssi);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                    request.enqueue();
                    dataExchanger.onGattServicesDiscovered();
                }

                @Override
                protected void onDeviceDisconnected() {
                    log.info("onDeviceDisconnected");
                }

                @Override
                protected void onServicesInvalidated() {
                    log.info("onServicesInvalidated");
                }
            };
        }
        return gattCallback;
    }

    /**
     * Both start at 0, which reports as "Unknown" until a PHY read succeeds; below API 29 they
     * never change.
     */
    private int rxPhy, txPhy;

    public void initializePhy() {
        // Read the current PHY (API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            readPhy()
                    .with((device, txPhy, rxPhy) -> {
                        this.rxPhy = rxPhy;
                        this.txPhy = txPhy;
                    })
                    .fail((device, status) -> {
                        log.error("readPhy failed");
                    })
                    .enqueue();
        }
    }

    public BluetoothGatt getGatt(){
        return gatt;
    }

    @Override
    public MtuRequest requestMtu(int mtu) {
        return super.requestMtu(mtu);
    }

    @Override
    public int getMtu() {
        return super.getMtu();
    }

    /**
     * Values 1, 2 and 3 match Android's BluetoothDevice.PHY_LE_1M, PHY_LE_2M and PHY_LE_CODED
     * constants. Any other value, including the initial 0, gives "Unknown".
     */
    private String phyString(int phy) {
        if (phy == 1) {
            return "1M";
        }
        if (phy == 2) {
            return "2M";
        }
        if (phy == 3) {
            return "Coded";
        }
        return "Unknown";
    }

    public String getRxPhy() {
        return phyString(rxPhy);
    }

    public String getTxPhy() {
        return phyString(txPhy);
    }

    @Override
    public ConnectionPriorityRequest requestConnectionPriority(int priority) {
        return super.requestConnectionPriority(priority);
    }

    @Override
    public ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    @Override
    protected WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return super.enableNotifications(characteristic);
    }

    @Override
    public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        return super.writeCharacteristic(characteristic, data);
    }

    @Override
    public String toString() {
        // Delegates to the exchanger; this string prefixes the MTU/RSSI log line in initialize.
        return dataExchanger.toString();
    }

}
