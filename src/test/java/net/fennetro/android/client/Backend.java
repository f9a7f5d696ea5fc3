package net.fennetro.android.client;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.qos.address.Destination;

/**
 * The backend's side of the app's messaging in the tests: the stand-in message server on a free
 * port and one more client on it, logged in as the backend. It sees the device's requests and
 * status messages and publishes what the backend sends to the device.
 */
public class Backend {

    /** A message the backend received. */
    public static class Msg {
        public final String oid, content;
        public final UpdateQos qos;

        Msg(String oid, String content, UpdateQos qos) {
            this.oid = oid;
            this.content = content;
            this.qos = qos;
        }
    }

    public static final String LOGIN = "demo";

    public final StandInServer server;
    private final ZenviVexAccess access;
    private final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();

    public Backend() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        Properties props = new Properties();
        props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
        props.put("dispatch/connection/plugin/socket/port", "" + server.getPort());
        props.put("session.name", "client/backend/session/1");
        access = new ZenviVexAccess(new Global(props));
        access.connect(new ConnectQos(access.getGlobal()), (cbSessionId, key, content, qos) -> {
            received.add(new Msg(key.getOid(), new String(content, StandardCharsets.UTF_8), qos));
            return "";
        });
        SubscribeQos sq = new SubscribeQos(access.getGlobal());
        sq.setWantLocal(false);
        access.subscribe(new SubscribeKey(access.getGlobal(), "//key[starts-with(@oid,'fennetro.service') or starts-with(@oid,'device.')]", "XPATH"), sq);
    }

    /**
     * Launches the app, logged in to this server as LOGIN, and waits until it has asked for its
     * account, which it does after subscribing to its command topic.
     */
    public FennetroApplication launchApp() throws Exception {
        FennetroApplication app = AppHost.configure(LOGIN, "demo-secret", server.getPort());
        AppHost.launch(app);
        if (!AppHost.idleUntil(() -> app.hasService() && app.service(false) != null
                && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 20000) || await("fennetro.service.account.read", "getAccount", 10000) == null) {
            throw new IllegalStateException("The app did not log in");
        }
        return app;
    }

    /**
     * The next message on a topic starting with oidPrefix whose content holds the text; null after the timeout.
     * The main looper runs meanwhile, as the app sends from its main thread.
     */
    public Msg await(String oidPrefix, String text, long timeoutMillis) throws InterruptedException {
        Msg[] found = new Msg[1];
        AppHost.idleUntil(() -> {
            for (Msg msg; (msg = received.poll()) != null; ) {
                if (msg.oid.startsWith(oidPrefix) && msg.content.contains(text)) {
                    found[0] = msg;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        return found[0];
    }

    /** A command of the given task, e.g. getSettings. */
    public static ServiceTO task(String task) {
        ServiceTO service = new ServiceTO();
        service.setTask(task);
        service.setMime("application/fennetro.service.pc");
        return service;
    }

    /** A doAction command of the given type with its values (key, value, ...). */
    public static ServiceTO action(String type, String... keyValues) {
        PropertyCollection pc = new PropertyCollection();
        pc.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            pc.put(keyValues[i], keyValues[i + 1]);
        }
        return withData(task("doAction"), pc);
    }

    public static ServiceTO withData(ServiceTO service, PropertyCollection data) {
        service.setData(data.toXml());
        return service;
    }

    /** Publishes the services on the command topic of the device. */
    public void command(ServiceTO... services) throws Exception {
        publish("device." + LOGIN + ".cfg", null, services);
    }

    /** Sends the services as a service response to the device. */
    public void respond(ServiceTO... services) throws Exception {
        publish("fennetro.service.response", LOGIN, services);
    }

    private void publish(String oid, String toLoginName, ServiceTO... services) throws Exception {
        ServiceListTO list = new ServiceListTO();
        for (ServiceTO s : services) {
            list.addService(s);
        }
        PublishQos qos = new PublishQos(access.getGlobal());
        if (toLoginName != null) {
            qos.addDestination(new Destination(toLoginName, "EXACT"));
        }
        access.publish(new MsgUnit(new PublishKey(access.getGlobal(), oid, "application/fennetro.service.sc+xml"), list.toXml(), qos));
    }

    /** Sends the position of a device, as the server forwards it to the app. */
    public void publishPosition(String loginName, net.fennetro.util.GpsData gpsData) throws Exception {
        PublishQos qos = new PublishQos(access.getGlobal());
        qos.addDestination(new Destination(LOGIN, "EXACT"));
        access.publish(new MsgUnit(new PublishKey(access.getGlobal(), net.fennetro.xbservice.KeyOidParser.getJsonTopicId(loginName),
                "application/fennetro.poi3+json", "1.0"), gpsData.toJsonStr(net.fennetro.util.GpsDataSerializationOptions.JSON2023).getBytes(StandardCharsets.UTF_8), qos));
    }

    public void shutdown() throws Exception {
        AppHost.close();
        access.disconnect(null);
        server.shutdown();
    }
}
