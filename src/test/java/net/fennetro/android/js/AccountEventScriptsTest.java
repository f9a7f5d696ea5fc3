package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;

/**
 * The account's event script comes with the account from the server; the app runs it
 * in Rhino with the root scope (appBean, the fennetro package and its constants) on events of the
 * screen and of the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEventScriptsTest {

    private static final String SCRIPT = "function onAppPausePre(app, ev) {"
            + " app.storePersistentString('paused', ev.getJsEventType() + ' ' + app.getLoginName() + ' ' + fennetro.LOGLEVEL_WARN"
            + " + ' ' + (fennetro.JsEventType.onAppPausePre == ev.getJsEventType())); }\n"
            + "function onPoiReceivedPre(poi, ev) { return ev.getAttributeString('poiUniqueId', '') != 'demo/secret'; }\n"
            + "function onPoiReceivedPost(poi, ev) { var app = ev.getAppBean();"
            + " app.storePersistentString('received', app.getPersistentString('received', '') + ev.getAttributeString('poiUniqueId', '') + ' '); }";

    private Backend backend;
    private FennetroApplication app;
    private ActivityController<?> screen;

    @Before
    public void launchWithAccountScript() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        screen = AppHost.launch(app);
        assertTrue(AppHost.idleUntil(() -> app.service(false) != null && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 20000));
        Backend.Msg request = backend.await("fennetro.service.account.read", "getAccount", 10000);
        AccountTO account = new AccountTO(Backend.LOGIN, "Demo truck");
        account.setAccountAttributeValue(FennetroConstants.KEY_JAVASCRIPT_EVENT, SCRIPT);
        ServiceTO answer = new ServiceTO();
        answer.setTask("getAccount");
        answer.setBounceId(ServiceListTO.parse(FennetroConstants.toUtf8Bytes(request.content)).getFirstService().getBounceId());
        answer.setResultRaw(account.toXmlStr());
        backend.respond(answer);
        assertTrue(AppHost.idleUntil(() -> app.service(true).getJsWrapperAndroidAccountProperties().hasJsFunction("onAppPausePre"), 10000));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** Leaving the main screen runs the script's onAppPausePre with the app bean. */
    @Test
    public void screenEventsRunTheAccountScript() throws Exception {
        screen.pause().stop();
        assertEquals("onAppPausePre demo 1 true", JsAppBean.instance().getPersistentString("paused", null));
    }

    /**
     * An event raised on the connection's thread runs on the main looper and the thread waits
     * for its result: a task the script rejects on arrival gets no further event and is not stored.
     */
    @Test
    public void scriptResultDecidesOnReceivedTasks() throws Exception {
        backend.command(task("t-1", "demo/secret"), task("t-2", "demo/tree"));
        assertTrue(AppHost.idleUntil(() -> JsAppBean.instance().getPersistentString("received", null) != null, 10000));
        assertEquals("demo/tree ", JsAppBean.instance().getPersistentString("received", null));
        assertNull(DBManager2.getInstance().getDbGpsData().getPoiTaskByGUID("t-1"));
        assertNotNull(DBManager2.getInstance().getDbGpsData().getPoiTaskByGUID("t-2"));
    }

    private static ServiceTO task(String guid, String poiUniqueId) {
        ServiceTO s = new ServiceTO();
        s.setTask("doAction");
        s.addProp("data:type", "set.POI_TASK");
        s.setMime("application/fennetro.poi3+json");
        s.setData("{\"poi\":{\"name\":\"Oak\"},\"std\":{\"guid\":\"" + guid + "\",\"poiUniqueId\":\"" + poiUniqueId
                + "\",\"ts\":\"2024-05-01T10:00:00.000Z\",\"loc\":{\"lat\":47.5,\"lon\":9.5,\"objectType\":\"GnssInfo\"}}}");
        return s;
    }
}
