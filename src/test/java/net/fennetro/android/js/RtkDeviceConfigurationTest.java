package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.rtk.ublox.UbloxConfigure;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;

/** The account's script configures the connected RoyalFix receiver and reads its configuration. */
@RunWith(RobolectricTestRunner.class)
public class RtkDeviceConfigurationTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** A script polls the RoyalFix receiver's time mode and gets its answer as the device's configuration. */
    @Test
    public void scriptReadsTheRtkDevicesConfiguration() throws Exception {
        RtkLocationProvider rtk = BluetoothScriptsTest.roverWithScript("wt-r9l-000005", "function onBluetooth(ble, ev) { var app = ev.getAppBean();"
                + " if (app.getPersistentString('asked', null) != null) return;"
                + " app.storePersistentString('asked', '' + app.getBluetoothDevices()[0].sendRoyalFixConfigurationMessage('B56206710000776B', false, {},"
                + " function(cfg) { app.storePersistentString('mode', cfg['UBX.CFG.TIMEMODE.mode']); }, null, null)); }");
        assertTrue(AppHost.idleUntil(() -> JsAppBean.instance().getPersistentString("asked", null) != null, 10000));
        assertEquals("8", JsAppBean.instance().getPersistentString("asked", null)); // the poll's bytes, written to the rover

        List<byte[]> frames = new ArrayList<>(); // the receiver answers with its fixed base position
        new UbloxConfigure(new I_SerialComm() {
            public int write(ProtocolType type, byte[] buffer) { frames.add(buffer); return buffer.length; }
            public int writeAndFlush(ProtocolType type, byte[] buffer) { return write(type, buffer); }
            public void flush() { }
            public void addListener(I_SerialDataListener listener) { }
            public void removeListener(I_SerialDataListener listener) { }
            public boolean isConnected() { return true; }
        }).setFixedPosWGS84(47.78, 9.16, 512.35, 0.02);
        OutputStream toApp = shadowOf(rtk.getMainRtkDevice().getBtDevice().getBluetoothSocketBt2()).getInputStreamFeeder();
        toApp.write(frames.get(0));
        toApp.write(RoverHost.GGA.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
        assertTrue(AppHost.idleUntil(() -> JsAppBean.instance().getPersistentString("mode", null) != null, 5000));
        assertEquals("Fixed", JsAppBean.instance().getPersistentString("mode", null));
    }
}
