package net.fennetro.ntrip;

import java.util.Timer;
import java.util.TimerTask;

import net.fennetro.gis.Coordinate;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps/manages an existing NtripRtcmClient.<br>
 * Supports:
 * <ul>
 * <li>restart of client</li>
 * <li>updating GGA-message on demand</li>
 * <li>callback status updates</li>
 * </ul>
 */
public class NtripRtcmClientManager {
	private static Logger log = LoggerFactory.getLogger(NtripRtcmClientManager.class.getName());
	private NtripRtcmClient ntripRtcmClient;

	private boolean debug;

	private RtcmDataProxy rtcmDataProxy = null;

	private Timer sendGgaTimer;
	private Timer connectionCheckTimer;
	/**
	 * Starts paused. Only startCheckingConnection clears the flag, and it also creates the check
	 * timer.
	 */
	private boolean checkingConnectionPaused = true;
	private boolean sourceTableManagerFetched;

	private static final long DEFAULT_NMEA_GGA_INTERVAL_MILLIS = 30000;
	private static final long DEFAULT_CONNECTION_CHECK_INTERVAL_MILLIS = 10000;

	private I_NtripStatusUpdate.Status lastStatus = null;

	private long nmeaGgaIntervalMillis = DEFAULT_NMEA_GGA_INTERVAL_MILLIS;
	private long connectionCheckMillis = DEFAULT_CONNECTION_CHECK_INTERVAL_MILLIS;

	private I_NmeaGgaData nmeaGgaDataCb;
	private I_NtripStatusUpdate statusUpdateCb;

	public NtripRtcmClientManager(NtripRtcmClient ntripRtcmClient) {
		this.ntripRtcmClient = ntripRtcmClient;
		this.debug = ntripRtcmClient.isDebug();
		this.nmeaGgaIntervalMillis = DEFAULT_NMEA_GGA_INTERVAL_MILLIS;
		// The status callback cannot be registered before construction, so this initial report is
		// never delivered and lastStatus stays null.
		this.statusUpdate(ntripRtcmClient.isRunning() ? I_NtripStatusUpdate.Status.RUNNING
				: I_NtripStatusUpdate.Status.NOT_RUNNING, ntripRtcmClient.toString());
	}

	public NtripRtcmClient getNtripRtcmClient() {
		return ntripRtcmClient;
	}

	public boolean isFatalError() {
		return ntripRtcmClient.isFatalError();
	}

	public String getFatalError() {
		return ntripRtcmClient.getFatalError();
	}

	public String getSchema() {
		return ntripRtcmClient.getSchema();
	}

	public Coordinate getBaseLocation() {
		return ntripRtcmClient.getBaseLocation();
	}

	public BaseInfo getBaseInfo() {
		return ntripRtcmClient.getBaseInfo();
	}

	/**
	 * @param waitMillis
	 *            in milliseconds, set to wait for gathering of
	 *            SourceTableManager info, will block this operation
	 * @param forceFetch
	 *            true for always renew {@link SourceTableManager} 
	 *            on {@link #getSourceTableManager(long, boolean)} 
	 *            for this mountpoint
	 * @return whether mountpoint is charged (true) or free, if data not gathered yet, will
	 *         return true as guess (waitMillis allows to wait for it)
	 */
	public boolean isCharged(long waitMillis, boolean forceFetch) {
		SourceTableSTR str = getSourceTableSTR(waitMillis, forceFetch);
		// A missing table or an unknown mount point both count as charged.
		if (str == null) {
			log.warn(getSchemaNoMountPoint() + " no SOURCETABLE info, guessing isCharged to true"
					+ (waitMillis <= 0 ?
						" (probably not loaded yet, try blocking call isCharged() with waitMillis > 0)" : ""));
			return true;
		} else {
			return str.isCharged();
		}
	}

	public void setLocation(double lat, double lng, double heightGeoid) {
		ntripRtcmClient.setLocation(lat, lng, heightGeoid);
	}

	public void setRoverName(String roverName) {
		ntripRtcmClient.setRoverName(roverName);
	}

	/**
	 * @return schema without mountpoint
	 */
	public String getSchemaNoMountPoint() {
		return ntripRtcmClient.getSchemaNoMountPoint();
	}

	/**
	 * @return current base name of the client
	 */
	public String getCurrentBaseName() {
		return ntripRtcmClient.getCurrentBaseName();
	}

