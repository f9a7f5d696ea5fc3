package net.fennetro.ntrip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import net.fennetro.gis.Coordinate;
import net.fennetro.nmea.GPGGA;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.rtk.rtcm.RtcmParser1005;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.MapFennetro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NTRIP client: asks a caster for a mount point with an HTTP GET and Basic authentication, then
 * hands the RTCM stream that follows to an {@link I_RtcmData}. A request without a mount point
 * gets the caster's source table. The rover position is sent as NMEA GGA once connected and on
 * each {@link #sendNmeaGGA(String)}.
 * <p>
 * Schema form: <code>ntrip://user:password@host:2101/MOUNTPOINT</code>
 */
public class NtripRtcmClient implements Runnable {
    private static Logger log = LoggerFactory.getLogger(NtripRtcmClient.class.getSimpleName());

    public static final int DEFAULT_PORT = 2101;
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String mountPoint;
    private volatile I_RtcmData rtcmCb;
    private boolean debug;

    private volatile boolean running;
    private volatile boolean connected;
    private volatile boolean shutdown;
    private volatile String fatalError;
    private volatile Socket socket;
    private boolean sourceTable;
    private SourceTableManager sourceTableManager;

    private Coordinate location;
    private String roverName = "";
    private final RtcmParser1005 rtcmParser1005;
    private BaseInfo baseInfo;

    public NtripRtcmClient(String host, int port, String user, String password, String mountPoint, I_RtcmData rtcmCb) {
        this.host = host;
        this.port = port;
        this.user = (user == null) ? "" : user;
        this.password = (password == null) ? "" : password;
        this.mountPoint = (mountPoint == null) ? "" : mountPoint;
        this.rtcmCb = rtcmCb;
        this.rtcmParser1005 = new RtcmParser1005(false, host + "/" + this.mountPoint);
    }

    /**
     * @param schema for example "ntrip://user:password@caster.example:2101/MP1", see {@link #getSchema()}
     */
    public NtripRtcmClient(String schema, I_RtcmData rtcmCb) {
        this(URI.create(schema), rtcmCb);
    }

    private NtripRtcmClient(URI uri, I_RtcmData rtcmCb) {
        this(uri.getHost(), (uri.getPort() > 0) ? uri.getPort() : DEFAULT_PORT,
                userInfo(uri, 0), userInfo(uri, 1),
                (uri.getPath() == null) ? "" : uri.getPath().replaceFirst("^/", ""), rtcmCb);
    }

    private static String userInfo(URI uri, int index) {
        String[] userPassword = (uri.getUserInfo() == null) ? new String[0] : uri.getUserInfo().split(":", 2);
        return (index < userPassword.length) ? userPassword[index] : "";
    }

    /**
     * From the command line: <code>-schema ntrip://user:password@host:2101/MP1</code>, or
     * <code>-host caster.example -port 2101 -user u -password p -mountPoint MP1</code>; <code>-debug true</code>;
     * the rover position for the GGA: <code>-lat 47.78 -lon 9.16 -heightGeoid 500</code>
     */
    public static NtripRtcmClient createNtripRtcmClient(MapFennetro map) {
        String schema = map.get("schema", (String)null);
        NtripRtcmClient client = (schema != null) ? new NtripRtcmClient(schema, null)
                : new NtripRtcmClient(map.get("host", "localhost"), map.get("port", DEFAULT_PORT),
                        map.get("user", ""), map.get("password", ""), map.get("mountPoint", ""), null);
        client.debug = map.get("debug", false);
        if (map.get("lat", (String)null) != null)
            client.setLocation(map.get("lat", 0.0), map.get("lon", 0.0), map.get("heightGeoid", 0.0));
        return client;
    }

    /**
     * @return a $GPGGA sentence with the current UTC time, GPS fix quality and the given position
     */
    public static String getNmeaGGA(double lat, double lon, double heightGeoid) {
        GPGGA gga = new GPGGA();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        gga.setTimestampMillisFromNMEA(null, timeFormat.format(new Date()));
        gga.setLat(lat);
        gga.setLon(lon);
        gga.setHeightGeoidM(heightGeoid);
        gga.setQuality(1);
        gga.setSatInUse(12);
        gga.setHdop(1.0f);
        gga.setTimeSinceLastUpdate("");
        gga.setRefStationId("");
        return gga.toNmea();
    }

    /**
     * Starts the connection in its own thread, unless one is running.
     */
    public synchronized void runAsThread() {
        if (running)
            return;
        running = true;
        shutdown = false;
        fatalError = null;
        Thread thread = new Thread(this, "NtripRtcmClient " + host + "/" + mountPoint);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        running = true;
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            OutputStream out = s.getOutputStream();
            out.write(createRequest().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = new BufferedInputStream(s.getInputStream());
            String firstLine = readLine(in);
            if (firstLine == null)
                throw new IOException("No answer from " + host + ":" + port);
            if (debug)
                log.info(this + " got " + firstLine);
            if (firstLine.startsWith("SOURCETABLE")) {
                String meta = firstLine + "\r\n" + readUntil(in, "ENDSOURCETABLE");
                sourceTable = true;
                sourceTableManager = SourceTableManager.parse(meta);
                if (mountPoint.length() > 0)
                    fatalError = "Mount point " + mountPoint + " is not served by " + host + ":" + port;
                onMetaResponse(meta);
            }
            else if (firstLine.startsWith("ICY 200") || firstLine.matches("HTTP/1\\.\\d 200.*")) {
                // "ICY 200 OK" (NTRIP 1) ends with its first line, HTTP ends with an empty line
                String meta = firstLine.startsWith("ICY") ? firstLine + "\r\n" : firstLine + "\r\n" + readUntil(in, "");
                connected = true;
                onMetaResponse(meta);
                I_RtcmData cb = rtcmCb;
                if (cb != null)
                    cb.onConnected(mountPoint);
                if (location != null)
                    sendNmeaGGA(getNmeaGGA(location.getLat(), location.getLng(), location.getHeightGeoid()));
                byte[] buf = new byte[4096];
                int n;
                while (!shutdown && (n = in.read(buf)) >= 0) {
                    if (n == 0)
                        continue;
                    readBaseLocation(buf, n);
                    cb = rtcmCb;
                    if (cb != null)
                        cb.onRtcmData(buf, n);
                }
            }
            else {
                // e.g. "HTTP/1.1 401 Unauthorized": retrying will not help
                fatalError = firstLine;
                onMetaResponse(firstLine + "\r\n" + readUntil(in, ""));
            }
        } catch (Throwable e) {
            if (!shutdown) {
                log.warn(this + " failed: " + e.toString());
                I_RtcmData cb = rtcmCb;
                if (cb != null)
                    cb.onException(e.toString(), (e instanceof FennetroRtException) ? (FennetroRtException)e
                            : new FennetroRtException(ErrorCode.COMMUNICATION_IO, this + ": " + e.toString(), e));
            }
        } finally {
            socket = null;
            connected = false;
            running = false;
            I_RtcmData cb = rtcmCb;
            if (cb != null)
                cb.onShutdown(mountPoint);
        }
    }

    private String createRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("GET /").append(mountPoint).append(" HTTP/1.0\r\n");
        sb.append("User-Agent: NTRIP FennetroNtripClient/1.0").append(roverName.isEmpty() ? "" : " " + roverName).append("\r\n");
        sb.append("Accept: */*\r\n");
        if (user.length() > 0) {
            String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            sb.append("Authorization: Basic ").append(auth).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        return sb.toString();
    }

    private void onMetaResponse(String meta) {
        I_RtcmData cb = rtcmCb;
        if (cb != null)
            cb.onMetaResponse(mountPoint, meta);
    }

    /**
     * Keeps the station position of the RTCM 1005 messages in the stream.
     */
    private void readBaseLocation(byte[] buf, int n) {
        try {
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            rtcmParser1005.readMessage(data);
            if (rtcmParser1005.isValid())
                baseInfo = new BaseInfo(getCurrentBaseName(), "RTCM 1005", rtcmParser1005.getLat(), rtcmParser1005.getLon(), rtcmParser1005.getH());
        } catch (Throwable e) {
            if (debug)
                log.info(this + " no RTCM 1005: " + e.toString());
        }
    }

    /** @return the line without its end, or null at the end of the stream */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r')
                line.write(b);
        }
        if (b < 0 && line.size() == 0)
            return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Reads lines up to and including the one that equals lastLine, or to the end of the stream. */
    private static String readUntil(InputStream in, String lastLine) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = readLine(in)) != null) {
            sb.append(line).append("\r\n");
            if (line.equals(lastLine))
                break;
        }
        return sb.toString();
    }

    /**
     * Sends the rover position to the caster.
     */
    public void sendNmeaGGA(String nmeaGGA) {
        Socket s = socket;
        if (s == null || !connected)
            throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION, this + " is not connected, GGA not sent");
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((nmeaGGA + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            if (debug)
                log.info(this + " sent " + nmeaGGA);
        } catch (IOException e) {
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, this + " sending GGA failed", e);
        }
    }

    public void shutdown() {
        shutdown = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log.warn(this + " close: " + e.toString());
            }
        }
    }

    /**
     * Position sent as GGA right after connecting.
     */
    public void setLocation(double lat, double lng, double heightGeoid) {
        Coordinate coord = new Coordinate(lng, lat);
        coord.setHeightGeoid(heightGeoid);
        this.location = coord;
    }

    public void setRoverName(String roverName) {
        this.roverName = (roverName == null) ? "" : roverName;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isFatalError() {
        return fatalError != null;
    }

    public String getFatalError() {
        return fatalError;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getHost() {
        return host;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public String getSchema() {
        return getSchemaNoMountPoint() + "/" + mountPoint;
    }

    public String getSchemaNoMountPoint() {
        return "ntrip://" + (user.isEmpty() ? "" : user + ":" + password + "@") + host + ":" + port;
    }

    /**
     * @return true if the caster answered with its source table
     */
    public boolean isSourceTable() {
        return sourceTable;
    }

    public SourceTableManager getSourceTableManager() {
        return sourceTableManager;
    }

    public boolean hasSourceTableManager() {
        return sourceTableManager != null;
    }

    public void setSourceTableManager(SourceTableManager sourceTableManager) {
        this.sourceTableManager = sourceTableManager;
    }

    public void setRtcmCb(I_RtcmData rtcmCb) {
        this.rtcmCb = rtcmCb;
    }

    public I_RtcmData getRtcmCb() {
        return rtcmCb;
    }

    /**
     * @return the reference station of the last RTCM 1005 message, or null
     */
    public BaseInfo getBaseInfo() {
        return baseInfo;
    }

    public Coordinate getBaseLocation() {
        BaseInfo bi = baseInfo;
        return (bi == null) ? null : new Coordinate(bi.getLon(), bi.getLat(), bi.getHeightOrthoM());
    }

    public String getCurrentBaseName() {
        return host + "/" + mountPoint;
    }

    @Override
    public String toString() {
        return "NtripRtcmClient " + (user.isEmpty() ? "" : user + "@") + host + ":" + port + "/" + mountPoint;
    }
}
