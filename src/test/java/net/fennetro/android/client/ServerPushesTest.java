package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.misc.Xsms;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.xbservice.KeyOidParser;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the server pushes unasked: buddies with their status and positions, the account, messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerPushesTest {

    private Backend backend;
    private FennetroApplication app;
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "BUDDYLIST", "BUDDYSTATUS", "BUDDYPOSITION", "XSMS" }) {
            filter.addAction("net.fennetro.android.BROADCAST_SERVER_" + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring("net.fennetro.android.BROADCAST_SERVER_".length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** The buddy list arrives; the buddy's online status and, once shown on the map, its positions follow. */
    @Test
    public void buddiesWithStatusAndPositions() throws Exception {
        BuddyTO ben = new BuddyTO("ben");
        ben.setPermissionsInbound("gps,status");
        backend.respond(result("getBuddies_getFriendOf", buddies(ben).toXmlStr()));
        BuddyManager buddyManager = app.service(true).getBuddyManager();
        assertTrue(AppHost.idleUntil(() -> buddyManager.getBuddy("ben") != null && broadcasts.contains("BUDDYLIST"), 10000));

        ben.setOnline();
        backend.respond(result("onlineStatus", buddies(ben).toXmlStr()));
        assertTrue(AppHost.idleUntil(() -> buddyManager.getBuddy("ben").isOnline() && broadcasts.contains("BUDDYSTATUS"), 10000));

        // the user shows ben on the map, as the buddy dialog does
        Buddy buddy = buddyManager.getBuddy("ben");
        buddy.setShownOnMap(true);
        buddyManager.writeSharedPreferencesFromBuddy(buddy);
        app.service(true).updateBuddySubscription("ben");
        GpsData position = new GpsData(true);
        position.setLatitudeDecimal(47.7);
        position.setLongitudeDecimal(9.2);
        backend.publish(KeyOidParser.getJsonTopicId("ben"), position.toJsonStr(GpsDataSerializationOptions.JSON2023));
        assertTrue(AppHost.idleUntil(() -> broadcasts.contains("BUDDYPOSITION"), 10000));
        assertEquals(47.7, buddy.getGpsData().getLatitudeDecimal(), 1e-6);
    }

    /** A changed account (its alias) is taken over. */
    @Test
    public void accountAliasIsTakenOver() throws Exception {
        backend.respond(result("getAccount", new AccountTO("demo", "Truck 7").toXmlStr()));
        assertTrue(AppHost.idleUntil(() -> "Truck 7".equals(app.sharedPreferences.getString("config_alias", "")), 10000));
    }

    /** A message to the device is stored, with the sender the server saw. */
    @Test
    public void messageIsStored() throws Exception {
        Xsms xsms = new Xsms("someone", "demo", false, "Call the office");
        backend.publish(KeyOidParser.getXsmsTopicId("demo"), xsms.toXml());
        assertTrue(AppHost.idleUntil(() -> broadcasts.contains("XSMS"), 10000));
        Xsms stored = DBManager2.getInstance().getDBClient().fetchMessages(null).get(0);
        assertEquals("Call the office", stored.getBody());
        assertEquals("backend", stored.getFromLoginName());
    }

    private static BuddyListTO buddies(BuddyTO... list) {
        BuddyListTO buddies = new BuddyListTO();
        for (BuddyTO buddy : list) {
            buddies.addBuddy(buddy);
        }
        return buddies;
    }

    private static ServiceTO result(String task, String result) {
        ServiceTO service = new ServiceTO();
        service.setTask(task);
        service.setResultRaw(result);
        return service;
    }
}
