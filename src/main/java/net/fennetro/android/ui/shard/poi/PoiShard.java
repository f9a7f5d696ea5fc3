/*
 * Provides the editing window for one point record and its nested child records, built from a
 * PoiConfig and a ValueHolderContainer that holds the values of the whole hierarchy. The
 * constructor builds or adopts that container, inflates the layout, lets a DefaultPoiEditor create
 * the input views, shows the buttons the config and the user's permissions allow, and registers
 * for location and Bluetooth callbacks, which deinit removes again. Button presses run the
 * mandatory-field and script checks, then save the container locally inside database transactions
 * and, for a top-level record, queue it for sending. At lifecycle points, on location, Bluetooth
 * and geocoding events, the shard fires JavaScript events through its own JsWrapperAndroid. A
 * child shard chains its script wrapper to its parent's, and registers with the parent so closing
 * and reopening the parent also handles the children.
 */
package net.fennetro.android.ui.shard.poi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.js.JsBleData;
import net.fennetro.android.js.JsBluetoothDevice;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsPlausiBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.offlinetiles.geocoding.GeocodingFactoryAndroid;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.ui.inputview.IPoiInPoiView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.MandatoryDetails;
import net.fennetro.android.ui.inputview.PoiInPoiInputView;
import net.fennetro.android.ui.poieditor.DefaultPoiEditor;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.manager.ShardContainer;
import net.fennetro.android.ui.shard.poilist.TaggedPoiTaskListAdapter;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.NavigationHelper;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.genui.JsEventResult;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.I_GeocodingRestCb;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * This shard represents a TaggedPoi consisting of data groups, the data group headers and
 * the InputViews.
 */
public class PoiShard extends Shard implements I_LocationUpdateReceiver, I_BluetoothListener
{

	/**
	 * The logger uses a fixed name string rather than the class, so log filters must match
	 * "PoiShard".
	 */
	private final Logger log = LoggerFactory.getLogger("PoiShard");
	
	/** Contains the complete poi and poi-in-poi hierarchy */
	private ValueHolderContainer valueHolderContainer;

	/**
	 * createShardId joins this prefix with the GPS data GUID read in the constructor, so a record
	 * whose GUID is "abc" gets the shard id "poiShard_abc".
	 */
	public static final String SHARDID_PREFIX = "poiShard_";

	private final MapView mapView;

	private final PoiConfig poiConfig;
	private final Bitmap iconBitmap;
	/**
	 * Field initializers run after the super constructor call and before the constructor body, so
	 * app and shardManager are already set when the body starts.
	 */
	private final FennetroApplication app = FennetroApplication.instance();
	private final IShardManager shardManager = app.getFennetroActivity().getShardManager();

	private final LinearLayout rootLayout;
	private final VerboseScrollView rootScrollView; 
	private View inputViewContainerLayout; 
	private final Button saveAddButton; 
	private final Button saveUpdateButton; 
	private final TextView headerTextView; 
	private final ImageButton locationMoveButton; 
	private final ImageButton naviButton; 
	private final ImageButton deleteButton; 
	private final Button poiInPoiAddButton;
	private final Button poiInPoiUpdateButton;
	
	private DefaultPoiEditor editor;

	/**
	 * Once setHeaderLabel sets this flag, updateLatLonAndAddrDisplay returns at once and pending
	 * geocoding callbacks no longer overwrite the header.
	 */
	private boolean headerTextViewManuallyChanged;
	/**
	 * The four window sizes default to 200 pixels and keep that value when sizeWindowAsConfigured
	 * fails; only getView reads them, and only for a windowed shard manager.
	 */
	private int windowWidthLandscape = 200;
	private int windowWidthPortrait = 200;
	private int windowHeightLandscape = 200;
	private int windowHeightPortrait = 200;
	/**
	 * Set only by setPoiLocation and never reset here, so one move of the location counts as a
	 * change in hasChanges for the rest of the shard's life.
	 */
	private boolean hasLocationChanged=false;

	/**
	 * Child shards opened from this record; onShardOpenAction reopens them and onShardCloseAction
	 * closes them one at a time before this shard may close.
	 */
	private ArrayList<PoiShard> poiShardChildren = new ArrayList<PoiShard>();
	private TaggedPoiTaskListAdapter taggedPoiTaskListAdapter;
	/**
	 * Turns true at the first onFennetro call while a script wrapper exists, and from then on
	 * makes requiresUpdatesInBackground return true.
	 */
	private boolean hasFennetroCompatibleGps=false;


	/**
	 * When this Shard was opened as a POI-In-POI child, this is the 
	 * reference to its parent PoiInPoiParentView
	 */
	private IPoiInPoiView poiInPoiParentView;
	/**
	 * Script runtime of this shard; for a child shard it is chained to the parent shard's wrapper,
	 * otherwise to the app-wide one.
	 */
	private JsWrapperAndroid jsWrapperAndroid;
	/** PoiLocation can be changed with this balloon */
	private PoiLocationBalloon poiLocationBalloon;
	
	/**
	 * Passed into each JsEventBean built by evalJavascript(JsEventType, ...) and by the save post
	 * events, so scripts see the same values each time.
	 */
	private Map<String, Object> scriptletMap;
	/**
	 * Decides whether the add button needs canCreate or canCreateFromExistingData, and whether the
	 * top-level update button can appear at all.
	 */
	private boolean isTask;
	/**
	 * Starts from the config and is cleared by setPoiReadOnly; the location balloon receives it to
	 * decide whether the location may be edited.
	 */
	private boolean canUpdateLocation;
	private boolean canCloseShard=true;
	private boolean canShareShard=true;
	private boolean canSaveLocally=true;

	/**
	 * Set at the start of closeAndRemoveShard, before the shard manager is asked to close, and
	 * never cleared.
	 */
	private boolean detroyed;
	/**
	 * False until onShardAdded, so code that checks it does not run scripts while views are still
	 * being built.
	 */
	private boolean readyForJavascriptExecution;
	/**
	 * Read once in the constructor and never reassigned, so getShardId returns the same id for the
	 * whole life of the shard.
	 */
	private String initialGpsDataGuid;

	/**
	 * The order of steps matters: the container must exist before the views, the views must be
	 * found before displayButtons and the buttons wired, and the editor must exist before
	 * applyBuddyPermissions and notifyShardLoaded, which both walk its input views.
	 */
	public PoiShard(final PoiConfig poiConfig,
			ValueHolderContainer valueHolderContainer,
			boolean isTask,
			boolean forceSetIcon,
			IPoiInPoiView poiInPoiParentView,
			GeoPoint geopoint,
			Map<String, Object> scriptletMap) {
		// The shard manager and activity are fetched from the application singleton here because
		// instance fields are not yet usable before super returns.
		super(FennetroApplication.instance().getFennetroActivity().getShardManager(),
				FennetroApplication.instance().getFennetroActivity());

		this.poiConfig = poiConfig;

		this.mapView = app.getFennetroActivity().getMapView();

		this.poiInPoiParentView = poiInPoiParentView;
		this.isTask = isTask;
		this.canUpdateLocation = poiConfig.isCanUpdateLocation();
		this.scriptletMap = scriptletMap;

		// An empty or null library script is left out, so the wrapper then receives an empty list
		// rather than one empty entry.
		final String libraryJavaScript = poiConfig.getLibraryJavaScript();
		List<String> libraryJavaScriptList = new ArrayList<String>();
		if(libraryJavaScript!=null && libraryJavaScript.length()>0) {
			libraryJavaScriptList.add(libraryJavaScript);
		}
		// A child shard chains to its parent shard's wrapper, so the parent shard must have
		// finished its constructor before a child is built.
		JsWrapperAndroid parentJsWrapper = app.getJsWrapperAndroid();
		if(poiInPoiParentView != null) {
			parentJsWrapper = poiInPoiParentView.getPoiShard().jsWrapperAndroid;
		}
		this.jsWrapperAndroid = new JsWrapperAndroid(poiConfig.getPlausiCheckJavaScript(), libraryJavaScriptList, poiConfig.getLabelTitle(), parentJsWrapper, poiConfig.getPoiUniqueId());

		// Location updates and Bluetooth callbacks are registered here and removed only in deinit,
		// which runs from onShardCloseAction once the close is allowed.
		FennetroLocationManager2.getInstance().sendLocationUpdates(this);
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().addBluetoothListener(this);

		boolean forceUpdateLocation = false;
		// With no container given, a fresh record is created at the current device location, or at
		// the map center when the device has no fix.
		if (valueHolderContainer==null) {
			GpsData gpsData=null;
			try {
				Location location = app.getLocation();

				// A fix of exactly 0/0 is treated as no fix: for example 0.0/0.0 becomes the map
				// center, and forceUpdateLocation later paints the header red.
				if((location.getLatitude() == 0) && (location.getLongitude() == 0)) {
					location.setLatitude(mapView.getMapCenter().getLatitude());
					location.setLongitude(mapView.getMapCenter().getLongitude());
					forceUpdateLocation = true;
				}
				
				gpsData = Helper.convert(location);
			} catch (Throwable e) {
				// Any Throwable ends up here, including the NullPointerException thrown when
				// app.getLocation returns null, so construction goes on without a location.
				e.printStackTrace();
				log.error("Failed to initialize GPS Data! Falling back to no location");
			}

			// The fallback GpsData is built with true, and the next step marks it valid whether it
			// came from the device, the map center or this fallback.
			if (gpsData==null) {
				gpsData = new GpsData(true);
			}

			gpsData.setValid(true);

			ValueHolderContainer valueHolderContainerParent = null;
			String parentGuid = null;
			// A new child takes the parent's values as currently shown in the UI, and the parent
			// GUID is stored in the new record's state.
			if(poiInPoiParentView != null) {
				valueHolderContainerParent = poiInPoiParentView.getPoiShard().getValueHolderContainerFromUi();
				parentGuid = valueHolderContainerParent.getGuid();
			}
			
			// A passed geopoint overrides the device location and the map center, but
			// forceUpdateLocation keeps any true value set above, so the header may still turn
			// red.
			if (geopoint!=null) {
				gpsData.setLat(geopoint.getLatitude());
				gpsData.setLon(geopoint.getLongitude());
			}

			// The new record's state is created as editor-created with the parent GUID, which
			// stays null for a top-level record.
			EnmeaState enmeaState = DBGpsData.createEnmeaStateEditorCreated(gpsData, parentGuid);
            
            this.valueHolderContainer = new ValueHolderContainer(this.poiConfig, enmeaState, valueHolderContainerParent, true); 
		} else {
			this.valueHolderContainer = valueHolderContainer;

			// An existing child whose location equals its parent's exactly, for example both at
			// 47.0/8.0, is flagged like a missing fix and gets a red header.
			if (isPoiInPoiChild()) {
				PoiShard parent = getParentPoiShard();
				ValueHolderContainer parentValueHolder = parent.valueHolderContainer;
				if((parentValueHolder.getGpsData(false, true).getLatitudeDecimal() == valueHolderContainer.getGpsData(false, true).getLatitudeDecimal())
					&& (parentValueHolder.getGpsData(false, true).getLongitudeDecimal() == valueHolderContainer.getGpsData(false, true).getLongitudeDecimal())) {
					forceUpdateLocation = true;
				}
			}
		}
		// The GUID is taken after both branches have set the container, so it is valid for new and
		// for existing records.
		initialGpsDataGuid = this.valueHolderContainer.getEnmeaState(false).getGpsDataGuid();
		
		Context ctx = context;
		// The icon may come back null; hasIcon then returns false and the shard manager shows no
		// icon.
		this.iconBitmap = FileUtils.loadPoiIconBitmap(ctx, this.poiConfig);

		// The window sizes must be computed before getView is first called, which happens after
		// the constructor.
		sizeWindowAsConfigured();

		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are set later in getView from the window
		// sizes and the shard manager type.
		rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.shard_poi, null);

