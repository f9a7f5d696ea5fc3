/*
 * Serves one NTRIP client connection on a socket channel: it answers the first GET request, checks
 * Basic credentials against a REST endpoint, and either returns a fixed source table and closes,
 * or answers ICY 200 OK for mountpoint AUTO and starts streaming. Later $GPGGA lines from the
 * client store its position and start a ZenviVexMessageExchanger, whose alive event triggers a
 * base-observation subscription built from that position. Accepted RTCM frames then arrive in
 * onObservation and are written back to the same channel. processRead, processWrite and the
 * exchanger and channel helpers synchronize on this client, and an inactivity timer closes the
 * channel unless GGA messages keep resetting it.
 */
package net.fennetro.ntrip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.gis.Coordinate;
import net.fennetro.nmea.GPGGA;
import net.fennetro.rtk.ZenviVexMessageExchanger;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.rtk.reader.I_ObservationData;
import net.fennetro.rtk.rover.RoverInfo;
import net.fennetro.rtk.rtcm.RtcmBase;
import net.fennetro.rtk.rtcm.RtcmParser1005;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_ConnectionStateListener;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.util.IsoDateParser;
import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * Handles writing and reading data to the socket of an NTRIP client connection.
 * Answers with a source table on "GET / " and streams RTCM data on mountpoint AUTO.
 */
public class NtripRtcmRoyalBaseClient implements I_ObservationData, I_ConnectionStateListener {
    private static Logger log = LoggerFactory.getLogger(NtripRtcmRoyalBaseClient.class.getSimpleName());

    /**
     * Request state: GET_EXPECTED from construction until the first request is handled, ANY while
     * streaming on AUTO, and INIT after the source table was sent or the channel was closed;
     * processRead accepts GGA lines in every state except GET_EXPECTED.
     */
    static public enum Status {
          INIT
        , GET_EXPECTED
        , ANY
    }
    
    public static final String MOUNTPOINT_AUTO = "AUTO";
    public static final String URI_CHECK_LOGIN_PASSWORD = System.getProperty("URI_CHECK_LOGIN_PASSWORD", "https://auth.example/io/rest/authenticate");
    public static final int MAX_SESSIONS_PER_USER = 20;
    public static final long MIN_ACTIVITY_MS = 5 * 60 * 1000L;
    public static final long DEFAULT_CLOSE_CONNECTION_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Fake source table which is displayed when connecting to the server.
     */
    private static final String SOURCE_TABLE_CONTENT = "STR;AUTO;Royal-GPS;RTCM 3.2;;2;GPS+GLO+GAL+BDS;Acme Germany;;48.14;11.59;1;0;Acme GNSS Spider;none;B;Y;9600;VRS\r\nENDSOURCETABLE\r\n\r\n";

    /**
     * Must stay above SOURCE_TABLE, because static fields are initialized in textual order and
     * SOURCE_TABLE reads this length; the body in SOURCE_TABLE repeats SOURCE_TABLE_CONTENT
     * literally, so Content-Length is only correct while both texts stay identical.
     */
    private static final int SOURCE_TABLE_CONTENT_LENGTH = getSourceTableContentLength();
    
    /**
     * Built once at class load, so its Date header keeps the load time for every later client.
     */
    private static final String SOURCE_TABLE = 
            "SOURCETABLE 200 OK\r\n"
            + "Server: Acme Server\r\n" 
            + "Date: " + IsoDateParser.getCurrentUTCTimestampT() + "\r\n"
            + "Content-Type: text/plain\r\n"
            + "Content-Length: " + SOURCE_TABLE_CONTENT_LENGTH + " \r\n"
            + "\r\n"
            + "STR;AUTO;Royal-GPS;RTCM 3.2;;2;GPS+GLO+GAL+BDS;Acme Germany;;48.14;11.59;1;0;Acme GNSS Spider;none;B;Y;9600;VRS\r\n" 
            + "ENDSOURCETABLE\r\n"
            + "\r\n";

