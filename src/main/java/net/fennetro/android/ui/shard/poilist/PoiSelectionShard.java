/*
 * Shows, inside a shard, a searchable list of the POI instances of one POI config, with an
 * optional create button and a menu button that showJSButtonMenu or showJSOneButton set up. The
 * constructor inflates the layout, connects the search box to the adapter's filter and builds a
 * refresh receiver. onShardAdded registers that receiver for local broadcasts and
 * onShardCloseAction unregisters it, so the two calls come as a pair. When a config-update
 * broadcast concerns this POI type, the config is reloaded from the database and handed to the
 * adapter, which feeds the ListView. onLoading and onLoadingFinished swap between the list and a
 * loading view.
 */
package net.fennetro.android.ui.shard.poilist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shard containing a list of POI instances for a given POI type.
 * <p>
 * "Create" button lets user create a new instance of the given POI type.
 */
public class PoiSelectionShard extends Shard {

    private final LinearLayout rootLayout;

    private final ListView poiListView;

    private final TextView emptyListPlaceholder;

    /**
     * A third of the longer screen side in pixels, used as the shard width only when the manager
     * is windowed; for example, a 1920x1080 screen gives 640.
     */
    private int windowWidth;

    private final LinearLayout loadingLayout;
    // Menu button
    private final ImageButton menuButton;
    // Search box
    private final EditText searchBox;
    // Adapter for all Items
    private final TaggedPoiTaskListAdapter listAdapter;
    // Current POI config
    private PoiConfig poiConfig;
    // Create a new POI
    private final Button createNewButton;
    // Broadcast receiver for when a refresh of the list of available POI instances is necessary.
    private final BroadcastReceiver refreshBroadcastReceiver;
    /**
     * Loaded once in the constructor from the config passed there.
     */
    private final Bitmap shardIcon;
    /**
     * The generated id holds the POI id and this object's identity hash, so two shards for the
     * same POI type get different ids unless setShardId replaces it.
     */
    private String shardId;

    /**
     * Anchored to menuButton; every showJSButtonMenu call adds another item to it.
     */
    private PopupMenu popupMenu;
    /**
     * Most recently added menu item; setMenuButtonIcon puts its icon on whichever item this refers
     * to when the lookup callback runs.
     */
    private MenuItem currentButton;

    final Context context;