	/**
	 * @return Returns: "host/mountpoint"
	 */
	public String getCurrentBaseNameShort() {
		// For example, host "caster.example" and mount point "MP1" give "caster.example/MP1".
		return ntripRtcmClient.getHost() + "/" + ntripRtcmClient.getMountPoint();
	}


	public void setNmeaGgaDataCb(I_NmeaGgaData nmeaGgaData) {
		log.info("Register I_NmeaGgaData " + nmeaGgaData);
		this.nmeaGgaDataCb = nmeaGgaData;
	}
	public I_NmeaGgaData getNmeaGgaDataCb() {
		return this.nmeaGgaDataCb;
	}

	public void setStatusUpdateCb(I_NtripStatusUpdate statusUpdateCb) {
		this.statusUpdateCb = statusUpdateCb;
	}

	/**
	 * Sets the NMEA GGA-coordinate for rover location and sends it to server on demand
	 */
	public void setNmeaGGA(double lat, double lng, double alt) {
		// Coordinate takes longitude first, so the arguments are swapped here on purpose.
		Coordinate coord = new Coordinate(lng, lat);
		coord.setHeightGeoid(alt);
		setNmeaGGA(coord);
	}

	/**
	 * Sets the NMEA GGA-coordinate for rover location and sends it to server on demand
	 */
	public void setNmeaGGA(final Coordinate coordinate) {
		if(coordinate == null) {
			return;
		}
		log.info("Register local I_NmeaGgaData with static location " + coordinate.toCSVStr());
		// This replaces any callback registered through setNmeaGgaDataCb with a fixed location.
		nmeaGgaDataCb = new I_NmeaGgaData() {
			@Override
			public Coordinate getCoordinate() {
				return coordinate;
			}
		};
		statusUpdate(I_NtripStatusUpdate.Status.NMEA_GGA_SET, getNmeaGgaDataCb().getCoordinate().toString());
	}

	private void statusUpdate(I_NtripStatusUpdate.Status status, String info) {
		// Repeats of the same status are dropped until a different one arrives, so a stream of
		// RTCM packets reports RTCM_RECEIVED once. lastStatus only advances while a callback is
		// registered.
		if(statusUpdateCb != null && !status.equals(lastStatus)) {
			statusUpdateCb.onStatusUpdate(status, info);
			lastStatus = status;
		}
	}

	public void setNmeaGgaIntervalMillis(long nmeaGgaIntervalMillis) {
		this.nmeaGgaIntervalMillis = nmeaGgaIntervalMillis;
	}

	/**
	 * Periodically modifies and sends given NMEA GGA-string to server
	 * setNmeaGGA needs to be called before
	 */
	public void startSendingNmeaGga() {
		resetSendGgaTimer();
		log.info("Started to send $GPRGGA to server, nmeaGgaIntervalMillis=" + nmeaGgaIntervalMillis + " ...");
	}

	public void stopSendingNmeaGga() {
		if (sendGgaTimer != null) {
			sendGgaTimer.cancel();
			sendGgaTimer = null;
		}
	}

	private void resetSendGgaTimer() {
		stopSendingNmeaGga();
		registerSendGgaTimer();
	}


	/**
	 * delay for each connection check, which consequently sets the maximum delay between connection crashing
	 * and being restarted
	 */
	public void setConnectionCheckMillis(long connectionCheckMillis) {
		this.connectionCheckMillis = connectionCheckMillis;
	}


	/**
	 * initialize client and start listening
	 */
	public void startClient() {
		restartClientOnDemand();
	}

	/**
	 * shuts down client, connection and all timers
	 *
	 */
	public void shutdown() {
		try {
			log.info("Shutdown NtripRtmcClient and NtripRtmcClientManager");
			// Timers are stopped before the client, so the connection check cannot restart a
			// client that is being shut down.
			stopCheckingConnection();
			stopSendingNmeaGga();
			ntripRtcmClient.shutdown();
		} catch (Throwable t) {
			// Any failure is reported here, so shutdown never throws.
			CrashReporterBase.onExceptionTread(this, "shutdown", t);
		}
	}

	public boolean isRunning() {
		return this.ntripRtcmClient.isRunning();
	}
	public boolean isConnected() {
		return this.ntripRtcmClient.isConnected();
	}

	/**
	 * initializes client and listening, continuously checks if client is running and restarts it
	 */
	public void startCheckingConnection() {
		// Order matters: start the client, clear the pause set at construction, wrap the callback
		// so connect events reach the proxy, then schedule the checks.
		startClient();
		checkingConnectionPaused = false;
		initRtcmCbOnDemand();
		registerConnectionCheckTimer();
	}

