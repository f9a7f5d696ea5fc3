/*
 * Exposes an RTK Bluetooth receiver to scripts. Raw configuration messages go out through the
 * connection's device configurator, configuration values are read back by key, and a script
 * callback can be told when the device reports a new configuration. The callback variant first
 * registers a one-shot listener on the configurator and then sends the message, so the listener is
 * already in place when a reply comes in. When the update arrives, the listener unregisters
 * itself, copies the configuration map into a script object and passes it to the callback together
 * with the caller's extra object.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.serial.I_GpsDeviceConfigure;
import net.fennetro.util.MapFennetro;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsRtkBluetoothDevice extends JsBluetoothDevice {

    private static Logger log = LoggerFactory.getLogger("JsRtkBluetoothDevice");

    private BluetoothConnectionRtk connection;

    public JsRtkBluetoothDevice(BluetoothConnectionRtk connection) {
        super(connection);
        // The connection is kept here with its RTK type, as well as in the base class, so that its
        // device configurator can be reached.
        this.connection = connection;
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getType() {
        // Scripts see "rtk" as the device type, unlike "rs232eh" for serial dongles.
        return "rtk";
    }

    @JavascriptInterface
    @JSFunction
    public int sendRoyalFixConfigurationMessage(String rawMessage, boolean addChecksum) {
        // Returns the configurator's own result on success, 0 when the connection has no
        // configurator, and -1 when sending throws. Any Throwable is caught and logged, so no
        // failure reaches the script.
        try {
            log.info("Trying to send BLE message: " + rawMessage);
            I_GpsDeviceConfigure deviceConfig = connection.getDeviceConfigurator();
            if (deviceConfig != null) {
                return deviceConfig.sendRawMessage(rawMessage, addChecksum);
            } else {
                log.warn("Can't send, I_GpsDeviceConfigure is null: " + rawMessage);
            }
        } catch (Throwable t) {
            log.warn("Can't send " + rawMessage + ": " + t.toString());
            return -1;
        }
        return 0;
    }

    @JavascriptInterface
    @JSFunction
    public String getRoyalFixConfiguration(String key, String defaultValue) {
        I_GpsDeviceConfigure deviceConfig = connection.getDeviceConfigurator();
        if (deviceConfig != null) {
            // Falls back to defaultValue when there is no configurator. With one, the
            // configuration map's get handles the default.
            return deviceConfig.getConfiguration().get(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Overload with a callback. The extra cbObject is passed back unchanged as the callback's
     * second argument, after the configuration object.
     */
    public int sendRoyalFixConfigurationMessage(String rawMessage, boolean addChecksum, NativeObject opt, Function callback, Scriptable jsThisP, Object cbObject) {

        I_GpsDeviceConfigure.I_ConfigUpdateListener configUpdateListener = new I_GpsDeviceConfigure.I_ConfigUpdateListener() {
            @Override
            public void onConfigurationUpdated(I_GpsDeviceConfigure deviceConfig) {
                try {
                    // Removing the listener first makes it fire once per send, so later updates do
                    // not call the script again.
                    connection.getDeviceConfigurator().removeConfigUpdateListener(this);

                    if (callback != null) {
                        // Without an explicit this-object, the callback function itself serves as
                        // this.
                        Scriptable callbackThis = jsThisP != null ? jsThisP : callback;

                        NativeObject nativeConfig = new NativeObject();

                        MapFennetro map = deviceConfig.getConfiguration();
                        for (Object key: map.keySet()) {
                            // Keys are cast to String, so the configuration map must hold only
                            // string keys. Each value is copied into the script object as it is.
                            String sKey = (String) key;
                            Object value = map.get(sKey);
                            nativeConfig.put(sKey, nativeConfig, value);
                        }
                        Object[] parameters = new Object[]{nativeConfig, cbObject};
                        // The answer arrives on the connection's thread; the script runs on the main thread.
                        JavascriptInterpreterAndroid.callbackJs(callback, callbackThis, parameters);
                    }
                } catch (EcmaError e) {
                    log.warn(e.getMessage());
                    // A script error raised by the callback is logged and shown to the user as a
                    // toast; any other failure goes to the crash report sender.
                    new JsUiBean().showToast(e.getErrorMessage());
                } catch (Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(JsRtkBluetoothDevice.this, "sendRoyalFixConfigurationMessage", t);
                }
            }
        };

        // Registration comes before sending. If there is no configurator, nothing is registered
        // and the send below returns 0.
        registerRoyalFixConfigurationListener(configUpdateListener);

        return sendRoyalFixConfigurationMessage(rawMessage, addChecksum);
    }

    /**
     * Register a listener to detect configuration updates.
     *
     * @param listener The listener to register.
     * @return true if successfully registered, false otherwise.
     */
    private boolean registerRoyalFixConfigurationListener(I_GpsDeviceConfigure.I_ConfigUpdateListener listener) {
        I_GpsDeviceConfigure deviceConfig = connection.getDeviceConfigurator();
        if (deviceConfig != null) {
            deviceConfig.addConfigUpdateListener(listener);
            return true;
        }
        return false;
    }

}
