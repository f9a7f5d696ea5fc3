/*
 * Decides which location fixes are sent to the server while tracking runs, and decorates each sent
 * fix with a track name, alarms and queued key/value attributes. Fixes arrive through
 * onUpdateLocation or onGpsData, are thinned by distance checks and a progressive Douglas-Peucker
 * reducer, and fall back to a heartbeat when nothing was reduced out for long enough. Every
 * outgoing fix goes through publishLocation, which moves to the main thread, injects extra info
 * and lets registered listeners veto it. The started flag is set by start() and cleared by stop();
 * onGpsData does nothing while it is false, and publishLocation does not check it.
 */
package net.fennetro.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.util.Helper;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.gis.algorithm.DouglasPeucker;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.TrackingRate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

public class TrackingManager implements I_LocationUpdateReceiver {
    private static Logger log = LoggerFactory.getLogger(TrackingManager.class.getName());

    private ServiceMain serviceMain;
    /**
     * Holds the progressive reduction state across calls; stop() resets it, and it is fed only
     * from onGpsData.
     */
    private DouglasPeucker douglasPeucker = new DouglasPeucker();
    private SharedPreferences sharedPreferences;
    private TelephonyManager telephone;
    /**
     * Last fix handed to the client for sending; it drives the heartbeat timer and the
     * minimum-distance check, and is cleared on stop().
     */
    private GpsData lastPublished;
    /**
     * Last fix that passed the distance checks and was given to the reducer, used to drop
     * near-duplicate points.
     */
    private GpsData lastChecked;
    private float toleranceM;
    private int heartbeatSeconds;
    private boolean started;
    private boolean cellIdLogged;

    /**
     * Keyed by path so each attribute has at most one pending value; every access synchronizes on
     * this map.
     */
    private Map<PathId, AdditionalTrackingInfo> additionalTrackingInfo = new HashMap<>();
    /**
     * Only weak references are kept, and callSendPreListeners prunes cleared ones.
     */
    private List<WeakReference<I_TrackingListener>> listeners = new ArrayList<>();

    /**
     * Default stored in config_tracking_default_trackname
     */
    private String trackNameCached;

    /**
     * Lets the reducer work on plain coordinates while the result can be cast back to recover the
     * full GpsData.
     */
    private class GpsDataHolder extends KmlGeoPoint {
        public GpsData gpsData;
        public GpsDataHolder(GpsData gpsData) {
            super(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal());
            this.gpsData = gpsData;
        }
    }