    /**
     * Credentials decoded from the Authorization header; they stay empty strings when no header
     * was sent, and checkCredentials then refuses them.
     */
    String loginname = "";
    String password = "";
    /**
     * Set only by checkCredentials, after a 2xx answer from the REST check; it gates the AUTO
     * mountpoint and GGA handling.
     */
    boolean authorized = false;

    private Timer closeConnectionTimer;

    /** Last GPS location received from the client via GGA messages */
    GpsData lastGpsData;
    SocketChannel httpConnectionChannel = null;
    ZenviVexMessageExchanger messageExchanger;
    boolean verbose;

    private long closeConnectionTimeout = DEFAULT_CLOSE_CONNECTION_TIMEOUT;
    private InetSocketAddress remoteAddress = null;

    Map<Integer, Integer> messageTypeCountStats = new TreeMap<>();
    
    NtripRtcmRoyalBaseCasterInfoProvider ntripRtcmRoyalBaseCasterInfoProvider = null;

    /**
     * Earliest time in ms at which a GGA may start the exchanger again; -1 lets the first valid
     * GGA always start it.
     */
    private long tsNextAllowedGGA = -1;
    private Status status = Status.INIT;
    
    Long casterSessionId;

    /**
     * Failing to read the remote address is only logged and leaves remoteAddress null, which
     * getLog then leaves out; the inactivity timer starts right away, so a silent client is closed
     * after the timeout.
     */
    public NtripRtcmRoyalBaseClient(long casterSessionId, SocketChannel httpConnectionChannel) {
        this.casterSessionId = casterSessionId;
        this.httpConnectionChannel = httpConnectionChannel;
        this.status = Status.GET_EXPECTED;
        this.observationsSemaphore = new Semaphore(MAX_CONCURRENT_OBSERVATIONS);
        try {
            this.remoteAddress = (InetSocketAddress)httpConnectionChannel.getRemoteAddress();
        }
        catch (Throwable t) {
            log.error("Error fetching remote Address: " + t.getMessage(), t);
        }
        startCloseConnectionTimer();
    }
    
    public String getLoginname() {
        return this.loginname;
    }

    public void setNtripRtcmRoyalBaseCasterInfoProvider(NtripRtcmRoyalBaseCasterInfoProvider info) {
        this.ntripRtcmRoyalBaseCasterInfoProvider = info;
    }
    
    @Override
    public void reachedAlive(ConnectionStateEnum oldState, I_ZenviVexAccess connection) {
        // Runs on another thread so the connection-state callback returns without waiting for the
        // subscription setup.
        CompletableFuture.runAsync(() -> {
            checkSubscriptions();
        });
    }

    @Override
    public void reachedDead(ConnectionStateEnum oldState, I_ZenviVexAccess connection) {
        // The connection's user object is logged as the failure; without a connection or user
        // object a fixed message is logged instead.
        Object errorXb = (connection == null) ? null : connection.getUserObject();
        String errorMsg = (errorXb == null) ? "\nNo RTK zenviVex" : ("\nRTK " + ((Throwable)errorXb).toString()); 
        log.error(errorMsg);
    }

    @Override
    public void reachedPolling(ConnectionStateEnum oldState, I_ZenviVexAccess connection) {
        // ignore, not used
    }

    @Override
    public void reachedAliveSync(ConnectionStateEnum oldState, I_ZenviVexAccess connection) {
        // ignore, not used
    }

    private static final int MAX_CONCURRENT_OBSERVATIONS = 10;
    private Semaphore observationsSemaphore;
    
