package net.fennetro.android.bluetooth;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.bluetooth.BluetoothDevice;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.ble.BleAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.I_SerialInfo;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to a data exchange instance over either BT2 or BLE.
 */
public abstract class AbstractDataExchanger implements I_SerialInfo {
	
	private static Logger log = LoggerFactory.getLogger("AbstractDataExchanger");
	
	/** Listeners */
	protected List<WeakReference<I_SerialDataListener> > listeners;
	
	/** Strong references to listeners that must not be garbage collected */
	private ArrayList<I_SerialDataListener> listenerStrongRefs;

	/** Fennetro instance with information to be retrieved */
	protected BluetoothDeviceFennetro bluetoothDevice;
	
	/** When all listeners are gone, shut down the connection */
	private boolean autoDisconnect;
	
	/**
	 * Constructor
	 * @param bluetoothDevice
	 */
	public AbstractDataExchanger(BluetoothDeviceFennetro bluetoothDevice) {
		this.listeners = new ArrayList<WeakReference<I_SerialDataListener> >();
		this.listenerStrongRefs = new ArrayList<I_SerialDataListener>();
		this.bluetoothDevice = bluetoothDevice;
	}
		
	/**
	 * Returns if there is a bluetooth device.
	 * @return
	 */
	public boolean hasBluetoothDevice() {
		return this.bluetoothDevice != null;
	}

	/**
	 * Returns a Fennetro BluetoothDevice
	 * 
	 * @return
	 */
	public BluetoothDeviceFennetro getBluetoothDeviceFennetro() {
		return this.bluetoothDevice;
	}

	/**
	 * Get FT300 name/address object
	 * @return
	 */
	public BleAddress getBleAddress() {
		return new BleAddress(getRemoteBtAddress(), getRemoteBtName());
	}

	/**
	 * Returns name of peer, or an empty string if unknown.
	 * 
	 * @return
	 */
	@Override
	public String getRemoteBtName() {
		// Returns an empty string rather than null, both when there is no device and when the
		// device has no name.
		if (this.bluetoothDevice == null)
			return "";
		String name = this.bluetoothDevice.getName();
		if (name == null)
			return "";
		return name;
	}

	/**
	 * Return address
	 * @return 
	 */
	@Override
	public String getRemoteBtAddress() {
		if (this.bluetoothDevice == null)
			return "";
		String addr = this.bluetoothDevice.getAddress();
		if (addr == null)
			return "";
		return addr;
	}

	/**
	 * Returns the Bluetooth bond state.
	 * @see BluetoothDeviceFennetro#getBondState()
	 */
	public int getBondState() {
		// With no device the state is reported as not bonded.
		if (this.bluetoothDevice == null)
			return BluetoothDevice.BOND_NONE;
		return this.bluetoothDevice.getBondState();
	}
	

	
	/**
	 * Performs initial steps to set up a connection with a remote device.
	 * This is done before running the thread method
	 * @return TRUE on success
	 */
	public abstract boolean initialize();
	
	/**
	 * Start thread
	 */
	public abstract void startAndWaitForThreadToBeReady();

	/**
	 * Returns if thread has started and is running.
	 * @return 
	 */
	public abstract boolean threadHasStarted();

	/**
	 * Shuts down the connection with the peer BT device and stops the worker thread
	 */
	public abstract void shutdown();

	/**
	 * Returns if the thread is still running.
	 * @return 
	 */
	public abstract boolean isRunning();

	/**
	 * Returns current RSSI value.
	 * @return 
	 */
	public abstract int getRssi();
	
	
	/**
	 * Returns copied list of registered listeners, dropping collected ones.
	 * @return
	 */
	protected ArrayList<I_SerialDataListener> getRegisteredListenersCopy() {
		// Builds a snapshot, so a listener that adds or removes listeners inside its callback does
		// not disturb the caller's loop. Cleared references are pruned from the live list along
		// the way.
		ArrayList<I_SerialDataListener> list = new ArrayList<I_SerialDataListener>();
		for (int i = 0; i < this.listeners.size(); i++) {
			WeakReference<I_SerialDataListener> cur = this.listeners.get(i);
			I_SerialDataListener cl = cur.get();
			if (cl != null)
				list.add(cl);
			else
				this.listeners.remove(i--);
		}
		return list;
	}
		
