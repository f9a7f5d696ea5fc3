/*
 * Connects Bluetooth device events and tracking broadcasts to the activity's action bar and to
 * driver identification. On creation it registers as a Bluetooth listener, replays devices already
 * connected, and registers for the tracking alive and dead broadcasts. It starts identification at
 * once if tracking already runs. Serial dongles get a mower-state or salt-data item, and Wbox
 * sensor messages and dongle console data become boolean icon items. All items are kept in
 * actionBarItems, keyed by device address, so a disconnect can remove them. onActivityFinished
 * undoes the registrations and drops the activity reference, after which the handlers skip UI
 * work.
 */
package net.fennetro.android.ft300;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.ActionBar;
import net.fennetro.android.activity.v2.ActionBarBooleanIconView;
import net.fennetro.android.activity.v2.ActionBarMowerStatesView;
import net.fennetro.android.activity.v2.ActionBarSaltDataView;
import net.fennetro.android.activity.v2.I_ActionBarItem;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothConnectionSerialDongle;
import net.fennetro.android.bluetooth.BluetoothConnectionWbox;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.bluetooth.I_RS232MessageListener;
import net.fennetro.android.bluetooth.I_WboxMessageListener;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.ble.WboxMessage;
import net.fennetro.console.ConsoleDataParserBase;
import net.fennetro.ft300.Ft300BboxConfig;
import net.fennetro.ft300.Ft300BboxSensorConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ft300UiDriver extends BroadcastReceiver implements I_BluetoothListener, I_WboxMessageListener, I_RS232MessageListener
{
    static private Logger log = LoggerFactory.getLogger("Ft300UiDriver");

    public final static String DEVICE_CONFIG_IDS_BBOX[] = new String[] {"global/gp_bboxConfig", "global/gp_bboxSensorConfig"};

    /**
     * Set to null by onActivityFinished, and the UI paths check it before touching the action bar.
     */
    private FennetroActivity fennetroActivity;

    /**
     * Action bar items per Bluetooth address, in TreeMap key order. The lists are mutable
     * ArrayLists so the sensor handlers can append icons to a list already stored for a device.
     */
    private Map<String, List<I_ActionBarItem>> actionBarItems = new TreeMap<>();
    private Ft300DriverIdentification identificationDialog;

    public Ft300UiDriver(FennetroActivity fennetroActivity)
    {
        this.fennetroActivity = fennetroActivity;
        this.identificationDialog = new Ft300DriverIdentification(fennetroActivity);

        BluetoothDeviceManager deviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        deviceManager.addBluetoothListener(this);
        // Devices connected before this object existed go through the same handler, so their items
        // appear as well.
        for (BluetoothConnectionBase connection : deviceManager.getConnectedDevices())
        {
            onBluetoothDeviceConnected(connection);
        }

        // filter intent sent for general use
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.fennetro.android.BROADCAST_TRACKING_ALIVE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_TRACKING_DEAD");

        // From TIRAMISU the registration flag marks the receiver as exported; earlier levels pass
        // 0, meaning no flags.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_EXPORTED : 0;
        FennetroApplication.instance().registerReceiver(this, intentFilter, flag);
        //start identification when tracking is already running
        if (FennetroApplication.instance().service(true).getTrackingManager().isStarted())
        {
            // Covers the case where the alive broadcast was sent before this receiver was
            // registered.
            identificationDialog.performIdentification();
        }
    }

    // - - - Bluetooth Listener - - -

    @Override
    public void onBluetoothDeviceConnecting(BluetoothConnectionBase connection)
    {
        // The Wbox listener is attached as soon as connecting starts, and
        // onBluetoothDeviceConnected attaches it again.
        if (connection instanceof BluetoothConnectionWbox)
        {
            ((BluetoothConnectionWbox) connection).addListener(this);
        }
    }

    @Override
    public void onBluetoothDeviceConnected(BluetoothConnectionBase base)
    {
        if (base instanceof BluetoothConnectionWbox)
        {
            ((BluetoothConnectionWbox) base).addListener(this);
        }
        else if (base instanceof BluetoothConnectionSerialDongle)
        {
            BluetoothConnectionSerialDongle dongle = (BluetoothConnectionSerialDongle) base;

            // This check comes after the Wbox branch, so Wbox listeners are attached even when no
            // activity remains.
            if (fennetroActivity == null || fennetroActivity.isFinishing()) return;

            // Summer-service dongles get a mower-state item as their only listener. Other dongles
            // get a salt-data item, and this object also listens so onConsoleData can add sensor
            // icons.
            if (dongle.isSummerService())
            {
                final ActionBarMowerStatesView actionBarItem = new ActionBarMowerStatesView(fennetroActivity.getFennetroActionBar());
                dongle.addListener(actionBarItem);
                fennetroActivity.getFennetroActionBar().addItem(5, actionBarItem);
                // A mutable ArrayList is stored so later sensor icons for the same address can be
                // appended to it.
                actionBarItems.put(base.getBtDevice().getAddress(), new ArrayList<I_ActionBarItem>(Collections.singletonList(actionBarItem)));
            }
            else
            {
                final ActionBarSaltDataView actionBarItem = new ActionBarSaltDataView(fennetroActivity.getFennetroActionBar());
                dongle.addListener(actionBarItem);
                dongle.addListener(this);
                fennetroActivity.getFennetroActionBar().addItem(5, actionBarItem);
                actionBarItems.put(base.getBtDevice().getAddress(), new ArrayList<I_ActionBarItem>(Collections.singletonList(actionBarItem)));
            }
        }
    }

    @Override
    public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase base)
    {
    }

    @Override
    public void onBluetoothDeviceDisconnected(BluetoothConnectionBase base)
    {
        final String address = base.getBtDevice().getAddress();
        // An unknown address yields an empty list, so disconnecting it removes nothing.
        final List<I_ActionBarItem> actionBars = actionBarItems.getOrDefault(address, Collections.emptyList());
        actionBarItems.remove(address);

        // Remove all previous icons when disconnecting device
        if(fennetroActivity != null && fennetroActivity.getFennetroActionBar() != null) for (I_ActionBarItem actionBar : actionBars) fennetroActivity.getFennetroActionBar().removeItem(actionBar);
    }

    @Override
    public void onScanResult(BluetoothDeviceFennetro r, BluetoothDeviceFennetro.ScanResultFennetro scanResult)
    {
    }

    @Override
    public void onFennetro(BleFennetroInfo fennetroInfo)
    {
    }

    // - - - Wbox Listener - - -


    public static GpsDatas getDeviceConfigGpsDatas(final String[] deviceConfigList)
    {
        // Collects the readable GpsData of POI tasks under each given key, in key order, skipping
        // tasks whose login name names another user.
        DBGpsData dbGpsData = DBManager2.getInstance().getDbGpsData();
        GpsDatas deviceConfigGpsDatas = new GpsDatas();

        for (String key : deviceConfigList)
        {
            for (EnmeaState state : dbGpsData.getPoiTasksFiltered(key, false, null, null, 0, 99999))
            {
                String loginName = state.getGpsDataForReading().get(new PathId("poi.metaList_loginName"), (String)null);
                // A missing or empty login name means the task applies to everyone.
                if (loginName != null && loginName.length() > 0 && !loginName.equals(FennetroApplication.instance().getLoginName()))
                {
                    continue;
                }

                deviceConfigGpsDatas.add(state.getGpsDataForReading());
            }
        }
        return deviceConfigGpsDatas;
    }

    @Override
    public void onWboxMessage(BluetoothConnectionWbox conection, WboxMessage message, Ft300BboxConfig bboxConfig)
    {
        // Without a box config the whole message is ignored, including the bboxAvail icon.
        if (fennetroActivity == null || fennetroActivity.isFinishing() || bboxConfig == null) return;

        BleAddress bleAddress = conection.getBleAddress();
        final String deviceAddress = bleAddress.getMac();
        final String deviceName = bleAddress.getName();
        int sensorId = 1;
        // Sensors are walked in message order, and the first one reads config number 1.
        for (Boolean sensorState : message.getSensors())
        {
            Ft300BboxSensorConfig config = bboxConfig.getSnsSt(sensorId++);
            handleBboxSensor(deviceAddress, deviceName, "snsSt" + sensorId, sensorState, config);
        }
        // bboxAvail is always passed as true; handleBboxSensor still inverts it when its config
        // says so.
        handleBboxSensor(deviceAddress, deviceName, "bboxAvail", true, bboxConfig.getBboxAvail());
    }

    private void handleBboxSensor(final String deviceAddress, final String deviceName, final String deviceKey, boolean sensorState, Ft300BboxSensorConfig config)
    {
        if(fennetroActivity == null || config == null)
        {
            return;
        }

        final ActionBar actionBar = fennetroActivity.getFennetroActionBar();
        if (actionBar == null)
        {
            return;
        }

        // invert the sensor state when configured
        if (config.isInverted())
        {
            sensorState = !sensorState;
        }

        // Combines the device address and key with an underscore, so each key gets one icon per
        // device and an existing icon can be found again by this name.
        final String actionBarDeviceName = "" + deviceAddress + "_" + deviceKey;
        final String iconOn = config.getIconOn();
        final boolean isOn = iconOn != null && iconOn.length() > 0;
        final String iconOff = config.getIconOff();
        final boolean isOff = iconOff != null && iconOff.length() > 0;
        // Together the two checks skip a state that has no icon: true with an empty iconOn, or
        // false with an empty iconOff. Example: state false, iconOn "a", iconOff empty makes the
        // outer check pass and the inner one fail, so an existing icon keeps its previous state.
        if (!sensorState || isOn)
        {
            if (sensorState || isOff)
            {
                // Unknown addresses get a fresh list, which is stored in the map only when a new
                // icon is added to it.
                List<I_ActionBarItem> actionBars = actionBarItems.getOrDefault(deviceAddress, new ArrayList<>());
                final Optional<ActionBarBooleanIconView> value = actionBars.stream().filter(x -> x instanceof ActionBarBooleanIconView && ((ActionBarBooleanIconView) x).getDeviceName().equals(actionBarDeviceName)).findFirst().map(actionBar1 -> (ActionBarBooleanIconView) actionBar1);
                ActionBarBooleanIconView actionBarItem = value.orElse(null);
                if (actionBarItem == null)
                {
                    actionBarItem = new ActionBarBooleanIconView(actionBar, actionBarDeviceName, config);
                    actionBars.add(actionBarItem);
                    // New icons go to position 5, the same position the dongle items use.
                    actionBar.addItem(5, actionBarItem);
                    actionBarItems.put(deviceAddress, actionBars);
                }
                // The label follows the state: labelOn for true, labelOff for false, and otherwise
                // it is cleared to an empty string.
                actionBarItem.setState(sensorState);
                if (sensorState && config.getLabelOn() != null)
                {
                    actionBarItem.setLabelText(config.getLabelOn());
                }
                else if (sensorState == false && config.getLabelOff() != null)
                {
                    actionBarItem.setLabelText(config.getLabelOff());
                }
                else
                {
                    actionBarItem.setLabelText("");
                }
            }
        }
    }

    @Override
    public void onConsoleData(BluetoothConnectionSerialDongle conection, ConsoleDataParserBase dataParser, GpsData resultFilteredGpsData, GpsData resultNaturalGpsData)
    {
        // Dongles without a config contribute no sensor icons.
        if (conection.getConfig() == null)
        {
            return;
        }

        for (Ft300BboxSensorConfig config : conection.getConfig().getSensorConfigs())
        {
            // Configs without a GpsData key have nothing to read and are skipped, as are all
            // configs once the activity is gone.
            if (fennetroActivity == null || config == null || config.getKeyGpsData() == null)
            {
                continue;
            }

            final ActionBar actionBar = fennetroActivity.getFennetroActionBar();
            if (actionBar == null)
            {
                continue;
            }

            // Values come from the natural GpsData, not the filtered one. A missing or null-valued
            // key leaves any existing icon untouched.
            GpsDataAttribValue value = resultNaturalGpsData.getPoi(true).get(new PathId(config.getKeyGpsData()));
            if (value == null || value.isNull())
            {
                continue;
            }
            boolean sensorState = value.asBoolean();

            final String deviceAddress = conection.getBtDevice().getAddress();
            // Named by the GpsData key rather than a sensor index, so each key gets its own icon
            // per dongle.
            final String actionBarDeviceName = "" + deviceAddress + "_" + config.getKeyGpsData();

            final String iconOn = config.getIconOn();
            final boolean isOn = iconOn != null && !iconOn.isEmpty();
            final String iconOff = config.getIconOff();
            final boolean isOff = iconOff != null && !iconOff.isEmpty();

            // Same on/off icon rule as handleBboxSensor, but with no inversion applied.
            if (!sensorState || isOn)
            {
                if (sensorState || isOff)
                {
                    List<I_ActionBarItem> actionBars = actionBarItems.getOrDefault(deviceAddress, new ArrayList<>());
                    final Optional<ActionBarBooleanIconView> matchingItem = actionBars.stream().filter(x -> x instanceof ActionBarBooleanIconView && ((ActionBarBooleanIconView) x).getDeviceName().equals(actionBarDeviceName)).findFirst().map(item -> (ActionBarBooleanIconView) item);
                    ActionBarBooleanIconView actionBarItem = matchingItem.orElse(null);
                    if (actionBarItem == null)
                    {
                        actionBarItem = new ActionBarBooleanIconView(actionBar, actionBarDeviceName, config);
                        actionBars.add(actionBarItem);
                        actionBar.addItem(5, actionBarItem);
                        actionBarItems.put(deviceAddress, actionBars);
                    }
                    actionBarItem.setState(sensorState);
                    if (sensorState && config.getLabelOn() != null)
                    {
                        actionBarItem.setLabelText(config.getLabelOn());
                    }
                    else if (!sensorState && config.getLabelOff() != null)
                    {
                        actionBarItem.setLabelText(config.getLabelOff());
                    }
                    else
                    {
                        actionBarItem.setLabelText("");
                    }
                }
            }
        }
    }

    @Override
    public void onConsoleTimeout(BluetoothConnectionSerialDongle btConnection, ConsoleDataParserBase dataParser)
    {
    }

    @Override
    public void onConsoleUnplugged(BluetoothConnectionSerialDongle btConnection, ConsoleDataParserBase dataParser)
    {
    }

    // - - - Activity Receiver - - -

    public void onActivityFinished()
    {
        // Closes any pending dialog, then removes the identified driver from tracking info, then
        // drops items and registrations. unregisterReceiver throws IllegalArgumentException for a
        // receiver not registered, so this must run only once.
        identificationDialog.cancelIdentification();
        identificationDialog.unsetIdentifiedDriver();

        // The map is cleared without removing the items from the action bar.
        actionBarItems.clear();
        FennetroApplication.instance().service(true).getBluetoothDeviceManager().removeBluetoothListener(this);
        FennetroApplication.instance().unregisterReceiver(this);
        fennetroActivity = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // ALIVE opens the PIN dialog unless one is pending. DEAD closes it and removes the
        // identified driver from tracking info.
        if ("net.fennetro.android.BROADCAST_TRACKING_ALIVE".equals(intent.getAction()))
        {
            //we deal with FT300, we should manage driver identification here
            //receive of broadcast (alive)
            identificationDialog.performIdentification();
        }
        if (identificationDialog != null && "net.fennetro.android.BROADCAST_TRACKING_DEAD".equals(intent.getAction()))
        {
            identificationDialog.cancelIdentification();
            identificationDialog.unsetIdentifiedDriver();
        }
    }
}
