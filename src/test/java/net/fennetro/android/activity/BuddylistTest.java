package net.fennetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;

/** The buddies screen, opened from the main screen's action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BuddylistTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private Buddylist open() {
        app.getFennetroActivity().getFennetroActionBar().findViewWithTag("actionbar_button_buddies").performClick();
        Intent started = shadowOf(app.getFennetroActivity()).getNextStartedActivity();
        assertEquals(Buddylist.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Buddylist.class, started).setup().get();
    }

    private static ListView list(Buddylist screen) {
        return screen.findViewById(R.id.buddy_listview);
    }

    private static View row(Buddylist screen, int position) {
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    private static int image(View row, int id, boolean background) {
        ImageView view = row.findViewById(id);
        return shadowOf(background ? view.getBackground() : view.getDrawable()).getCreatedFromResId();
    }

    /** A message of the buddy service the server passes on unasked. */
    private void push(String task, BuddyListTO result) throws Exception {
        ServiceTO service = new ServiceTO();
        service.setTask(task);
        service.setResultRaw(result.toXml());
        backend.respond(service);
    }

    /** The buddies the server names, with their online state; the list follows the server's changes. */
    @Test
    public void buddiesOfTheServerAreListed() throws Exception {
        Buddylist screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buddy_empty).getVisibility());

        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "status,gps"), Buddies.buddy("carol", "Carol", "gps"));
        assertTrue(AppHost.idleUntil(() -> list(screen).getCount() == 2, 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.buddy_empty).getVisibility());
        View bob = row(screen, 0);
        assertEquals("bob", ((TextView) bob.findViewById(R.id.buddy_loginname)).getText().toString());
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.buddy_alias)).getText().toString());
        assertEquals(R.drawable.red, image(bob, R.id.buddy_map_marker, true));

        BuddyTO online = new BuddyTO("bob");
        online.setOnline();
        BuddyListTO status = new BuddyListTO(Backend.LOGIN);
        status.addBuddy(online);
        push("onlineStatus", status);
        assertTrue(AppHost.idleUntil(() -> image(row(screen, 0), R.id.buddy_map_marker, true) == R.drawable.green, 10000));

        BuddyListTO removed = new BuddyListTO(Backend.LOGIN, BuddyListTO.TYPE_DELETE);
        removed.addBuddy(new BuddyTO("carol"));
        push("getBuddies_getFriendOf", removed);
        assertTrue(AppHost.idleUntil(() -> list(screen).getCount() == 1, 10000));
    }

    /** A long press shows a buddy on the map or hides it, as kept in the settings. */
    @Test
    public void longPressTogglesShowOnMap() throws Exception {
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "gps"));
        assertTrue(AppHost.idleUntil(() -> app.service(true).getBuddyManager().getBuddy("bob") != null, 10000));
        Buddylist screen = open();
        assertEquals(R.drawable.showonmap_off, image(row(screen, 0), R.id.buddylist_showonmap, false));

        ListView list = list(screen);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0));
        assertEquals(R.drawable.showonmap_on, image(row(screen, 0), R.id.buddylist_showonmap, false));
        assertTrue(app.sharedPreferences.getString("BuddyCsv-bob", "").contains("showOnMap=true"));
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0);
        assertFalse(app.service(true).getBuddyManager().getBuddy("bob").isShownOnMap());
    }

    /** A new buddy's name is checked, then asked for at the buddy service and listed. */
    @Test
    public void addBuddyChecksTheNameAndAsksTheServer() throws Exception {
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == StatusEnum.ALIVE, 10000));
        Buddylist screen = open();
        shadowOf(screen).clickMenuItem(R.id.button_menu_addbuddy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.addbuddy_text);
        View add = dialog.findViewById(R.id.addbuddy_button);

        name.setText("_eve");
        add.performClick();
        assertEquals(app.getString(R.string.lang_error_buddyname_firstchar), ShadowToast.getTextOfLatestToast());
        name.setText("e");
        add.performClick();
        assertEquals(app.getString(R.string.lang_error_buddyname_tooshort), ShadowToast.getTextOfLatestToast());
        name.setText("eve");
        add.performClick();
        assertFalse(dialog.isShowing());
        Backend.Msg request = backend.await("fennetro.service", "addBuddies", 10000);
        assertNotNull(request);
        assertTrue(request.content, request.content.contains("eve"));
        assertEquals(1, list(screen).getCount());

        app.service(true).toggleConnection();
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == StatusEnum.DEAD, 10000));
        shadowOf(screen).clickMenuItem(R.id.button_menu_addbuddy);
        assertEquals(app.getString(R.string.lang_error_buddyname_offline), ShadowToast.getTextOfLatestToast());
    }
}