    private class AdditionalTrackingInfo {
        public PathId pathId;
        /**
         * 0 means inject once and then drop, a negative value means keep until removed, a positive
         * value is an absolute expiry in epoch milliseconds.
         */
        public long untilMillis;
        public GpsDataAttribValue value;
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AdditionalTrackingInfo that = (AdditionalTrackingInfo) o;
            return untilMillis == that.untilMillis && Objects.equals(pathId, that.pathId) && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pathId.getPathStr(), value, untilMillis);
        }
    }

    /**
     * When to publish an (addional) info.
     */
    public enum SendBehaviour {
        /** May be combined with next next regular tracking publish */
        SEND_WHEN_CONVENIENT,

        /** When tracking, sends it directly out (if suitable), otherwise treats it like SEND_WHEN_CONVENIENT and waits for next tracking. */
        SEND_IMMEDIATELY,

        /** Send regardless of tracking on/off */
        FORCE_IMMEDIATELY
    }

    public TrackingManager(ServiceMain serviceMain, Context context) {
        this.serviceMain = serviceMain;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Loads tolerance and heartbeat before start(), so they are in place even if start() is
        // never called.
        setTrackingRate(serviceMain.getTrackingRate());
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void start() {
        // Runs before the started check, so calling start() again while running refreshes the rate
        // settings.
        setTrackingRate(serviceMain.getTrackingRate());
        if (isStarted())
            return;
        log.info("TrackingManager start");
        // Set before the TRACKING_ON alarm so the state is already running when listeners see that
        // fix.
        started = true;
        triggerAlarm(null, RuleTypeEnum.TRACKING_ON);
        FennetroLocationManager2.getInstance().sendLocationUpdates(this);
        broadcastTrackingStatus();
    }


    public synchronized void stop() {
        try {
            if (!started)
                return;
            // Location updates stop first, so no new fix can reach the reducer between its reset
            // and the clearing of state below.
            FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);

            // The reset hands back the last point the reducer still held; it is published with
            // TRACKING_OFF so the track ends at the true final position.
            GpsDataHolder last = (GpsDataHolder) douglasPeucker.resetProgressiveDP();
            if (last != null && last.gpsData != null) {
                last.gpsData.setAlarm(RuleTypeEnum.TRACKING_OFF);
                publishLocation(last.gpsData);
            }
            lastChecked = null;
            lastPublished = null;
            started = false;
            broadcastTrackingStatus();
        } catch(Throwable t) {
            t.printStackTrace();
            log.error("Internal stop() error: " + t);
        }
    }

    /**
     * Sends a net.fennetro.android.BROADCAST_TRACKING_ALIVE or net.fennetro.android.BROADCAST_TRACKING_DEAD,
     * depending if tracking or not.
     */
    public void broadcastTrackingStatus() {
        if (isStarted()) {
            FennetroApplication.instance().sendBroadcast(new Intent("net.fennetro.android.BROADCAST_TRACKING_ALIVE"));
        }
        else {
            FennetroApplication.instance().sendBroadcast(new Intent("net.fennetro.android.BROADCAST_TRACKING_DEAD"));
        }

    }


    /**
     * Register a listener (must have only weak references in it).
     * @param listener The listener to register. Will be stored with a weak reference in a list.
     */
    public synchronized void addTrackingListener(WeakReference<I_TrackingListener> listener) {
        // A reference that is null or already cleared is dropped at once.
        if (listener == null || listener.get() == null)
            return;
        this.listeners.add(listener);
    }

    public synchronized void removeTrackingListener(I_TrackingListener listener) {
        for (int i=0; i < this.listeners.size(); i++) {
            // Matches by identity and steps i back after a removal so the shifted next entry is
            // not skipped; every entry for that listener is removed.
            if (this.listeners.get(i).get() == listener) {
                this.listeners.remove(i);
                i--;
            }
        }
    }

    public void onGpsData(GpsData gpsData) {
        try {
            // Cell-based fixes pass even when not valid, as long as latitude and longitude are
            // present.
            if (started && gpsData != null && gpsData.hasLatLonNotNull() &&
                    (gpsData.isValid() || gpsData.hasCellId())) {

                // Thresholds are capped at one metre: a tolerance of 5 gives 1.0 m to the last
                // published fix and 1.0 m to the last checked one, while 0.4 gives 0.4 m and 0.2
                // m.
                double minDistToLastPublishedM = Math.min(toleranceM, 1.0);
                double minDistToLastCheckedM = Math.min(toleranceM / 2.0, 1.0);
                // Skip points too close to the last published or the last checked one
                boolean publish = lastPublished == null || !(gpsData.getDistance(lastPublished) * 1000.0 < minDistToLastPublishedM);
                if (lastChecked != null && gpsData.getDistance(lastChecked) * 1000.0 < minDistToLastCheckedM)
                    publish = false;

                GpsData toUpload = null;
                GpsDataHolder gpsDataHolder = new GpsDataHolder(gpsData);
                // A tolerance below 0.001 (the rate switch off sets 0) bypasses the reducer,
                // leaving only the heartbeat to send fixes.
                if (toleranceM >= 0.001F && publish) {
                    lastChecked = gpsData;
                    // The reducer returns a point only when it becomes fixed in the simplified
                    // line, so the uploaded fix may be an earlier one than gpsData.
                    GpsDataHolder resultDps = (GpsDataHolder) douglasPeucker.reduceProgressive(gpsDataHolder, toleranceM, new DouglasPeucker.ToleranceInMeters());
                    if (resultDps != null) {
                        toUpload = resultDps.gpsData;
                    }
                }

                if (toUpload == null) {
                    if (heartbeatSeconds > 0) {
                        // With nothing published yet the elapsed time counts as infinite, so the
                        // first fix goes out once a heartbeat is configured.
                        int elapsedSeconds = Integer.MAX_VALUE;
                        if (lastPublished != null)
                            elapsedSeconds = (int)((gpsData.getTimestampMillis() - lastPublished.getTimestampMillis()) / 1000L);
                        if (elapsedSeconds >= heartbeatSeconds) {
                            // The heartbeat point is also handed to the reducer so its state
                            // includes the point just sent.
                            douglasPeucker.progressiveReductionFixPoint(gpsDataHolder);
                            toUpload = gpsData;
                        }
                    }
                }

                if (toUpload != null) {
                    publishLocation(toUpload);
                }
            }
        }
        catch (Throwable e0) {
            e0.printStackTrace();
            log.error(e0.toString());
        }
    }

    public void setHearbeatSeconds(int heartbeatSeconds) {
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public void setToleranceM(float toleranceM) {
        this.toleranceM = toleranceM;
    }


    /**
     * Sets the DP tolerance and the heartbeat interval in seconds.
     * @param trackingRate  The tracking rate to take the settings from
     */
    public void setTrackingRate(TrackingRate trackingRate) {
        // A switch of 0 disables the setting, so the interval or tolerance held in the rate is
        // ignored.
        if (trackingRate.getSwitchIntervalHeartBeat() == 0)
            setHearbeatSeconds(0);
        else
            setHearbeatSeconds(trackingRate.getSendIntervalHeartBeat());
        if (trackingRate.getSwitchToleranceM() == 0)
            setToleranceM(0f);
        else
            setToleranceM(trackingRate.getTrackingToleranceM());
    }


    /**
     * Publishes the location on the main thread if it is valid or has a cell id.
     */
    public void publishLocation(GpsData gpsData) {
        if (gpsData != null) {
            // Off the main thread, the same call is re-posted to the main looper and this
            // invocation returns; the reposted call does the work.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final GpsData g = gpsData;
                new Handler(Looper.getMainLooper()).post(() -> {
                    publishLocation(g);
                });
                return;
            }

            try {
                if (gpsData.isValid() || gpsData.hasCellId()) {

                    String trackName = getTrackName();

                    if (trackName != null && trackName.length() > 0) {
                        // The track name is written under key "t" in the std attributes, created
                        // if absent.
                        gpsData.getStd(true).putDirect("t", new GpsDataTrivialValue(trackName));
                    }

                    // Runs before the listeners, so they can see and veto the final attributes.
                    injectAdditionalInfo(gpsData);

                    // Listeners may cancel sending:
                    if (callSendPreListeners(gpsData)) {
                        boolean published = serviceMain.getFennetroClientLifeCycle().sendMyLocation(gpsData);
                        // Recorded after the send attempt whether or not sendMyLocation succeeded,
                        // so heartbeat timing counts from the attempt.
                        lastPublished = gpsData;
                        if (!published && serviceMain.getFennetroClientLifeCycle().isConnected()) {
                            log.warn("XbAccess isConnected=true but couldn't publish NMEA");
                        }
                    }
                }
            } catch (Throwable e0) {
                e0.printStackTrace();
            }
        }
    }

    /**
     * Publishes an alarm with the given location, or the last known one if none given.
     * GPS signal alarms are ignored.
     */
    public void triggerAlarm(GpsData gpsData, RuleTypeEnum rte) {
        // GPS signal alarms return here and publish nothing.
        if (RuleTypeEnum.GPSSIGNAL_OK.equals(rte) || RuleTypeEnum.GPSSIGNAL_LOST.equals(rte))
            return;
        log.info("Trigger alarm " + rte);
        if (gpsData == null) {
            android.location.Location location = FennetroLocationManager2.getInstance().getLastKnownLocation();
            if (location == null)
                gpsData = new GpsData(true);
            else
                gpsData = Helper.convert(location);
        }
        // The alarm is stored as a string under "alarm" in the std attributes, next to the track
        // name added later.
        gpsData.getStd(true).putDirect("alarm", new GpsDataTrivialValue(rte.toAlarmString()));
        publishLocation(gpsData);
    }


    /* Asks all listeners whether to send; the first one returning false cancels sending. Cleared references are removed. */
    private boolean callSendPreListeners(GpsData gpsData) {
        boolean doSend = true;
        for (int i=0; i < this.listeners.size(); i++) {
            I_TrackingListener handler = this.listeners.get(i).get();
            if (handler == null) {
                this.listeners.remove(i);
                i--;
            }
            else {
                if (doSend) {
                    try {
                        // A listener that throws is reported and leaves doSend unchanged, so a
                        // failure does not cancel sending.
                        doSend = (handler.onTrackingSendPre(gpsData));
                    } catch (Throwable ex) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onTrackingSendPre", ex);
                    }
                }
                // Stops at the first veto; later listeners are not asked, and cleared references
                // after this point stay until a later call.
                if (!doSend)
                    break;
            }
        }
        return doSend;
    }


    /** Adds all additional info to the given location; expired and one-time entries are removed afterwards */
    private void injectAdditionalInfo(GpsData gpsData) {
        List<PathId> removeList = new ArrayList<>();
        long currentMillis = System.currentTimeMillis();
        synchronized (additionalTrackingInfo) {
            for (AdditionalTrackingInfo info : additionalTrackingInfo.values()) {
                // Expired entries are dropped without being injected. Example: an entry put with
                // 30 s expires 30000 ms after the put.
                if (info.untilMillis > 0L && info.untilMillis < currentMillis) {
                    removeList.add(info.pathId);
                }
                else {
                    // An entry with 0 is injected into this one fix and then dropped; negative
                    // values stay until removed.
                    if (info.untilMillis == 0L)
                        removeList.add(info.pathId);
                    gpsData.put(info.pathId, info.value);
                }
            }
            // Removal waits until iteration ends, since removing inside the values() loop would
            // break the iterator.
            for (PathId key : removeList) {
                additionalTrackingInfo.remove(key);
            }
        }
    }


    /** Returns the additional info stored for the given path, or null. */
    public GpsDataAttribValue getAdditionalTrackingInfo(PathId pathId) {
        synchronized (additionalTrackingInfo) {
            AdditionalTrackingInfo tmp = additionalTrackingInfo.get(pathId);
            return tmp != null ? tmp.value : null;
        }
    }


    /** Removes the key/value pair to the NMEA (GpsData). */
    public boolean removeAdditionalTrackingInfo(PathId pathId) {
        synchronized (additionalTrackingInfo) {
            return additionalTrackingInfo.remove(pathId) != null;
        }
    }


    /** Adds the given key/value pair to every NMEA (GpsData) until removeAdditionalTrackingInfo() is invoked. */
    public boolean putAdditionalTrackingInfo(PathId pathId, String value, long offsetTimestampMillis, SendBehaviour sb) {
        return putAdditionalTrackingInfo(pathId, new GpsDataTrivialValue(value), offsetTimestampMillis, sb);
    }


    /** Adds the given key/value pair to every NMEA (GpsData) until removeAdditionalTrackingInfo() is invoked. */
    public boolean putAdditionalTrackingInfo(PathId pathId, GpsDataAttribValue value, long offsetTimestampMillis, SendBehaviour sb) {
        boolean addedOrChanged = false;
        synchronized(additionalTrackingInfo) {
            // A null value means remove; the nested lock on the same map is reentrant.
            if (value == null) {
                return removeAdditionalTrackingInfo(pathId);
            }
            // Discard editing of 'ts':
            else if ("ts".equals(pathId) || "guid".equals(pathId)) {
                return false;
            }
            else {
                AdditionalTrackingInfo tmp = new AdditionalTrackingInfo();
                tmp.pathId = pathId;
                tmp.value = value;
                // The offset is in seconds: 30 gives now plus 30000 ms, while 0 and negative
                // values are stored unchanged with their own meaning.
                if (offsetTimestampMillis <= 0L) {
                    tmp.untilMillis = offsetTimestampMillis;
                }
                else {
                    tmp.untilMillis = System.currentTimeMillis() + offsetTimestampMillis * 1000L;
                }
                AdditionalTrackingInfo existing = additionalTrackingInfo.get(pathId);
                // A positive offset puts the current time into untilMillis, so re-putting the same
                // value with the same offset usually counts as changed.
                if (existing != null && existing.equals(tmp)) {
                    addedOrChanged = false;
                } else {
                    additionalTrackingInfo.put(pathId, tmp);
                    addedOrChanged = true;
                }
            }
        }

        // Runs outside the lock; SEND_IMMEDIATELY publishes only while tracking, FORCE_IMMEDIATELY
        // always, both using the last known location.
        if (sb == SendBehaviour.FORCE_IMMEDIATELY || (isStarted() && sb == SendBehaviour.SEND_IMMEDIATELY)) {
            // publishLocation ignores a null result, and on success the new entry is injected into
            // this fix.
            publishLocation(Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation()));
        }

        return addedOrChanged;
    }


    /**
     * Resolves the track name from 'config_tracking_default_trackname', substituting ${date} and ${loginName}.
     * @return '${date}' default, otherwise current from 'config_tracking_default_trackname'.
     */
    public String getTrackName() {
        // Defaults to "${date}" when nothing is stored, so a fresh install gets a date-based name.
        String trackName = sharedPreferences.getString("config_tracking_default_trackname", "${date}");

        // Autocreate a trackname? Check for empty, or date by valiant size comparison, or if replace() below has any substitution to do ...
        if (trackName.length() == 0 || (trackName.startsWith("20") && trackName.length()==10) || trackName.contains("${")) {
            if (trackName.contains("${")) {
                ReplaceVariable rv = new ReplaceVariable();
                rv.setAllowRecursive(true);
                // The lambda supplies date and loginName and returns any other key's own name as
                // its value.
                trackName = rv.replace(trackName, key -> {
                    if (key.equals("date"))
                        return IsoDateParser.getIsoDateStr(null);
                    else if (key.equals("loginName"))
                        return serviceMain.getMyLoginName();
                    return key;
                });
            }
            else {
                trackName = IsoDateParser.getIsoDateStr(null);
            }
            // Only generated names notify the service, and also the first time, when the cache is
            // still null; a fixed name is cached silently.
            if (!trackName.equals(this.trackNameCached)) {
                String oldTrackName = this.trackNameCached;
                serviceMain.onTrackNameChanged(oldTrackName, trackName);
            }
        }
        this.trackNameCached = trackName;

        return trackName;
    }


    public void setTrackName(String trackName) {
        // apply() writes asynchronously, and the next getTrackName call reads the new value.
        sharedPreferences.edit().putString("config_tracking_default_trackname", trackName).apply();
    }


    public void shutdown() {
        // Shutdown is just stop(), so the final point is published with a TRACKING_OFF alarm.
        stop();
    }


    public GpsData getLastPublishedGpsData() {
        return this.lastPublished;
    }


    @Override
    public boolean requiresUpdatesInBackground() {
        // Tracking needs fixes while the app is in the background.
        return true;
    }


    @Override
    public void onUpdateLocation(android.location.Location location) {
        // Every platform fix enters the same filtering path as direct GpsData input.
        onGpsData(Helper.convert(location));
    }

    /**
     * BLE info does not change tracking.
     */
    public void onFennetro(BleFennetroInfo fennetroInfo) {

    }

    @Override
    public void onSatelliteInfo(SatellitesManager satellitesManager) {

    }

    @Override
    public void onUpdateLocationSecondary(BluetoothConnectionRtk bluetoothConnectionRtk, android.location.Location location, BluetoothDeviceConfig bluetoothDeviceConfig) {

    }
}
