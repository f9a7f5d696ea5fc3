package net.fennetro.android.js;

/** A remote device, which might be connected directly via Wifi, Bluetooth or any other
 * connection method. If multiple devices are connected, each one is represented by an
 * individual object of this class.
 *
 * Currently, only Bluetooth devices are supported.
 *
 * TODO: Value management missing right now
 */
public class JsRemoteDevice {
    /**
     * Script-side view of one connected device. The Bluetooth wrapper is required.
     */
    private JsAppBean jsAppBean;
    private JsBluetoothDevice jsBluetooth;

    public JsRemoteDevice(JsAppBean jsAppBean, JsBluetoothDevice jsBluetooth) {
        this.jsAppBean = jsAppBean;
        this.jsBluetooth = jsBluetooth;
    }

    public JsBluetoothDevice getBluetoothDevice() {
        return jsBluetooth;
    }

    /**
     * The id is the Bluetooth device name, so two devices with the same name get the same id.
     */
    public String getId() {
        return jsBluetooth.getName();
    }

    public String getValue(String templateName, String defaultValue) {
        return defaultValue;
    }

    public void setValue(String templateName, String value) {

    }

}
