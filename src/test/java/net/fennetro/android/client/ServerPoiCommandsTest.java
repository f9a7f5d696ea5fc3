package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PropertyCollection;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The server hands the device POI types (forms) and POI tasks, and refuses a POI the device sends. */
@RunWith(RobolectricTestRunner.class)
public class ServerPoiCommandsTest {

    private Backend backend;
    private FennetroApplication app;
    private PoiConfigManagerDB configs;
    private final List<Intent> localBroadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        configs = app.service(true).getPoiConfigManager();
        IntentFilter filter = new IntentFilter("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        filter.addAction("net.fennetro.android.BROADCAST_POIS_DELETED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** A POI type is added, gets one more input, and is removed; the device reports its POI types back. */
    @Test
    public void poiConfigAddedExtendedRemoved() throws Exception {
        PropertyCollection config = Backend.LAMP.toPropertyCollection();
        config.put("type", "addPoiConfig");
        backend.command(Backend.withData(Backend.task("doAction"), config));
        assertTrue(AppHost.idleUntil(() -> configs.getPoiConfig("acme-poicfg/lamp") != null, 10000));
        assertNotNull(backend.await("device.demo.status", "acme-poicfg/lamp", 10000));

        backend.command(Backend.action("addInputControl", "_action", "containerId=lamp,id=colour,poiUniqueId=acme-poicfg/lamp,type=string"));
        assertTrue(AppHost.idleUntil(() -> configs.getPoiConfig("acme-poicfg/lamp").getPoiAttribConfig("colour") != null, 10000));

        backend.command(Backend.action("removeInputControl", "_action", "poiUniqueId=acme-poicfg/lamp"));
        assertTrue(AppHost.idleUntil(() -> configs.getPoiConfig("acme-poicfg/lamp") == null, 10000));
        assertTrue(AppHost.idleUntil(() -> localBroadcasts.size() >= 3, 5000));
    }

    /** POI tasks are set (with a toast and a notice to the screens), updated and removed. */
    @Test
    public void poiTasksSetUpdatedRemoved() throws Exception {
        configs.putPoiConfig(Backend.LAMP, true);
        DBGpsData tasks = DBManager2.getInstance().getDbGpsData();
        backend.command(poiTasks("set.POI_TASK", Backend.lamp("lamp-1", 47.66)));
        assertTrue(AppHost.idleUntil(() -> tasks.getPoiTaskByGUID("lamp-1") != null, 10000));
        AppHost.idleUntil(() -> app.getString(R.string.toast_new_poi_task, 1, "acme-poicfg/lamp").equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(app.getString(R.string.toast_new_poi_task, 1, "acme-poicfg/lamp"), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.idleUntil(() -> localBroadcasts.stream().anyMatch(i ->
                List.of("lamp-1").equals(List.of(i.getStringArrayExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.GUIDS")))), 5000));

        backend.command(poiTasks("update.POI_TASK", Backend.lamp("lamp-1", 47.70)));
        assertTrue(AppHost.idleUntil(() -> tasks.getGpsDataForReading("lamp-1").getGpsDataForReading().getLatitudeDecimal() == 47.70, 10000));

        backend.command(Backend.action("remove.POI_TASK", "lamp-1", ""));
        assertTrue(AppHost.idleUntil(() -> tasks.getPoiTaskByGUID("lamp-1") == null, 10000));
        assertTrue(AppHost.idleUntil(() -> localBroadcasts.stream().anyMatch(i -> i.getAction().endsWith("POIS_DELETED")), 5000));
    }

    /** The server refuses a POI the device sends: the user is told, and the POI is marked as failed. */
    @Test
    public void refusedPoiIsMarkedFailed() throws Exception {
        configs.putPoiConfig(Backend.LAMP, true);
        backend.command(poiTasks("set.POI_TASK", Backend.lamp("lamp-1", 47.66)));
        DBGpsData tasks = DBManager2.getInstance().getDbGpsData();
        assertTrue(AppHost.idleUntil(() -> tasks.getPoiTaskByGUID("lamp-1") != null, 10000));

        app.service(true).getPoiSender().sendPoiCompleteSync(ValueHolderContainer.loadHierarchyFromDb("lamp-1"), true, true, false);
        Backend.Msg sent = backend.await("fennetro.service", "addPoiHierarchy", 10000);
        assertNotNull(sent);
        ServiceTO poi = ServiceListTO.parse(sent.content).getServices().get(0);
        ServiceListTO refusal = FennetroClientBase.wrapToServiceTOException(poi,
                new FennetroRtException(ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED, "no write permission"));
        backend.respond(refusal.getServices().get(0));

        String told = app.getString(R.string.watcheeclient_poi_auth_error, ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED.getErrorCode());
        assertTrue(AppHost.idleUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(SyncFlagEnum.ERROR, tasks.getPoiTaskByGUID("lamp-1").getSyncStateEnum());
    }

    private static ServiceTO poiTasks(String type, GpsData... pois) {
        GpsDatas list = new GpsDatas();
        for (GpsData poi : pois) {
            list.add(poi);
        }
        ServiceTO service = Backend.task("doAction");
        service.setMime("application/fennetro.poi3-arr+json");
        service.addProp("data:type", type);
        service.setData(list.toJsonArrayStr(GpsDataSerializationOptions.JSON2023));
        return service;
    }
}
