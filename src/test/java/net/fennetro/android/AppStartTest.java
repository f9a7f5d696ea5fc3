package net.fennetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;

import net.fennetro.android.activity.LoginFailedDialog;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.xbservice.KeyOidParser;

/**
 * The app as a user meets it, against the stand-in message server: it starts with a password that
 * is too short, then the setup dialog's account with a wrong password, then the right one; once
 * connected, the tracking button sends the device's position to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StandInServer server;
    private ZenviVexAccess observer;
    private final BlockingQueue<String> positions = new LinkedBlockingQueue<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        File passwd = File.createTempFile("passwd", ".txt");
        Files.write(passwd.toPath(), "anna:secret-1\nobserver:secret-2\n".getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(0, "127.0.0.1", passwd.getAbsolutePath()).start();

        // someone who may see anna's positions
        Properties props = new Properties();
        props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
        props.put("dispatch/connection/plugin/socket/port", "" + server.getPort());
        props.put("session.name", "client/observer/session/1");
        props.put("passwd", "secret-2");
        observer = new ZenviVexAccess(new Global(props));
        observer.connect(new ConnectQos(observer.getGlobal()), (cbSessionId, key, content, qos) -> {
            positions.add(new String(content, StandardCharsets.UTF_8));
            return "";
        });
        observer.subscribe(new SubscribeKey(observer.getGlobal(), KeyOidParser.getJsonTopicId("anna")), new SubscribeQos(observer.getGlobal()));
    }

    @After
    public void stopServer() throws Exception {
        AppHost.close();
        observer.disconnect(null);
        server.shutdown();
    }

    @Test
    public void startLoginAndTracking() throws Exception {
        FennetroApplication app = AppHost.configure("anna", "ab", server.getPort());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter() {{
            addAction("net.fennetro.android.BROADCAST_CONNECTION_FAILED");
            addAction("net.fennetro.android.BROADCAST_CONNECTION_ALIVE");
            addAction("net.fennetro.android.BROADCAST_CONNECTION_DEAD");
        }}, Context.RECEIVER_NOT_EXPORTED);
        Activity activity = (Activity) AppHost.launch(app).get();
        final int port = server.getPort();

        // too short: the app asks for the credentials and does not connect
        assertTrue("service not ready", AppHost.idleUntil(() -> app.service(false) != null
                && app.service(false).getServiceStatus() == ServiceMain.ServiceStatus.READY && received("FAILED") != null, 20000));
        assertTrue(received("FAILED").getBooleanExtra("net.fennetro.android.BROADCAST_CONNECTION_FAILED.IS_AUTH_ERROR", false));
        assertEquals(app.getString(R.string.toast_error_credentialsmissing), ShadowToast.getTextOfLatestToast());
        I_ServiceInterface service = app.service(true);
        assertEquals(StatusEnum.DEAD, service.getConnectionStatus());

        // the server refuses a wrong password: the login dialog comes up
        new Thread(() -> service.changeAppUser("anna", "wrong", "127.0.0.1", "" + port, false)).start();
        Intent[] dialog = new Intent[1];
        assertTrue("no dialog", AppHost.idleUntil(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        assertEquals(LoginFailedDialog.class.getName(), dialog[0].getComponent().getClassName());
        assertNotNull(received("DEAD"));

        new Thread(() -> service.changeAppUser("anna", "secret-1", "127.0.0.1", "" + port, false)).start();
        assertTrue("not ALIVE", AppHost.idleUntil(() -> received("ALIVE") != null
                && service.getConnectionStatus() == StatusEnum.ALIVE, 20000));

        // the device has a position: tracking on sends it to the server
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6597);
        location.setLongitude(9.1752);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        assertTrue("no position", AppHost.idleUntil(() -> app.getLocation() != null, 5000));
        activity.getWindow().getDecorView().findViewWithTag("actionbar_button_tracking").performClick();
        assertTrue(service.getTrackingManager().isStarted());
        String[] position = new String[1];
        assertTrue("no position at the server", AppHost.idleUntil(() -> (position[0] = positions.poll()) != null && position[0].contains("47.6597"), 20000));
        assertTrue(position[0], position[0].contains("9.1752") && position[0].contains("TRACKING_ON"));
    }

    private Intent received(String state) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("_" + state)) {
                return intent;
            }
        }
        return null;
    }
}