    /**
     * Create a Shard that contains a list of all POI instances for the given POI config, and a
     * "Create" button so that the user can create a new POI instance.
     *
     * @param context context for this shard (needed for creation of inner elements such as buttons)
     * @param poiConfig non-null POI config for which this shard shall display all POI instances
     */
    public PoiSelectionShard(final Context context, final IShardManager shardManager, final PoiConfig poiConfig) {
        super(shardManager, context);

        this.context = context;

        this.poiConfig = poiConfig;

        // For a POI id "x" this gives "PoiSelectionShard-x-" followed by the identity hash.
        this.shardId = "PoiSelectionShard-" + this.poiConfig.getPoiUniqueId() + "-" + System.identityHashCode(this);
        this.windowWidth = Math.max(ScreenDpi.getScreenWidthPx(), ScreenDpi.getScreenHeightPx()) / 3;

        // Inflate root view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so no layout params exist until getView sets them.
        this.rootLayout = (LinearLayout) inflater.inflate(R.layout.shard_poi_selection, null);

        // Get required elements from root layout view
        this.loadingLayout = rootLayout.findViewById(R.id.shard_poi_selection_loading_layout);
        this.poiListView = rootLayout.findViewById(R.id.shard_poi_selection_list);
        this.emptyListPlaceholder = rootLayout.findViewById(R.id.shard_poi_selection_list_empty_placeholder);
        this.createNewButton = rootLayout.findViewById(R.id.shard_poi_selection_new_poi_button);
        this.searchBox = rootLayout.findViewById(R.id.shard_poi_selection_search_box);
        this.menuButton = rootLayout.findViewById(R.id.poi_tasklist_button);

        this.popupMenu = new PopupMenu(context, this.menuButton);

        // Text shown when the list is empty
        this.emptyListPlaceholder.setText(context.getString(R.string.dialog_poi_selection_no_poitasks, this.poiConfig.getLabelMenue()));

        // Search box: Filter list adapter every time users have altered the text in the box
        this.searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
                // listAdapter is assigned further down in the constructor; the listener reads the
                // field only when text changes, after construction has finished.
                PoiSelectionShard.this.listAdapter.filter(text.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // Create the List Adapter
        this.listAdapter = new TaggedPoiTaskListAdapter(context, this.poiConfig,this);

        // "Create something" button:
        // Enable this button if we are allowed to create this type of POI.
        // Disable it otherwise.
        if (this.poiConfig.isCanCreate()) {
            this.createNewButton.setVisibility(View.VISIBLE);
            this.createNewButton.setText(context.getString(R.string.dialog_poi_selection_createbutton));
            this.createNewButton.setOnClickListener(v -> {
                try {
                    // Reads the field rather than the constructor argument, so a config reloaded
                    // by the receiver is the one used for creation.
                    PoiShardCreator.openPoiShardCreateMode(PoiSelectionShard.this.poiConfig,
                            null);
                } catch (Throwable e) {
                    // Any Throwable from opening the creation shard goes to the crash reporter
                    // instead of escaping the click handler.
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
                }
            });
        } else {
            this.createNewButton.setVisibility(View.GONE);
        }

        this.shardIcon = FileUtils.loadPoiIconBitmap(context,
                this.poiConfig);

        // Create view for listing POIs of the chosen POI type
        this.poiListView.setItemsCanFocus(true);
        this.poiListView.setFocusable(false);
        this.poiListView.setFocusableInTouchMode(false);
        this.poiListView.setClickable(false);
        // The placeholder, whose text names the POI type, appears whenever the adapter reports no
        // entries.
        this.poiListView.setEmptyView(this.emptyListPlaceholder);
        this.poiListView.setAdapter(this.listAdapter);

        // Receiver that reloads the POI config and updates the list when the config of this POI type has changed.
        this.refreshBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Holds the POI ids whose config changed; it can be absent.
                final String[] list = intent.getStringArrayExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS");
                // Taken from the current config, so it is null when poiConfig is null.
                final String posIdI = getPoiUniqueId();

                // A broadcast of either registered action that lacks the id list triggers a reload
                // unconditionally; otherwise this shard reloads only when its own POI id is
                // listed.
                if (list == null || Arrays.asList(list).contains(posIdI)) {
                    final PoiConfig newPoiConfig = PoiConfigManagerDB.instance().getPoiConfig(posIdI);

                    // When the database has no config for the id, the old config and adapter state
                    // stay as they are.
                    if (newPoiConfig != null) {
                        PoiSelectionShard.this.poiConfig = newPoiConfig;
                        PoiSelectionShard.this.listAdapter.updatePoiConfig(newPoiConfig);
                    }
                }
            }
        };
    }

    public void setShardId(final String shardId) {
        this.shardId = shardId;
    }

    public PoiConfig getPoiConfig() {
        return this.poiConfig;
    }

    /**
     * Adds no behaviour of its own; the result comes straight from Shard.
     */
    @Override
    public boolean setUi(final UiCssParserAndroid uiCssParserA) {
        return super.setUi(uiCssParserA);
    }

    public TaggedPoiTaskListAdapter getAdapter() {
        return this.listAdapter;
    }

    public JsWrapperAndroid getJsWrapperAndroid() {
        return FennetroApplication.instance().service(false).getJsWrapperAndroidAccountProperties();
    }

    @Override
    public void onShardAdded() {
        // Both actions are handled by the same receiver, which only looks at the id-list extra and
        // not at the action.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_POIS_DELETED");
        // Registered on the application-wide local broadcast manager, so updates keep arriving
        // until onShardCloseAction unregisters the receiver.
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).registerReceiver(this.refreshBroadcastReceiver, intentFilter);
    }

    @Override
    public boolean onShardCloseAction(final ShardCloseReason closeReason) {
        super.onShardCloseAction(closeReason);
        // Unregistering happens after the base close handling, and the method returns true
        // whatever the base call returned.
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).unregisterReceiver(this.refreshBroadcastReceiver);
        return true;
    }

    @Override
    public View getView() {

        final IShardManager.ShardManagerType currentManagerType = getShardManager().getManagerType();
        final LinearLayout.LayoutParams layoutParams;

        // Windowed managers get the fixed width computed in the constructor; any other type makes
        // the shard fill its parent's width. Height always wraps content.
        if (currentManagerType.equals(IShardManager.ShardManagerType.WINDOWED)) {
            layoutParams = new LinearLayout.LayoutParams(this.windowWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        this.rootLayout.setLayoutParams(layoutParams);
        return this.rootLayout;
    }

    @Override
    public int getIconResource() {
        // Returns -1 instead of a resource id; the icon is supplied as a bitmap through
        // getIconBitmap.
        return -1;
    }

    @Override
    public Bitmap getIconBitmap() {
        return this.shardIcon;
    }

    @Override
    public String getTitle() {
        // Formatted with the container label of the current config, so it follows a config reload.
        return this.context.getString(R.string.dialog_poi_selection_task_title, this.poiConfig.getContainerChooseLabel());
    }

    @Override
    public boolean hasIcon() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean hasCloseButton() {
        return true;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void onShardBackAction() {
        // The back action closes the shard, using the same reason as a click on the close icon.
        this.shardManager.closeShard(this, ShardCloseReason.CLOSE_ICON_CLICK);
    }

    @Override
    public void refreshShardContents() {
        this.listAdapter.refresh(true);
    }

    @Override
    public String getShardId() {
        return this.shardId;
    }

    public void showJSButtonMenu(
            final MenuItem.OnMenuItemClickListener onMenuItemClickListener,
            final String menuname, final String icon) {

        // Every call adds one more item, always with group 1, id 1 and order 1, so repeated calls
        // give several items sharing id 1. Any Throwable is reported rather than thrown.
        try {
            this.showCreatedButtons();
            // Replaces any listener set by showJSOneButton, so a tap now opens the popup.
            this.menuButton.setOnClickListener((View v) -> {

                PoiSelectionShard.this.popupMenu.show();

            });

            // PopupMenu.setForceShowIcon exists only from API 29 (Q); on older versions the call
            // is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.popupMenu.setForceShowIcon(true); // <-- Force display icons
            }
            this.currentButton = this.popupMenu.getMenu().add(1, 1, 1,
                    menuname);
            this.currentButton.setOnMenuItemClickListener(onMenuItemClickListener);

            log.info("Label: " + this.currentButton.getTitle() + " ,ItemId: " + this.currentButton.getItemId());
            // An empty icon name skips the lookup, and the item stays without an icon.
            if (!icon.equals("")) {
                // The lookup hands its bitmap to setMenuButtonIcon, which applies it to
                // currentButton.
                FileUtils.lookupIcon(icon, this::setMenuButtonIcon);
            }
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "dialog", e);
        }
    }

    public void showJSOneButton(final View.OnClickListener onClickListener, final String label,
                                final String icon) {

        this.showCreatedButtons();

        // An empty name falls back to the bundled menu drawable; otherwise the bitmap arrives
        // through setOneButtonIcon.
        if (icon.isEmpty()) {
            this.menuButton.setImageResource(R.drawable.ic_baseline_menu_24);
        } else {
            FileUtils.lookupIcon(icon, this::setOneButtonIcon);
        }

        // Replaces the popup-opening listener that showJSButtonMenu may have set, so this single
        // action takes over the button.
        this.menuButton.setOnClickListener(onClickListener);
    }

    public void setOneButtonIcon(Bitmap result) {
        this.menuButton.setImageBitmap(result);
    }

    public void setMenuButtonIcon(Bitmap result) {
        // Wrapping the bitmap with the app resources lets the drawable be scaled for the screen
        // density.
        final BitmapDrawable d = new BitmapDrawable(this.context.getResources(), result);
        this.currentButton.setIcon(d);

    }

    public void showCreatedButtons() {
        this.menuButton.setVisibility(View.VISIBLE);
    }


    public void setSearchText(final String search, final Boolean shouldOpen) {

        final TaggedPoiTaskListAdapter taggedPoiTaskList = this.getAdapter();

        // Setting the text fires the search box listener, which passes the new text to the
        // adapter's filter.
        this.searchBox.setText(search);

        // check if list size is 1 and shouldOpen is set to true then the PoiShard will be opened automatically
        if (shouldOpen && taggedPoiTaskList.getCount() == 1) {

            final TaggedPoiTask taggedPoiTask = taggedPoiTaskList.getFilteredPoiTasks(0);
            final ArrayList<String> list = new ArrayList<>();
            // The entry is opened by the guid of its GPS data, wrapped in a one-element list.
            list.add(taggedPoiTask.getGpsDataGuid());
            PoiShardCreator.chooseAndOpenPoi(list, null, true);
        }
    }

    public void onLoading() {
        // Hides the list while loading; the empty placeholder is a separate view and keeps its own
        // visibility.
        this.poiListView.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.VISIBLE);
    }

    public void onLoadingFinished() {
        this.poiListView.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.GONE);

    }

    public void setJsQueryFilter(final JsQueryFilter jsQueryFilter) {
        this.listAdapter.setJsQueryFilter(jsQueryFilter);
    }

    public String getPoiUniqueId() {
        // Lets the refresh receiver and toString run safely when no config is set.
        if (this.poiConfig == null) {
            return null;
        }
        return this.poiConfig.getPoiUniqueId();
    }

    @Override
    public String toString() {
        return "PoiSelectioShard:" + getPoiUniqueId();
    }



    ////////////////////////////////////////////////////////
    // Logging
    ////////////////////////////////////////////////////////
    static final Logger log = LoggerFactory.getLogger("PoiSelectionShard");

}