		rootScrollView = (VerboseScrollView) rootLayout.findViewById(R.id.shard_poi_scroll_view);
		inputViewContainerLayout = rootLayout.findViewById(R.id.shard_poi_inputview_container);
		saveAddButton = (Button) rootLayout.findViewById(R.id.shard_poi_addbutton);
		saveUpdateButton = (Button) rootLayout.findViewById(R.id.shard_poi_updatebutton);
		headerTextView = (TextView)rootLayout.findViewById(R.id.shard_poi_header);
		locationMoveButton = (ImageButton)rootLayout.findViewById(R.id.shard_poi_move_location_button);
		naviButton = (ImageButton)rootLayout.findViewById(R.id.shard_poi_navi_button);
		deleteButton = (ImageButton)rootLayout.findViewById(R.id.shard_poi_delete_button);
		poiInPoiAddButton = (Button)rootLayout.findViewById(R.id.shard_poi_in_poi_addbutton);
		poiInPoiUpdateButton = (Button)rootLayout.findViewById(R.id.shard_poi_in_poi_updatebutton);

		// Button visibility and listeners depend on whether the record is new, on isTask and on
		// the config, so this must follow the findViewById calls.
		displayButtons(this.valueHolderContainer.getIsNewCreated());
		// Keep the parent from intercepting the touch events of the input views
		inputViewContainerLayout.getParent().requestDisallowInterceptTouchEvent(true);

		// Location was not determined on its own (map center or same as parent), mark the header
		if(forceUpdateLocation) {
			// Red header text marks a location that was taken from the map center or copied from
			// the parent rather than measured.
			headerTextView.setTextColor(Color.RED);
		}
		
		LinearLayout headerLayout = (LinearLayout)rootLayout.findViewById(R.id.shard_poi_header_layout);
		// When the config has no explicit canViewLocation flag, isCanShowPoiOnMap decides instead.
		boolean canViewLocation = poiConfig.hasCanViewLocation()? poiConfig.isCanViewLocation(): poiConfig.isCanShowPoiOnMap();
		if (!canUpdateLocation && !canViewLocation) {
			locationMoveButton.setVisibility(View.GONE);
		} else {
			locationMoveButton.setVisibility(View.VISIBLE);
		}

