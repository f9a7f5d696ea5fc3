package net.fennetro.android.client;

import java.util.Properties;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.service.ServiceMain;

import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;

public class FennetroClientNfc {
	protected Global glob;
	protected I_ZenviVexAccess xbAccess;

	public FennetroClientNfc(ServiceMain serviceMain, Properties props, String ip, int port,
			String clientIdPrefix, String passwd) {
		if (props == null) {
			props = new Properties();
		}

		if (ip == null || ip.length() == 0) {
			ip = "broker.example";
		}
		if (port == 0) {
			port = 3412;
		}
		if (clientIdPrefix == null) {
			clientIdPrefix = "";
		}
		if (clientIdPrefix.indexOf("/") == -1) {
			clientIdPrefix = "client/" + clientIdPrefix + "/session/6";
		}
		if (passwd == null || passwd.length() == 0) {
			passwd = "";
		}
		System.setProperty("property.verbose", "0");
		props.put("property.verbose", "0");

		props.put("useZenviVexClassloader", "false");
		props.put("zenviVex/java.util.logging", "false");
		props.put("zenviVex/jmx/support", "false");
		props.put("QueuePlugin[RAM][1.0]", "org.zenviVex.util.queue.ram.RamQueuePlugin");

		// Only SOCKET plugin needed
		props.put("ClientProtocolPlugin[SOCKET][1.0]",
				"org.zenviVex.client.protocol.socket.SocketConnection");
		props.put("ClientCbServerProtocolPlugin[SOCKET][1.0]",
				"org.zenviVex.client.protocol.socket.SocketCallbackImpl");

		if (!props.containsKey("dispatch/connection/plugin/socket/hostname")) {
			props.put("dispatch/connection/plugin/socket/hostname", ip);
		}
		if (!props.containsKey("passwd")) {
			props.put("passwd", passwd);
		}
		if (!props.containsKey("dispatch/connection/plugin/socket/port")) {
			props.put("dispatch/connection/plugin/socket/port", "" + port);
		}
		if (!props.containsKey("dispatch/connection/pingInterval")) {
			props.put("dispatch/connection/pingInterval", "0");
		}
		if (!props.containsKey("plugin/socket/compress/type")) {
			props.put("plugin/socket/compress/type", "zlib:stream");
		}
		if (!props.containsKey("ClientProtocolPlugin[SOCKET][1.0]")) {
			props.put("ClientProtocolPlugin[SOCKET][1.0]",
					"org.zenviVex.client.protocol.socket.SocketConnection," + "compress/type=zlib:stream");
		}
		if (!props.containsKey("ClientCbServerProtocolPlugin[SOCKET][1.0]")) {
			props.put("ClientCbServerProtocolPlugin[SOCKET][1.0]",
					"org.zenviVex.client.protocol.socket.SocketCallbackImpl"
							+ ",compress/type=zlib:stream");
		}
		if (!props.containsKey("session.name")) {
			props.put("session.name", clientIdPrefix); 
		}
		if (!props.containsKey("Security.Client.DefaultPlugin")) {
			props.put("Security.Client.DefaultPlugin", "fennetro,1.0"); 
		}
		if (!props.containsKey("Security.Client.Plugin[fennetro][1.0]")) {
			props.put("Security.Client.Plugin[fennetro][1.0]",
			"org.zenviVex.authentication.plugins.htpasswd.ClientPlugin"); 
		}
		
		props.put("dispatch/callback/retries", "0");
		props.put("dispatch/connection/retries", "0");
		props.put("session.timeout", "10000"); 
		props.put("session.maxSessions", "30"); 

		if (passwd != null) {
			props.put("passwd", passwd);
		}

		props.put("queue/connection/maxEntriesCache", "2");
		props.put("queue/connection/maxEntries", "2");
		props.put("queue/connection/defaultPlugin", "RAM,1.0");

		this.glob = new Global(props);
		this.xbAccess = new ZenviVexAccess(glob);
	}

	/**
	 * 
	 * @param serviceMain
	 * @return Connection details
	 * @throws ZenviVexException
	 */
	public ConnectReturnQos connect(ServiceMain serviceMain) throws ZenviVexException {
		ConnectQos connectQos = new ConnectQos(glob);
		connectQos.setPtpAllowed(true);
		connectQos.getData().addClientProperty("zenviVex.version", this.xbAccess.getGlobal().getVersion());
		serviceMain.addDeviceInfo(connectQos.getData().getClientProperties());
		return this.xbAccess.connect(connectQos, null); // Login to zenviVex
	}

	/**
	 * Shutdown the client
	 */
	public void shutdown() {
		try {
			I_ZenviVexAccess xbAccess = this.xbAccess;
			this.xbAccess = null;
			if (xbAccess != null) {
				xbAccess.disconnect(null);
			}
		}
		catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
		}
	}
}
