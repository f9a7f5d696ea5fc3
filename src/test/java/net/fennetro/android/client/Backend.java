package net.fennetro.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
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

    /** A POI type of the backend's account (its POIs are kept on the device when sent). */
    public static final PoiConfig LAMP = PoiConfig.parseFromJsonObjectStr(
            "{\"poiUniqueId\":\"acme-poicfg/lamp\",\"ui.android\":{\"uiKey\":\"ui.android\",\"notifyUserOnReceive\":false,\"deleteOnSent\":false},"
            + "\"poiAttribConfigs\":[{\"id\":\"watt\",\"type\":\"int\"}]}");

    public final StandInServer server;

    /** The device's request for its account, made after login. */
    public Msg accountRequest;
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
        AppHost.launchMainScreen(app);
        if (!AppHost.idleUntil(() -> app.hasService() && app.service(false) != null
                && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 20000)
                || (accountRequest = await("fennetro.service.account.read", "getAccount", 10000)) == null) {
            throw new IllegalStateException("The app did not log in");
        }
        return app;
    }

    /**
     * The next message on a topic starting with oidPrefix whose content holds the text; null after
     * the timeout. The main looper runs meanwhile.
     */
    public Msg await(String oidPrefix, String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Msg msg = next(20);
            if (msg != null && msg.oid.startsWith(oidPrefix) && msg.content.contains(text)) {
                return msg;
            }
        }
        return null;
    }

    /** The contents on topics starting with oidPrefix, received until none came for quietMillis. */
    public List<String> drain(String oidPrefix, long quietMillis) throws InterruptedException {
        List<String> contents = new ArrayList<>();
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < quietMillis; ) {
            Msg msg = next(20);
            if (msg != null) {
                quietSince = System.currentTimeMillis();
                if (msg.oid.startsWith(oidPrefix)) {
                    contents.add(msg.content);
                }
            }
        }
        return contents;
    }

    private Msg next(long timeoutMillis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** A POI of the type LAMP. */
    public static GpsData lamp(String guid, double latitude) {
        GpsData lamp = new GpsData(true);
        lamp.setPoiUniqueId(LAMP.getPoiUniqueId());
        lamp.setGuid(guid);
        lamp.setLatitudeDecimal(latitude);
        lamp.setLongitudeDecimal(9.17);
        return lamp;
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

    /** Publishes the content on the topic, as another device or the backend does. */
    public void publish(String oid, String content) throws Exception {
        access.publish(new MsgUnit(new PublishKey(access.getGlobal(), oid), content, new PublishQos(access.getGlobal())));
    }

    /** Answers a request of the device, as the server does. */
    public void answer(Msg request, String resultMime, String result) throws Exception {
        ServiceTO service = ServiceListTO.parse(request.content).getServices().get(0);
        respond(FennetroClientBase.wrapToServiceResult(service, resultMime, result.getBytes(StandardCharsets.UTF_8),
                Map.of("task", service.getTask())).getServices().get(0));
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
