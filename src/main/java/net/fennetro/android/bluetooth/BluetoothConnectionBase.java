/*
 * Base for a connection to one Bluetooth device: it registers itself as listener on a data
 * exchanger and forwards the exchanger's connect, failed-connect and disconnect events to the
 * BluetoothDeviceManager. reinit chooses a BleDataExchanger for BLE devices and a Bt2DataExchanger
 * otherwise, detaching from any previous exchanger first. Subclasses supply connect and may
 * override onData to handle received bytes. write, getMtu, getRssi and shutdown all go through
 * whichever exchanger is current.
 */
package net.fennetro.android.bluetooth;

import java.io.IOException;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.bluetooth.bt2.Bt2DataExchanger;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsBleData;
import net.fennetro.android.js.JsBluetoothDevice;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.genui.JsEventType;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection to a Bluetooth(BLE) Fennetro/FT300 device.
 */
public abstract class BluetoothConnectionBase implements I_SerialDataListener
{
	private static Logger log = LoggerFactory.getLogger("BluetoothConnectionBase");

	
	/** The Bluetooth device */
	protected BluetoothDeviceFennetro btDevice;
	
	/** The BlueTooth data exchanger */
	protected AbstractDataExchanger bluetoothAbstractDataExchanger;
	
	/**
	 * Created on the first toJavascript call and reused afterwards.
	 */
	private JsBluetoothDevice jsDevice = null;

	protected BleFennetroInfo bleFennetroInfo;
	
	/**
	 * Constructor
	 * 
	 * @param rfcommDevice
	 * @throws IOException 
	 */
	public BluetoothConnectionBase(BluetoothDeviceFennetro rfcommDevice) throws IOException
	{
		// The constructor and later reconnects share reinit, so a connection can be rebound to a
		// new device object.
		reinit(rfcommDevice);
	}
	
	protected void reinit(BluetoothDeviceFennetro rfcommDevice) throws IOException
	{
		FennetroApplication.instance().service(true).getBluetoothDeviceManager();
		
		this.btDevice = rfcommDevice;

		// Relay devices get no BleFennetroInfo and no new exchanger; an exchanger from an earlier
		// reinit is kept as it was.
		if (btDevice.getDeviceType() == BluetoothDeviceType.RELAY) {
			return;
		}
		
		// A fresh info object is created on every reinit of a non-relay device, replacing any
		// earlier one.
		this.bleFennetroInfo = new BleFennetroInfo(btDevice.getBleAddress());

		// create bluetooth data exchanger
		if (bluetoothAbstractDataExchanger != null)
			bluetoothAbstractDataExchanger.removeListener(this);
		// The device's BLE flag alone decides the transport; the new exchanger is not connected
		// here, connect does that.
		if (btDevice.isBle()) {  // BLE
			bluetoothAbstractDataExchanger = new BleDataExchanger(BluetoothDeviceManager.getDefaultAdapter(), btDevice);
		} else { // BT2
			bluetoothAbstractDataExchanger = new Bt2DataExchanger(this.btDevice);
		}
		// addListener keeps a strong reference, so the exchanger holds this connection until
		// removeListener is called, as reinit does before swapping exchangers.
		bluetoothAbstractDataExchanger.addListener(this);
	}
	
	/**
	 * Connect device
	 */
	public abstract void connect();
	
	/**
	 * Shut down Bluetooth connection
	 */
	public void shutdown() {
		// The exchanger is null for a relay device that was never given one.
		if (bluetoothAbstractDataExchanger != null) {
			bluetoothAbstractDataExchanger.shutdown();
		}
	}


	public AbstractDataExchanger getDataExchanger() {
		return bluetoothAbstractDataExchanger;
	}
	
	public BluetoothDeviceFennetro getBtDevice() {
		return btDevice;
	}
	
	public BleFennetroInfo getBleFennetroInfo() {
		return bleFennetroInfo;
	}
	
	/**
	 * The manager is notified first; the JavaScript onBluetooth event is fired only when the
	 * service is running and has a JS wrapper.
	 */
	protected void fireJsEventOnBluetooth(BleFennetroInfo bleFennetroInfo) {
		BluetoothDeviceManager bluetoothDeviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
		bluetoothDeviceManager.notifyOnFennetro(bleFennetroInfo);
		I_ServiceInterface service = FennetroApplication.instance().service(false);
		if (service != null) {
			JsWrapperAndroid jsWrapperAndroid = service.getJsWrapperAndroidAccountProperties();
			if (jsWrapperAndroid != null) {
				jsWrapperAndroid.onEvent(new JsBleData(bleFennetroInfo), new JsEventBean(JsAppBean.instance(), JsEventType.onBluetooth));
			}
		}
	}
	
	public JsBluetoothDevice toJavascript() {
		if (this.jsDevice == null)
			this.jsDevice = new JsBluetoothDevice(this);
		return this.jsDevice;
	}
	
	@Override
	public void onConnectLowLevel() {
	}
	

	@Override
	public void onConnect() {
		// notify manager
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceConnected(this);
	}
	
	@Override
	public void onConnectFailed() {
		// notify manager
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceConnectFailed(this);
		
	}

	/**
	 * Each exchanger event is passed on unchanged so the manager can track this connection's
	 * state.
	 */
	@Override
	public void onDisconnect() {
		// notify manager
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceDisconnected(this);
	}

	/**
	 * The base version ignores the data and returns null.
	 */
	@Override
	public ProtocolType onData(byte[] buf, int len, I_SerialAddress sender) {
		// derived classes may override this
		return null;
	}

	public int write(ProtocolType proto, byte[] buf)
	{
		// Without an exchanger nothing is sent and 0 is returned.
		if (this.bluetoothAbstractDataExchanger != null)
			return this.bluetoothAbstractDataExchanger.write(proto, buf);
		
		return 0;
	}
	
	@Override
	public String toString() {
		return btDevice.toString();
	}

	/**
	 * MTU and RSSI come straight from the current exchanger, so these need one to exist.
	 */
	public int getMtu()
	{
		return this.bluetoothAbstractDataExchanger.getMtu();
	}

	public int getRssi()
	{
		return this.bluetoothAbstractDataExchanger.getRssi();
	}
}