    /**
     * <p>Called from ZenviVexMessageExchanger if new observation data is received</p>
     */
    @Override
    public void onObservation(byte[] observationData) {
        // At most MAX_CONCURRENT_OBSERVATIONS calls run at once; a call that finds no free permit
        // drops its frame without writing or counting it.
        if (this.observationsSemaphore.tryAcquire()) {
            try {
                RtcmParser1005 rtcmTypeParser = new RtcmParser1005(false, this.loginname);
                ByteArrayInputStream bais = new ByteArrayInputStream(observationData);
                int type = RtcmBase.getMsgType(observationData);
                String xtra = "";
                // Only frames that RtcmParser1005 accepts reach the client; the rest are only
                // counted.
                if (rtcmTypeParser.readMessage(bais, observationData.length, true)) {
                    processWrite(observationData);
                }
                else {
                    // Ignored frames are counted under the negated type, so a refused type 1005 is
                    // counted under -1005 and kept apart from the forwarded ones.
                    type *= -1;
                    xtra = " IGNORED";
                }
                Integer count = messageTypeCountStats.get(type);
                count = (count == null) ? 1 : count + 1;
                messageTypeCountStats.put(type, count);
                if (this.verbose)
                    log.info(getLog() + xtra + " onObservation, rtcm" + type + ", length:" + observationData.length + ", semaphorePermits: " + observationsSemaphore.availablePermits());
            }
            catch(Throwable t) {
                log.error("onObservation - processWrite", t);
            }
            finally {
                this.observationsSemaphore.release();
            }
        }
    }

