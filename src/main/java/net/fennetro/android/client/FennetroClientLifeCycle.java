package net.fennetro.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.Properties;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.report.ReportRequestParcel;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.client.SendStatusEnum;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.buddy.BuddyTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_ConnectionStateListener;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * Helper which manages the connection to the Fennetro server.
 * <p>
 * This class keeps a single connection to the server and handles leases on
 * the active `FennetroClient` instance via a reference counting mechanism.
 * </p>
 * <p>
 * If we need data from the backend (for example, requesting buddy information)
 * we ask this class for a `FennetroClient` via `leaseFennetroClient()` which
 * increments the usage counter. When we are done, we must call
 * {@code returnFennetroClient()} to decrement it.
 * </p>
 * <p>
 * The {@link #stopConnection()} method will then issue a
 * {@code client.shutdown()} on the FennetroClient, which will shut down
 * the connection to the server. If more requests need to happen, it is possible
 * to restart a new connection using {@link #leaseFennetroClient()}.
 * </p>
 * <p>
 * <strong>Connection life cycle strategy</strong>
 * </p>
 * <ul>
 * <li>Create or reuse a {@code FennetroClient} on demand.</li>
 * <li>Call {@code client.shutdown()} in {@link #stopConnection()} after all
 *   active leases have been released.</li>
 * <li>Use reference counting ({@link #leaseFennetroClient()} /
 *   {@link #returnFennetroClient()}) to delay the shutdown until no active
 *   tasks are running.</li>
 * </ul>
 * <p>
 * <strong>Using the FennetroClient</strong>
 * </p>
 * <ul>
 * <li>Every time when {@link #leaseFennetroClient()} is used,
 *   {@link #returnFennetroClient()} should be called afterwards to reduce
 *   the outstanding count. The client can then be shut down. Failing to call
 *   {@code returnFennetroClient()} will leave the outstanding count permanent at
 *   least one and {@link #stopConnection()} will keep waiting.</li>
 * <li>Every lease must be paired with exactly one
 *   {@code returnFennetroClient()} call.</li>
 * </ul>
 * <p>
 * <strong>Connect / disconnect</strong>
 * </p>
 * <ul>
 * <li>Don't shut down the client directly. Instead
 *   call {@link #stopConnection()}.
 * </li>
 * <li>Disconnection is delayed if the {@code FennetroClient} outstanding counter
 *   is greater than 0. The actual shutdown will happen only after the last
 *   lease is returned.</li>
 * <li>{@link #isConnected()} returns whether there is a connection to the
 *   server.</li>
 * </ul>
 */
public class FennetroClientLifeCycle implements I_ConnectionStateListener {

	private static Logger log = LoggerFactory.getLogger("FennetroClientLifeCycle");
	
	/** This is our zenviVex client, it handles network connection to server */
	private FennetroClient fennetroClient;

	/**
	 * Synchronize all FennetroClient access
	 */
	private Object fennetroClientMonitor = new Object();
	/**
	 * Held only around the NFC login inside connectWithNfcTag.
	 */
	private Object fennetroClientNfcMonitor = new Object();

	/** Last server instance id, used to detect reconnect to new instance */
	private String serverInstanceIdPrevious;
	
	/** We may have lost subscriptions if server changes, re-subscribe if it changed */
	private boolean subsriptionsLost;

	/** Number of active leases on the FennetroClient */
	private int numLeases;

	private ServiceMain serviceMain;

	public FennetroClientLifeCycle(ServiceMain serviceMain) {
		this.serviceMain = serviceMain;
	}

	/**
	 * Connects to the Fennetro backend and releases the lease immediately.
	 */
	public void ensureConnected() {
		// The lease is returned in finally even when connecting throws, keeping the count
		// balanced.
		try {
			leaseFennetroClient();
		} finally {
			returnFennetroClient();
		}
	}
	/**
	 * Gets an active FennetroClient and updates the usage counter. This ensures
	 * the FennetroClient stays alive while other requests are running.
	 * <p>
	 * <strong>Note:</strong> Every lease must always be returned with
	 * {@link #returnFennetroClient()}.
	 * </p>
	 * @return The current FennetroClient, may be null.
	 */
	public FennetroClient leaseFennetroClient() {
		synchronized (fennetroClientMonitor) {
			try {
				if (isConnected()) {
					return fennetroClient;
				}
				// fennetroClient is assigned before connect, so after a failed connect this can
				// return a client that is not connected. It returns null only when no client was
				// ever created or the last one was stopped.
				connectToServer();
				return fennetroClient;
			}
			finally {
				// Counted in finally, so a lease is recorded even when connectToServer throws or
				// leaves the client null. Callers must therefore call returnFennetroClient in a
				// finally block in every case.
				numLeases++;
			}
		}
	}

	public void returnFennetroClient() {
		synchronized (fennetroClientMonitor) {
			// A negative count means an unpaired return; it is logged and clamped to 0 so later
			// leases count from zero again.
			numLeases--;
			if (numLeases < 0) {
				log.error("Unexpected: more FennetroClients returned than leased!");
				numLeases = 0;
			}

			if (numLeases == 0) {
				// wakes up a thread which is waiting in stopConnection()
				fennetroClientMonitor.notifyAll();
			}
		}
	}

	public boolean isConnected() {
		synchronized (fennetroClientMonitor) {
			// A client counts as connected only once initialized and until it is shut down.
			return fennetroClient != null && fennetroClient.isInitialized() && ! fennetroClient.isShutdown();
		}
	}

	/**
	 * Shut down the FennetroClient to sever the connection to the server.
	 */
	public void stopConnection() {
		stopConnection(true);
	}

	private void stopConnection(boolean force) {
		synchronized (fennetroClientMonitor) {
			if (!isConnected()) {
				return;
			}

			// remember the client we want to disconnect
			FennetroClient clientToShutdown = fennetroClient;
			
			try {
				// The loop stops early if another thread already shut down or replaced the client;
				// clientToShutdown makes sure only the client seen on entry is ever shut down
				// here.
				while ((numLeases > 0) && isConnected() && (clientToShutdown==fennetroClient)) {
					log.warn("There are still " + numLeases + " active FennetroClient leases. Postponing disconnect...");
					// wait() releases fennetroClientMonitor, so lease and return calls can run
					// meanwhile; returnFennetroClient wakes this thread when the count reaches
					// zero.
					fennetroClientMonitor.wait(); // wait until another thread has
					// finished to work on the
					// FennetroClient
				}
			} catch (InterruptedException e) {
				// An interrupted wait gives up without shutting down, leaving the client
				// connected.
				return;
			}

			// check the conditions again as we waited
			if (!isConnected() || clientToShutdown!=fennetroClient) {
				return;
			}

			// The status is set to DEAD before the shutdown starts.
			serviceMain.setConnectionStatus(StatusEnum.DEAD);

			try {
				fennetroClient.shutdown(force);
				// The next reachedAliveSync then re-triggers the blob scheme parser on the new
				// connection.
				subsriptionsLost = true;
				// Detaches this listener so later state callbacks from the old client no longer
				// reach this instance.
				fennetroClient.setConnectionStateListener(null);
				fennetroClient = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// below are not really related to life cycle
	
	@Override
	public String toString() {
		return getMyLoginName() + ",isConnected=" + isConnected();
	}

	public void setPrefSilent(String key, String val) {
		if (key == null || key.length()==0)
			return;
		SharedPreferences settings = serviceMain.getSharedPreferences();
		if (val == null)
			val = "";
		val = val.trim();
		// commit() writes synchronously. A null value is stored as "", and an empty key is
		// ignored.
		settings.edit().putString(key, val).commit();
	}

	public void setPrefSilent(String key, boolean val) {
		if (key == null || key.length()==0)
			return;
		SharedPreferences settings = serviceMain.getSharedPreferences();
		settings.edit().putBoolean(key, val).commit();
	}

	public void setCredentialsOk(boolean isOk) {
		setPrefSilent("config_credentials_ok", isOk);
	}

	public boolean isCredentialsOk() {
		return getPref("config_credentials_ok", false);
	}
	
	private void changeAppUser(String loginName, String passwd, String ip, String port, boolean isNfcLogin) {
		setCredentialsOk(false);
		serviceMain.changeAppUser(loginName, passwd, ip, port, isNfcLogin);
	}
	
	public String getPref(String key, String def) {
		SharedPreferences settings = serviceMain.getSharedPreferences();
		String val = settings.getString(key, def);
		if (val != null)
			return val.trim();
		return def;
	}
	
	public boolean getPref(String key, boolean def) {
		return serviceMain.getSharedPreferences().getBoolean(key, def);
	}

	public String getMyLoginName() {
		return FennetroApplication.instance().getLoginName();
	}

	public String getMyPassword() {
		return getPref("config_password", "");
	}
	
	public String getServerIp() {
		return getPref("config_ip", "server.example");
	}
	
	public int getServerPort() {
		SharedPreferences settings = serviceMain.getSharedPreferences();
		// Falls back to 3410 when the setting is absent; the same value is passed as the default
		// if parsing fails.
		String pString = settings.getString("config_port", "3410");
		pString = pString.trim();
		return FennetroConstants.toInteger(pString, 3410);
	}

	public String getNfcTagId() {
		SharedPreferences settings = serviceMain.getSharedPreferences();
		String pString = settings.getString("config_nfc_tag_id", "");
		pString = pString.trim();
		if (pString == null)
			return "";
		return pString.trim();
	}

	public boolean supportsScheme(String scheme) {
		if (scheme == null)
			return false;
		try {
			// Leasing connects if needed, so this call may open a connection.
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient != null)
				return fennetroClient.supportsScheme(scheme);
			// without a client only the default scheme is known
			return scheme.equalsIgnoreCase("zenviVex");
		}
		finally {
			returnFennetroClient();
		}
	}

	public boolean sendMyLocation(GpsData gpsData) {
		try {
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null) {
				log.warn("Can't publish my position, not connected");
				return false;
			}
			fennetroClient.publishMyPosition(gpsData, null, null);
		}
		finally {
			returnFennetroClient();
		}
		return true;
	}

	/**
	 * Creates a FennetroClient from the app settings and connects it to the
	 * server, unless it is already connected.
	 * 
	 * @return true if the connect call succeeded
	 */
	private boolean connectToServer() {
		Context context = serviceMain.getContext();
		FennetroClient client;
		synchronized (fennetroClientMonitor) {

			// Already connected means nothing is created; leaseFennetroClient then hands out the
			// existing client.
			if (isConnected()) {
				return false;
			}

			// A service that has shut down (TrackingService.onDestroy stopped its connection) does
			// not connect again: nothing would end that connection.
			if (serviceMain.getServiceStatus() == ServiceMain.ServiceStatus.SHUTDOWN) {
				return false;
			}

			String loginName = FennetroApplication.instance().getLoginNameFull();
			String passwd = getMyPassword();

			// Credentials shorter than three characters are rejected without contacting the
			// server, and the broadcast marks it as an auth error.
			if (loginName == null || loginName.length() < 3 || passwd == null || passwd.length() < 3) {
				showToast(R.string.toast_error_credentialsmissing);

				Intent i = new Intent("net.fennetro.android.BROADCAST_CONNECTION_FAILED");
				i.putExtra("net.fennetro.android.BROADCAST_CONNECTION_FAILED.IS_AUTH_ERROR", true);
				context.sendBroadcast(i);
				return false;
			}

			serviceMain.setConnectionStatus(StatusEnum.POLLING);

			String hostName = getServerIp();
			int port = getServerPort();
			Properties props = new Properties();
			
			// Must run before createZenviVexDbFile so that a renamed legacy database is picked
			// up under the new name.
			checkAndFixLegacyDbName();
			File zenviVexDbFile = createZenviVexDbFile();

			client = new FennetroClient(serviceMain, props, hostName, port, loginName, passwd, zenviVexDbFile, this);
			fennetroClient = client;
		}

		// When called from leaseFennetroClient, the monitor is still held here, so other lease,
		// return and stop calls block until connect finishes.
		try {
			client.registerPostSendListener(serviceMain.getPoiSender());

			// Cleared before every connect attempt and set to true only when the connection
			// reaches alive.
			setCredentialsOk(false); // will be set "true" in reachedAliveSync()
			ConnectReturnQos qos = client.connect(true);

			ConnectionStateEnum initialState;
			if (qos != null) {
				initialState = qos.getInitialConnectionState();
			}

			initialState = ConnectionStateEnum.ALIVE;
		} catch (ZenviVexException e) {
			log.warn("Not connected to server: " + e.toString());
			showToast(e);
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("Not connected to server: " + e.toString());
			showToast(R.string.toast_error_connecting_problem);
			return false;
		}

		return true;
	}

	/**
	 * Log in to a fennetro server using an nfc tag id
	 * 
	 * @param tagId which was received by the Android operation system
	 * @param payload text of the tag, may contain "ip" and "port"
	 * @return true if success
	 */
	public boolean connectWithNfcTag(String tagId, String payload) {
		// Only one NFC login runs at a time.
		synchronized (this) {

			if (tagId == null || tagId.length()==0) {
				log.warn("tagId is empty");
				return false;
			}

			// Trimmed only after the empty check, so a tag of only spaces passes the check.
			tagId = tagId.trim();

			log.info("Received NFC tag ID: " + tagId);

			Context context = serviceMain.getContext();
			// the loginName/password are checked in the server,
			// make only a simple check
			String hostName = getServerIp();
			int port = getServerPort();
			synchronized (fennetroClientNfcMonitor) {
				String nfcHostName = extractIpFromNfcText(payload);
				boolean isChangedIp = false;
				if (nfcHostName != null && !hostName.equals(nfcHostName)) {
					log.info("NFC changed server IP from " + hostName + " to " + nfcHostName);
					hostName = nfcHostName;
					isChangedIp = true;
				}
				
				boolean isChangedPort = false;
				int nfcPort = extractPortFromNfcText(payload);
				// Only ports of four or more digits (above 999) count as a change.
				if (nfcPort > 999 && port != nfcPort) {
					log.info("NFC changed server port from " + port + " to " + nfcPort); 
					port = nfcPort;
					isChangedPort = true;
				}
				
				// The same tag on an unchanged, live connection only shows a toast and returns
				// true.
				if (tagId.equals(getNfcTagId()) && !isChangedIp && !isChangedPort && isConnected()) {
					log.info("NFC tagId " + tagId + " and IP " + hostName + " is same, nothing done");
					serviceMain.showToast(R.string.account_nfc_connectinfo, serviceMain.getMyNiceName(), Toast.LENGTH_SHORT);
					return true;
				}
				
				// The tag id is stored before the login attempt, so it stays stored even if the
				// login fails.
				setPrefSilent("config_nfc_tag_id", tagId);

				if (!isChangedIp)
					hostName = getServerIp();
				if (!isChangedPort)
					port = getServerPort();
				String loginName = "_tag_id";
				String pwd = tagId;

				if (loginName.length() < 3 || pwd == null || pwd.length() < 3) {
					showToast(R.string.toast_error_credentialsmissing);

					context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CONNECTION_FAILED"));
					return false;
				}

				// This temporary client is used only to learn the account login name for the tag.
				// It is shut down right after connect, and the real login happens through
				// changeAppUser.
				FennetroClientNfc wc = new FennetroClientNfc(serviceMain, null, hostName, port, loginName, pwd);
				boolean success = false;
				String nfcVerifyLoginName = null;
				try {
					log.info("Connecting fennetroClientNfc ip=" + hostName + ", port=" + port + ", username=" + loginName);
					ConnectReturnQos connectReturnQos = wc.connect(serviceMain);
					wc.shutdown();
					// Setting wc to null keeps the finally block from shutting it down a second
					// time.
					wc = null; // otherwise it is shutdown in finally block of this method
					if (connectReturnQos == null) {
						log.warn("NFC login failed, ConnectReturnQos is null");
						return success;
					}
					nfcVerifyLoginName = connectReturnQos.getData().getClientProperty("_loginName", "");
					nfcVerifyLoginName = nfcVerifyLoginName.trim();
					// Example: tag "ABC123" gives the password "_tag_id:ABC123".
					String nfcPasswd = "_tag_id:" + tagId;
					// The server must return a login name of more than three characters that
					// differs from the placeholder "_tag_id".
					if (nfcVerifyLoginName.length() > 3 && !loginName.equals(nfcVerifyLoginName) && nfcPasswd.length() > 3) {
						log.info("Server retrieved loginName=" + nfcVerifyLoginName + " for NFC tagId=" + tagId);
						changeAppUser(nfcVerifyLoginName, nfcPasswd, hostName, ""+port, true);
						success = true;
					} else {
						log.error("NFC tag + " + tagId + " login failed, server did not return loginName");
					}
				} catch (ZenviVexException e) {
					log.warn("Not connected to server: " + e.toString());
					showToast(e);
				} catch (Throwable e) {
					e.printStackTrace();
					log.error("Not NFC " + tagId + " connected to server: " + e.toString());
					showToast(R.string.toast_error_connecting_problem);
				} finally {
					if (wc != null) {
						wc.shutdown();
					}
				}

				return success;
			}
		}
	}
	
	/**
	 * Reads the "ip" property of a NFC config tag.
	 * 
	 * @return null if no ip is found
	 */
	private String extractIpFromNfcText(String payload) {
		if (payload == null || payload.length()==0)
			return null;
		Properties props = StringPairTokenizer.parseLineToProperties(payload);
		String ip = (String)props.get("ip");
		if (ip==null || ip.trim().length()<=5) {
			return null;
		}
		return ip.trim();
	}

	private int extractPortFromNfcText(String payload) {
		if (payload == null || payload.length()==0)
			return 0;
		Properties props = StringPairTokenizer.parseLineToProperties(payload);
		String port = (String)props.get("port");
		// Values of two or fewer characters are ignored: "80" gives 0, while "3410" is parsed.
		if (port==null || port.trim().length()<=2) {
			return 0;
		}
		return FennetroConstants.toInteger(port.trim(), 0);
	}

	/**
	 * Shows a Toast popup with enhanced login error handling for
	 * exceptions.
	 */
	private void showToast(ZenviVexException e) {
		//TODO: Wir sollten auf error codes anstatt auf strings testen
		ErrorCode errorCode = e.getErrorCode();
		String msg = e.getMessage();
		Throwable t = e.getEmbeddedException();
		ErrorCode embeddedCode = null;
		String embeddedMsg = null;
		if (t != null && t instanceof ZenviVexException) {
			ZenviVexException xml2 = (ZenviVexException)t;
			embeddedCode = xml2.getErrorCode();
			embeddedMsg = xml2.getMessage();
			// The embedded exception's code and message replace the outer message for the matching
			// below, in the form "code: message".
			msg = embeddedCode.getErrorCode() + ": " + embeddedMsg;
		}
		else {
			ErrorCode originalError = e.getOriginalErrorCode();
			if (originalError != null) {
				embeddedCode = e.getOriginalErrorCode();
			}
		}

		// Checks run in this order and the first matching code picks the toast, so more specific
		// codes must stay ahead of broader ones.
		if (msg
		    .contains(net.fennetro.util.ErrorCode.USER_SECURITY_AUTHENTICATION_NFC_DEVICETYPE.getErrorCode())) {
			showToast(R.string.user_security_authentication_nfc_deviceType);
			return;
		}

		if (msg
		    .contains(net.fennetro.util.ErrorCode.USER_SECURITY_AUTHENTICATION_NFC_NOTREGISTERED.getErrorCode())) {
			showToast(R.string.user_security_authentication_nfc_notRegistered);
			return;
		}

		if (msg
		    .contains(net.fennetro.util.ErrorCode.USER_SECURITY_AUTHENTICATION_NFC_IMEI.getErrorCode())) {
			showToast(R.string.user_security_authentication_nfc_imei);
			return;
		}

		if (msg
		    .contains(ErrorCode.USER_SECURITY_AUTHENTICATION_INACTIVE.getErrorCode())) {
			showToast(R.string.user_security_authentication_inactive);
			return;
		}

		if (msg
		    .contains(ErrorCode.USER_SECURITY_AUTHENTICATION_EXPIRED.getErrorCode())) {
			showToast(R.string.user_security_authentication_expired);
			return;
		}

		if (msg
		    .contains(ErrorCode.USER_SECURITY_AUTHENTICATION_ILLEGALDEVICEID.getErrorCode())) {
			showToast(R.string.user_security_authentication_illegaldeviceid);
			return;
		}

		if (msg
		    .contains(net.fennetro.util.ErrorCode.USER_UNKOWN_ACCOUNT.getErrorCode())) {
			showToast(R.string.user_unknown_account);
			return;
		}

		// A plain access denial shows no toast at all.
		if (msg
		    .contains(net.fennetro.util.ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED.getErrorCode())) {
			// no toast for a plain access denial
			return;
		}

		showToast(R.string.toast_error_connecting_problem);
	}

	/**
	 * Sends a ReportRequest to the server for a PDF, the response is passed to ServiceMain.
	 * @param it Intent containing a ReportRequestParcel.
	 */
	public void requestAndShowPoiReport(Intent it) throws ZenviVexException {
		// POI Pdf serialization
		showToast(R.string.poi_pdf_creating);
		Bundle b = it.getExtras();
		final ReportRequestParcel reportRequest = (ReportRequestParcel) b.getParcelable("net.fennetro.android.EXTRA_REPORTREQUEST");
		if (reportRequest == null) {
			log.error("ReportRequest is null");
			return;
		}
		// The lease is returned right after sending, so it does not cover the wait for the
		// response; onResponse may run after the client was released.
		try {
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;

			SendStatusEnum sendStatus = fennetroClient.sendReportRequest(reportRequest, new I_ResponseDispatcher() {
					public void onResponse(RequestInfo response) {
						// Exceptions are checked first, then timeouts; only a response that is
						// neither is treated as the PDF data.
						if (response.isException()) {
							serviceMain.showErrorAndLog(R.string.sn_exceptiondialog, R.string.poi_pdf_error, response.getExceptionStringNotNull(), null);
							return;
						}
						if (response.isTimedout()) {
							String msg = serviceMain.getContext().getString(R.string.lang_timout);
							serviceMain.showErrorAndLog(R.string.sn_exceptiondialog, R.string.poi_pdf_error, msg, null);
							return;
						}
						// Handle PDF file
						byte[] data = response.getDataReceivedBytes();
						serviceMain.onFennetroReportResponse(reportRequest, data);
					}});
			log.info("sendReportRequest: " + sendStatus);
		} finally {
			returnFennetroClient();
		}
	}

	/**
	 * This publishes the synchronization configuration
	 * @return True if successfull
	 */
	public boolean sendConfigurationForSynchronization() {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return false;
			return fennetroClient.sendSynchronizationConfiguration();
			}
		finally { 
			returnFennetroClient();
		}
	}
	

	public boolean changeAccountAttribute(String fieldName, String newValue) {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return false;
			return fennetroClient.requestUpdateAccountAttributes(fieldName, newValue, null, null, null, null);
		}
		finally { 
			returnFennetroClient();
		}
	}

	/**
	 * Unsubscribe alarm/status/position
	 * 
	 * @param loginName
	 *            Unsubscribe this buddy
	 */
	public void unsubscribeBuddy(String loginName) {
		// Returns early so that unsubscribing never opens a new connection just to drop
		// subscriptions.
		if (!isConnected())
			return;
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;
			
			fennetroClient.unSubscribeDevicePosition(loginName);
			fennetroClient.unSubscribeStatus(loginName);
			fennetroClient.unSubscribeAlarm(loginName);
		}
		finally { 
			returnFennetroClient();
		}
	}

	public void checkQueueNumOfEntries(String loginName) {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;
			fennetroClient.getQueueNumOfEntries(loginName);
		}
		finally { 
			returnFennetroClient();
		}
	}

	public void subscribePackage(String packageName) {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;
			fennetroClient.subscribePackageTopic(packageName);
		}
		finally { 
			returnFennetroClient();
		}
	}

	public boolean requestDeleteBuddy(BuddyTO buddy) {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return false;
			return fennetroClient.requestDeleteBuddy(buddy);
		}
		finally { 
			returnFennetroClient();
		}
	}

	public void publishXsms(Xsms xsms) {
		try {
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;
			fennetroClient.publishXSMS(xsms.toXml(), xsms.getToLoginName());
		}
		finally {
			returnFennetroClient();
		}
	}

	public boolean requestChangePermission(BuddyTO buddy) {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return false;
			fennetroClient.requestChangePermission(buddy);
		}
		finally { 
			returnFennetroClient();
		}
		return true;
	}
	
	/**
	 * Connected with Fennetro server, pulls required data from Fennetro server.
	 */
	public void getServerData() {
		try { 
			FennetroClient fennetroClient = leaseFennetroClient();
			if (fennetroClient == null)
				return;

			fennetroClient.requestPermissionTemplates();
			fennetroClient.subscribeCfg();
			fennetroClient.subscribeXSMS();
			fennetroClient.requestAccountTO();
			fennetroClient.requestBuddiesFriendOf();

		} finally {
			returnFennetroClient();
		}
	}

	/**
	 * The zenviVex client database file name, unique for server IP, port
	 * and login name.
	 */
	private String createZenviVexDbName() {
		String loginName = getMyLoginName();
		// Example: server.example, port 3410 and login "user1" give
		// "zenvivex_server.example_3410_user1.db" before makeValidFileName.
		String filename = "zenvivex_" + getServerIp() + "_" + getServerPort() + "_"+ loginName+".db";
		filename = FennetroConstants.makeValidFileName(filename, true);
		return filename;
	}

	private File createZenviVexDbFile() {
		String outputDir = DBManager2.getDatabasesDir(serviceMain.getContext());
		String filename = createZenviVexDbName();
		// outputDir is concatenated without a separator, so it must end with one.
		return new File(outputDir + filename);
	}

	private void checkAndFixLegacyDbName() {
		File zenviVexDbFile = createZenviVexDbFile();
		// Only when the per-server database is missing or unusable is the old single
		// "zenvivex.db" moved over to the new name.
		if (!zenviVexDbFile.exists() || !zenviVexDbFile.canRead() || !zenviVexDbFile.canWrite()) {
			File dir = serviceMain.getContext().getFilesDir();
			File orgZenviVexDbFile = new File(dir.getParent() + "/databases/" + "zenvivex" + ".db");
			if (orgZenviVexDbFile.exists() && orgZenviVexDbFile.canRead() && orgZenviVexDbFile.canWrite()) {
				orgZenviVexDbFile.renameTo(zenviVexDbFile);
				log.info("Renamed legacy file " + orgZenviVexDbFile.getAbsolutePath() + " to " + zenviVexDbFile.getAbsolutePath());
			}
		}
	}

	// ------------- user notification -----------------------
	
	/**
	 * Shows a long Toast popup with the given string resource
	 * @param stringId
	 */
	public void showToast(int stringId) {
		serviceMain.showToast(stringId, null, Toast.LENGTH_LONG);
	}

	// ---------  connection life cycle -----------
	
	@Override
	public void reachedAliveSync(ConnectionStateEnum oldState, final I_ZenviVexAccess connection) {
		// Reaching alive proves the stored credentials work; connectToServer cleared this flag
		// before connecting.
		setCredentialsOk(true); // Now known to be OK for Login
		
		String serverInstanceId = connection.getConnectReturnQos().getServerInstanceId();
		if (serverInstanceId == null) {
			// A missing id is compared as "", so a null after a known id also counts as a server
			// change.
			serverInstanceId = "";
		}

		// On the very first alive there is no previous id, so only a change between two known ids
		// counts as lost subscriptions.
		if (serverInstanceIdPrevious != null && !serverInstanceId.equals(serverInstanceIdPrevious)) {
			subsriptionsLost = true; // force re-try
			log.info("Server has changed: previous=" + serverInstanceIdPrevious + " now " + serverInstanceId);
		}
		serverInstanceIdPrevious = serverInstanceId;

		if (subsriptionsLost) {
			// The flag is cleared before re-triggering, so the parser runs once per lost period.
			subsriptionsLost = false;
			BlobCacheManagerAndroid.instance().reTriggerSchemeParser(false); // reconnect blob as well
		}

		serviceMain.onServerAlive(connection.getConnectReturnQos());
	}

	@Override
	public void reachedAlive(ConnectionStateEnum oldState, final I_ZenviVexAccess connection) {
	}

	@Override
	public void reachedPolling(ConnectionStateEnum oldState, final I_ZenviVexAccess connection) {
		// Subscriptions are assumed lost when polling starts; the next reachedAliveSync restores
		// them.
		subsriptionsLost = true;
		serviceMain.onServerPolling();
	}

	@Override
	public void reachedDead(ConnectionStateEnum oldState, I_ZenviVexAccess zenviVexAccess) {
		ZenviVexException zenviVexException = ((ZenviVexAccess)zenviVexAccess).getToDeadZenviVexException();
		ErrorCode errorCode = zenviVexException.getErrorCode();
		// A nested ZenviVexException carries the more specific server error and replaces the
		// outer one.
		if (zenviVexException.getEmbeddedException() != null && zenviVexException.getEmbeddedException() instanceof ZenviVexException) {
			ZenviVexException exception = (ZenviVexException) zenviVexException.getCause();
			zenviVexException = exception;
		} else if (zenviVexException.getEmbeddedMessage() != null) {
			// No embedded exception: parse the more specific error code
			// from the embedded message
			String embeddedMsg = zenviVexException.getEmbeddedMessage();
			String pattern = "errorCode=";
			// Example: from "... errorCode=user.security.authentication.accessDenied.wrongPassword
			// message=..." the text up to the next space is taken.
			int ii = embeddedMsg.indexOf(pattern);
			if (ii >= 0) {
				String errorCodeText = embeddedMsg.substring(ii + pattern.length());
				int foundNumChars = errorCodeText.indexOf(" ");
				if (foundNumChars != -1) {
					errorCodeText = errorCodeText.substring(0, foundNumChars);
				}

				// The specific access-denied codes are tested before the generic one, because the
				// generic text is contained in both of them.
				if (errorCodeText.contains("user.security.authentication.accessDenied.unknownLoginName")) {
					errorCode = ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME;
				}
				else if (errorCodeText.contains("user.security.authentication.accessDenied.wrongPassword")) {
					errorCode = ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_WRONGPASSWORD;
				} else if (errorCodeText.contains("user.security.authentication.accessDenied")) {
					errorCode = ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED;

				}
			}
		}
		
		serviceMain.onServerDead(errorCode, zenviVexException);
	}
}
