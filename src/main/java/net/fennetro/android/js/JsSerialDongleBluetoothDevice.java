/*
 * Exposes a serial-dongle Bluetooth connection to scripts as a JsBluetoothDevice whose type is
 * reported as "rs232eh"; apart from that type it keeps the base class's behaviour.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.bluetooth.BluetoothConnectionSerialDongle;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsSerialDongleBluetoothDevice extends JsBluetoothDevice {

    private static Logger log = LoggerFactory.getLogger("JsSerialDongleBluetoothDevice");

    private BluetoothConnectionSerialDongle connection;

    public JsSerialDongleBluetoothDevice(BluetoothConnectionSerialDongle connection) {
        super(connection);
        this.connection = connection;
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getType() {
        // Scripts see this string as the device type, unlike "rtk" for RTK receivers.
        return "rs232eh";
    }

}
