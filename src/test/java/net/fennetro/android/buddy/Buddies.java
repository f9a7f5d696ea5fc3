package net.fennetro.android.buddy;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.IsoDateParser;
import net.fennetro.xbservice.KeyOidParser;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;

/**
 * The app's buddies in the tests: the buddy service's answer to the app's request for its buddies,
 * and a buddy's own device, another client on the server, which keeps what it receives.
 */
public class Buddies {

    /**
     * Launches the app logged in to the backend's server as Backend.LOGIN, before the app's requests
     * (permission templates, account, buddies) are answered.
     */
    public static FennetroApplication launch(Backend backend) throws Exception {
        FennetroApplication app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        AppHost.launch(app);
        if (!AppHost.idleUntil(() -> app.service(false) != null && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 20000)) {
            throw new AssertionError("The app did not log in");
        }
        return app;
    }

    /** A buddy who grants us the inbound permissions (csv). */
    public static BuddyTO buddy(String loginName, String alias, String inbound) {
        BuddyTO buddy = new BuddyTO(loginName, alias, BuddyTO.RELATION_TYPE.BUDDY_AND_FRIEND);
        buddy.setPermissionsInbound(inbound);
        return buddy;
    }

    /** Answers the request of the app for its buddies and friends, made once it is connected. */
    public static void answerBuddyRequest(Backend backend, BuddyTO... buddies) throws Exception {
        BuddyListTO list = new BuddyListTO(Backend.LOGIN);
        for (BuddyTO buddy : buddies) {
            list.addBuddy(buddy);
        }
        answer(backend, "getBuddies_getFriendOf", list.toXml());
    }

    /** Answers the app's next service request of the task (the app asks in turn for permission templates, account, buddies). */
    public static void answer(Backend backend, String task, byte[] result) throws Exception {
        Backend.Msg request = backend.await("fennetro.service", task, 10000);
        if (request == null) {
            throw new AssertionError("The app did not ask for " + task);
        }
        ServiceTO service = ServiceListTO.parse(request.content.getBytes(StandardCharsets.UTF_8)).getFirstService();
        backend.respond(FennetroClientBase.wrapToServiceResult(service, "text/xml", result, null).getFirstService());
    }

    /** The device of a buddy, logged in to the backend's server; it keeps the contents of the topics it subscribes. */
    public static class Device {
        public final ZenviVexAccess access;
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final String loginName;

        public Device(Backend backend, String loginName) throws Exception {
            this.loginName = loginName;
            Properties props = new Properties();
            props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
            props.put("dispatch/connection/plugin/socket/port", "" + backend.server.getPort());
            props.put("session.name", "client/" + loginName + "/session/1");
            access = new ZenviVexAccess(new Global(props));
            access.connect(new ConnectQos(access.getGlobal()), (cbSessionId, key, content, qos) -> {
                received.add(new String(content, StandardCharsets.UTF_8));
                return "";
            });
        }

        public void subscribe(String topicId) throws Exception {
            access.subscribe(new SubscribeKey(access.getGlobal(), topicId), new SubscribeQos(access.getGlobal()));
        }

        public void publish(String topicId, String mime, String content) throws Exception {
            access.publish(new MsgUnit(new PublishKey(access.getGlobal(), topicId, mime, "1.0"), content, new PublishQos(access.getGlobal())));
        }

        /** Publishes the device's position, as the app publishes its own. */
        public void publishPosition(double latitude, double longitude) throws Exception {
            GpsData position = new GpsData();
            position.setLatitudeDecimal(latitude);
            position.setLongitudeDecimal(longitude);
            position.setTimestampUtcIsoStr(IsoDateParser.getCurrentUTCTimestampT());
            publish(KeyOidParser.getJsonTopicId(loginName), "application/fennetro.poi3+json", position.toJsonStr(GpsDataSerializationOptions.JSON2023));
        }

        public void disconnect() {
            access.disconnect(null);
        }
    }
}
