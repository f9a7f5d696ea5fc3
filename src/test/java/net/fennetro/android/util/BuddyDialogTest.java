package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.Buddylist;
import net.fennetro.android.activity.SendMessage;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.client.Backend;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.PermissionTemplateListTO;
import net.fennetro.xbservice.buddy.PermissionTemplateTO;

/**
 * A buddy's details, opened by a tap on the buddy in the buddies screen: bob lets us see his
 * position and write to him, dave only his position.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyDialogTest {

    private Backend backend;
    private FennetroApplication app;
    private Buddylist buddylist;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = Buddies.launch(backend);
        PermissionTemplateListTO templates = new PermissionTemplateListTO();
        templates.addPermissionTemplate(new PermissionTemplateTO("gps", "", "", "Position", "read"));
        templates.addPermissionTemplate(new PermissionTemplateTO("xsms", "", "", "Messages", "read"));
        Buddies.answer(backend, "getPermissionTemplates", templates.toXml());
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "xsms,gps"), Buddies.buddy("dave", "Dave", "gps"));
        assertTrue(AppHost.idleUntil(() -> app.service(true).getBuddyManager().getBuddy("dave") != null, 10000));
        buddylist = Robolectric.buildActivity(Buddylist.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private Dialog open(int position) {
        ListView list = buddylist.findViewById(R.id.buddy_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static CheckBox permission(Dialog dialog, int table, int row) {
        return ((ViewGroup) ((TableLayout) dialog.findViewById(table)).getChildAt(row)).findViewById(R.id.buddydialog_row_checkbox);
    }

    /** Shown on the map, the buddy's positions come in; followed; written to if he lets us. */
    @Test
    public void showOnMapFollowAndWrite() throws Exception {
        Dialog dialog = open(0);
        assertEquals("Bob / bob", shadowOf(dialog).getTitle().toString());
        ((CheckBox) dialog.findViewById(R.id.buddydialog_showonmap)).setChecked(true);
        Buddies.Device bob = new Buddies.Device(backend, "bob");
        bob.publishPosition(47.6597, 9.1752);
        BuddyManager buddies = app.service(true).getBuddyManager();
        assertTrue("no position", AppHost.idleUntil(() -> buddies.getCurrentGpsData("bob") != null
                && buddies.getCurrentGpsData("bob").getLatitudeDecimal() == 47.6597, 10000));
        bob.disconnect();

        ((CheckBox) dialog.findViewById(R.id.buddydialog_follow)).setChecked(true);
        assertEquals("bob", buddies.getBuddyAutoFollow());
        Intent follow = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW".equals(i.getAction())).findFirst().get();
        assertEquals("bob", follow.getStringExtra("net.fennetro.android.EXTRA_LOGINNAME"));

        dialog.findViewById(R.id.buddydialog_sendmessage_button).performClick();
        Intent write = shadowOf(buddylist).getNextStartedActivity();
        assertEquals(SendMessage.class.getName(), write.getComponent().getClassName());
        assertEquals("bob", write.getStringExtra("net.fennetro.android.EXTRA_LOGINNAME"));
        open(1).findViewById(R.id.buddydialog_sendmessage_button).performClick();
        assertEquals(app.getString(R.string.lang_message_no_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buddylist).getNextStartedActivity());
    }

    /** The permissions the buddy grants are shown; one we grant him goes to the server when the dialog closes. */
    @Test
    public void grantedPermissionIsSentOnClose() throws Exception {
        Dialog dialog = open(0);
        assertEquals("Position", ((TextView) ((ViewGroup) ((TableLayout) dialog.findViewById(R.id.buddydialog_table_permissions_inbound))
                .getChildAt(0)).findViewById(R.id.buddydialog_row_text)).getText().toString());
        assertTrue(permission(dialog, R.id.buddydialog_table_permissions_inbound, 1).isChecked());
        assertFalse(permission(dialog, R.id.buddydialog_table_permissions_inbound, 1).isClickable());
        assertFalse(permission(dialog, R.id.buddydialog_table_permissions_outbound, 0).isChecked());

        permission(dialog, R.id.buddydialog_table_permissions_outbound, 0).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(permission(dialog, R.id.buddydialog_table_permissions_outbound, 0).isChecked());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Backend.Msg request = backend.await("fennetro.service", "addBuddies", 10000);
        assertNotNull(request);
        assertTrue(request.content, request.content.contains("bob") && request.content.contains("gps"));
    }

    /** Removing asks first; confirmed, the server is asked and the buddy leaves the list. */
    @Test
    public void removeBuddyAfterConfirming() throws Exception {
        Dialog dialog = open(0);
        dialog.findViewById(R.id.buddydialog_removebuddy_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.buddydialog_removebuddy_confirm, "bob"), shadowOf(confirm).getTitle().toString());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.buddydialog_removebuddy_button).performClick();
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        Backend.Msg request = backend.await("fennetro.service", "removeBuddies", 10000);
        assertNotNull(request);
        assertTrue(request.content, request.content.contains("bob"));
        assertNull(app.service(true).getBuddyManager().getBuddy("bob"));
        assertTrue(AppHost.idleUntil(() -> ((ListView) buddylist.findViewById(R.id.buddy_listview)).getCount() == 1, 5000));
    }
}
