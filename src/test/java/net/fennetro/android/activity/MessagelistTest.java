package net.fennetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.client.Backend;
import net.fennetro.android.misc.Xsms;
import net.fennetro.xbservice.KeyOidParser;

/**
 * The messages screen, opened from the main screen's action bar; the messages come
 * from the devices of the buddy bob and of carol, who is no buddy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MessagelistTest {

    private Backend backend;
    private FennetroApplication app;
    private Buddies.Device bob;
    private Buddies.Device carol;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        Buddies.answerBuddyRequest(backend, Buddies.buddy("bob", "Bob", "xsms,gps,status"));
        assertTrue(AppHost.idleUntil(() -> app.service(true).getBuddyManager().getBuddy("bob") != null, 10000));
        bob = new Buddies.Device(backend, "bob");
        carol = new Buddies.Device(backend, "carol");
    }

    @After
    public void stop() throws Exception {
        bob.disconnect();
        carol.disconnect();
        backend.shutdown();
    }

    private void receive(Buddies.Device from, String fromLoginName, String body) throws Exception {
        from.publish(KeyOidParser.getXsmsTopicId(Backend.LOGIN), "text/xml", new Xsms(fromLoginName, Backend.LOGIN, true, body).toXml());
        assertTrue("not received", AppHost.idleUntil(() -> app.service(true).getXsms(null).stream().anyMatch(x -> x.getBody().equals(body)), 10000));
    }

    /** The list, opened with the action bar's messages button. */
    private Messagelist open() {
        app.getFennetroActivity().getFennetroActionBar().findViewWithTag("actionbar_button_messages").performClick();
        Intent started = shadowOf(app.getFennetroActivity()).getNextStartedActivity();
        assertEquals(Messagelist.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Messagelist.class, started).setup().get();
    }

    private static ViewGroup rows(Messagelist list) {
        return list.findViewById(R.id.messagelist_linearlayout);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A message of a buddy is stored once and shown in the open list, under the sender the server names. */
    @Test
    public void receivedMessageIsStoredOnceAndListed() throws Exception {
        Messagelist list = open();
        assertEquals(0, rows(list).getChildCount());
        assertEquals(0, list.findViewById(R.id.messagelist_scrollview).getLayoutParams().width);

        receive(bob, "mallory", "Meet at the gate");
        assertTrue(AppHost.idleUntil(() -> rows(list).getChildCount() == 1, 5000));
        View row = rows(list).getChildAt(0);
        assertEquals("Bob", text(row, R.id.message_alias));
        assertEquals("bob", text(row, R.id.message_loginname));
        assertEquals("Meet at the gate", text(row, R.id.message_text));
        assertEquals(R.drawable.message_in, shadowOf(((android.widget.ImageView) row.findViewById(R.id.message_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, list.findViewById(R.id.messagelist_scrollview).getLayoutParams().width);

        // on a new connection the server sends the last message again: it is kept once
        app.service(true).toggleConnection();
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == net.fennetro.android.service.StatusEnum.DEAD, 10000));
        app.service(true).toggleConnection();
        receive(carol, "carol", "Second");
        assertEquals(2, app.service(true).getXsms(null).size());
    }

    /** A message with one link gets a button that opens it; without a viewer the user is told. */
    @Test
    public void linkInMessageOpensViewer() throws Exception {
        receive(bob, "bob", "Look at https://example.org/map?z=3 now");
        receive(bob, "bob", "No link here");
        Messagelist list = open();
        Button open = rows(list).getChildAt(1).findViewById(R.id.message_button_action);
        Button none = rows(list).getChildAt(0).findViewById(R.id.message_button_action);
        assertFalse(none.isClickable());
        assertEquals(app.getString(R.string.lang_open) + "https", open.getText().toString());

        open.performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/map?z=3", view.getDataString());

        shadowOf(app).checkActivities(true);
        open.performClick();
        assertEquals(app.getString(R.string.toast_error_url_not_parseable), ShadowToast.getTextOfLatestToast());
    }

    /** Answer a buddy (not one who is none), delete one message, then all after confirming. */
    @Test
    public void answerDeleteAndDeleteAll() throws Exception {
        receive(carol, "carol", "From carol");
        receive(bob, "bob", "From bob");
        Messagelist list = open();
        View bobRow = rows(list).getChildAt(0);
        View carolRow = rows(list).getChildAt(1);
        assertEquals("From bob", text(bobRow, R.id.message_text));
        assertFalse(carolRow.findViewById(R.id.message_button_answer).isClickable());

        bobRow.findViewById(R.id.message_button_answer).performClick();
        Intent answer = shadowOf(list).getNextStartedActivity();
        assertEquals(SendMessage.class.getName(), answer.getComponent().getClassName());
        assertEquals("bob", answer.getStringExtra("net.fennetro.android.EXTRA_LOGINNAME"));

        carolRow.findViewById(R.id.message_button_delete).performClick();
        assertEquals(1, rows(list).getChildCount());
        assertEquals("From bob", text(rows(list).getChildAt(0), R.id.message_text));

        shadowOf(list).clickMenuItem(R.id.button_menu_deleteallmessages);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(list).getChildCount());
        shadowOf(list).clickMenuItem(R.id.button_menu_deleteallmessages);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(list).getChildCount());
        assertEquals(0, app.service(true).getXsms(null).size());
    }

    /** A message of the server is shown with its title until OK is pressed. */
    @Test
    public void serverMessageDialogShowsTitleAndText() {
        MessageDialog activity = Robolectric.buildActivity(MessageDialog.class, new Intent(app, MessageDialog.class)
                .putExtra("title", "Depot").putExtra("message", "<b>Come back</b>").putExtra("parseHtml", true)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Depot", shadowOf(dialog).getTitle().toString());
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Come back", ((TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getText().toString());
        layout.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