    /**
     * <p>Try to subscribe if that has not been done before</p>
     */
    private synchronized void checkSubscriptions() {
        // Nothing to subscribe to until the exchanger exists and reports alive; reachedAlive calls
        // this again once that happens.
        if (this.messageExchanger == null || !this.messageExchanger.isAliveXb())
            return;

        final RoverInfo roverInfo = new RoverInfo(this.messageExchanger.getClientProps());
        GpsData gpsData = getLastGpsData();
        // Client properties win over the last GGA; the position from the GGA is used only when the
        // properties hold no lat/lon.
        if (gpsData != null && !roverInfo.hasLatLon()) {
            roverInfo.setLat(gpsData.getLatitudeDecimal());
            roverInfo.setLon(gpsData.getLongitudeDecimal());
            // if there is a valid Geoid height then add, else not to signal to RTK server that we have an invalid value for h_geoid
            if (gpsData.hasAltitude()) {
                // The height is passed on only below 1000000 m, so a larger value leaves the
                // RoverInfo without one.
                if (gpsData.getAltitudeMFloat() < 1000000.f)
                    roverInfo.sethGeoidM(gpsData.getAltitudeMFloat());
            }
        }
        if (!roverInfo.isValid()) {
            log.warn(getLog() + " No RTK subscription done, as no lat/lon is known and no base station is forced");
            return;
        }

        // The subscription runs on its own thread, which checks again that the exchanger is still
        // set and alive, because destroy may have cleared it in the meantime.
        new Thread() {
            public void run() {
                if (NtripRtcmRoyalBaseClient.this.messageExchanger == null || !NtripRtcmRoyalBaseClient.this.messageExchanger.isAliveXb())
                    return;

                try {
                    log.info(getLog() + " DO SUBSCRIBE IN OWN THREAD");
                    NtripRtcmRoyalBaseClient.this.messageExchanger.subscribeBaseObservationData(roverInfo);
                    log.info(getLog() + " END DO SUBSCRIBE IN OWN THREAD");
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            };
        }.start();
    }

    private GpsData getLastGpsData() {
        return this.lastGpsData;
    }

    /**
     * Builds the log prefix as loginname[sessionId address] , with the address left out while it
     * is unknown.
     */
    public String getLog() {
        String addressStr = "";
        String loginName = this.loginname;
        Long sessionId = this.casterSessionId;
        InetSocketAddress address = this.remoteAddress;
        if (address != null)
            addressStr = " " + address;
        return loginName + "[" + sessionId + addressStr + "] ";
    }

    /**
     * Get location of real or fake base station.
     * @return bas latitude/longitude
     */
    public Coordinate getBaseLocation() {
        return (this.messageExchanger != null) ? this.messageExchanger.getBaseLocation() : null;
    }
    
    public BaseInfo getBaseInfo() {
        return (this.messageExchanger != null) ? this.messageExchanger.getBaseInfo() : null;
    }

    public String getCurrentBaseName() {
        return (this.messageExchanger != null) ? this.messageExchanger.getCurrentBaseName() : "";
    }

    /**
     * Stops and destroys a connection.
     */
    public void destroy() {
        // Order matters: the timer is cancelled first so it cannot fire on a half-closed client,
        // then the exchanger stops feeding onObservation, and only then is the socket closed; each
        // helper catches its own errors, so a failure in one does not skip the others.
        log.info(getLog() + "Destroying, RTCM count stats: " + getMessageTypeCountStats());
        try {
            stopCloseConnectionTimer();
            shutdownMessageExchanger();
            closeHttpConnectionChannel();
        } catch (Throwable t) {
            log.error(getLog() + "Rtcm Cleanup failed", t);
        }
    }
    
    /**
     * Counts bytes rather than characters, because Content-Length is a byte count; the fallback
     * value 1 is used only when UTF-8 is reported as unsupported.
     */
    private static int getSourceTableContentLength() {
        try {
            return SOURCE_TABLE_CONTENT.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return 1;
        }
    }

    /**
     * Writes the message to the http connection channel.
     * @param message the message to send.
     */
    private synchronized void processWrite(byte[] message) {
        // Writes are skipped once the channel is closed or disconnected, so frames arriving after
        // close are dropped silently.
        try {
            if(isOpen()){
                ByteBuffer bb = ByteBuffer.allocate(message.length);
                bb.clear();
                bb.put(message);
                bb.flip();

                // A single write on a non-blocking channel may send only part of the buffer, so it
                // repeats until all bytes are out.
                while (bb.hasRemaining()) {
                    httpConnectionChannel.write(bb);
                }
            }
        }
        catch (IOException e) {
            // A failed write ends the whole session, which also shuts down the exchanger.
            log.error(getLog() + "write error", e);
            destroy();
        }
    }

    public boolean isOpen()  {
        return httpConnectionChannel.isConnected() && httpConnectionChannel.isOpen();
    }

    /**
     * Handles one read of up to 8192 bytes and expects each request or GGA line to arrive within
     * that one read.
     */
    protected synchronized void processRead() throws Throwable {
        ByteBuffer bb = ByteBuffer.allocate(8192);
        String str = null;

        int bytesRead = 0;
        try {
              // A read error closes the session and is rethrown to the caller.
              bytesRead = this.httpConnectionChannel.read(bb);
        }
        catch (Throwable t) {
            log.info(getLog() + "Connection closed by peer. " + t.toString());
            destroy();
            throw t;
        }

        if (bytesRead == -1) {
            log.info(getLog() + "Connection closed by peer EOF.");
            destroy();
        }
        else if (bytesRead > 0) {
            bb.flip();
            byte[] bbArray = bb.array();
            boolean isGzip=false;
            // Reads the first two bytes as a little-endian short and compares them with
            // GZIPInputStream.GZIP_MAGIC: bytes 0x1f, 0x8b give 0x1f | 0x8b00 = 0x8b1f, which
            // marks a gzipped body.
            int gzipMagic = (bytesRead > 1) ? (0xff & bbArray[0]) | (0xff00 & (bbArray[1] << 8)) : 0;
            if (gzipMagic == GZIPInputStream.GZIP_MAGIC)
                isGzip = true;
            if (isGzip)
                str = new String(FennetroConstants.gunzip(bbArray, 0, bytesRead));
            else str = new String(bbArray, 0, bytesRead);
            // The Basic credential token is masked in the log line.
            log.info(getLog() + "Receiced request[#" + bytesRead + (isGzip?" (gzipped)":"") + "]: " + str.replaceAll("(?i)(Authorization: Basic )\\S+", "$1***"));

            if (this.status == Status.GET_EXPECTED) {
                if (str.toUpperCase().startsWith("GET")) {
                    // The dot stops at the line break, and the trailing whitespace class takes the
                    // CR, so the group holds just the Base64 token.
                    Pattern ptrn = Pattern.compile("Authorization: Basic (.*)[\\s]");
                    Matcher matcher = ptrn.matcher(str);
                    if (matcher.find()) {
                        String enc = matcher.group(1);
                        String hdr = new String(Base64.getDecoder().decode(enc));

                        if (hdr.indexOf(':') != -1) {
                            // Splitting at the first colon only keeps any further colons in the
                            // password.
                            loginname = hdr.split(":", 2)[0];
                            password = hdr.split(":", 2)[1];
                            checkCredentials();
                        }
                    }
                    // The source table is served with or without valid credentials, and the
                    // connection closes after a short delay that gives the client time to read it.
                    if (str.toUpperCase().startsWith("GET / ")) { // source table request
                    	String sourceTable = SOURCE_TABLE;
                        ByteBuffer answ = ByteBuffer.wrap(sourceTable.getBytes());
                        httpConnectionChannel.write(answ);
                        Thread.sleep(100);
                        log.info(getLog() + "write:\n" + sourceTable);
                        this.status = Status.INIT;
                        Thread.sleep(500); // let the client read the source table before closing
                        destroy();
                    }
                    else if (!authorized) {
                        sendHttp401();
                        destroy();
                    }
                    else if (str.toUpperCase().startsWith("GET /AUTO ")) { // mountpoint AUTO
                        String icyServices = "ICY 200 OK\r\n";
                        ByteBuffer answ = ByteBuffer.wrap(icyServices.getBytes());
                        httpConnectionChannel.write(answ);
                        Thread.sleep(100);
                        log.info(getLog() + "write:\n" + icyServices);
                        this.status = Status.ANY;
                    }
                    else {
                        log.info(getLog() + "Only mountpoint " + MOUNTPOINT_AUTO  + " is allowed");
                        sendHttp401();
                        destroy();
                    }
                }
                else {
                    log.error(getLog() + "Got bad get request, close connection. ");
                    log.error(FennetroConstants.toHex(Arrays.copyOf(bbArray, bytesRead), ", ", true, getLog()));
                    destroy();
                }
            }
            else {
                // In every state except GET_EXPECTED, only data starting with $GPGGA is handled;
                // anything else is ignored.
                if (str.startsWith("$GPGGA")) {
                    if (!authorized) {
                        sendHttp401();
                        destroy();
                    }
                    else {
                        GPGGA gpgga = GPGGA.parse(str.trim());
                        // Each authorized GGA restarts the inactivity timer, so a client that
                        // keeps sending positions keeps its connection.
                        startCloseConnectionTimer();

                        // A bad checksum is only logged; the sentence is still used.
                        if (!gpgga.isChecksumValid()) {
                            log.error(getLog() + "Checksum invalid");
                        }
                        // Only latitudes and longitudes above 0.001 are kept, so zero or negative
                        // values are skipped.
                        if (gpgga.getLat() > 0.001 && gpgga.getLon() > 0.001) {
                            GpsData gpsData = new GpsData(true);
                            gpsData.setLat(gpgga.getLat());
                            gpsData.setLon(gpgga.getLon());
                            gpsData.setHeightEllipsoid(gpgga.getHeightEllipsoid());
                            this.lastGpsData = gpsData;
                            // Maybe we do not get active ZenviVex connection, as we have no valid location)
                            long ts = System.currentTimeMillis();
                            // Restarting the exchanger is throttled to once per 300000 ms: a GGA
                            // at t=0 starts it and sets the next allowed time to 300000, so a GGA
                            // at t=120000 only logs a 180000 ms wait.
                            if (ts > this.tsNextAllowedGGA) {
                                this.tsNextAllowedGGA = ts + 300000L;
                                initZenviVexExchanger();
                            }
                            else {
                                log.info(getLog() + "Do not reinit ZenviVexExchanger on GGA messages more often than 300000 ms. Time to wait: " + (this.tsNextAllowedGGA - ts) + " ms.");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a 401 page with LF line endings and waits 100 ms before the caller destroys the
     * session.
     */
    private void sendHttp401() throws IOException, InterruptedException {
        log.warn(getLog() + "Wrong credentials: " + this.loginname);
        String http401 = "HTTP/1.1 401 Unauthorized\n" + "Date: " + IsoDateParser.getCurrentUTCTimestampT() + "\n" + "Content-Type: text/html\n" + "Connection: close\n" + "\n"
                + "<!DOCTYPE html>\n" + "<html><head><title>401 Unauthorized</title></head>"
                + "<body style=\"background-color:white; color:black;\">\n"
                + "<h1 style=\"text-align:center;\">The server does not recognize your privileges to the requested entity/stream</h1>\n" + "</body></html>\n";
        ByteBuffer answ = ByteBuffer.wrap(http401.getBytes());
        httpConnectionChannel.write(answ);
        Thread.sleep(100);
        log.info(getLog() + "write:\n" + http401);
    }

    
    /**
     * Starts from unauthorized, so each early return or exception leaves the client refused.
     */
    private void checkCredentials() {
        this.authorized = false;
        if ("".equals(this.loginname) || "".equals(this.password))
            return;
        // Only login names ending in -ntrip are accepted.
        if (!this.loginname.endsWith("-ntrip")) {
            log.warn(getLog() + "loginname " + this.loginname + " must end with -ntrip");
            return;
        }
        
        if (this.ntripRtcmRoyalBaseCasterInfoProvider != null) {
            int sessionCount = this.ntripRtcmRoyalBaseCasterInfoProvider.getNumberOfSessions(this.loginname);
            // The provider's count includes this session, so a 21st session is still allowed and a
            // 22nd is refused; the log subtracts one to show the other sessions.
            if (sessionCount > MAX_SESSIONS_PER_USER) {
                log.warn(getLog() + "too many sessions for loginname " + loginname + ": " + (sessionCount-1)); // not counting current session
                return;
            }
        }

        try {
            RestStandardCient client = RestStandardCient.instance();
            String uri = URI_CHECK_LOGIN_PASSWORD;
            RestHttpRequestData restHttpRequestData = new RestHttpRequestData(uri, 20000);
            restHttpRequestData.setAuthScheme("basic");
            restHttpRequestData.setLoginName(this.loginname);
            restHttpRequestData.setPassword(this.password);
            restHttpRequestData.setGET();

            RestHttpResponseData restResponse = client.invokeServer(restHttpRequestData);
            log.info(getLog() + "URI:  " + uri + " status code: " + restResponse.getStatusCode());
            // Only a 2xx status from the REST check authorizes.
            if (restResponse.getStatusCode() < 200 || restResponse.getStatusCode() > 299) {
                return;
            }
            this.authorized = true;
        } catch (FennetroRtException e) {
            log.error(getLog() + e.toString(), e);
        }
        catch (Throwable e) {
            log.error(getLog() + e.toString(), e);
        }
    }
    
    /**
     * The reference is cleared even when the exchanger was no longer connected, so
     * initZenviVexExchanger always creates a fresh one.
     */
    private synchronized void shutdownMessageExchanger() {
        try {
            if (this.messageExchanger != null && this.messageExchanger.isConnected()) {
                log.info(getLog() + "shutdown MessageExchanger");
                this.messageExchanger.shutdown();
            }
            this.messageExchanger = null;
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        
    }
    
    /**
     * <p>Initializes the zenviVexExchanger upon reception of first valid coordniates, if not yet done before</p>
     * 
     */
    private synchronized void initZenviVexExchanger() {
        log.info(getLog() + "init ZenviVexExchanger");
        // An exchanger that is still connected or alive is kept, so repeated GGA messages do not
        // replace a working one.
        if (this.messageExchanger != null && (this.messageExchanger.isConnected() || this.messageExchanger.isAliveXb()))
            return;

        shutdownMessageExchanger();
        
        // This client is handed to the exchanger twice, once for each interface it implements.
        this.messageExchanger = new ZenviVexMessageExchanger(this, "rtk-w9-subscriber", "CHANGE_ME", this);
        GpsData gpsData = getLastGpsData();
        // The last GGA position goes into the client properties that checkSubscriptions later
        // reads through getClientProps.
        if (gpsData != null) {
            this.messageExchanger.appendClientProperty(GnssInfo.KEY_LAT,
                    gpsData.getLatitudeDecimalStr());
            this.messageExchanger.appendClientProperty(GnssInfo.KEY_LON,
                    gpsData.getLongitudeDecimalStr());
        }
        this.messageExchanger.setCompress(true);
        this.messageExchanger.start();
    }

    public synchronized boolean isRtcmServerConnected() {
        return (this.messageExchanger != null) ? this.messageExchanger.isConnected() : false;
    }

    private void startCloseConnectionTimer() {
        // A timeout of zero or less disables closing the connection for inactivity.
        if (this.closeConnectionTimeout <= 0) {
            log.info(getLog() + "closeConnectionTimeout = " + this.closeConnectionTimeout + ". Timer not initialized. ");
            return;
        }
        stopCloseConnectionTimer();
        this.closeConnectionTimer = new Timer();
        // Each call cancels the old timer and schedules a new one on its own Timer thread; when it
        // fires, only the socket is closed and the exchanger keeps running.
        closeConnectionTimer.schedule(new TimerTask() {
            public void run() {
                log.info(getLog() + "closeConnectionTimeout event triggered");
                closeHttpConnectionChannel();
            }
        }, this.closeConnectionTimeout);
    }

    public synchronized void closeHttpConnectionChannel() {
        if (this.httpConnectionChannel != null) {
            try {
                log.info(getLog() + " Closing httpConnectionChannel");
                this.httpConnectionChannel.close();
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
        // Resetting to INIT keeps the stream from being taken for a pending GET request again.
        this.status = Status.INIT;
    }

    private synchronized void stopCloseConnectionTimer() {
        if (this.closeConnectionTimer != null) {
            try {
                this.closeConnectionTimer.cancel();
                this.closeConnectionTimer = null;
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Reschedules the timer at once, so the new timeout counts from this call.
     */
    public void setCloseConnectionTimeout(long closeConnectionTimeout) {
        this.closeConnectionTimeout = closeConnectionTimeout;
        stopCloseConnectionTimer();
        startCloseConnectionTimer();
    }

    public SocketChannel getHttpConnectionChannel() {
        return httpConnectionChannel;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    /**
     * TreeMap keeps types sorted, so the negative counts of ignored frames are listed first.
     */
    public String getMessageTypeCountStats() {
        return messageTypeCountStats.toString();
    }
    
    // =====================  ROYAL BASE  =====================
    
    public static String getRoyalBaseSRC(){
        // Builds STR, NET and CAS source-table lines from fixed coordinates and a fixed name.
        double lat = 47.78;
        double lon = 9.16;
        SourceTableSTR sourceTable = SourceTableSTR.createRoyalBasePlus("wt-r9r-190101", lat, lon);
        return sourceTable.toNtrip();
    }

    public static String getRoyalBaseNET(){
        SourceTableNET sourceTable = SourceTableNET.createRoyalBasePlus("wt-r9r-190101");
        return sourceTable.toNtrip();
    }

    public static String getRoyalBaseCAS(){
        double lat = 47.78;
        double lon = 9.16;
        SourceTableCAS sourceTable = SourceTableCAS.createRoyalBasePlus("wt-r9r-190101", lat, lon);
        return sourceTable.toNtrip();
    }
    
    public static void main(String[] args) {
        NtripRtcmRoyalBaseClient royalClient = new NtripRtcmRoyalBaseClient(1L, null);
        royalClient.initZenviVexExchanger();
        log.info("End");
    }

    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }
}
