package net.fennetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.client.Backend;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.xbservice.KeyOidParser;

/** Writing a message from the messages screen's menu, to the buddy bob, who may receive them. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    private Backend backend;
    private FennetroApplication app;
    private Buddies.Device bob;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "xsms,gps"), Buddies.buddy("dave", "Dave", "gps"));
        assertTrue(AppHost.idleUntil(() -> app.service(true).getBuddyManager().getBuddy("dave") != null, 10000));
        bob = new Buddies.Device(backend, "bob");
        bob.subscribe(KeyOidParser.getXsmsTopicId("bob"));
    }

    @After
    public void stop() throws Exception {
        bob.disconnect();
        backend.shutdown();
    }

    private SendMessage open(Intent intent) {
        return Robolectric.buildActivity(SendMessage.class, intent).setup().get();
    }

    private static void send(SendMessage screen, String text) {
        ((EditText) screen.findViewById(R.id.messagetext)).setText(text);
        screen.findViewById(R.id.button_sendmessage).performClick();
    }

    private String errorShown() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void messageGoesToTheBuddyWithThePosition() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6597);
        location.setLongitude(9.1752);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        assertTrue(AppHost.idleUntil(() -> app.getLocation() != null, 5000));

        Messagelist list = Robolectric.buildActivity(Messagelist.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.button_menu_newmessage);
        SendMessage screen = open(shadowOf(list).getNextStartedActivity());
        Spinner receivers = screen.findViewById(R.id.messagereceiver);
        assertEquals(2, receivers.getCount());
        assertEquals("Bob / bob", receivers.getItemAtPosition(0));
        receivers.setSelection(0);

        send(screen, "Hi Bob");
        assertTrue(screen.isFinishing());
        Xsms received = Xsms.parse(bob.received.poll(10, TimeUnit.SECONDS));
        assertEquals(Backend.LOGIN, received.getFromLoginName());
        assertEquals("bob", received.getToLoginName());
        assertEquals("Hi Bob", received.getBody());
        assertTrue(received.getEnmea(), received.getEnmea().contains("47.6597"));
        Xsms stored = app.service(true).getXsms("bob").get(0);
        assertTrue(stored.isOut());
        assertEquals("Hi Bob", stored.getBody());
    }

    /** The send time goes out in UTC, as the receiver reads it, whatever the device's time zone. */
    @Test
    public void sendTimeIsUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            send(open(new Intent(app, SendMessage.class).putExtra("net.fennetro.android.EXTRA_LOGINNAME", "bob")), "Hi Bob");
            Xsms received = Xsms.parse(bob.received.poll(10, TimeUnit.SECONDS));
            assertTrue(received.getSendTimestampIsoUtc(), Math.abs(received.getSendTimestamp().getTime() - System.currentTimeMillis()) < 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void answerPreselectsTheBuddyAndTheTextIsCheckedBeforeSending() throws Exception {
        Intent answer = new Intent(app, SendMessage.class);
        assertTrue(open(new Intent(answer).putExtra("net.fennetro.android.EXTRA_LOGINNAME", "carol")).isFinishing());
        assertTrue(open(new Intent(answer).putExtra("net.fennetro.android.EXTRA_LOGINNAME", "dave")).isFinishing()); // may not receive messages
        SendMessage screen = open(new Intent(answer).putExtra("net.fennetro.android.EXTRA_LOGINNAME", Backend.LOGIN));
        Spinner receivers = screen.findViewById(R.id.messagereceiver);
        assertEquals(1, receivers.getSelectedItemPosition());

        send(screen, "");
        assertEquals(app.getString(R.string.lang_message_msg_empty), errorShown());
        send(screen, "a");
        assertEquals(app.getString(R.string.lang_message_msg_too_short), errorShown());
        app.service(true).toggleConnection();
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == StatusEnum.DEAD, 10000));
        send(screen, "ok?");
        assertEquals(app.getString(R.string.lang_message_msg_offline), errorShown());
        assertEquals(0, app.service(true).getXsms(null).size());
    }
}
