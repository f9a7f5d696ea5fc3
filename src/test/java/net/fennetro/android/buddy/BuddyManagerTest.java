package net.fennetro.android.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.Buddylist;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.xbservice.account.AccountTO;

/** The buddy cache and the subscriptions of the buddies, across two starts of the app. */
@RunWith(RobolectricTestRunner.class)
public class BuddyManagerTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = Buddies.launch(backend);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private BuddyManager buddies() {
        return app.service(true).getBuddyManager();
    }

    private void switchTo(String loginName) throws InterruptedException {
        int port = backend.server.getPort();
        new Thread(() -> app.service(true).changeAppUser(loginName, loginName + "-secret", "127.0.0.1", "" + port, false)).start();
        assertTrue(AppHost.idleUntil(() -> loginName.equals(app.getLoginName()) && app.service(true).getConnectionStatus() == StatusEnum.ALIVE, 20000));
    }

    /**
     * The buddies of an account and their settings are kept for its next login (here after the
     * setup's change of account and back); shown on the map, their positions are subscribed as the
     * app connects.
     */
    @Test
    public void buddiesOfTheLastSessionAreKeptAndFollowed() throws Exception {
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "gps"));
        assertTrue(AppHost.idleUntil(() -> DBManager2.getInstance(null).getDBClient().getCachedBuddies().stream()
                .anyMatch(b -> b.getLoginName().equals("bob")), 10000));
        Buddylist screen = Robolectric.buildActivity(Buddylist.class).setup().get();
        ListView list = screen.findViewById(R.id.buddy_listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        switchTo("eve");
        assertNull(buddies().getBuddy("bob"));
        switchTo(Backend.LOGIN);
        Buddy bob = buddies().getBuddy("bob");
        assertNotNull(bob);
        assertTrue(bob.isShownOnMap());
        Buddies.Device device = new Buddies.Device(backend, "bob");
        device.publishPosition(47.6597, 9.1752);
        device.disconnect();
        assertTrue("no position", AppHost.idleUntil(() -> buddies().getCurrentGpsData("bob") != null, 10000));
    }

    /** Accounts matching the account's hideAccounts pattern are left out of the shown buddies. */
    @Test
    public void hiddenAccountsAreLeftOut() throws Exception {
        AccountTO account = new AccountTO(Backend.LOGIN, "Demo");
        account.setAccountAttributeValue("&hideAccounts/ui.android", "svc-.*");
        Buddies.answer(backend, "getAccount", account.toXml());
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "gps"), Buddies.buddy("svc-1", "Service", "gps"));
        assertTrue(AppHost.idleUntil(() -> buddies().getBuddy("svc-1") != null, 10000));
        assertEquals(Arrays.asList("bob"), Arrays.stream(buddies().getBuddies(true)).map(Buddy::getLoginName).toList());
        assertEquals(3, buddies().getBuddies(false).length);
    }
}
