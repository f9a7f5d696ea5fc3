package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

/**
 * The account's script hears the connected rover's fix (onBluetooth), writes to the device
 * and listens to what the device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScriptsTest {

    private static final String SCRIPT = "function onBluetooth(ble, ev) { var app = ev.getAppBean();"
            + " if (app.getPersistentString('fix', null) != null) return;"
            + " var d = app.getBluetoothDevices()[0];"
            + " app.storePersistentString('fix', ble.getString('fixQuality', '?') + ' ' + d.getName() + ' ' + d.sendMessage('$PING\\r\\n'));"
            + " d.registerSerialListener({}, function(e) { app.storePersistentString('heard', e.getString('')); }, null, null); }";

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** The app connected to the rover, with the account's script; the rover sends its fix. */
    static RtkLocationProvider roverWithScript(String name, String script) throws Exception {
        FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
        RtkLocationProvider rtk = RoverHost.startWithRover(app, name);
        AccountTO account = new AccountTO("rover1", "Rover");
        account.setAccountAttributeValue(FennetroConstants.KEY_JAVASCRIPT_EVENT, script);
        ServiceMain.instance(null, null, null).onAccountTO(account); // as the server sends it
        RoverHost.send(rtk, RoverHost.GGA);
        return rtk;
    }

    @Test
    public void scriptTalksToTheConnectedDevice() throws Exception {
        RtkLocationProvider rtk = roverWithScript("wt-r9l-000003", SCRIPT);
        assertTrue(AppHost.idleUntil(() -> JsAppBean.instance().getPersistentString("fix", null) != null, 10000));
        assertEquals("FIXED_RTK wt-r9l-000003 7", JsAppBean.instance().getPersistentString("fix", null));
        InputStream fromApp = shadowOf(rtk.getMainRtkDevice().getBtDevice().getBluetoothSocketBt2()).getOutputStreamSink();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        assertTrue(AppHost.idleUntil(() -> {
            try {
                while (fromApp.available() > 0) written.write(fromApp.read());
            } catch (Exception e) {
                return true;
            }
            return written.toString().contains("$PING\r\n");
        }, 5000));

        RoverHost.send(rtk, "$PCFG,OK\r\n");
        assertTrue(AppHost.idleUntil(() -> String.valueOf(JsAppBean.instance().getPersistentString("heard", null)).contains("$PCFG,OK"), 5000));
    }
}
