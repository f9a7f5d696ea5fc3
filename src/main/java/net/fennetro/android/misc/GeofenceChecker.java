/*
 * Checks incoming GPS fixes against the geofences loaded from the local database, and raises an
 * alarm through the service's tracking manager when one of them returns a rule type. One shared
 * instance holds the geofence list. refreshGeofences reloads that list and then registers or
 * unregisters the instance with the location manager, depending on whether any geofence was
 * loaded. The location manager then passes each fix in through onUpdateLocation. Every access to
 * the list is synchronized on the list itself, so a reload cannot run in the middle of a check.
 */
package net.fennetro.android.misc;

import android.content.Context;

import java.util.ArrayList;

import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.util.Helper;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.gis.Geofence;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.nmea.SatellitesManager;

public class GeofenceChecker implements I_LocationUpdateReceiver {
    private static GeofenceChecker mGeofenceChecker;

    private final Context context;
    private final ServiceMain serviceMain;
    private final ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();

    private GeofenceChecker(Context context, ServiceMain serviceMain) {
        this.context = context;
        this.serviceMain = serviceMain;
    }

    /**
     * Creates the single instance lazily under the class lock. The context and service passed on
     * the first call are kept for the life of the instance, and the arguments given on any later
     * call are ignored.
     */
    public static GeofenceChecker getInstance(Context context, ServiceMain serviceMain) {
        synchronized (GeofenceChecker.class) {
            if (mGeofenceChecker == null) {
                mGeofenceChecker = new GeofenceChecker(context, serviceMain);
            }
            return mGeofenceChecker;
        }
    }

    /**
     * Replaces the list with the geofences the database returns now. If at least one is loaded,
     * the instance asks for location updates; if none are, it stops them, so an empty result means
     * no fixes arrive here.
     */
    public void refreshGeofences() {
        synchronized (geofenceList) {
            geofenceList.clear();
            DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
            geofenceList.addAll(dbClient.getGeofences(true, false));
            if (geofenceList.size() > 0) {
                FennetroLocationManager2.getInstance().sendLocationUpdates(this);
            } else {
                FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);
            }
        }
    }

    public void checkGeofences(android.location.Location location) {
        // only GPS positions are checked against the geofences
        if (!location.getProvider().equals(android.location.LocationManager.GPS_PROVIDER)) return;
        synchronized (geofenceList) {
            // Geofences are tried in list order, and the method returns after the first one that
            // yields a rule type. So at most one alarm is raised per fix, even if several
            // geofences would match.
            for (Geofence g : geofenceList) {
                net.fennetro.gis.Coordinate gisCoord = new net.fennetro.gis.Coordinate(location.getLongitude(), location.getLatitude());
                if (location.hasAccuracy()) {
                    gisCoord.setPrecisionMeter(location.getAccuracy());
                }
                String locationProvider = location.getProvider();
                if (locationProvider != null && locationProvider.length() > 0) {
                    gisCoord.appendAttribute("deviceType", locationProvider);
                }
                // A null result means no rule fired for this geofence, and the loop moves on to
                // the next one.
                RuleTypeEnum ruleTypeEnum = g.hasAlarmTriggered(gisCoord);
                if (ruleTypeEnum != null) {
                    serviceMain.getTrackingManager().triggerAlarm(Helper.convert(location), ruleTypeEnum);
                    return;
                }
            }
        }
    }

    @Override
    public void onUpdateLocation(android.location.Location location) {
        try {
            this.checkGeofences(location);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean requiresUpdatesInBackground() {
        // Returns true exactly while at least one geofence is loaded, which is the same test
        // refreshGeofences uses to decide whether to register.
        synchronized (geofenceList) {
            return geofenceList.size() > 0;
        }
    }

    @Override
    public void onSatelliteInfo(SatellitesManager satellitesManager) {
        //ignore
    }

    @Override
    public void onUpdateLocationSecondary(BluetoothConnectionRtk connection, android.location.Location location, BluetoothDeviceConfig config) {
        //ignore
    }

    public void onFennetro(BleFennetroInfo fennetroInfo) {
        //ignore
    }
}