	public void pauseCheckingConnection() {
		checkingConnectionPaused = true;
	}

	public void stopCheckingConnection() {
		if (connectionCheckTimer != null) {
			connectionCheckTimer.cancel();
			connectionCheckTimer = null;
		}
	}

	/**
	 * restarts client on demand
	 */
	private void restartClientOnDemand() {
		if (!ntripRtcmClient.isRunning()) {
			// A fatal error is final. Both timers stop, and neither the check timer nor
			// startClient will restart this client again.
			if (ntripRtcmClient.isFatalError()) {
				log.info("NtripRtcmClientManager: NtripRtcmClient not running anymore, do not restart due to: "
						+ ntripRtcmClient.getFatalError()
						+ ", stop timer.");
				statusUpdate(I_NtripStatusUpdate.Status.STOPPED, "Client no longer running, reason: " + ntripRtcmClient.getFatalError());
				this.stopCheckingConnection();
				this.stopSendingNmeaGga();
				return;
			}
			// Restart client
			log.info("NtripRtcmClientManager: NtripRtcmClient not running, do start/restart.");
			ntripRtcmClient.runAsThread();
			statusUpdate(I_NtripStatusUpdate.Status.RESTARTED, "Client not running, started/restarted.");
		}
	}


	/**
	 * @return SourceTableManager info for this caster (loaded on creation or loaded on first call of this
	 *         method), to get SourceTableSTR of current mount point, call {@link #getSourceTableSTR(long, boolean)}
	 * @param waitMillis in milliseconds, set to wait for gathering of SourceTableManager info, blocks this operation
	 * @param forceFetch true for always renew {@link SourceTableManager} on this call
	 */
	public SourceTableManager getSourceTableManager(long waitMillis, boolean forceFetch) {
		if ((!ntripRtcmClient.hasSourceTableManager() && !sourceTableManagerFetched)
				|| forceFetch) {

			// Get source table info about the mount point
			String schemaNoMountpoint = ntripRtcmClient.getSchemaNoMountPoint();
			// This is set before the fetch runs, so later calls neither start another temporary
			// client nor retry while the first fetch is pending or has failed. Only forceFetch
			// fetches again.
			sourceTableManagerFetched = true;
			// The schema has no mount point, so the server answers with its source table. The
			// temporary client hands the parsed table to ntripRtcmClient in onMetaResponse.
			NtripRtcmClient tmpNtripClient = new NtripRtcmClient(schemaNoMountpoint, null);
			SourceTableSTRRtcmData sourceTableCb = new SourceTableSTRRtcmData(tmpNtripClient);
			tmpNtripClient.setRtcmCb(sourceTableCb);
			tmpNtripClient.runAsThread();

			synchronized (sourceTableCb) {
				// With waitMillis <= 0 this never blocks, and the result is usually still null
				// until the temporary client has parsed the table.
				if (waitMillis > 0) {
					try {
						// Returns early when onMetaResponse calls notify, otherwise after
						// waitMillis.
						sourceTableCb.wait(waitMillis);
					} catch (InterruptedException ie) {
						log.error("NtripRtcmClientManager: wait interrupted", ie);
					}
				}
			}
		}
		return ntripRtcmClient.getSourceTableManager();
	}

	/**
	 * @return SourceTableSTR info for current mount point of this caster or fetches and parses when
	 *         querying the first time
	 * @param waitMillis in milliseconds, set to wait for gathering of SourceTableManager info, blocks this operation
	 * @param forceFetch true for always renew {@link SourceTableManager} on this call
	 */
	public SourceTableSTR getSourceTableSTR(long waitMillis, boolean forceFetch) {
		SourceTableManager mgr = getSourceTableManager(waitMillis, forceFetch);
		if (mgr != null) {
			String currentMountPoint = ntripRtcmClient.getMountPoint();
			for (SourceTableSTR str : mgr.getSTR_arr()) {
				// The first entry whose mount point matches the client's current one wins.
				if (str.getMountpoint().equals(currentMountPoint)) {
					return str;
				}
			}
		}
		return null;
	}