		final String navigationPrefix = poiConfig.getNavigationPrefix();
		// A navigation prefix of "void" hides the button just as an empty or missing prefix does.
		if (navigationPrefix!=null && navigationPrefix.length()>0 && !"void".equals(navigationPrefix)) {
			naviButton.setVisibility(View.VISIBLE);
			naviButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// The current location is taken from the editor at click time, so a moved
						// location is used for navigation.
						NavigationHelper.launchAppIntent(navigationPrefix, getGpsData(true), context);
					} catch (Throwable e) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("naviButton"), e);
					}
				}
			});
		} else {
			naviButton.setVisibility(View.GONE);
		}
		
		if (poiConfig.isCanDelete()) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		// The delete listener is attached even when the button is hidden, so making the button
		// visible later needs no other change.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					onDeleteButtonPressed();
				} catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("deleteButton"), e);
				}
			}
		});
		
		// The editor and input views are built here; notifyShardLoaded below tells each view that
		// the shard is complete.
		createPoiAttribConfigViews();

		updateLatLonAndAddrDisplay(false);

		applyBuddyPermissions();

		// Must run last, after the header and permissions have been applied.
		notifyShardLoaded();

	}
	
	public void setTaggedPoiTaskListAdapter(TaggedPoiTaskListAdapter taggedPoiTaskListAdapter) {
		this.taggedPoiTaskListAdapter = taggedPoiTaskListAdapter;
	}
	
	public TaggedPoiTaskListAdapter getTaggedPoiTaskListAdapter() {
		return taggedPoiTaskListAdapter;
	}
	
	public void registerNewPoiShardChild(PoiShard poiShard) {
		// A root shard's getParentPoiShard returns itself, so this guard drops the
		// self-registration done in onShardOpenAction; duplicates are also ignored.
		if (poiShard!=this) {
			if (!poiShardChildren.contains(poiShard)) {
				this.poiShardChildren.add(poiShard);
			}
		}
	}

	public void unregisterPoiShardChild(PoiShard poiShard) {
		// Removing a shard that is not in the list changes nothing.
		poiShardChildren.remove(poiShard);
	}

	public String getErrorInfo(String method) {

		// Falls back to an empty string when reading the unique id throws, so error reporting
		// itself cannot fail here.
		String poiUniqueId = "";
		try {
			poiUniqueId = poiConfig.getPoiUniqueId();
		} catch (Throwable t) {
		}

		return poiUniqueId;
	}
	
	public Button[] getSaveButtons() {
		// Top-level add and update first, then the child add and update buttons.
		return new Button[] {
				saveAddButton, saveUpdateButton,
				poiInPoiAddButton, poiInPoiUpdateButton
		};
	}

	/**
	 * Hides save buttons when the logged in user has no permissions to load/edit the POI.
	 */
	private void applyBuddyPermissions() {
		// A missing namespace counts as an empty string, and a record without a login name counts
		// as created by the current user.
		String namespace = poiConfig.getNamespaceStr();
		String loginNameOfFirstPoi = valueHolderContainer.getGpsData(false).getLoginName();
		if (namespace==null) namespace = "";
		if (loginNameOfFirstPoi==null || loginNameOfFirstPoi.length()==0) loginNameOfFirstPoi = FennetroApplication.instance().getLoginName();
		BuddyManager buddyManager = app.service(true).getBuddyManager();
		// Disable edit for namespaces where we have no inbound permissions to read the config
		if (!FennetroApplication.instance().getLoginName().equals(namespace)) {
			// First check: when the config namespace is not the current login, a buddy with
			// inbound "cfg" "read" permission is needed, else the record becomes read-only and
			// both top-level save buttons are disabled, turned red and relabelled.
			Buddy namespaceBuddy = buddyManager.getBuddy(namespace);
			if (namespaceBuddy==null || !namespaceBuddy.hasInboundPermission("cfg", "read")) {
				log.warn("Set poi read-only because of inbound config permissions from " + namespace + ": " + ((namespaceBuddy!=null) ? namespaceBuddy.getInboundPermissionsStr() : "<no buddy>"));
				setPoiReadOnly();
				// The buttons are disabled rather than hidden, so isReadOnly, which checks only
				// visibility, still returns false afterwards.
				saveUpdateButton.setEnabled(false);
				saveAddButton.setEnabled(false);
				saveUpdateButton.setTextColor(Color.RED);
				saveAddButton.setTextColor(Color.RED);
				String readOnlyInfo = context.getString(R.string.poi_no_write_permission, namespace);
				saveUpdateButton.setText(readOnlyInfo);
				saveAddButton.setText(readOnlyInfo);
			}
		}

		// Disable edit for poi where we have no inbound permissions to update an existing one
		if (!valueHolderContainer.getIsNewCreated() && !FennetroApplication.instance().getLoginName().equals(loginNameOfFirstPoi)) {
			// Second check: an existing record from another login needs that buddy's inbound
			// "hist" "update" permission; only the update button is disabled, so saving a copy
			// with the add button stays possible.
			Buddy loginBuddy = buddyManager.getBuddy(loginNameOfFirstPoi);
			if (loginBuddy==null || !loginBuddy.hasInboundPermission("hist", "update")) {
				log.warn("Set poi read-only because of inbound poi permissions from " + loginNameOfFirstPoi + ": " + ((loginBuddy!=null) ? loginBuddy.getInboundPermissionsStr() : "<no buddy>"));
				setPoiReadOnly();
				saveUpdateButton.setEnabled(false);
				saveUpdateButton.setTextColor(Color.RED);
				String readOnlyInfo = context.getString(R.string.poi_no_write_permission, loginNameOfFirstPoi);
				saveUpdateButton.setText(readOnlyInfo);
			}
		}
	}
	
	/**
	 * Each value holder that has an input view is made non-editable; holders without a view are
	 * skipped.
	 */
	public void setPoiReadOnly() {
		final ValueHolder[] valueHolderArr = valueHolderContainer.getValueHolderArr();
		for(int i=0; i<valueHolderArr.length; i++) {
			final ValueHolder valueHolder = valueHolderArr[i];
			final InputViewBase inputViewBase = lookupInputView(valueHolder);
			if(inputViewBase != null) {
				inputViewBase.setEditable(false);
			}
		}
		// Clearing this also makes a later location balloon open without location editing.
		canUpdateLocation = false;
	}
	
	public boolean isNewCreated() {
		return valueHolderContainer.getIsNewCreated();
	}

	/**
	 * Manages vertical scrolling of full shard content
	 * @return VerboseScrollView
	 */
	public VerboseScrollView getRootScrollView() {
		return rootScrollView;
	}

	@Override
	public void onShardAdded() {
		// The flag is set before the open event fires, so script handlers see the shard as ready;
		// new records get the open-new event, existing ones the open-edit event.
		readyForJavascriptExecution = true;
		fireJsEvent(valueHolderContainer.getIsNewCreated() ? JsEventType.onPoiOpenNewPost : JsEventType.onPoiOpenEditPost);
	}
	
	private void fireJsEvent(JsEventType jsEventType) {
        // Runs the event with this shard's wrapper and root container as context and no attribute
        // context.
        evalJavascript(jsEventType, jsWrapperAndroid, null, valueHolderContainer, null);
	}

	private void notifyShardLoaded() {
		// Requires the editor, so it may only run after createPoiAttribConfigViews.
		for(InputViewBase inputViewBase: editor.getInputViewList()) {
			inputViewBase.notifyShardLoaded();
		}
	}

	public boolean isPoiInPoiChild() {
		return poiInPoiParentView != null;
	}

	public boolean isPoiInPoiParent() {
		return poiConfig.isPoiInPoiParent();
	}
	
	public IPoiInPoiView getPoiInPoiParentView() {
		return poiInPoiParentView;
	}
	
	public PoiShard getParentPoiShard() {
		// Returns this for a root shard; callers compare the result with this to tell a root from
		// a child.
		return poiInPoiParentView != null ? poiInPoiParentView.getPoiShard() : this;
	}

	private void createPoiAttribConfigViews() {
		// The editor reads the container, this shard and the parent view, so all three must be set
		// before this call.
		editor = new DefaultPoiEditor(getContext(), app);
		editor.initialize(valueHolderContainer, this, poiInPoiParentView);
		final View newViewContainerLayout = editor.getView();
		// The placeholder view is swapped in the hierarchy and the field updated, so a later
		// replacement finds the current view.
		Helper.replaceViewInHierarchy(inputViewContainerLayout, newViewContainerLayout);
		inputViewContainerLayout = newViewContainerLayout;
	}

	/**
	 * This method enables or disables the save buttons, if the canCreate, update or createFromExistingData
	 * @param isNewCreated
	 */
	private void displayButtons(boolean isNewCreated) {
		// The child and top-level branches use different flags: the child branch looks at
		// isNewCreated, the top-level branch at isTask.
		boolean canCreateFromExistingData = poiConfig.isCanCreateFromExistingData();
		boolean canCreate = poiConfig.isCanCreate();

		if (isPoiInPoiChild()) {
			poiConfig.getBgColorTheme();
		}

		if (isPoiInPoiChild()) {
			// For a child, add is shown for a new record with canCreate or an existing one with
			// canCreateFromExistingData; an existing record gets the copy label, and both cases
			// save as new.
			if ((isNewCreated && poiConfig.isCanCreate()) || (!isNewCreated && poiConfig.isCanCreateFromExistingData())) {
				poiInPoiAddButton.setVisibility(View.VISIBLE);
				if (!isNewCreated) {
					poiInPoiAddButton.setText(R.string.poi_in_poi_copybutton);
				}
				poiInPoiAddButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							checkPlausiAndSend(JsEventType.onPoiSaveNewPre, true);
						}
						catch (Throwable error) {
							String errorMessage = "PoiInPoi save failed:" + error.toString();
							app.showErrorDialogAndLog(null, errorMessage);
							CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(PoiShard.this, getErrorInfo("poiInPoiAddButton-" + JsEventType.onPoiSaveNewPre), error);
						}
					}
				});
			}
			// The child update button only appears for an existing record whose config allows
			// updates, and saves with createAsNew false.
			if (!isNewCreated && poiConfig.isCanUpdate()) {
				poiInPoiUpdateButton.setVisibility(View.VISIBLE);
				poiInPoiUpdateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							checkPlausiAndSend(JsEventType.onPoiSaveUpdatePre, false);
						}
						catch (Throwable error) {
							String errorMessage = "PoiInPoi save failed:" + error.toString();
							app.showErrorDialogAndLog(null, errorMessage);
							CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(PoiShard.this, getErrorInfo("poiInPoiUpdateButton-" + JsEventType.onPoiSaveUpdatePre), error);
						}
					}
				});
			}
		}
		else {
			// For a top-level record a task needs canCreateFromExistingData and a non-task needs
			// canCreate, so a task with only canCreate shows no add button.
			if ((isTask && canCreateFromExistingData) || (!isTask && canCreate)) {
				saveAddButton.setVisibility(View.VISIBLE);
				saveAddButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View inputView) {
						try {
							checkPlausiAndSend(JsEventType.onPoiSaveNewPre, true);
						}
						catch (Throwable error) {
							String errorMessage = "Save failed:" + error.toString();
							app.showErrorDialogAndLog(null, errorMessage);
							CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(PoiShard.this, getErrorInfo("saveAddButton-" + JsEventType.onPoiSaveNewPre), error);
						}
					}
				});
			}
			// The top-level update button needs a task plus canUpdate on both the config and its
			// default UI config; the null checks keep a missing default UI config from throwing.
			if (isTask && poiConfig != null && poiConfig.isCanUpdate() && poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey) != null && poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey).isCanUpdate()) {
				saveUpdateButton.setVisibility(View.VISIBLE);
				saveUpdateButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View inputView) {
						try {
							checkPlausiAndSend(JsEventType.onPoiSaveUpdatePre, false);
						}
						catch (Throwable error) {
							String errorMessage = "Replace failed:" + error.toString();
							app.showErrorDialogAndLog(null, errorMessage);
							CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(PoiShard.this, getErrorInfo("saveUpdateButton-" + JsEventType.onPoiSaveUpdatePre), error);
						}
					}
				});
			}
		
		}
		// Attached in every case; the constructor has already set whether the button is visible.
		locationMoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					onMoveLocationOnMap();
				}
				catch (Throwable error) {
					String errorMessage = "Move failed:" + error.toString();
					app.showErrorDialogAndLog(null, errorMessage);
					CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("locationMoveButton"), error);
				}
			}
		});
	}

	public void onMoveLocationOnMap() {
		// The old location seeds the balloon, which edits only the main GNSS info.
		GpsData oldPoiLocation = getGpsData(false);
		PersonalLocationOverlay myLocOverlay = FennetroApplication.instance().getFennetroActivity().getLayerSelectionShard().getMyLocationOverlay();
		// The follow state is saved and following turned off so the map does not jump to the
		// device while the user places the record; both callbacks restore it.
		final boolean followLocationActive = myLocOverlay.getFollowMyself();
		myLocOverlay.setFollowMyself(false);
		// With canUpdateLocation false the balloon receives false, so the location can only be
		// looked at there.
		poiLocationBalloon = new PoiLocationBalloon(context, canUpdateLocation, oldPoiLocation.getGnssInfoMain(), mapView, new I_PoiLocationCallback() {
			@Override
			public void onUpdateLocation(GnssInfo gnssInfo) {
				setPoiLocation(gnssInfo);
				myLocOverlay.setFollowMyself(followLocationActive);
			}

			@Override
			public void onClose() {
				// On close the script learns whether the location moved and that the change was
				// made by hand, both passed as strings such as "true".
				evalJavascript(new JsEventBean(JsAppBean.instance(), JsEventType.onPoiLocationChanged, 
						"hasLocationChanged", ""+hasLocationChanged,
						"isManuallyEdited", "true"),
						getJsWrapper(), null, PoiShard.this.valueHolderContainer, null);
				// Clearing the field lets onShardCloseAction and onUnhideAllShards see that no
				// balloon is open.
				poiLocationBalloon = null;
				myLocOverlay.setFollowMyself(followLocationActive);
			}
		});
	}

	
	@Override
	public void onUnhideAllShards() {
		super.onUnhideAllShards();

		// Only an open balloon is told that the shards are shown again.
		if(poiLocationBalloon != null) {
			poiLocationBalloon.onUnhideAllShards();
		}
	}
	
	public void removePoiInPoiChild(ValueHolderContainer dataGroup) {
	 	// After removing the child from the data, each input view is told the hierarchy changed so
	 	// lists of children can redraw.
	 	valueHolderContainer.removePoiInPoiChild(dataGroup);
	 	for(InputViewBase inputViewBase: getInputViewBaseArr()) {
	 		inputViewBase.onPoiHierarchyChanged();
	 	}
	}

	/**
	 * @param guid
	 * @return The removed ValueHolderContainer
	 */
    public ValueHolderContainer removePoiInPoiChild(String guid) {
        // An unknown GUID returns null and notifies no view.
        ValueHolderContainer dataGroup = getPoiInPoiChild(guid);
        if (dataGroup != null) {
            removePoiInPoiChild(dataGroup);
            return dataGroup;
        }
        return null;
    }

	/**
	 * Returns the poi-in-poi child ValueHolderContainer for the GUID
	 * @param guid
	 */
	public ValueHolderContainer getPoiInPoiChild(String guid) {
		return valueHolderContainer.getPoiInPoiChild(guid);
	}

	public ValueHolderContainer findValueHolderContainer(ValueHolder valueHolder) {
	    // Searches the complete hierarchy, root and all nested children, and returns the first
	    // container that holds the value holder.
	    ValueHolderContainer[] valueHolderContainerArr = valueHolderContainer.getValueHolderContainerArrCompleteHierarchy();
		for (ValueHolderContainer ctx_ : valueHolderContainerArr) {
			if (ctx_.hasValueHolder(valueHolder)) {
				return ctx_;
			}
		}
		// A holder from no container here is logged and returns null, which callers pass on as a
		// missing context.
		log.error("ValueContainer of ValueHolder " + valueHolder.getPathId() + " was not found");
		return null;
	}
	
	public JsPoiBean createValueHolderContainerBean(ValueHolder valueHolder) {
		ValueHolderContainer valueHolderContainer = findValueHolderContainer(valueHolder);
		// A null result means the holder belongs to no container of this shard, and callers treat
		// that as having no context.
		if (valueHolderContainer==null) return null;
		return new JsPoiBean(valueHolderContainer, this, findPoiInPoiViewContaining(valueHolderContainer));
	}

	public JsEventResult evalJavascript(JsEventType eventType, JsWrapperAndroid jsWrapper, ValueHolder contextValueHolder, ValueHolderContainer contextValueHolderContainer, InputViewBase inputView) {
		JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), eventType, scriptletMap);

		JsEventResult result = null;
		// Attribute edit events, including those isInstanceOfEvent matches as subtypes, first push
		// the edited view's value into its holder and tell each view about the edit, so inputView
		// must not be null for them.
		if (eventType!=null && eventType.isInstanceOfEvent(JsEventType.onAttribEdit)) {
			inputView.updateResultValueHolderOrReturn();
			for(InputViewBase inputViewBase: getInputViewBaseArr()) {
			    inputViewBase.onPoiEdited(inputView);
			}
		}
		// The attribute context bean is only built when an input view is given; otherwise the
		// script receives only the record bean.
		result = evalJavascript(eventBean, jsWrapper, contextValueHolder, contextValueHolderContainer,
		        inputView != null ? JsAttribBean.createBean(inputView, inputView.getInternalValueHolder(), null) : null);
		return result;
	}
	
	public JsEventResult evalJavascript(JsEventBean eventBean, JsWrapperAndroid jsWrapper, ValueHolder contextValueHolder, ValueHolderContainer contextValueHolderContainer, JsAttribBean contextAttribBean) {
		// A null wrapper falls back to this shard's own, and with no wrapper at all no script runs
		// and null is returned.
		if(jsWrapper == null) {
			jsWrapper = this.jsWrapperAndroid;
			if(jsWrapper == null) {
				return null;
			}
		}
		
		try {
			JsPoiBean contextPoiBean = null;
			// A given container wins over the value holder when choosing the record context; the
			// holder is only used to find its container.
			if(contextValueHolderContainer != null) {
			    contextPoiBean = new JsPoiBean(contextValueHolderContainer, this, findPoiInPoiViewContaining(contextValueHolderContainer));
			}
			else {
				contextPoiBean = createValueHolderContainerBean(contextValueHolder);
			}
			// Without a record context the event is not run and null is returned.
			if (contextPoiBean == null) {
			    return null;
			}
			// The attribute bean is linked to its record bean before dispatch so the script can
			// reach the record from the attribute.
			if (contextAttribBean != null) {
			    contextAttribBean.setPoiBean(contextPoiBean);
			}
			
			JsEventResult result = null;
			if (contextAttribBean != null) {
			    result = jsWrapper.onEvent(contextPoiBean, contextAttribBean, eventBean);
			} else {
			    result = jsWrapper.onEvent(contextPoiBean, eventBean);
			}
			return result;
		}
		catch (Throwable e) {
			// Script failures are logged and shown as a toast rather than thrown, so a failing
			// handler does not stop the calling UI action.
			log.error("Calculate javascript '" + jsWrapper.getJavascript() + "' failed :" + e.toString());
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			// The returned result carries the exception, which lets callers tell a failed script
			// from one that was never run.
			return new JsEventResult(null, false, e);
		}
	}
	
	/** 
	 * Saves the poi to the local database and sends it to the server.
	 * 
	 * @param createAsNew
	 * @param doClose When you close a shard manually, for example, after clicking the save button to 
	 *<ul>
	 *<li>set true: It will request a shard close
	 *<li>set false: it will not close the shard.</li>
	 *</ul> 
	 */
	public void savePoiAndSend(boolean createAsNew, final boolean doClose) {

		// The whole save runs in one database transaction; any Throwable rolls it back and is
		// thrown on to execNoThrow.
		DBManager2.getInstance().getDBClient().execNoThrow(conn -> {
			try {
				conn.beginTransaction();
				ShardCloseReason closeReason = null;
				// Child records are only saved locally and handed to the parent view; they are not
				// sent here, since the branch returns before onClickTransferData.
				if (isPoiInPoiChild()) {
					// Saving an existing child as new: the stored record is rolled back to its
					// server-synced state, a clone of the UI values becomes a new instance, and
					// the original is either reset to its last local save or removed from the
					// parent.
					if (createAsNew && !valueHolderContainer.getIsNewCreated()) {
					    // Save as new but current ValueHolderContainer is not new
					    valueHolderContainer.setNewCreated(true);
					    // getInstance(null) returns the same database manager used by the
					    // transaction above.
					    DBGpsData dbGpsData = DBManager2.getInstance(null).getDbGpsData();
					    dbGpsData.rollbackToServerSynced(valueHolderContainer.getGuid());
					    
					    // Clone to create a new instance
                        ValueHolderContainer holderContainerClone = getValueHolderContainerFromUi().createClone();
                        // The clone gets new identities, so the copy and the original are separate
                        // records.
                        holderContainerClone.changeToNewInstance();
					    
                        // When a last local save exists the original is restored and re-added to
                        // the parent as changed; when none exists it is taken out of the parent.
                        if (valueHolderContainer.resetToLastLocalSave()) {
                            savePoiToDb(2);
                            poiInPoiParentView.addPoiInPoiChild(valueHolderContainer, false);
                        } else {
                            poiInPoiParentView.removePoiInPoiChild(valueHolderContainer.getGuid());
                        }
                        
                        // Save complete new clone with POI-in-POIs to DB and add to UI
                        for(ValueHolderContainer valueHolderContainer: holderContainerClone.getValueHolderContainerArrCompleteHierarchy()) {
                            // Each container of the clone, including its nested children, is
                            // written with the NEW sync flag.
                            valueHolderContainer.getEnmeaState(true).writeToDb(2, SyncFlagEnum.NEW);
                        }
                        poiInPoiParentView.addPoiInPoiChild(holderContainerClone, true);
                        
                    } else { // Only update current ValueHolderContainers without new POI-in-POIs
                        // Plain save of a child: values written, new flag set from createAsNew,
                        // and the UI state passed to the parent view.
                        savePoiToDb(2);
                        valueHolderContainer.setNewCreated(createAsNew);
                        poiInPoiParentView.addPoiInPoiChild(getValueHolderContainerFromUi(), createAsNew);
                    }
				 
				    // POI_IN_POI_ADDED is a reason onShardCloseAction accepts without asking, so
				    // the child closes at once.
				    closeAndRemoveShard(ShardCloseReason.POI_IN_POI_ADDED);
				    
				    conn.commitTransaction();
				    return null;
				}
				
				// For Non-POI-in-POIs save to local db before transferring to server
				savePoiToDb(2);
				 
				// The same object as the field, now filled from the UI; the local name hides the
				// field for the rest of this block.
				ValueHolderContainer valueHolderContainer = getValueHolderContainerFromUi();
				if (createAsNew) {
					closeReason = ShardCloseReason.POI_ADDED;
					DBGpsData dbGpsData = DBManager2.getInstance(null).getDbGpsData();
					// Read before any change, so a record that has never been saved is sent as it
					// is even when createAsNew is true.
					boolean isNewWithoutSaving = PoiShard.this.valueHolderContainer.getIsNewCreated();
					PoiConfig poiConfig= valueHolderContainer.getPoiConfig();
					boolean canCreateFromExistingData = poiConfig.isCanCreateFromExistingData();

					// An existing poi saved as new: turn the whole hierarchy into new instances
					if (!isNewWithoutSaving && canCreateFromExistingData) { 
                        // An existing record saved as new is rolled back to its server-synced
                        // state and turned into a new instance together with its whole hierarchy.
                        dbGpsData.rollbackToServerSynced(valueHolderContainer.getGuid());
                        valueHolderContainer.changeToNewInstance();
                        
                        for(ValueHolderContainer container: valueHolderContainer.getValueHolderContainerArrCompleteHierarchy()) {
                        	// Each container of the hierarchy is written with the NEW sync flag so
                        	// it is sent as a new record.
                        	container.getEnmeaState(true).writeToDb(2,SyncFlagEnum.NEW);
                        }
					}
				} else {
					closeReason = ShardCloseReason.POI_UPDATED;
				}
				
				boolean writtenToPrefetchRepository = false;
				try {
					// A send failure is shown in a dialog and not thrown on, so the local save
					// still commits and the shard stays open.
					writtenToPrefetchRepository = onClickTransferData(valueHolderContainer, createAsNew);
				} catch (Throwable t) {
					t.printStackTrace();
					String message = getContext().getString(R.string.poi_data_collection_error, t.getMessage());
					app.showErrorDialogAndLog(null, message);
				}
				// The shard closes only when the send was queued and the caller asked for closing.
				if (writtenToPrefetchRepository && doClose) {
					closeAndRemoveShard(closeReason);
				}
				
				// The post event carries isNewCreated as the string "true" or "false" along with
				// the scriptlet map.
				if (jsWrapperAndroid != null) {
				    final JsEventType eventType = ((createAsNew) ? JsEventType.onPoiSaveNewPost : JsEventType.onPoiSaveUpdatePost);
				    JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), eventType, scriptletMap);
				    eventBean.addAttribute("isNewCreated", String.valueOf(createAsNew));
				    jsWrapperAndroid.onEvent(eventType, new Object[] {new JsPoiBean(PoiShard.this.valueHolderContainer, PoiShard.this, findPoiInPoiViewContaining(PoiShard.this.valueHolderContainer)), eventBean});
				}
				
				conn.commitTransaction();
				return null;
				
			}
			catch (Throwable e) {
				conn.rollbackTransaction();
				throw e;
			}
		});
	 
	 }

	public boolean onClickTransferData(ValueHolderContainer valueHolderContainer, boolean createAsNew) {
		// Queues the send asynchronously with update set to the opposite of createAsNew, and
		// always returns true.
		FennetroApplication.instance().service(true).getPoiSender().sendPoiAsync(this.valueHolderContainer, !createAsNew, false, true);
		return true;
	}

	public GpsData getGpsData(boolean updateEditor) {
		return valueHolderContainer.getGpsData(updateEditor);
	}

	public void onDeleteButtonPressed() {
		// A yes/no dialog; only yes deletes, and no simply dismisses it.
		AlertDialog alert = new AlertDialog.Builder(context).create();
		String labelYes = context.getString(R.string.lang_yes);
		String labelNo = context.getString(R.string.lang_no);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, labelYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The shard is closed first with POI_CONFIRMED_DISCARD, which
					// onShardCloseAction accepts without asking, and the record is removed after
					// that.
					closeAndRemoveShard(ShardCloseReason.POI_CONFIRMED_DISCARD);
					
					// A child is removed only from its parent's view, while a top-level record is
					// deleted from the task table by its GUID.
					if (isPoiInPoiChild()) {
						poiInPoiParentView.removePoiInPoiChild(valueHolderContainer);
					} else {
						DBManager2.getInstance().getDBClient().getDbGpsData().removePoiTaskByGUID(valueHolderContainer.getGuid());
					}
				} catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("alertDialog"), e);
				}
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, labelNo, (DialogInterface.OnClickListener) null);
		alert.setTitle(context.getString(R.string.lang_poi_delete_instance));

		// The dialog message shows the record's label built from its current editor values.
		GpsData gpsData = getGpsData(true);
		String header = TaskMenuReplaceVariable.getFormattedLabel(poiConfig, gpsData, false);
		Spanned spanned = TextSize.fromHtml(header);
		alert.setMessage(spanned);
		alert.show();
	}

	public void closeAndRemoveShard(ShardCloseReason reason) {
		try {
			// The flag is set before closing, so code that checks isDetroyed during the close
			// already sees the shard as gone.
			detroyed = true;
			getShardManager().closeShard(this, reason);
			// When the shard manager does not destroy shards on close, the shard is destroyed here
			// explicitly.
			if (!isDestroyOnClose()) {
				getShardManager().destroyShard(this, reason);
			}
			if (jsWrapperAndroid != null) {
				// The script wrapper is cleaned up after the shard manager calls, and any
				// Throwable is only printed.
				jsWrapperAndroid.cleanup();
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public boolean isDetroyed() {
		return detroyed;
	}
	
	/**
	 * Checks the mandatory fields and the configured plausi javascript, then saves and sends the poi.
	 * @param jsEventType
	 */
	public void checkPlausiAndSend(JsEventType jsEventType, final boolean createAsNew) {

		// Missing mandatory fields show their own dialog and stop the save before any script runs.
		if (this.plausiReportMissingMandatoryFields()) {

			String javascriptCheckCode = poiConfig.getPlausiCheckJavaScript();
			// Without a plausibility script the record is saved and the shard closed at once.
			if (javascriptCheckCode == null || javascriptCheckCode.length() == 0) {
				savePoiAndSend(createAsNew, true);

			} else {

				try {
					// The script fills this bean with an optional title, error and warning; with
					// no wrapper it stays empty and the record is saved.
					JsPlausiBean controller = new JsPlausiBean();
					if(jsWrapperAndroid != null) {
						JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), jsEventType);
						eventBean.addAttribute("isNewCreated", String.valueOf(createAsNew));
						jsWrapperAndroid.onEvent(new JsPoiBean(PoiShard.this.valueHolderContainer, PoiShard.this, findPoiInPoiViewContaining(PoiShard.this.valueHolderContainer)), controller, eventBean);
					}					
					
					// Error message
					String title = controller.getTitle();
					// A script that sets no title gets the mandatory-fields title.
					if (title == null) {
						title = getContext().getString(R.string.poi_missing_mandatory_fields_title);
					}

					// No error and no warning means save; an error only informs and blocks; a
					// warning lets the user send anyway or go back to editing.
					if (!controller.hasErrorMessage() && !controller.hasWarningMessage()) {
						savePoiAndSend(createAsNew, true);

					} else {

						if (controller.hasErrorMessage()) {
							log.warn("POI saving error from Javascript: " + controller.getErrorMessage());
							// Script messages are rendered as HTML, so a script can use markup in
							// them.
							new AlertDialog.Builder(getContext()).setTitle(title)
								.setMessage(Html.fromHtml(controller.getErrorMessage()))
								.setNeutralButton(R.string.lang_ok, null).create().show();

						} else if (controller.hasWarningMessage()) {
							log.warn("POI saving warning from Javascript: " + controller.getWarningMessage());
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Both buttons share the listener, but only the positive
									// button saves; the negative one just closes the dialog.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										try {
											savePoiAndSend(createAsNew, true);
										} catch (Throwable e) {
											CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("dialogClickListener"), e);
										}
									}
								}
							};

							new AlertDialog.Builder(getContext()).setMessage(Html.fromHtml(controller.getWarningMessage()))
								.setTitle(title)
								.setPositiveButton(R.string.poi_plausi_send, dialogClickListener)
								.setNegativeButton(R.string.poi_plausi_edit, dialogClickListener).show();
						}

					}

				}
				catch (Throwable tex) {
					// A failing script blocks the save and reports the script code along with the
					// error.
					tex.printStackTrace();
					String errorMessage = "Plausicheck from '" + javascriptCheckCode + "' failed :" + tex.toString();
					app.showErrorDialogAndLog(null, errorMessage);
				}
			}
		}
	}

	/**
	 * Reports on the data entry Ui which mandatory fields are not filled. If there
	 * are no missing fields, no message appears and true is returned.
	 * @return true if all mandatory fields are filled.
	 */
	private boolean plausiReportMissingMandatoryFields() {
		// Collects one label per top-level input view that lacks its mandatory value; the same
		// MandatoryDetails object is passed to each view.
		ArrayList<String> missingMandatoryFields = new ArrayList<String>();
		MandatoryDetails mandatoryDetails = new MandatoryDetails();
		for(InputViewBase view : editor.getInputViewList()) {
			if(!view.hasMandatoryValue(mandatoryDetails)) {
				String label = view.getPoiAttribConfig().getLabel();
				// When the view has filled in details, up to three detail lines replace the plain
				// attribute label.
				if(mandatoryDetails.hasErrors()) {
					label = mandatoryDetails.getLabelLines(3);
				}
				missingMandatoryFields.add(label);
			}
		}
		// An empty list means all is filled: no dialog and true.
		if(missingMandatoryFields.size() == 0) {
			return true;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(getContext().getText(R.string.poi_missing_mandatory_fields_message));
		for(final String field : missingMandatoryFields) {
			builder.append('\n');
			builder.append(field);
		}
		
		// The message lists one missing field per line below the fixed intro text, and false stops
		// the caller's save.
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.poi_missing_mandatory_fields_title)
		.setMessage(builder.toString())
		.setNeutralButton(R.string.lang_ok, null)
		.create().show();
		
		return false;
	}

	/**
	 * Updates a value in the input field when it is changed programmatically.
	 * @param key
	 * @param value
	 */
	public void updateValue(String key, final GpsDataAttribValue value) {
		// The key may carry leading '@' signs; when no view matches, nothing happens.
		InputViewBase inputViewBase = lookupInputView(key);
		if (inputViewBase != null) {
			inputViewBase.setValueToUi(value);
		}
	}
	
	/**
	 * Updates a value in the input field when it is changed programmatically.
	 * @param valueHolder
	 * @param value
	 */
	public void updateValue(ValueHolder valueHolder, final GpsDataAttribValue value) {
		// Nested views are found too, since lookupInputView(ValueHolder) asks each top-level view
		// to search its own children.
		InputViewBase inputViewBase = lookupInputView(valueHolder);
		if (inputViewBase != null) {
			inputViewBase.setValueToUi(value);
		}
	}

	private void sizeWindowAsConfigured() {
		try
		{
			// Pixel sizes come from the default display; any failure in this block keeps the 200
			// pixel defaults.
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// The configured percentages are read with the screen density, and only a positive
			// width percent switches to configured sizes.
			float getWindowWidthPercent = poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey).getWindowWidthPercent(dm.density);
			float getWindowHeightPercent = poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey).getWindowHeightPercent(dm.density);

			// When no positive width percent is configured, the window size is
			// calculated from the device screen size
			if (dm.widthPixels > dm.heightPixels) { // landscape mode

				if (getWindowWidthPercent > 0) {
					// In landscape the portrait sizes swap the axes: on 1920x1080 with width 0.5
					// and height 0.8 this gives widthLandscape 960, widthPortrait 540,
					// heightLandscape 864 and heightPortrait 1536.
					windowWidthLandscape = (int) (dm.widthPixels * getWindowWidthPercent);
					windowWidthPortrait = (int) (dm.heightPixels * getWindowWidthPercent);
					windowHeightLandscape = (int) (dm.heightPixels * getWindowHeightPercent);
					windowHeightPortrait = (int) (dm.widthPixels * getWindowHeightPercent);
				} else {
					// Without a width percent all four sizes become 30% of the longer screen side,
					// for example 576 pixels on a 1920x1080 screen.
					windowWidthLandscape = windowWidthPortrait = windowHeightLandscape = windowHeightPortrait = (int) (dm.widthPixels * 0.3);
				}
			} else {
				// Portrait branch, also taken for a square screen; the axes are swapped the other
				// way round compared with landscape.
				if (getWindowWidthPercent > 0) {
					windowWidthLandscape = (int) (dm.heightPixels * getWindowWidthPercent);
					windowWidthPortrait = (int) (dm.widthPixels * getWindowWidthPercent);
					windowHeightLandscape = (int) (dm.widthPixels * getWindowHeightPercent);
					windowHeightPortrait = (int) (dm.heightPixels * getWindowHeightPercent);
				} else {
					// Here heightPixels is the longer side, so the 30% fallback again comes from
					// the longer side.
					windowWidthLandscape = windowWidthPortrait = windowHeightLandscape = windowHeightPortrait = (int) (dm.heightPixels * 0.3);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			log.error("Could not retrieve DisplayMetrics for default display! Falling back to fixed list width of 200 pixels!");
		}
	}

	public InputViewBase lookupInputView(String fieldKey) {
        return lookupInputView(fieldKey, false);
    }
	
	/**
	 * Looks up a specific inputView.
	 * @param fieldKey The attribute id or its GpsData path id, leading '@' are ignored
	 * @param supportRegExKey If true, the id may also match fieldKey as regular expression
	 * @return the found inputView or null if not found
	 */
	public InputViewBase lookupInputView(String fieldKey, boolean supportRegExKey) {
		// A null key finds nothing, and any number of leading '@' signs is stripped, so "@@name"
		// is looked up as "name".
		if (fieldKey==null) return null;

		while (fieldKey.startsWith("@")) 
			fieldKey = fieldKey.substring(1);

		// Only top-level views are searched, and views without an attribute config are skipped.
		for(InputViewBase inputViewBase: editor.getInputViewList()) {
			PoiAttribConfig poiAttribConfig = inputViewBase.getPoiAttribConfig();
			if (poiAttribConfig == null) {
				continue;
			}
			String id = poiAttribConfig.getId();			
			// A match is an equal id, a full regular expression match on the id when enabled, or
			// an equal GPS data path id; an invalid pattern throws from String.matches, and the
			// first match wins.
			boolean hasIdOrGpsDataPathId = id.equals(fieldKey) || (supportRegExKey && id.matches(fieldKey)) || poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()).equals(fieldKey);
			if (hasIdOrGpsDataPathId) {
				return inputViewBase;
			}
		}
	
		return null;
	}
	
	/**
	 * Returns the IPoiInPoiView inside this Poishard or one of its parents
	 * @param valueHolderContainer
	 */
	public IPoiInPoiView findPoiInPoiViewContaining(ValueHolderContainer valueHolderContainer) {
	    // The shard's own root record is held by the parent view, which is null for a root shard.
	    if (valueHolderContainer == this.valueHolderContainer) return getPoiInPoiParentView();
	    
        for(InputViewBase inputViewBase: editor.getInputViewList()) {
            // Next each view of this shard that shows child records is asked whether it holds the
            // container.
            if(inputViewBase instanceof IPoiInPoiView) {
                IPoiInPoiView ipoiInPoiView = (IPoiInPoiView)inputViewBase;
                boolean hasPoiInPoiViewContext = ipoiInPoiView.hasPoiInPoiChild(valueHolderContainer);
                if(hasPoiInPoiViewContext) {
                    return ipoiInPoiView;
                }
            }
        }
        
        // Then the search moves up to the parent shard; a root returns itself there, so the
        // recursion ends at the root.
        if (getParentPoiShard() != null && getParentPoiShard() != this) {
            return getParentPoiShard().findPoiInPoiViewContaining(valueHolderContainer);
        }
        
        return null;
    }
	
	public InputViewBase lookupInputView(ValueHolder valueHolder) {
		// A null holder or an editor that does not yet exist during construction both return null.
		if (valueHolder == null) {
			return null;
		}
		if(editor == null) {
			log.error("DefaultPoiEditor is null, no lookupInputView(): " + valueHolder.toString());
			return null;
		}
		for(InputViewBase inputViewBase: editor.getInputViewList()) {
			// Each top-level view searches itself and its nested views; the first hit is returned.
			InputViewBase inputViewFound = inputViewBase.lookupInputView(valueHolder);
			if (inputViewFound != null) {
				return inputViewFound;
			}
		}
		return null;
	}

	public ArrayList<InputViewBase> getInputViewsWithPostEditJavascript() {
		
		ArrayList<InputViewBase> inputViewBaseList = new ArrayList<InputViewBase>();
		for (InputViewBase inputViewBase : editor.getInputViewList()) {
			// The internal views of each top-level view are checked, so nested attributes with a
			// post-edit script are found too.
			final InputViewBase[] inputViewBaseArr = inputViewBase.getInternalInputViews();
			for (InputViewBase internalInputViewBase : inputViewBaseArr) {
				boolean isPostEditAvailable = internalInputViewBase.getPoiAttribConfig().hasPostEditJavascript();
				if (isPostEditAvailable) {
					inputViewBaseList.add(internalInputViewBase);
				}
			}
		}
		return inputViewBaseList;
	}
	
	public InputViewBase[] getInputViewBaseArr() {
		ArrayList<InputViewBase> inputViewBaseList = editor.getInputViewList();
		InputViewBase[] inputViewBaseArr = null;
		// The snapshot is taken under a lock on the editor's list, so loops over the returned
		// array are not disturbed when views change the list.
		synchronized (inputViewBaseList) {
			inputViewBaseArr = inputViewBaseList.toArray(new InputViewBase[inputViewBaseList.size()]);
		}
		return inputViewBaseArr;
	}

	/**
	 * @param type The attribute type to look for
	 * @return A list that can have 0 or more entries.
	 */
	public List<InputViewBase> getInputViewsByType(String type) {
		InputViewBase[] views = getInputViewBaseArr();
		List<InputViewBase> foundViews = new ArrayList<InputViewBase>();
		// A null or empty type returns an empty list instead of matching views without a type.
		if(type == null || type.length()==0) {
			return foundViews;
		}
		for(InputViewBase inputViewBase: views) {
			// The type is compared exactly, so case matters.
			if(type.equals(inputViewBase.getPoiAttribConfig().getType())) {
				foundViews.add(inputViewBase);
			}
		} 
		return foundViews;
	}

	public PoiShard openPoiInPoiChild(ValueHolderContainer dataGroup) {
		for (InputViewBase inputViewBase : editor.getInputViewList()) {
			// Only views that show child records can open one, and the first that holds the
			// container opens it.
			if(inputViewBase instanceof PoiInPoiInputView) {
				PoiInPoiInputView poiInPoiInputView = (PoiInPoiInputView)inputViewBase;
				if(poiInPoiInputView.hasPoiInPoiChild(dataGroup)) {
					return poiInPoiInputView.openPoiShardEditChild(dataGroup.getPoiConfig(), null, dataGroup);
				}
			}
		}
		return null;
	}

	/**
	 * Fires the geocoding result event and afterwards the after-text-changed event of the attribute.
	 * 
	 * @param attribConfig
	 * @param value
	 * @param geocodingInfo
	 */
	public void callJsForOnGeocoding(InputViewBase attribConfig, ValueHolder value, GeocodingInfo geocodingInfo) {
		// Without an input view no event runs; geocodingInfo is dereferenced below, so it must not
		// be null.
		if (attribConfig==null) return;
		if (jsWrapperAndroid!=null) {
			
			JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onGeocodingResult, geocodingInfo, geocodingInfo.getLayerKey());
			// Coordinates are only added when the result has both latitude and longitude.
			if (geocodingInfo.hasLat() && geocodingInfo.hasLon()) {
				eventBean.addAttribute("lat", geocodingInfo.getLatD());
				eventBean.addAttribute("lon", geocodingInfo.getLonD());
			}
			// The geocoding result goes to the script with the attribute as context, then the
			// after-text-changed post event follows as if the user had typed the value.
			JsAttribBean contextAttribBean = JsAttribBean.createBean(attribConfig, value, null);
			evalJavascript(eventBean, jsWrapperAndroid, value, valueHolderContainer, contextAttribBean);
		}
		
		if (jsWrapperAndroid!=null) {
			evalJavascript(JsEventType.onAttribAfterTextChangedPost, jsWrapperAndroid, value, valueHolderContainer, attribConfig);
		}

	}
	
	/**
	 * 
	 * @param newLocationGnssInfo Never null
	 */
	public void setPoiLocation(GnssInfo newLocationGnssInfo) {
		// The location holder is found by the path id of the location key and must exist, since
		// its value is set without a null check.
		ValueHolder valueHolder = getValueHolderContainer().getValueHolder(GnssInfo.KEY_LOC__.getPathId());
		valueHolder.setValue(newLocationGnssInfo);
		// Passing true clears the stored address so a reverse geocoding lookup runs for the new
		// spot.
		updateLatLonAndAddrDisplay(true);
		// Marks the record as changed even when the new location equals the old one.
		hasLocationChanged=true;
		
		// Each input view is told, so views that derive values from the location can refresh.
		for(InputViewBase inputViewBase: getInputViewBaseArr()) {
		    inputViewBase.onPoiLocationChanged();
		}
	}
	
	public void setPoiLocation(double latitudeD, double longitudeD) {
		ValueHolder valueHolder = getValueHolderContainer().getValueHolder(GnssInfo.KEY_LOC__.getPathId());
		// A holder without a usable value first gets an empty GnssInfo, so the coordinates below
		// have an object to go into.
		if (!valueHolder.hasUsableValue()) {
			valueHolder.setValue(new GnssInfo());
		}
		
		GnssInfo gnssInfo = valueHolder.getGnssInfo();
	
		// The holder's own GnssInfo is changed in place and then passed on, so other GNSS fields
		// are kept.
		gnssInfo.setLat(latitudeD);
		gnssInfo.setLon(longitudeD);
		setPoiLocation(gnssInfo);
	}

	public boolean hasLocationChanged() {
		return hasLocationChanged;
	}

	public void setHeaderLabel(String label) {
		// A null label lets automatic header text return but leaves the current text until
		// updateLatLonAndAddrDisplay runs again.
		if (label==null) {
			headerTextViewManuallyChanged=false;
			return;
		}
		headerTextViewManuallyChanged=true;
		headerTextView.setText(label);
	}
	
	public String getHeaderLabel() {
		return headerTextView.getText().toString();
	}

	public void updateLatLonAndAddrDisplay(boolean doReverseGeocodingIfAddrMissing) {
		
		// A label set by hand wins over automatic header text.
		if (headerTextViewManuallyChanged) {
			return;
		}
		headerTextView.setText("");

		// Configuration to disable this header TextView
		if(poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey).getPoiHeaderTemplate() == null) {
			// A null header template hides the header entirely and skips geocoding.
			headerTextView.setVisibility(View.GONE);
			return;			
		}
		headerTextView.setVisibility(View.VISIBLE);

		// The address holder is expected to exist for each record, since it is used without a null
		// check.
		final ValueHolder addrValueHolder = getValueHolderContainer().getValueHolder(PathId.POI("_address"));
		if (doReverseGeocodingIfAddrMissing) {
			// Clear the old address so it is looked up again for the new location
			addrValueHolder.setValue(new GpsDataTrivialValue(null));
		}

		// Editor values are pulled into the GPS data first so the header reflects unsaved edits.
		final GpsData gpsData = getGpsData(true);

		// Each result is handled on the UI thread: a GeocodingAddrInfo that has a result is stored
		// in the address holder and the GPS data, then the header is rebuilt.
		I_GeocodingRestCb restCallback = (detailResult, callback) ->
				FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> {
					final boolean hasResult = detailResult instanceof GeocodingAddrInfo && detailResult.hasResult();
					if (hasResult) {
						addrValueHolder.setValue(detailResult);
						gpsData.setGeocodingAddrInfo(detailResult);
					}
					
					String header = createHeaderText();
					if (header==null) header="";
					Spanned spanned = TextSize.fromHtml(header);
					// The manual flag is checked again because a label may have been set while the
					// lookup was pending.
					if (spanned!=null && !headerTextViewManuallyChanged) {
						headerTextView.setText(spanned);
					}
				});

		// A lookup runs when asked for or when no address is stored; otherwise the stored address
		// goes through the same callback.
		if (doReverseGeocodingIfAddrMissing || !gpsData.hasAddress()) {
			GeocodingFactory gc = GeocodingFactoryAndroid.instance();
			GeocodingMeta meta = new GeocodingMeta("overlay_nominatim");
			ReverseOptions opts = FennetroApplication.instance().service(true).createReverseOptions();
			// The lookup runs on its own thread and gives up after 10000 milliseconds.
			opts.setSeparateThread(true);
			opts.setTimeoutMillis(10000);
			gc.getReverseGeocoding(meta, GnssInfo.KEY_LOC, gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal(),
					opts,
					restCallback, null);			
		} else {
			// Even the stored address passes through runOnUiThread, which Android runs at once
			// when already on the UI thread.
			restCallback.onGeocodingResult(gpsData.getGeocodingAddrInfo(), null);
		}

	}

	public String createHeaderText() {
		String header = "";
		try {
			
			// Uses the editor values as already held in the GPS data, without pulling the UI
			// again.
			String headerText = poiConfig.getPoiUiConfig(PoiConfig.defaultUiKey).getPoiHeaderTemplate();
			GpsData gpsData = getGpsData(false);
			
			// A null template or "void" in any letter case returns null, which the caller turns
			// into an empty header.
			if(headerText == null || headerText.equalsIgnoreCase("void")) {
				return null;
			}
			
			// An empty template yields an empty header.
			if(headerText.length() > 0) {
				TaskMenuReplaceVariable tmrv = new TaskMenuReplaceVariable(gpsData, false);
				ReplaceVariable replaceVariable = new ReplaceVariable();
				// Variables may expand to text that again contains variables, and unknown
				// variables do not throw.
				replaceVariable.setAllowRecursive(true);
				replaceVariable.setThrowException(false);
				header = replaceVariable.replace(headerText, tmrv);
				return header;
			}
			
		} catch(Throwable e) {
			// Any failure leaves the header empty.
			e.printStackTrace();
		}
		return header;
	}



	@Override
	public View getView() {
		LinearLayout.LayoutParams layoutParams = null;
		// Only a windowed shard manager gets fixed pixel sizes, chosen by the current orientation.
		if(getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED)) {
			if(getShardManager().getCurrentDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams = new LinearLayout.LayoutParams(windowWidthLandscape, windowHeightLandscape);
			} else {
				layoutParams = new LinearLayout.LayoutParams(windowWidthPortrait, windowHeightPortrait);
			}
		} else {
			// Other shard managers give the shard full width and let its height follow the
			// content.
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		rootLayout.setLayoutParams(layoutParams);
	 	return rootLayout;
	}
	
	@Override
	public int getIconResource() {
		// -1 means no resource icon; the bitmap from getIconBitmap is used instead.
		return -1;
	}

	@Override
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	@Override
	public String getTitle() {
		return poiConfig.getLabelTitle();
	}

	@Override
	public boolean hasIcon() {
		return iconBitmap != null;
	}

	@Override
	public boolean hasCloseButton() {
		return canCloseShard;
	}

	@Override
	public boolean hasSaveButton() {
		// A string resource of "hide" removes the save button whatever the other settings are.
		if ("hide".equals(context.getString(R.string.oem_ui_poi_shard_diskette))) {
			return false;
		}
		
		// Children, read-only records and shards with local saving turned off show no save button.
		if (isPoiInPoiChild() || isReadOnly() || !canSaveLocally) {
			return false;
		}

		return true;
	}

	@Override
	public boolean hasSharingButton() {
		return canShareShard;
	}

	public void setCanShareShard(boolean canShareShard) {
		this.canShareShard = canShareShard;
		// The shard manager is notified so the header buttons are redrawn; setCanSaveLocally does
		// not notify.
		shardManager.notifySM(PoiShard.this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
	}

	public void setCanCloseShard(boolean canCloseShard) {
		this.canCloseShard = canCloseShard;
		shardManager.notifySM(PoiShard.this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
	}
	
	public void setCanSaveLocally(boolean canSaveLocally) {
		this.canSaveLocally = canSaveLocally;
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}


	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public void onSavePressed() {
		if (jsWrapperAndroid!=null) {
			// A script handler for the save-button event takes over saving completely; none of the
			// button logic below runs.
			if (jsWrapperAndroid.hasJsFunction(JsEventType.onPoiSaveButtonPressedPost.toString())) {
				fireJsEvent(JsEventType.onPoiSaveButtonPressedPost);
				return;
			}
		}
		// A string resource of "local_save" saves locally and closes without sending.
		boolean oemSaveSendPoi = "local_save".equals(context.getString(R.string.oem_ui_poi_shard_diskette));
		if (oemSaveSendPoi) {
			Toast.makeText(context, R.string.poi_toast_locally_saved, Toast.LENGTH_LONG).show();
			// Mode 2 also resets the views' changed state, and POI_UPDATED lets the close go
			// through without a dialog.
			savePoiToDb(2);
			closeAndRemoveShard(ShardCloseReason.POI_UPDATED);
			return;
		}

		// If both update and add button are displayed, the update button is used
		if (saveUpdateButton.getVisibility() == View.VISIBLE && saveUpdateButton.isEnabled()) {
			// When both buttons can be used the update button wins, and callOnClick runs the same
			// checks as a tap.
			saveUpdateButton.callOnClick();
			return;
		}
		// A hidden or disabled add button means nothing happens.
		if (saveAddButton.getVisibility() == View.VISIBLE && saveAddButton.isEnabled()) {
			saveAddButton.callOnClick();
			return;
		}
		
	}

	@Override
	public String getShardId() {
		// Built from the GUID captured at construction, so it matches createShardId for the same
		// GUID.
		return createShardId(initialGpsDataGuid);
	}
	
	public static String createShardId(String initialGpsDataGuid) {
		// Static so code outside a shard can compute the id of a record's shard and look it up.
		return SHARDID_PREFIX + initialGpsDataGuid;
	}

	@Override
	public void loadShardState(ShardOpenReason shardOpenReason) {
		log.info("loadShardState(" + shardOpenReason.toString() + "): " + this.valueHolderContainer.getGuid());
		
		// Each top-level view restores its own state for the given reason.
		for(InputViewBase inputViewBase: editor.getInputViewList()) {
			inputViewBase.loadShardState(shardOpenReason);
		}
	}

	public boolean hasChanges() {
		// A moved location or any editor change, checked with true, counts as unsaved.
		return hasLocationChanged || editor.hasChanges(true);
	}


	@Override
	public void onShardOpenAction() {
		super.onShardOpenAction();
		// A root registers with itself, which registerNewPoiShardChild ignores.
		getParentPoiShard().registerNewPoiShardChild(this);
		// Reopening a parent also reopens each child registered with it.
		for(PoiShard poiShardChild: poiShardChildren) {
			shardManager.openShard(poiShardChild);
		}
	}
	
	private void deinit() {
		// Undoes the constructor's location and Bluetooth registrations and drops this shard from
		// its parent's list.
		FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);
		this.getParentPoiShard().unregisterPoiShardChild(this);
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().removeBluetoothListener(this);
	}

	@Override
	public boolean onShardCloseAction(ShardCloseReason reason) {
		// While a child is open only that child is closed and this shard stays, so each close
		// request removes one child.
		if(poiShardChildren.size() > 0) {
			PoiShard poiShardChild = poiShardChildren.get(0);
			if (poiShardChild != null) {
				ShardContainer shardContainer = poiShardChild.getShardManager().findShardContainer(poiShardChild);
				if (shardContainer != null) {
					shardContainer.getTitleTextView().bringToFront();
					// The child gets the same reason, so its own rules decide whether it asks the
					// user.
					poiShardChild.closeAndRemoveShard(reason);
					return false; // Keep this poi open.
				}
			}
		}
		
		// POI_DESTROYED always closes without any further check.
		if (reason==ShardCloseReason.POI_DESTROYED) {
			deinit();
			return true;
		}

		// Back first closes an open location balloon instead of the shard.
		if (reason.equals(ShardCloseReason.BACK_BUTTON_CLICK) && poiLocationBalloon != null){
			poiLocationBalloon.cancel();
			return false;
		}

		// With closing turned off, back does nothing.
		if (reason.equals(ShardCloseReason.BACK_BUTTON_CLICK) && !canCloseShard) {
			return false;
		}
		
		// Read-only records and the save, add and discard reasons close without a prompt.
		if (isReadOnly() || reason.equals(ShardCloseReason.POI_CONFIRMED_DISCARD) || 
			reason.equals(ShardCloseReason.POI_IN_POI_ADDED) ||
			reason.equals(ShardCloseReason.POI_ADDED) ||
			reason.equals(ShardCloseReason.POI_UPDATED)) {
			deinit();
			return true;
		}
		
		
		// When the config would not allow saving this record, nothing can be lost, so it closes:
		// for example an existing record with canUpdate and canCreateFromExistingData both false.
		if ((!poiConfig.isCanCreateFromExistingData() && ((valueHolderContainer.getIsNewCreated() && !poiConfig.isCanCreate()) || (!valueHolderContainer.getIsNewCreated() && !poiConfig.isCanUpdate())))) {
			deinit();
			return true;
		}

		// Without unsaved changes the shard closes without a prompt.
		if (!hasChanges()) {
			deinit();
			return true;
		}
		
		
		// Otherwise the user chooses discard, save locally or cancel, and this returns false so
		// the dialog buttons decide.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String messageStr = context.getString(R.string.poi_close_message);
		builder.setMessage(messageStr);
		String discardStr = context.getString(R.string.poi_close_discard);
		builder.setNegativeButton(discardStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try {
                    // Discarding a new record deletes its task by GUID.
                    if (valueHolderContainer.getIsNewCreated()) {
                        DBManager2.getInstance(null).getDbGpsData().removePoiTaskByGUID(valueHolderContainer.getGuid());
                    }
                    else {
						// Discarding an existing record restores each edited container of the
						// hierarchy in one transaction.
						DBManager2.getInstance().getDBClient().execNoThrow(conn -> {
							try {
								conn.beginTransaction();
								
                                // The hierarchy array lists the root and all nested children, so
                                // every level is handled.
                                ValueHolderContainer[] valueHolderContainerArr = valueHolderContainer.getValueHolderContainerArrCompleteHierarchy();
                                boolean updateParent = false;
                                for (ValueHolderContainer valueHolderContainer : valueHolderContainerArr) {
                                    // Only containers modified in the editor are touched.
                                    boolean changed = valueHolderContainer.getEnmeaState(true).isModifiedEditor();
                                    if (changed) {
                                        // When a last local save exists the container returns to
                                        // it; when not, it is dropped.
                                        if (valueHolderContainer.resetToLastLocalSave()) {   
                                            ; // Reset done, written to DB below
                                        }
                                        else {
                                            // A container without a local save and without a
                                            // parent is the root, so the whole task is deleted and
                                            // the loop ends.
                                            if (valueHolderContainer.getPoiInPoiParent() == null) {
                                                DBManager2.getInstance(null).getDbGpsData().removePoiTaskByGUID(PoiShard.this.valueHolderContainer.getGuid());
                                                break;
                                            }
                                            // A child without a local save is taken out of its
                                            // parent.
                                            valueHolderContainer.getPoiInPoiParent().removePoiInPoiChild(valueHolderContainer);
                                        }
                                        // Each changed container is written back in its restored
                                        // state.
                                        valueHolderContainer.writeToDb(2, false);
                                    }
                                    // A changed or locally modified child means the root must be
                                    // marked changed, and once set the flag stays true for the
                                    // rest of the loop.
                                    if (valueHolderContainer != PoiShard.this.valueHolderContainer) {
                                        // If not the root PoiShard a parent must change
                                        if (updateParent || changed || valueHolderContainer.getEnmeaState(false).isModifiedLocallyLocal()) {
                                            updateParent = true;
                                        }
                                    }
                                } 
                                // The root gets the CHANGED flag so the restored children are
                                // synced along with it.
                                if (updateParent) {
                                    PoiShard.this.valueHolderContainer.getEnmeaState(false).setSyncState(SyncFlagEnum.CHANGED);
                                    PoiShard.this.valueHolderContainer.getEnmeaState(false).writeToDb(2, SyncFlagEnum.CHANGED);
                                }
								
								conn.commitTransaction();
								return null;
							}
							catch (Throwable e) {
								conn.rollbackTransaction();
								throw e;
							}
						});
					}

					// POI_CONFIRMED_DISCARD is accepted by onShardCloseAction, so this close does
					// not open the dialog again.
					closeAndRemoveShard(ShardCloseReason.POI_CONFIRMED_DISCARD);
                }
                catch (Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(PoiShard.this, getErrorInfo("onShardCloseAction"), t);
                }
            }
        });

		builder.setNeutralButton(R.string.poi_close_save_locally, (dialog, which) -> {
			// Saving locally needs canSaveLocally; otherwise only a toast is shown and the shard
			// stays open.
			if (canSaveLocally) {
				try {
					Toast.makeText(context, R.string.poi_toast_locally_saved, Toast.LENGTH_LONG).show();
					savePoiToDb(2);
					// POI_UPDATED closes without a further prompt.
					closeAndRemoveShard(ShardCloseReason.POI_UPDATED);
				} catch (Throwable t) {
					Toast.makeText(context, "Error while saving locally", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, "Local save disabled", Toast.LENGTH_LONG).show();
			}
		});
		String cancelStr = context.getString(R.string.poi_close_cancel);
		// Cancel only dismisses the dialog and keeps the shard open with its edits.
		builder.setPositiveButton(cancelStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		AlertDialog checkDialog = builder.create();
		checkDialog.show();
		// The shard stays open until a dialog button closes it.
		return false;
	}

	public void savePoiToDb(final int mode) {
		// The whole local save runs in one transaction and any Throwable rolls it back.
		DBManager2.getInstance().getDBClient().execNoThrow(conn -> {
			try {
				conn.beginTransaction();
				// A child saves its parent first with mode 1, so the parent's state is in the
				// database before the child's.
				PoiShard parentPoiShard = getParentPoiShard();
				if(parentPoiShard != null && parentPoiShard != PoiShard.this) {
					parentPoiShard.savePoiToDb(1);
				}
				
				// The local-save pre event runs before the views get their own pre-save call.
				evalJavascript(JsEventType.onPoiSaveLocalPre, jsWrapperAndroid, null, valueHolderContainer, null);
				
				// Each top-level view may adjust its values before they are read from the UI.
				for(InputViewBase inputViewBase: editor.getInputViewList()) {
					inputViewBase.onPoiSaveLocalPre(mode);
				}
				
				// Write to DB
				getValueHolderContainerFromUi().writeToDb(mode, true);

				// After a full local save the inputs count as unchanged
				if(mode == 2) {
					// Only mode 2 resets the changed state of each internal view; mode 1, used for
					// pause and for parents, leaves it as it is.
					for(InputViewBase inputViewBase: editor.getInputViewList()) {
						InputViewBase[] inputViewBaseArr = inputViewBase.getInternalInputViews();
						for(InputViewBase inputViewBase2: inputViewBaseArr) {
							inputViewBase2.resetValueChanged();
						}
					}
				}
				
				conn.commitTransaction();
				return null;
			}
			catch (Throwable t) {
				conn.rollbackTransaction();
				throw t;

			}
		});
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent result) {

		try {
			// The result code is logged as text through ServiceMain.
			log.info("onActivityResult(requestCode=" + requestCode + ", resultCode=" + ServiceMain.resultCodeToString(resultCode) + ", intent=" + result + ")");

			ArrayList<InputViewBase> inputViewBaseList = editor.getInputViewList();
			for(final InputViewBase inputViewBase: inputViewBaseList) {
				try {
					// Each top-level view is offered the result until one claims it.
					if(inputViewBase.onActivityResult_2(requestCode, resultCode, result)) {
						return true;
					}
				} catch (Throwable e) {
					// A view that throws is reported and the next view still gets the result.
					e.printStackTrace();
					String message = "Activity Result Failed for " + inputViewBase.getClass().getName() + " with exception " + e.getMessage();
					app.showErrorDialogAndLog(null, message);
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			String message = "onActivityResult failed with exception " + t.getMessage();
			app.showErrorDialogAndLog(null, message);
		}

		// Also returned when an error stopped the loop early.
		return false; // Not handled by any input view
	}	

	/**
	 * Used to enforce re-layout when returning from input activities.
	 */
	@Override
	public void refreshShardContents() {
		// postInvalidate may be called from any thread, and requestLayout makes the layout measure
		// again.
		rootLayout.postInvalidate();
		rootLayout.requestLayout();
	}

	public MapView getMapView() {
		return mapView;
	}

	@Override
	public String saveShardState(ShardCloseReason reason) {
		// Pause saves with mode 1; app destroy saves with mode 2, which also resets the views'
		// changed state.
		super.saveShardState(reason);
		
		if(reason == ShardCloseReason.ON_PAUSE) {
			savePoiToDb(1);
		}
		
		if(reason == ShardCloseReason.ON_APP_DESTROY) {
		    savePoiToDb(2);
        }
		
		// On destroy the inputs, the script wrapper and the parent registration are released.
		if (reason == ShardCloseReason.ON_DESTROY || reason == ShardCloseReason.ON_APP_DESTROY) {
            for(InputViewBase inputViewBase: editor.getInputViewList()) {
                inputViewBase.destroyInput();
            }
			
			if(jsWrapperAndroid != null) {
				jsWrapperAndroid.cleanup();
			}
			
			PoiShard parent = getParentPoiShard();
			if (parent!=null) {
				parent.unregisterPoiShardChild(this);
			}

		}

		// A broadcast carrying this record's unique id is sent for every reason, even when nothing
		// was saved.
		Intent intent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
		intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS", new String[] {getPoiConfig().getPoiUniqueId()});
		LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);

		// No state string is kept; the record's data lives in the database.
		return "";
	}

	/**
	 * Updates the ValueHolderContainer from the InputViews of the PoiShard.
	 * @return The valueHolderContainer for database writing
	 */
	public ValueHolderContainer getValueHolderContainerFromUi() {
		// Before the editor exists, the container is returned without UI values pulled in.
		if (editor!=null) {
			editor.getResultFromUi();
		}
		// Returns the same object as getValueHolderContainer, now filled with the UI values.
		return valueHolderContainer;
	}
	
	public ValueHolderContainer getValueHolderContainer() {
		return valueHolderContainer;
	}

	public void addPoiInPoiChild(InputViewBase inputViewBase, ValueHolderContainer childValueHolderContainer, boolean createAsNew) {
		// The child is added to this record's data before the script event, so the script sees it
		// in the hierarchy.
		valueHolderContainer.addPoiInPoiChild(childValueHolderContainer, true);
		// The child record bean becomes the attribute context of the view the child was added
		// through.
		JsPoiBean contextJsPoiBean = new JsPoiBean(childValueHolderContainer);
		JsAttribBean contextJsAttribBean = JsAttribBean.createBean(inputViewBase, inputViewBase.getInternalValueHolder(), contextJsPoiBean);		
		// createAsNew picks the child-added event; otherwise the child-changed event fires.
		final JsEventType eventType = createAsNew ? JsEventType.onAttribPoiInPoiChildAddPost : JsEventType.onAttribPoiInPoiChildChangePost;
		evalJavascript(new JsEventBean(JsAppBean.instance(), eventType), getJsWrapper(), null, valueHolderContainer, contextJsAttribBean);
		
		// Each input view is told the hierarchy changed so child lists refresh.
		for(InputViewBase inputViewBaseTemp: getInputViewBaseArr()) {
		    inputViewBaseTemp.onPoiHierarchyChanged();
		}
	}

	public boolean isReadOnly() {
		// Read-only means all four save buttons are GONE; buttons disabled by
		// applyBuddyPermissions do not count.
		return saveAddButton.getVisibility() == View.GONE && saveUpdateButton.getVisibility() == View.GONE &&
		poiInPoiAddButton.getVisibility() == View.GONE && poiInPoiUpdateButton.getVisibility() == View.GONE; 
	}

	/**
	 * Applies the CSS to the scopes of this Shard and, for attribute views, to all input views.
	 * @param ui The CSS
	 * @param scopes The scopes to which the CSS should be applied
	 * @return false if no scopes are given
	 */
	public boolean setUi(String ui, String scopes) {
	    // Without scopes nothing is applied and false is returned.
	    if (scopes == null || scopes.length() == 0) {
	        return false;
	    }
	    
        UiCssParserAndroid uiCssParser = new UiCssParserAndroid(ui, scopes);
        super.setUi(uiCssParser);
        // The latlon, address and poiHeader scopes all style the same header text view.
        if (uiCssParser.hasScope("latlon")) {
            uiCssParser.applyTo(headerTextView);
        }
        if (uiCssParser.hasScope("address")) {
            uiCssParser.applyTo(headerTextView);
        }
        if (uiCssParser.hasScope("poiHeader")) {
            uiCssParser.applyTo(headerTextView);
        }
        if (uiCssParser.hasScope("addButton")) {
            uiCssParser.applyTo(saveAddButton);
        }
        if (uiCssParser .hasScope("updateButton")) {
            uiCssParser.applyTo(saveUpdateButton);
        }
        if (uiCssParser .hasScope("poiInPoiAddButton")) {
            uiCssParser.applyTo(poiInPoiAddButton);
        }
        if (uiCssParser .hasScope("poiInPoiUpdateButton")) {
            uiCssParser.applyTo(poiInPoiUpdateButton);
        }
        if (uiCssParser .hasScope("locationMoveButton")) {
            uiCssParser.applyTo(locationMoveButton);
        }
        if (uiCssParser .hasScope("rootLayout")) {
            uiCssParser.applyTo(rootLayout);
        }
        
        // Attribute-view CSS is passed on to each input view.
        if (uiCssParser .isAttribView()) {
            for(InputViewBase inputViewBase: getInputViewBaseArr()) {
                inputViewBase.setUi(uiCssParser);
            }
        }
        
        return true;
	}

	public FennetroApplication getFennetroApplication() {
		return app;
	}
	
	public boolean isReadyForJavascriptExecution() {
		return readyForJavascriptExecution;
	}

	public void setReadyForJavascriptExecution(boolean readyForJavascriptExecution) {
		this.readyForJavascriptExecution = readyForJavascriptExecution;
	}

	public PoiConfig getPoiConfig() {
		return poiConfig;
	}

	public JsWrapperAndroid getJsWrapper() {
		return jsWrapperAndroid;
	}

	public FennetroApplication getApp() {
		return app;
	}

	public boolean handleUpdateFor(String[] guids) {
		// Children never handle update broadcasts; their root shard does.
		if(isPoiInPoiChild()) {
			return false;
		}
		// True as soon as one GUID belongs to this record's hierarchy.
		for(String guid : guids) {
			if(valueHolderContainer.findPoiInPoiChildByGuid(guid) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param changedGuidTags
	 */
	public void updateContentsFromDb(Map<String, EnmeaState> changedGuidTags) {
		boolean needsCallToHierarchyUpdate = false;
		// Each changed state either refreshes a known child record or attaches a new one.
		for(EnmeaState state : changedGuidTags.values()) {
			// A known container's values are merged from the database state.
			ValueHolderContainer container = valueHolderContainer.findPoiInPoiChildByGuid(state.getGpsDataGuid());
			if(container != null) {
				ValueHolder[] valueHolders = container.getValueHolderArr();
				for(ValueHolder valueHolder : valueHolders) {
					// Holders with no value in the database state are left alone.
					GpsDataAttribValue databaseModel = state.getGpsDataForReading().get(valueHolder.getPathId(), (GpsDataAttribValue)null);
					if(databaseModel != null) {
						InputViewBase inputView = lookupInputView(valueHolder);
						// A shown view is refreshed only when the user has not edited it and the
						// value differs, so user edits are never overwritten.
						if (inputView!=null && !inputView.hasValueChanged() && !databaseModel.equals(inputView.getValueFromUi())){
							inputView.setOriginalValue(databaseModel);
							inputView.setValueToUi(databaseModel);
						}else if (inputView==null) {
							// Not displaying, but we might want to remember the change
							valueHolder.setValue(databaseModel);
						}
					}
				}
			} else {
				// Not an update of a known child, possibly a new child
				String parentGuid = state.getGpsDataForReading().getParentGuid();
				// A state without a parent GUID cannot be attached as a child and is skipped.
				if(parentGuid == null) {
					continue;
				}
				// The parent must lie in this hierarchy and the config must be known, else the
				// state is skipped.
				ValueHolderContainer parent = valueHolderContainer.findPoiInPoiChildByGuid(parentGuid);
				PoiConfig targetPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(state.getGpsDataForReading().getPoiUniqueId());
				if(parent == null || targetPoiConfig == null) {
					continue;
				}
				// The new child is built from the database state and attached to its parent.
				ValueHolderContainer childNew = new ValueHolderContainer(targetPoiConfig, state, parent, false);
				parent.addPoiInPoiChild(childNew, true);
				needsCallToHierarchyUpdate = true;
			}
			// Each state that gets this far, known or new, triggers a hierarchy refresh below.
			needsCallToHierarchyUpdate = true;
		}
		InputViewBase[] arr = getInputViewBaseArr();
		// Each view receives the full map of changed states first, then the hierarchy refresh
		// follows when needed.
		for(InputViewBase inputViewBase: arr) {
			inputViewBase.onPoisUpdated(changedGuidTags);
		}

		if(needsCallToHierarchyUpdate) {
			InputViewBase[] arr2 = getInputViewBaseArr();
			for(InputViewBase inputViewBase: arr2) {
				inputViewBase.onPoiHierarchyChanged();
			}
		}
	}

	@Override
	public void onUpdateLocation(Location location) {
		// Without a script wrapper device location updates are ignored.
		if(jsWrapperAndroid != null) {
			try {
				JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onDeviceLocationChanged);
				eventBean.addAttribute("latitude", location.getLatitude());
				eventBean.addAttribute("longitude", location.getLongitude());
				eventBean.addAttribute("provider", location.getProvider());
				eventBean.addAttribute("altitude", location.getAltitude());
				eventBean.addAttribute("bearing", location.getBearing());
				eventBean.addAttribute("accuracy", location.getAccuracy());
				eventBean.addAttribute("speed", location.getSpeed());
				
				// Detailed GNSS data, when present, is attached under the loc role.
				if(location instanceof LocationGpsData) {
					GpsData gpsData = ((LocationGpsData)location).getGpsData();
					GnssInfo deviceGnssInfo = gpsData.getGnssInfoMain(true);
					eventBean.setGnssInfo(GnssDeviceRole.loc, deviceGnssInfo);
				}
				
				// The record is the context and the location values are event attributes.
				jsWrapperAndroid.onEvent(new JsPoiBean(PoiShard.this.valueHolderContainer, PoiShard.this, findPoiInPoiViewContaining(PoiShard.this.valueHolderContainer)), eventBean);
			}
			catch (Throwable e) {
				log.error("Calculate javascript '" + jsWrapperAndroid.getJavascript() + "' failed :" + e.toString());
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	@Override
	public void onScanResult(BluetoothDeviceFennetro device, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {

	}

	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk connection, Location location, BluetoothDeviceConfig deviceConfig) {
		// Only locations carrying GPS data are forwarded.
		if (location instanceof LocationGpsData) {
			GpsData gpsData = ((LocationGpsData)location).getGpsData();
			GnssDeviceRole deviceRole = deviceConfig.getDeviceRole();
			// The GNSS info for the device's own role is preferred, with the main info as
			// fallback.
			GnssInfo deviceGnssInfo = gpsData.getGnssInfo(deviceRole, false);
			if (deviceGnssInfo == null) {
				deviceGnssInfo = gpsData.getGnssInfoMain(false);
			}
			// No GNSS info at all means nothing is sent to the script.
			if (deviceGnssInfo == null) {
				log.warn("Expected GnssInfo from RoyalFix, but was null");
				return;
			}
			try {
				JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onDeviceLocationChanged);
				eventBean.setGnssInfo(deviceRole, deviceGnssInfo);
				
				jsWrapperAndroid.onEvent(new JsPoiBean(PoiShard.this.valueHolderContainer, PoiShard.this, findPoiInPoiViewContaining(PoiShard.this.valueHolderContainer)), eventBean);
			} catch (Throwable e) {
				e.printStackTrace();
				log.error("Calculate javascript '" + jsWrapperAndroid.getJavascript() + "' failed :" + e.toString());
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	@Override
	public void onBluetoothDeviceConnecting(BluetoothConnectionBase connection) {
		// We are not interested these events
	}

	private void fireBtEvent(BleFennetroInfo fennetroInfo, BluetoothConnectionBase connection, JsEventBean eventBean) {
		try {
			// The connection is turned into its script object before the record bean is set as
			// event context.
			final JsBluetoothDevice jsBluetoothDevice = connection.toJavascript();
			eventBean.setContextBean(new JsPoiBean(PoiShard.this.valueHolderContainer, PoiShard.this, findPoiInPoiViewContaining(PoiShard.this.valueHolderContainer)));
			JsEventResult eventResult = null;
			// BLE data is passed only with fennetro data. Connect and disconnect events send just
			// the device.
			if(fennetroInfo != null) {
				// Device data is passed only for data events; connect and disconnect pass the
				// device alone.
				eventResult = jsWrapperAndroid.onEvent(new JsBleData(fennetroInfo), jsBluetoothDevice, eventBean);
			}
			else {
				eventResult = jsWrapperAndroid.onEvent(jsBluetoothDevice, eventBean);
			}
			// A script exception is only logged here.
			if(eventResult.hasException()) {
				log.warn("Fire javascript failed '" + jsWrapperAndroid.getJavascript() + "'");
			}
		}
		catch (Throwable e) {
			log.error("Fire javascript '" + jsWrapperAndroid.getJavascript() + "' failed :" + e.toString());
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}	
	}

	@Override
	public void onFennetro(BleFennetroInfo fennetroInfo) {
		if(jsWrapperAndroid != null) {
			// The flag is set even when no connection is found for the address.
			hasFennetroCompatibleGps = true;
			JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onBluetooth);
			final String macAddress = fennetroInfo.getAddress();	
			// The connection is looked up by the address the data came from; with none, no event
			// fires.
			BluetoothConnectionBase connection = FennetroApplication.instance().service(true).getBluetoothDeviceManager().getConnection(macAddress);
			if(connection != null) {
				fireBtEvent(fennetroInfo, connection, eventBean);
			}
		}
	}

	@Override
	public void onBluetoothDeviceConnected(BluetoothConnectionBase connection) {
		// Without a script wrapper connect events are ignored.
		if(jsWrapperAndroid == null) {
			return;
		}
		JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onBluetoothConnected);
		fireBtEvent(null, connection, eventBean);
	}

	@Override
	public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase connection) {
		
	}

	@Override
	public void onBluetoothDeviceDisconnected(BluetoothConnectionBase connection) {
		if(jsWrapperAndroid == null) {
			return;
		}
		JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onBluetoothDisconnected);
		fireBtEvent(null, connection, eventBean);
	}

	/**
	 * Not used here
	 * @param satellitesManager
	 */
	@Override
	public void onSatelliteInfo(SatellitesManager satellitesManager) {
		
	}

	/**
	 * Background updates are kept on once a data-sending device has reported, or when the script
	 * handles device location changes.
	 */
	@Override
	public boolean requiresUpdatesInBackground() {
		// Background updates are needed once a fennetro device has reported or when the script
		// handles device location changes.
		return hasFennetroCompatibleGps || jsWrapperAndroid.hasJsFunction(JsEventType.onDeviceLocationChanged.name());
	}
	
}
