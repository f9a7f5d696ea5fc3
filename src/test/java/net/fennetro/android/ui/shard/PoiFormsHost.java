package net.fennetro.android.ui.shard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.qos.address.Destination;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.PropertyCollection;
import net.fennetro.xbservice.KeyOidParser;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

/**
 * The app logged in to the stand-in message server, and a second session there in the portal's
 * place: it sends POI types and tasks to the app's config topic and receives what the app
 * publishes to fennetro.service.
 */
public class PoiFormsHost {
    public static final String USER = "demo";
    private StandInServer server;
    private ZenviVexAccess portal;
    /** The service lists the app published, as XML. */
    public final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    public final FennetroApplication app;
    public final Activity activity;

    public PoiFormsHost() throws Exception {
        startServer(0);
        app = AppHost.configure(USER, "demo-secret", server.getPort());
        activity = (Activity) AppHost.launch(app).get();
        assertTrue("logged in", waitFor(() -> app.service(false) != null
                && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 20000));
    }

    private void startServer(int port) throws Exception {
        server = new StandInServer(port, "127.0.0.1", null).start();
        Properties props = new Properties();
        props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
        props.put("dispatch/connection/plugin/socket/port", "" + server.getPort());
        props.put("session.name", "client/portal/session/1");
        portal = new ZenviVexAccess(new Global(props));
        portal.connect(new ConnectQos(portal.getGlobal()), (cb, key, content, qos) -> {
            published.add(new String(content, StandardCharsets.UTF_8));
            return "";
        });
        portal.subscribe(new SubscribeKey(portal.getGlobal(), "fennetro.service"), new SubscribeQos(portal.getGlobal()));
    }

    public void close() throws Exception {
        AppHost.close();
        portal.disconnect(null);
        server.shutdown();
    }

    /** Sends a POI type (JSON, as the portal keeps it) as the server does, and waits until the app has it. */
    public PoiConfig sendConfig(String json) throws Exception {
        PoiConfig pc = PoiConfig.parseFromJsonObjectStr(json);
        PropertyCollection data = pc.toPropertyCollection();
        data.put("type", "addPoiConfig");
        ServiceTO s = new ServiceTO();
        s.setTask("doAction");
        s.setMime("application/fennetro.service.pc+xml");
        s.setData(data.toXml());
        sendToApp(s);
        assertTrue("config arrived", waitFor(() -> PoiConfigManagerDB.getInstance().getPoiConfig(pc.getPoiUniqueId()) != null, 5000));
        return PoiConfigManagerDB.getInstance().getPoiConfig(pc.getPoiUniqueId());
    }

    /** Sends a POI task (JSON of a GpsData) as the server does, and waits until the app has stored it. */
    public EnmeaState sendTask(String guid, String poiUniqueId, String poiJson) throws Exception {
        return sendTask(guid, poiUniqueId, "2024-05-01T10:00:00.000Z", poiJson);
    }

    public EnmeaState sendTask(String guid, String poiUniqueId, String ts, String poiJson) throws Exception {
        ServiceTO s = new ServiceTO();
        s.setTask("doAction");
        s.addProp("data:type", "set.POI_TASK");
        s.setMime("application/fennetro.poi3+json");
        s.setData("{\"poi\":" + poiJson + ",\"std\":{\"guid\":\"" + guid + "\",\"poiUniqueId\":\"" + poiUniqueId
                + "\",\"ts\":\"" + ts + "\",\"loc\":{\"lat\":47.5,\"lon\":9.5,\"objectType\":\"GnssInfo\"}}}");
        sendToApp(s);
        assertTrue("task arrived", waitFor(() -> task(guid) != null, 5000));
        return task(guid);
    }

    private void sendToApp(ServiceTO s) throws Exception {
        PublishQos pq = new PublishQos(portal.getGlobal());
        pq.addDestination(new Destination(new SessionName(portal.getGlobal(), USER)));
        portal.publish(new MsgUnit(new PublishKey(portal.getGlobal(), KeyOidParser.getCfgTopicId(USER), "text/xml"),
                new ServiceListTO(s).toXml(), pq));
    }

    public static EnmeaState task(String guid) {
        return DBManager2.getInstance().getDbGpsData().getPoiTaskByGUID(guid);
    }

    /** The next service list the app published that holds the given text (the main looper runs meanwhile). */
    public String nextPublished(String containing) throws InterruptedException {
        String[] found = new String[1];
        AppHost.idleUntil(() -> {
            for (String xml; (xml = published.poll()) != null; ) {
                if (xml.contains(containing)) {
                    found[0] = xml;
                    return true;
                }
            }
            return false;
        }, 8000);
        return found[0];
    }

    /** The form list, opened with the action bar's POI button. */
    public void openPoiList() throws InterruptedException {
        activity.getWindow().getDecorView().findViewWithTag("actionbar_button_poi").performClick();
        idle();
    }

    /** The shard that has the focus. */
    @SuppressWarnings("unchecked")
    public <T extends Shard> T top() {
        return (T) ((net.fennetro.android.activity.v2.FennetroActivity) activity).getShardManager().getFocusedShard();
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        return AppHost.idleUntil(condition, millis);
    }

    public static void idle() throws InterruptedException {
        AppHost.idleUntil(() -> false, 100);
    }

    /** The first shown view of the class that passes the test, in the activity's window. */
    public <T extends View> T find(Class<T> type, Predicate<T> test) {
        return find(activity.getWindow().getDecorView(), type, test);
    }

    public static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view with this text. */
    public TextView text(String text) {
        return find(TextView.class, t -> text.equals(t.getText().toString()));
    }

    /** The shown text view whose text holds this part. */
    public TextView textWith(String part) {
        return find(TextView.class, t -> t.getText().toString().contains(part));
    }

    /** The shown view with this id inside the view (the row of a form field, say) that holds the text. */
    public <T extends View> T inRowOf(String text, int id) {
        View row = text(text);
        while (row != null && row.findViewById(id) == null) row = (View) row.getParent();
        return row == null ? null : row.findViewById(id);
    }
}