	/**
	 * Notifies registered listeners of a disconnect
	 */
	public void invokeOnDisconnect() {
		try {
			// Unlike invokeOnData, a listener that throws ends this loop, and the remaining
			// listeners are not called; the throwable goes to the crash reporter and is not
			// rethrown.
			List<I_SerialDataListener> listeners = getRegisteredListenersCopy();

			for (I_SerialDataListener cl : listeners) {
				if (cl != null) {
					log.info("Calling onDisconnect " + this.toString() + ": " + cl.toString());
					cl.onDisconnect();
				}
			}
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}

	public void invokeOnConnectLowLevel() {
		try {
			List<I_SerialDataListener> listeners = getRegisteredListenersCopy();

			for (I_SerialDataListener cl : listeners) {
				if (cl != null) {
					log.info(cl.toString());
					cl.onConnectLowLevel();
				}
			}
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}

	
	/**
	 * Notifies registered listeners of a failed connect
	 */
	public void invokeOnConnectFailed() {
		try {
			List<I_SerialDataListener> listeners = getRegisteredListenersCopy();

			for (I_SerialDataListener cl : listeners) {
				if (cl != null) {
					log.info("Calling onConnectFailed " + this.toString() + ": " + cl.toString());
					cl.onConnectFailed();
				}
			}
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}

	/**
	 * Notifies registered listeners of a connect
	 */
	public void invokeOnConnect() {
		try {
			List<I_SerialDataListener> listeners = getRegisteredListenersCopy();

			for (I_SerialDataListener cl : listeners) {
				if (cl != null) {
					log.info("Calling onConnect " + cl.toString());
					cl.onConnect();
				}
			}
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}
	
	/**
	 * Passes received data to all registered listeners; a failing listener does not stop the others.
	 * @param data
	 * @param len
	 */
	public void invokeOnData(byte[] data, int len) {
		try {
			List<I_SerialDataListener> listeners = getRegisteredListenersCopy();
			for (I_SerialDataListener cl : listeners) {
				if (cl == null) {
					continue;
				}
				// Each listener gets its own try, so one failing listener still lets the rest
				// receive the data.
				try {
					// A fresh BleAddress is built for every listener call.
					cl.onData(data, len, getBleAddress());
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
				}
			}
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}
	
	/**
	 * When all listeners are gone, shut down the connection
	 */
	public void setAutoDisconnect(boolean autoDisconnect) {
		this.autoDisconnect = autoDisconnect;
	}
	
	
	/**
	 * Adds listener, and keeps a strong reference to it!
	 * Will NOT be garbage collected unless removed from listener list!
	 */
	@Override
	public void addListener(I_SerialDataListener listener) {
		// The weak list ignores duplicates, but the strong list does not: adding the same listener
		// twice leaves two strong entries, and one removeListener drops only the first.
		addListenerWeakRef(listener);
		this.listenerStrongRefs.add(listener);
	}
	
	
	/**
	 * Adds a listener, and use WeakReference to refer to it
	 */
	public void addListenerWeakRef(I_SerialDataListener listener) {
		// already registered?
		for (WeakReference<I_SerialDataListener> cur : this.listeners) {
			// Compared by identity, not equals.
			if (cur.get() == listener)
				return;
		}

		this.listeners.add(new WeakReference<I_SerialDataListener>(listener));
	}

	/**
	 * Removes the listener from the list of listeners.
	 * When there are no more listeners left, and the connector has been set to auto-disconnect, shut it down.
	 * 
	 * @param listener
	 *            The listener to unregister
	 */
	@Override
	public void removeListener(I_SerialDataListener listener) {
		// Any entry whose referent was collected is removed too; the --i below re-examines the
		// slot that shifted down.
		for (int i = 0; i < this.listeners.size(); i++) {
			// remove, if this listener is registered or a null reference is in
			// the list
			if (this.listeners.get(i).get() == listener || this.listeners.get(i).get() == null) {
				this.listeners.remove(i);
				--i;
			}
		}
		this.listenerStrongRefs.remove(listener);

		// if there are no more listeners left, shut down the BT connection
		if (this.listeners.size() == 0 && this.autoDisconnect) {
			log.info("Shutting down BT connection " + (this.bluetoothDevice == null ? "No BluetoothDevice" : this.bluetoothDevice.getNameAndAddress()) + " because last listener " + listener.getClass().getSimpleName() + " was removed");
			shutdown();
		}
	}

	/**
	 * Sends a FENNETRO command.
	 * If the message string does not start with $FENNETRO, $FENNETRO, will be added in front; if it does not end with \r\n, \r\n will be added to the end of the string.
	 * @param msg Message to send, which will be converted to UTF8 bytes
	 * @param log Buffer to store raw message for logging
	 */
	public int sendFennetroMessage(String msg, StringBuilder log) throws FennetroRtException {
		try {
			// A null or empty message sends nothing and returns 0.
			if (msg == null || msg.length() == 0)
				return 0;
			// Example: "GETPOS" is sent as "$FENNETRO,GETPOS\r\n"; a message already starting with
			// "$FENNETRO" gets no extra comma.
			if (!msg.startsWith("$FENNETRO"))
				msg = "$FENNETRO," + msg;
			if (!msg.endsWith("\r\n"))
				msg += "\r\n";
			// The log buffer receives the framed text, including the prefix and CRLF.
			if (log != null)
				log.append(msg);
			byte[] buf = FennetroConstants.toUtf8Bytes(msg);
			
			// Qualified with the class name because the parameter log hides the static logger.
			AbstractDataExchanger.log.info("Sending '" + FennetroConstants.toHumanReadable(buf) + "'");
			return this.write(ProtocolType.PROTO_FENNETRO, buf);
		} catch (Throwable t) {
			// Any failure, including one from write, is wrapped, and carries the message as far as
			// it had been framed.
			throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, msg, t);
		}
	}
	

	@Override
	public abstract int write(ProtocolType type, byte[] buf);

	public abstract int getMtu();
	
	@Override
	public String toString() {
		return this.bluetoothDevice == null ? "No BluetoothDevice" : this.bluetoothDevice.toString();
	}

 
}