	private synchronized void initRtcmCbOnDemand() {
		I_RtcmData rtcmCbTmp = ntripRtcmClient.getRtcmCb();
		// Any callback set on the client after the last wrap is wrapped again. Checking for our
		// own proxy keeps the proxy from wrapping itself.
		if (rtcmCbTmp != rtcmDataProxy
				|| rtcmDataProxy == null) {
			rtcmDataProxy =	new RtcmDataProxy(rtcmCbTmp);
			ntripRtcmClient.setRtcmCb(rtcmDataProxy);
		}
	}

	private synchronized void registerSendGgaTimer() {
		// An interval of zero or less disables GGA sending entirely.
		if (nmeaGgaIntervalMillis <= 0) {
			if (debug) {
				log.info("NtripRtcmClientManager: nmeaGgaIntervalMillis = " + nmeaGgaIntervalMillis
						+ ". Timer not initialized. ");
			}
			return;
		}
		// Only one GGA timer exists at a time, and resetSendGgaTimer cancels the old one first.
		if (sendGgaTimer != null) {
			return;
		}

		sendGgaTimer = new Timer();

		// Fixed-rate scheduling with a first delay of one interval, so the first GGA goes out one
		// interval after start or reconnect, e.g. 30 s with the default.
		sendGgaTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				initRtcmCbOnDemand();
				if (getNmeaGgaDataCb() == null){
					log.info("NtripRtcmClientManager: No nmeaGgaData callback defined.");
					return;
				}
				// The timer may have been cancelled by another thread after this run began.
				if (sendGgaTimer == null) {
					log.info("NtripRtcmClientManager: sendGgaTimer has stopped meanwhile.");
					return;
				}
				Coordinate coord = getNmeaGgaDataCb().getCoordinate();
				String nmeaGGA = NtripRtcmClient.getNmeaGGA(
						coord.getLat(), coord.getLng(), coord.getHeightGeoid());
				try {
					if (ntripRtcmClient.isFatalError()) {
						log.info("NtripRtcmClientManager: do not send NMEA GGA message due to: "
								+ ntripRtcmClient.getFatalError()
								+ ", stop timer.");
						// Cancelling from inside the task lets this run finish and prevents
						// further runs.
						stopSendingNmeaGga();
						return;
					}
					if (ntripRtcmClient.isRunning()) {
						// The status is reported before sending, and because of duplicate
						// suppression it is reported only for the first send in a row.
						statusUpdate(I_NtripStatusUpdate.Status.NMEA_GGA_SENT, nmeaGGA);
						ntripRtcmClient.sendNmeaGGA(nmeaGGA);
					}
				} catch (FennetroRtException e) {
					statusUpdate(I_NtripStatusUpdate.Status.ERROR, e.toString());
					log.error("NtripRtcmClientManager: Failed sending NMEA GGA " + nmeaGGA + ": " + e.getMessage());
				} catch (Throwable t) {
					statusUpdate(I_NtripStatusUpdate.Status.ERROR, t.toString());
					t.printStackTrace();
					log.error("NtripRtcmClientManager: Failed sending NMEA GGA " + nmeaGGA + ": " + t.getMessage());
				}
			}
		}, nmeaGgaIntervalMillis, nmeaGgaIntervalMillis);
		// Integer division truncates, e.g. 1500 ms is logged as 1 second.
		log.info("NtripRtcmClientManager: Sending NMEA GGA  timer started, all " + (nmeaGgaIntervalMillis / 1000) + " seconds ...");
	}

	private synchronized void registerConnectionCheckTimer() {
		if (connectionCheckMillis <= 0) {
			if (debug) {
				log.info("NtripRtcmClientManager: checkConnectionMillis = " + connectionCheckMillis
						+ ". Do not initizalize timer. ");
			}
			return;
		}
		if (this.connectionCheckTimer != null) {
			return;
		}

		connectionCheckTimer = new Timer();

		// Check every some seconds whether the RTCM client died and start it
		connectionCheckTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				log.info("NtripRtcmClientManager: checkConnectionTimer event triggered");
				// Pausing does not cancel the timer. It keeps ticking and skips work until
				// startCheckingConnection clears the flag.
				if (checkingConnectionPaused) {
					log.info("NtripRtcmClientManager: checkConnection paused");
					return;
				}
				// stopCheckingConnection may run on another thread between scheduling and this
				// run.
				if (connectionCheckTimer == null) {
					log.info("NtripRtcmClientManager: checkConnectionTimer has stopped meanwhile.");
					return;
				}
				initRtcmCbOnDemand();
				try {
					restartClientOnDemand();
				} catch (FennetroRtException e) {
					statusUpdate(I_NtripStatusUpdate.Status.ERROR, e.toString());
					log.error("NtripRtcmClientManager: Failed restarting NtripRtcmClient: " + e.getMessage());
				} catch (Throwable t) {
					statusUpdate(I_NtripStatusUpdate.Status.ERROR, t.toString());
					t.printStackTrace();
					log.error("NtripRtcmClientManager: Failed restarting NtripRtcmClient: " + t.getMessage());
				}
			}
		}, connectionCheckMillis, connectionCheckMillis);
		// Integer division truncates, e.g. 1500 ms is logged as 1 second.
		log.info("NtripRtcmClientManager: Check connection timer started, all " + (connectionCheckMillis / 1000) + " seconds ...");
	}


	@Override
	public String toString() {
		if(ntripRtcmClient != null) {
			return ntripRtcmClient.toString();
		}
		return getSchema();
	}



	/**
	 * Proxy that retrieves the Ntrip data to start and stop a GGA timer
	 */
	public final class RtcmDataProxy implements I_RtcmData {
		private I_RtcmData delegate;
		public RtcmDataProxy(I_RtcmData delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onConnected(String mountPoint) {
			// Every (re)connect restarts GGA sending when the interval is positive, even if
			// startSendingNmeaGga was never called.
			resetSendGgaTimer();
			statusUpdate(I_NtripStatusUpdate.Status.CONNECTED, mountPoint);
			if(delegate != null)
				delegate.onConnected(mountPoint);
		}
		@Override
		public void onPolling(String mountPoint, String content) {
			if(delegate != null)
				delegate.onPolling(mountPoint, content);
		}
		@Override
		public void onMetaResponse(String mountPoint, String content) {
			if(delegate != null)
				delegate.onMetaResponse(mountPoint, content);
		}
		@Override
		public void onShutdown(String mountPoint) {
			statusUpdate(I_NtripStatusUpdate.Status.DISCONNECTED, mountPoint);
			if(delegate != null)
				delegate.onShutdown(mountPoint);
		}
		@Override
		public void onException(String mountPoint, FennetroRtException e) {
			statusUpdate(I_NtripStatusUpdate.Status.ERROR, mountPoint+", "+e.toString());
			if(delegate != null)
				delegate.onException(mountPoint, e);
		}
		@Override
		public void onRtcmData(byte[] data, int bytesRead) {
			statusUpdate(I_NtripStatusUpdate.Status.RTCM_RECEIVED, "#bytes: "+bytesRead);
			if(delegate != null)
				delegate.onRtcmData(data, bytesRead);
		}
	}

	/**
	 * Callback for the temporary source-table client. It ignores all events except the meta
	 * response.
	 */
	final class SourceTableSTRRtcmData implements I_RtcmData {

		NtripRtcmClient tmpNtripClient;

		/**
		 * @param tmpClient ntrip client to fetch SourceTableManager info
		 */
		public SourceTableSTRRtcmData(NtripRtcmClient tmpClient) {
			this.tmpNtripClient = tmpClient;
		}

		@Override
		public void onMetaResponse(String mountPoint, String metaContent) {
			// Parsing and dumping source table strings
			if (tmpNtripClient.isSourceTable()) {
				SourceTableManager sourceTableManager = SourceTableManager.parse(metaContent);
				ntripRtcmClient.setSourceTableManager(sourceTableManager);
				log.info("NtipRtcmClientManager: onMetaResponse SOURCETABLE "
						+ "successfully parsed and dumped:\n"
						+ tmpNtripClient.getSourceTableManager().toString());
				synchronized (this) {
					notify();
				}
			}
		}

		@Override
		public void onConnected(String mountPoint) {}
		@Override
		public void onPolling(String mountPoint, String content) {}
		@Override
		public void onShutdown(String mountPoint) {}
		@Override
		public void onException(String mountPoint, FennetroRtException e) {}
		@Override
		public void onRtcmData(byte[] data, int bytesRead) {}

	}


	public static void main(String args[]) {
		MapFennetro map = new MapFennetro(args, true);
		NtripRtcmClient client = NtripRtcmClient.createNtripRtcmClient(map);
		NtripRtcmClientManager cl = new NtripRtcmClientManager(client);
		cl.startCheckingConnection();
		// With the default 10 s check interval, the connection check never fires within these 5 s.
		FennetroConstants.sleep(5000);
		cl.shutdown();
	}

}
