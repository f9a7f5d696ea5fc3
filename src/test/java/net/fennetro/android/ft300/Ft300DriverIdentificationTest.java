package net.fennetro.android.ft300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.ui.Screen;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;

/**
 * Where the account asks for driver identification, starting tracking asks for the driver's
 * PIN; a wrong one is refused and asked again, a buddy's PIN greets him and adds him to the tracking
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class Ft300DriverIdentificationTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        Backend.Msg request = backend.await("fennetro.service", "getAccount", 10000);
        AccountTO account = new AccountTO(Backend.LOGIN, "demo-secret");
        account.setAccountAttributeValue(Ft300DriverIdentification.KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_REQUEST, "Driver's PIN?");
        ServiceTO response = new ServiceTO();
        response.setTask("getAccount");
        response.setBounceId(ServiceListTO.parse(request.content.getBytes(StandardCharsets.UTF_8)).getServices().get(0).getBounceId());
        response.setResultRaw(account.toXmlStr());
        backend.respond(response);

        BuddyTO anna = new BuddyTO("anna", "Anna");
        anna.setFirstName("Anna");
        anna.setLastName("Berg");
        anna.setAccountProperties(new ArrayList<>());
        anna.addAccountProperty(new PropertyPair(Ft300DriverIdentification.KEY_ACCOUNT_PROPERTY_IDENTIFICATION_PIN,
                new PropertyPair(Ft300DriverIdentification.KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_PIN, "4711").toXmlStr()));
        BuddyListTO buddies = new BuddyListTO();
        buddies.getBuddyList().add(anna);
        ServiceTO push = new ServiceTO();
        push.setTask("getBuddies");
        push.setResultRaw(buddies.toXmlStr());
        backend.respond(push);
        assertTrue(AppHost.idleUntil(() -> app.service(false).getBuddyManager().getBuddy("anna") != null
                && app.service(false).getAccountAttributeValue(Ft300DriverIdentification.KEY_ACCOUNT_ATTRIBUTE_IDENTIFICATION_REQUEST, null) != null, 10000));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private AlertDialog enterPin(AlertDialog dialog, String pin) throws InterruptedException {
        ((EditText) Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void trackingAsksForTheDriversPinAndTakesABuddysOne() throws Exception {
        AppHost.moveTo(app, 47.5, 9.5);
        Screen.actionBarButton(activity, "actionbar_button_tracking").performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Driver's PIN?", org.robolectric.Shadows.shadowOf(ask).getMessage().toString());

        AlertDialog again = enterPin(ask, "1234");
        assertEquals(app.getString(R.string.lang_tracking_pin_invalid), ShadowToast.getTextOfLatestToast());
        assertNotSame(ask, again);
        assertTrue(again.isShowing());

        enterPin(again, "4711");
        assertEquals(app.getString(R.string.lang_hello, "Anna", "Berg"), ShadowToast.getTextOfLatestToast());
        assertEquals("anna", String.valueOf(app.service(false).getTrackingManager().getAdditionalTrackingInfo(PathId.POI("workerLoginName"))));
    }
}
