/*
 * Shows the current position and related GNSS, RTK correction and Bluetooth status for one or more
 * devices as labelled rows, with one tab per device. Each device has a DeviceStatus holding its
 * LocationUiInfo, its connection and an ordered map of row views. Location and satellite callbacks
 * refresh that state and call update(), which rebuilds the row list for the selected tab. The main
 * device entry is created in the constructor, and tabs for secondary devices are added once their
 * first location arrives. Closing the shard unregisters it from location updates.
 */
package net.fennetro.android.ui.shard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.MainThread;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.AbstractDataExchanger;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.ui.LocationUiInfo;
import net.fennetro.android.ui.RtcmMessageBarView;
import net.fennetro.android.ui.SatelliteSnrBarView;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.manager.ShardContainerForWindow;
import net.fennetro.android.ui.shard.manager.WindowShardManager;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.rtk.base.BaseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyLocationShard extends Shard implements I_LocationUpdateReceiver
{
	/**
	 * Localized name of the main location device's role; used both as the map key and as its tab
	 * title.
	 */
	private static final String KEY_MAIN_DEVICE = BluetoothDeviceConfig.toLocalizedString( GnssDeviceRole.loc);

	private final Logger         log = LoggerFactory.getLogger("MyLocationShard");

	/**
	 * factor for shard transparency
	 */
	private final float TRANSPARENCY = 0.7f;

	/**
	 * Views taken from the inflated layout; contentLayout is cleared and refilled on every update,
	 * while tabLayout persists.
	 */
	private LinearLayout rootLayout;
	private TabLayout tabLayout;
	private ScrollView scrollView;
	private LinearLayout contentLayout;

	/** Map for called "device name" to DeviceStatus */
	private Map<String,DeviceStatus> deviceStatusMap = new HashMap<>();

	/**
	 * One displayed row: a bold key label, a value view (TextView or a custom bar view) and the
	 * container that addRow builds lazily to hold both.
	 */
	private class LocInfoView
	{
		public TextView keyView;
		public View valueView;
		public ViewGroup layout; // container
	}

	/**
	 * Per-device state, one per tab; childviews keeps row insertion order so rows are drawn in a
	 * stable order across updates.
	 */
	private class DeviceStatus
	{
		public BluetoothConnectionRtk btConnection;
		public LocationUiInfo            locationUiInfo;
		public LinkedHashMap<String, LocInfoView> childviews = new LinkedHashMap<>();

		public DeviceStatus(LocationUiInfo locationUiInfo)
		{
			this.locationUiInfo = locationUiInfo;
		}
	}

	/** limit the update of satellite info to one per second */
	private long                    lastSatUpdateTs = 0;

	/**
	 * constructor
	 *
	 * @param shardManager - the {@link IShardManager} that will handle this {@link Shard}
	 * @param context      - The Android Activity that generated this Shard
	 */
	public MyLocationShard(IShardManager shardManager, Context context)
	{
		// Inflates the layout, registers the main device, subscribes to location updates, renders
		// once, and only then attaches the tab listener.
		super(shardManager, context);

		// reference to rootview children
		rootLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shard_my_location_details, null);
		tabLayout = rootLayout.findViewById(R.id.shard_my_location_tab_layout);
		scrollView = rootLayout.findViewById(R.id.shard_my_location_scrollview);
		contentLayout = rootLayout.findViewById(R.id.shard_my_location_content_layout);
		// The main device entry must exist before the first update, since updateThrow reads the
		// selected tab's tag and needs at least one tab.
		deviceStatusMap.put( KEY_MAIN_DEVICE, new DeviceStatus( new LocationUiInfo( context)));

		// start location updates
		FennetroLocationManager2.getInstance().sendLocationUpdates(this);

		// Runs before the tab listener is attached, so selecting the first tab inside fillTabBar
		// does not start a nested update.
		update();

		tabLayout.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Switching tabs rebuilds the rows from the newly selected device's status.
				MyLocationShard.this.update();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

	}

	/**
	 * Under the window shard manager the shard's outer container is drawn at 0.7 alpha so the
	 * content beneath stays visible.
	 */
	@Override
	public void onShardAdded()
	{
		// If this shard is loaded into the window shard manager, make it partly transparent.
		if (getShardManager() instanceof WindowShardManager)
		{
			ShardContainerForWindow shd = (ShardContainerForWindow) getShardManager().findShardContainer(this);
			shd.getShardOuterLayout().setAlpha(0.7f);
		}
	}

	/**
	 * create text view for key
	 */
	private TextView createTitleTextView(String text)
	{
		// Key labels are bold black text; the value text size is set separately in putTextEntry.
		TextView view = new TextView(context);
		view.setText(text);
		view.setTypeface(view.getTypeface(), Typeface.BOLD);
		view.setTextColor(Color.BLACK);
		return view;
	}

	/**
	 * add or update text entry, value == null means delete it, assume MainThread.
	  */
	private void putTextEntry( DeviceStatus deviceStatus, String key, String value)
	{
		// A null value keeps the key mapped to null, so the row keeps its place in the order but
		// the draw loop skips it.
		if( value == null) {
			deviceStatus.childviews.put( key, null);
		} else {
			// An existing TextView is reused and only its text changes; a new pair is built when
			// the key is new or its value was a non-text view.
			LocInfoView locInfoView = deviceStatus.childviews.get(key);
			TextView view;
			if (locInfoView != null && locInfoView.valueView instanceof TextView) {
				view = (TextView) locInfoView.valueView;
			} else {
				locInfoView = new LocInfoView();
				locInfoView.keyView = createTitleTextView( key);
				view = new TextView(context);
				locInfoView.valueView = view;
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSize.SMALL.getSmallFontSize());
			}
			view.setTextColor(Color.BLACK);

			view.setText(value);
			view.setTypeface(view.getTypeface(), Typeface.BOLD);

			// Putting an existing key into a LinkedHashMap keeps its original position, so text
			// rows stay in the order first seen.
			deviceStatus.childviews.put(key, locInfoView);
		}
	}

	/**
	 * add or update non-text locInfo entry
	 */
	private void putViewEntry( DeviceStatus deviceStatus, String key, View valueView)
	{
		// Unlike text entries, the value view is replaced each call and the entry is moved to the
		// end of the map.
		LocInfoView locInfoView = deviceStatus.childviews.get(key);
		if( locInfoView==null) {
			locInfoView = new LocInfoView();
			locInfoView.keyView = createTitleTextView( key);
		}
		locInfoView.valueView = valueView;
		// update map with remove/insert to keep latest entries last
		deviceStatus.childviews.remove( key);
		deviceStatus.childviews.put( key, locInfoView);
	}

	/**
	 * add combined row with locinfo name and value, assume called on MainThread
	 */
	private void addRow( LocInfoView locInfoView)
	{
		// The container is built once per row and reused on later updates; only the first call
		// wires key and value into it.
		if( locInfoView.layout==null && locInfoView.valueView!=null)
		{
			if( locInfoView.valueView instanceof TextView) {
				locInfoView.layout = new LinearLayout( context);
				((LinearLayout)locInfoView.layout).setOrientation(LinearLayout.HORIZONTAL);
				((LinearLayout)locInfoView.layout).setWeightSum(1.0f); // necessary, see setLayoutParams below
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// With weightSum 1 and weight 1 on the key only, the key fills the remaining width
				// and the value keeps its wrapped width at the right.
				lp1.weight = 1.0f;
				// A 200 px minimum keeps short key labels from collapsing so values line up.
				locInfoView.keyView.setMinimumWidth( 200);
				locInfoView.layout.addView( locInfoView.keyView);
				locInfoView.layout.addView( locInfoView.valueView);
				locInfoView.keyView.setLayoutParams( lp1);
				locInfoView.valueView.setLayoutParams( lp2);
			} else {
				// non-text values; key above value
				locInfoView.layout = new LinearLayout( context);
				((LinearLayout)locInfoView.layout).setOrientation(LinearLayout.VERTICAL);
				locInfoView.layout.addView( locInfoView.keyView);
				locInfoView.layout.addView( locInfoView.valueView);
				LinearLayout.LayoutParams lp;
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				locInfoView.keyView.setLayoutParams( lp);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				locInfoView.valueView.setLayoutParams( lp);
			}
			locInfoView.layout.setPadding( 10, 10, 10, 0);
		}
		// Re-adding the same container is possible because updateThrow removes all children of
		// contentLayout first.
		contentLayout.addView( locInfoView.layout);
	}

	/**
	 * refresh the view with known values, must be called on the MainThread
	 */
	private void update()
	{
		// Errors are printed rather than thrown so location callbacks and the tab listener keep
		// working after one bad refresh.
		try {
			updateThrow();
		} catch( Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * get tab entry for uiInfo
	 */
	private TabLayout.Tab getTabForUiInfo( DeviceStatus deviceStatus)
	{
		// Tabs are matched by reference to the DeviceStatus stored as tag, not by title.
		for( int i=0; i<tabLayout.getTabCount(); ++i) {
			if( tabLayout.getTabAt(i).getTag() == deviceStatus)
				return tabLayout.getTabAt(i);
		}
		return null;
	}

	/**
	 * fill missing entries from deviceStatusMap into tab bar
	 * hide tab bar if it is empty or has only one entry
	 */
	private void fillTabBar()
	{
		// deviceStatusMap is a HashMap, so new tabs are appended in its iteration order, not in
		// the order devices appeared.
		for( Map.Entry<String,DeviceStatus> devicesMapEntry : deviceStatusMap.entrySet()) {
			if( getTabForUiInfo(devicesMapEntry.getValue()) == null) {
				TabLayout.Tab tab = tabLayout.newTab();
				tab.setText( devicesMapEntry.getKey());
				tab.setTag( devicesMapEntry.getValue());
				tabLayout.addTab( tab);
				// The first added tab becomes selected when nothing is selected yet, which gives
				// updateThrow a selected tab to read.
				if( tabLayout.getSelectedTabPosition() < 0)
					tabLayout.selectTab( tab);
			}
		}
		// will hide tab bar for 0 or 1 entry
		if( tabLayout.getTabCount() <= 1)
			tabLayout.setVisibility( View.GONE);
		else
			tabLayout.setVisibility( View.VISIBLE);

	}

	/**
	 * refresh the view with known values, must be called on the MainThread
	 */
	@MainThread
	private void updateThrow()
	{
		// Rows are rebuilt from scratch each time; the cached containers are simply re-added
		// below.
		contentLayout.removeAllViews();

		fillTabBar(); // ensure tabs

		// there is always at least the main device tab
		DeviceStatus deviceStatus = (DeviceStatus)tabLayout.getTabAt( tabLayout.getSelectedTabPosition()).getTag();
		LocationUiInfo uiInfo = deviceStatus.locationUiInfo;

		// Kept for the baseline distance row further down.
		Location location = uiInfo.getLocation();
		
		// location:
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_time), uiInfo.getTimestampFormatted());
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_latitude), uiInfo.getLatitudeFormatted());
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_longitude), uiInfo.getLongitudeFormatted());
		// The key text embeds the UTM zone, so the label itself shows which zone the coordinates
		// are in.
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_utm, uiInfo.getUtmZoneFormatted()), uiInfo.getUtmFormatted(false));

		// HGT
		String heightMslFormatted = uiInfo.getHeightGeoidGNSSFormatted();
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_heightEllipsoid), uiInfo.getHeightEllipsoidFormatted());

		// The altitude row shows the geoid-based GNSS height read above.
		String heightFormatted = heightMslFormatted;
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_altitude), heightFormatted);
		if( uiInfo.hasHeightGeoidPrecise())
		{
			String heightGnssTopographicFormatted = uiInfo.getHeightGeoidPreciseFormatted();
			// The key embeds the geoid calculation mode so the label states how the precise height
			// was derived.
			String key = context.getString(R.string.lang_position_heightGeoidPrecise, uiInfo.getHeightGeoidCalcModeNicer());
			putTextEntry(deviceStatus, key, heightGnssTopographicFormatted);

			// second line including the survey gear correction height
			if( uiInfo.hasSurveyGearCorrectionHeightM())
			{
				String heightWithSurveyGearFormatted = uiInfo.getHeightGeoidPreciseWithSurveyGearFormatted();
				putTextEntry(deviceStatus, context.getString(R.string.lang_surveyGearCorrectionHeightM, uiInfo.getSurveyGearCorrectionHeightMFormatted()), heightWithSurveyGearFormatted);
			}
		}
		// Speed unit comes from shared preferences, defaulting to "km/h" when unset.
		String speedUnit = FennetroApplication.instance().sharedPreferences.getString("config_speed_unit", "km/h");
		if( uiInfo.hasCourseMagnetic()) {
			putTextEntry(deviceStatus, context.getString(R.string.lang_compassCourse), uiInfo.getCourseMagneticFormatted());
		}
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_speed), uiInfo.getSpeedCourseFormatted(speedUnit));
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_precision), uiInfo.getPrecisionFormatted());
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_source), uiInfo.getProviderFormatted());
		putTextEntry(deviceStatus, context.getString(R.string.lang_position_sats), uiInfo.getSatellitesFormatted());

		// The Bluetooth provider may be absent; then the RTK, Bluetooth and RTCM bar sections are
		// all skipped.
		RtkLocationProvider rlp = (RtkLocationProvider)FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);

		// Bluetooth rows need both the provider and a connection stored for this device.
		if( rlp!=null && deviceStatus.btConnection!=null)
		{
			// update info from rtk device of btConnection
			BleFennetroInfo bleFennetroInfo = deviceStatus.btConnection.getBleFennetroInfo();
			if( bleFennetroInfo!=null) {
				// BLE device info is copied into uiInfo first, so the version and battery values
				// read below are current.
				uiInfo.update(bleFennetroInfo);
			}
			String btName = deviceStatus.btConnection.getRemoteBtName();
			boolean btNameKnown = btName != null && btName.length() > 0;

			if( rlp.isRtkSolution()) {
				String baseNameStr = rlp.getCurrentBaseName(false);
				String counterStr = rlp.getRtcmMessageCountStr();
				String connectStr = context.getResources().getString( rlp.isRtcmServerConnected() ? R.string.lang_connected : R.string.lang_not_connected);
				// A known base name is prefixed, e.g. "BASE1 connected"; an empty name leaves just
				// the connection text.
				if( baseNameStr.length()>0)
					connectStr = baseNameStr + " " + connectStr;
				putTextEntry(deviceStatus, context.getString( R.string.lang_rtcm_message_state), connectStr);
				// The baseline row appears only when the correction server is connected and base
				// info is available.
				if( rlp.isRtcmServerConnected()) {
					BaseInfo baseInfo = rlp.getBaseInfo();
					if( baseInfo!=null) {
						putTextEntry(deviceStatus, context.getString( R.string.lang_rtcm_message_baseline), baseInfo.getBaseLineNice( location.getLatitude(), location.getLongitude()));
					}
				}
				putTextEntry(deviceStatus, context.getString( R.string.lang_rtcm_message_info), counterStr);
			}

			if (rlp.isBluetoothRemoteConnected())
			{
				// put version and battery voltage in BT "hardware" and "software" entries
				String swInfo = uiInfo.getBtSwVersionObfuscated();
				String hwInfo = uiInfo.getBtHwVersionObfuscated();

				if (uiInfo.hasBatteryVoltage()) {
					// With hwInfo "X" this gives "X <hardware version> <voltage>"; with null or
					// empty hwInfo the leading part is dropped.
					hwInfo = hwInfo != null && hwInfo.length() != 0 ? hwInfo + " " + uiInfo.getBleHardwareVersionNice() + " " + uiInfo.getBatteryVoltageNice() : uiInfo.getBleHardwareVersionNice() + " " + uiInfo.getBatteryVoltageNice();
					swInfo = swInfo != null && swInfo.length() != 0 ? swInfo + " " + uiInfo.getBleFirmwareVersionNice() : "" + uiInfo.getBleFirmwareVersionNice();
				}

				if( swInfo!=null )
					putTextEntry(deviceStatus, context.getString( R.string.lang_bt_sw_version), swInfo);
				if( hwInfo!=null)
					putTextEntry(deviceStatus, context.getString( R.string.lang_bt_hw_version), hwInfo);

				if( deviceStatus.btConnection!=null) {
					// Builds text of the form "MTU=<mtu>, RSSI=<rssi>dB", extended with " PHY
					// <rx>/<tx>" for BLE connections.
					String connectionStatus = "MTU=" + deviceStatus.btConnection.getMtu() +
							", RSSI=" + deviceStatus.btConnection.getRssi() + "dB";
					AbstractDataExchanger abstractDataExchanger = deviceStatus.btConnection.getDataExchanger();
					if (abstractDataExchanger instanceof BleDataExchanger) {
						BleDataExchanger bleDataExchanger = (BleDataExchanger) abstractDataExchanger;
						connectionStatus += " PHY " + bleDataExchanger.getRxPhy() + "/" + bleDataExchanger.getTxPhy();
					}
					putTextEntry(deviceStatus, context.getString(R.string.lang_bt_connection_status), connectionStatus);
				}
			}
		}

		// The satellite signal bar is a non-text row, so it is stacked under its key and given a
		// 300 px minimum height.
		if( uiInfo.hasSatInfo()) {
			SatelliteSnrBarView view = uiInfo.getSnrBarView();
			view.setMinimumHeight(300);
			putViewEntry( deviceStatus, context.getString( R.string.lang_position_snr), view);
		}

		if( rlp!=null) {
			long rtcmMessageCount = rlp.getRtcmMessageCount();
			// The RTCM error bar appears only once at least one correction message has been
			// counted.
			if( rtcmMessageCount>0) {
				RtcmMessageBarView view = uiInfo.getRtcmBarView();
				view.setMinimumHeight(300);
				putViewEntry(deviceStatus, context.getString( R.string.lang_rtcm_message_errors), view);
			}
		}

		// Rows are drawn in childviews order; each row gets its own try so one failing row does
		// not hide the rest.
		for( LocInfoView locinfo : deviceStatus.childviews.values()) {
			if( locinfo!=null && locinfo.valueView!=null)
			{
				try {
					addRow( locinfo);
				}
				catch( Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onShardCloseAction(ShardCloseReason closeReason)
	{
		// Unsubscribing before closing stops callbacks into a shard that is no longer shown.
		FennetroLocationManager2.getInstance().stopSendingLocationUpdates( this);
		return super.onShardCloseAction( closeReason);
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	@Override
	public Bitmap getIconBitmap() {
		return null;
	}

	@Override
	public int getIconResource() {
		return 0;
	}

	@Override
	public boolean hasIcon() {
		return false;
	}

	@Override
	public String getTitle() {
		return context.getResources().getString( R.string.baloon_my_position);
	}

	@Override
	public boolean hasCloseButton() {
		return true;
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}

	@Override
	public String getShardId() {
		return "MayLocationShard";
	}

	@Override
	public void onUpdateLocation(Location location)
	{
		// The main device entry always exists, as the constructor creates it.
		LocationUiInfo uiInfo = deviceStatusMap.get(KEY_MAIN_DEVICE).locationUiInfo;
		uiInfo.update( location);
		// additional btConnection info for the main device too
		RtkLocationProvider rlp = (RtkLocationProvider)FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
		if( rlp!=null)
			deviceStatusMap.get(KEY_MAIN_DEVICE).btConnection = rlp.getMainRtkDevice();
		// Callers are expected to be on the main thread, as update() touches views.
		update();
	}

		/**
		 * called for known locations at secondary bluetooth devices, allow secondary tabs in the locationInfo window
		 */
	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk btConnection, Location location, BluetoothDeviceConfig deviceConfig)
	{
		// show full name
		String title = BluetoothDeviceConfig.toLocalizedString( deviceConfig.getDeviceRole());
		// Devices are keyed by localized role name, so two devices with the same role share one
		// entry and tab; no update() runs here, so a new tab shows on the next refresh.
		if( !deviceStatusMap.containsKey( title)) {
			LocationUiInfo locationUiInfo = new LocationUiInfo( context);
			locationUiInfo.update(location);
			deviceStatusMap.put(title, new DeviceStatus(locationUiInfo));
		}
		deviceStatusMap.get(title).locationUiInfo.update( location);
		deviceStatusMap.get(title).btConnection = btConnection;
	}

	@Override
	public void onSatelliteInfo(SatellitesManager satellitesManager)
	{
		// limit update to once per second
		if( SystemClock.elapsedRealtime()-lastSatUpdateTs < 1000) {
			return;
		} else {
			lastSatUpdateTs = SystemClock.elapsedRealtime();
		}

		// set for displayed main device
		deviceStatusMap.get(KEY_MAIN_DEVICE).locationUiInfo.update( satellitesManager);
		// reset for all other devices
		for( Map.Entry<String,DeviceStatus> devicesMapEntry : deviceStatusMap.entrySet()) {
			if( KEY_MAIN_DEVICE.equals( devicesMapEntry.getKey())) {
				DeviceStatus entryStatus = devicesMapEntry.getValue();
				entryStatus.locationUiInfo.update( satellitesManager);
			} else {
				// Secondary devices get their satellite data cleared, as the satellite manager
				// describes the main device.
				devicesMapEntry.getValue().locationUiInfo.update( (SatellitesManager)null); // reset satellite data
			}
		}

		update();
	}

	/**
	 * set alpha default transparency{@link #TRANSPARENCY} for shard
	 */
	public void setAlpha()
	{
		// Applies only to the row area; the tab bar keeps full opacity.
		this.contentLayout.setAlpha(TRANSPARENCY);
	}

	@Override
	public boolean requiresUpdatesInBackground() {
		return false;
	}

	@Override
	public boolean isModal() {
		return false;
	}
}
