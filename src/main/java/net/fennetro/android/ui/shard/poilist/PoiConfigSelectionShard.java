/*
 * Shows the menu-visible PoiConfigs as a list shard backed by a PoiConfigListAdapter. Tapping a
 * row opens a PoiSelectionShard for that config, or goes straight to create mode when its task
 * count is known to be zero. A long press offers to delete the config together with its tasks.
 * While open, the shard listens for local broadcasts about input config updates and deleted pois
 * and reloads on each; the isShowing flag, set on open and cleared on close, makes reloads a no-op
 * while closed.
 */
package net.fennetro.android.ui.shard.poilist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsPoiConfigListBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.util.AsyncTaskSpinner;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiConfigSelectionShard extends Shard {
	private static final Logger log = LoggerFactory.getLogger("PoiConfigSelectionShard");
	public static final String SHARDID_PREFIX = "poiConfigSelectionShard";
	/**
	 * True between the open and close actions; reloadConfiguration does nothing while it is false.
	 */
	private boolean isShowing;
	private String shardStaticTitle;
	private int windowWidth = 200;
	final Context context;
	private PoiConfigListAdapter poiConfigListAdapter;
	private final LinearLayout rootLayout;
	private final ListView listView;
	private BroadcastReceiver refreshBroadcastReceiver;
	final FennetroApplication app;
	private String genPoiSelectionShardId(PoiConfig pc) {
		// Includes this shard's identity hash, so each selection list finds and reuses only the
		// PoiSelectionShards it created itself.
		return "PoiSelectionShard-" + pc.getPoiUniqueId() + System.identityHashCode(this);
	}
	public PoiConfigSelectionShard(IShardManager shardManager, Context context, FennetroApplication app) {
		super(shardManager, context);
		this.context = context;
		this.app = app;
		poiConfigListAdapter = new PoiConfigListAdapter(context);
		// A third of the larger screen side; for example, 1920 × 1080 px gives 640.
		windowWidth = Math.max(ScreenDpi.getScreenWidthPx(), ScreenDpi.getScreenHeightPx()) / 3;

		// inflate layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.shard_poiconfig_selection, null);

		listView = (ListView) rootLayout.findViewById(R.id.shard_poiconfig_selection_list);
		TextView emptyListTxtVw = (TextView) rootLayout.findViewById(R.id.shard_poiconfig_empty_placeholder);


		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener((adapterView, photoPlaceView, position, id) -> {
			// to callback
			PoiConfigListEntry pcl = (PoiConfigListEntry)photoPlaceView.getTag();
			if (pcl == null) return;
			// A null cached count means the count has not loaded yet, and such a row opens the
			// selection shard like one with tasks.
			if(pcl.getNumInstancesCached() != null && pcl.getNumInstancesCached() == 0) {
				// we have no instances yet
				PoiShardCreator.openPoiShardCreateMode(pcl.getPoiConfig(),null);
				return;
			}
			// An existing shard with the generated id is reused instead of creating a second one
			// for the same config.
			Shard ns = shardManager.findShard(genPoiSelectionShardId(pcl.getPoiConfig()));
			if(ns == null) {
				PoiSelectionShard pss = new PoiSelectionShard(context, shardManager, pcl.getPoiConfig());
				ns = pss;
				pss.setShardId(genPoiSelectionShardId(pcl.getPoiConfig()));
			}
			// The shard is added and opened in both cases, whether it was found or newly made.
			shardManager.addShard(ns, true);
			shardManager.openShard(ns);
		});
		listView.setOnItemLongClickListener((adapterView, photoPlaceView, position, id) -> {
			// callback
			PoiConfigListEntry pcl = (PoiConfigListEntry)photoPlaceView.getTag();
			if (pcl == null) return false;
			askRemovePoiCfg(pcl.getPoiConfig());
			// Returning true consumes the long press, so the normal item click does not also fire.
			return true;
		});
		listView.setEmptyView(emptyListTxtVw);
		listView.setAdapter(poiConfigListAdapter);

		refreshBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each matching broadcast rebuilds the list; the receiver is registered only while
				// the shard is open.
				reloadConfiguration();
			}
		};
	}
	public JsWrapperAndroid getJsWrapperAndroid() {
		return app.service(false).getJsWrapperAndroidAccountProperties();
	}
	@Override
	public boolean setUi(UiCssParserAndroid uiCssParserAndroid) {
		return super.setUi(uiCssParserAndroid);
	}
	/**
	 * Execute javascript
	 *  */
	private void evalJavascript(JsEventType eventType) {
		JsPoiConfigListBean jsPoiConfigListBean=null;
		// Without a JavaScript wrapper for the account, the event is skipped silently.
		if(getJsWrapperAndroid()!=null){
			try{
				jsPoiConfigListBean= new JsPoiConfigListBean(app, this);
				Object[] params = new Object[] {
						jsPoiConfigListBean, new JsEventBean(JsAppBean.instance(), eventType)
				};
				getJsWrapperAndroid().onEvent(params);

			} catch(Throwable t) {
				t.printStackTrace();
				// A script failure is shown to the user in an error dialog and logged, rather than
				// propagated.
				final String msg = "Javascript from '" + app.getAccountJavascriptEvent() + "' failed :" + t;
				app.showErrorDialogAndLog(null, msg);
			}
		}
	}
	private void askRemovePoiCfg(final PoiConfig pcRemove) {
		// ask
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		final AlertDialog dialog = adb.create();

		final String dialogAreYouSureYes = context.getString(R.string.lang_yes);
		final String dialogAreYouSureNo = context.getString(R.string.lang_no);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, dialogAreYouSureYes, (dialog1, which) -> {
			// Tasks are removed before the config itself, and then the config store is persisted;
			// reloadConfiguration is passed as the step that follows the job.
			new AsyncTaskSpinner().performJob(() -> {
				DBManager2.getInstance().getDBClient().getDbGpsData().removePoiTasksByPoiUniqueId(pcRemove.getPoiUniqueId());
				PoiConfigManagerDB.getInstance().removePoiConfig(pcRemove.getPoiUniqueId());
				PoiConfigManagerDB.getInstance().persistAsync();
			}, () -> reloadConfiguration());
		});

		// button has no action (other than which closes the dialog)
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialogAreYouSureNo, (DialogInterface.OnClickListener) null);
		dialog.setTitle(context.getString(R.string.lang_poi_delete_instance));
		dialog.setMessage(context.getString(R.string.lang_poi_delete_cfg_long, pcRemove.getLabelMenue()));
		dialog.show();
	}

	/**
	 * Clear entire poi configuration menu and load transient poiConfig of current account.
	 */
	public void reloadConfiguration() {
		if (!isShowing) return;

		try {
			// A new adapter is built rather than calling reload, which also gives fresh entries
			// whose task counts are queried again.
			poiConfigListAdapter =new PoiConfigListAdapter(context);
			listView.setAdapter(poiConfigListAdapter);
			// Runs only after the new adapter is attached to the ListView.
			evalJavascript(JsEventType.onPoiConfigListOpenPost);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public Bitmap getIconBitmap() {
		return null;
	}

	@Override
	public int getIconResource() {
		return -1;
	}

	@Override
	public View getView() {
		LinearLayout.LayoutParams llParams;
		// In a windowed manager the shard is fixed to windowWidth; otherwise it fills the parent's
		// width.
		if(getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED)){
			llParams = new LinearLayout.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			llParams = new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		rootLayout.setLayoutParams(llParams);

		return rootLayout;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.dialog_poi_selection_list_title);
	}

	@Override
	public String getShardId() {
		return SHARDID_PREFIX+"-"+System.identityHashCode(this);
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}

	@Override
	public boolean hasCloseButton() {
		return true;
	}

	@Override
	public boolean hasIcon() {
		return false;
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public String saveShardState(ShardCloseReason reason) {
		return null;
	}

	@Override
	public void refreshShardContents() {
		// Refreshes from the shard manager pass through the same isShowing check.
		reloadConfiguration();
	}

	@Override
	public void onShardAdded() {
	}

	@Override
	public void onShardBackAction() {
		super.onShardBackAction();
	}

	@Override
	public void onShardOpenAction() {
		super.onShardOpenAction();
		isShowing = true;
		// isShowing is set before the reload, otherwise reloadConfiguration would return without
		// loading.
		reloadConfiguration();
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
		filter.addAction("net.fennetro.android.BROADCAST_POIS_DELETED");
		// Registered on every open and unregistered in onShardCloseAction, so open and close calls
		// are expected to alternate.
		LocalBroadcastManager.getInstance(FennetroApplication.instance()).registerReceiver(refreshBroadcastReceiver, filter);
	}

	@Override
	public void onShardFocus(boolean getsFocus) {
		super.onShardFocus(getsFocus);
	}

	@Override
	public boolean onShardCloseAction(ShardCloseReason reason) {
		super.onShardCloseAction(reason);
		isShowing = false;
		LocalBroadcastManager.getInstance(FennetroApplication.instance()).unregisterReceiver(refreshBroadcastReceiver);
		return true;

	}

	@Override
	public String toString() {
		return "PoiSelectioShard:taggedPoiConfigs.size=" + poiConfigListAdapter.getCount();
	}

	// Getters
	public LinearLayout getRootLayout() {
		return rootLayout;
	}

	public PoiConfigListAdapter getPoiConfigListAdapter() {
		return poiConfigListAdapter;
	}
}
