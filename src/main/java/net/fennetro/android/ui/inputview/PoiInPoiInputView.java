/*
 * Shows the child POIs that belong to one child configuration of the POI being edited, as a list
 * of rows with an add button, a search field and per-row actions. It also records which children
 * were created, modified or deleted since the last reset. The constructor builds a script wrapper
 * for the child configuration and fires the task-list open events around the layout setup. It also
 * registers a local broadcast receiver, which destroyInput must unregister. showEntries reads the
 * children from the parent container, rebuilds a search index over their labels and reattaches row
 * views from a guid-keyed cache, building missing rows in getOrCreateChildView. Children are
 * created and edited in separate PoiShards opened through the shard manager; additions and changes
 * come back in through addPoiInPoiChild, and removals go through removePoiInPoiChild.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsTaskListBean;
import net.fennetro.android.js.JsTaskListItem;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.jsdriver.TaskListDriverPoiInPoi;
import net.fennetro.android.jsdriver.TaskListItemDriverPoiInPoi;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.report.ReportCreator;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.shard.poilist.I_ChildOpenCallback;
import net.fennetro.android.ui.shard.poilist.PoiChildSelectionMenu;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.NavigationHelper;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.StringSearchIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input view for a poi-in-poi attribute; as I_ChildOpenCallback it also receives requests from a
 * row's children menu to start a task for a grandchild configuration.
 */
public class PoiInPoiInputView extends InputViewBase implements I_ChildOpenCallback, IPoiInPoiView {
    static final Logger log = LoggerFactory.getLogger(PoiInPoiInputView.class.getName());

    private final PoiShard poiShard;

    private final IShardManager shardManager;

    /**
     * Configuration of the listed children; it selects which children of the parent are shown and
     * gates the add, delete, navigation and report buttons.
     */
    private final PoiConfig poiConfigChild;

    /**
     * Taken once from the shard's UI in the constructor; showEntries reads the child list from it,
     * while createNewPoiInPoiChild fetches the shard's container afresh.
     */
    private ValueHolderContainer valueHolderContainerParent;

    private LinearLayout poiInPoiList;
    private ImageButton poi_in_poi_addbutton;
    private EditText poi_in_poi_search;
    private TextView poi_in_poi_title;
    private ImageButton poi_in_poi_icon;

    /**
     * Every child returned for the child configuration, including locally deleted ones and ones
     * hidden by the search; the index-based accessors and counts work on this array, not on the
     * visible rows.
     */
    private ValueHolderContainer[] childContainersDisplayed;

    private final LayoutInflater inflater;

    /**
     * Read when a row is first built to decide whether its remove button is shown; setEditable
     * updates rows that already exist.
     */
    private boolean isMutable = true;

    /**
     * Guids recorded by removePoiInPoiChild; any non-empty change set makes hasValueChanged return
     * true until resetValueChanged.
     */
    private Set<String> childrenDeleted = new HashSet<>();

    /**
     * Guids of children added through addPoiInPoiChild with isCreate; showEntries also tints these
     * rows green.
     */
    private Set<String> childrenCreated = new HashSet<>();

    /**
     * Guids of children changed through addPoiInPoiChild without isCreate; also tinted green in
     * showEntries.
     */
    private Set<String> childrenModified = new HashSet<>();

    /**
     * Row views keyed by child guid, reused across showEntries calls so their labels and listeners
     * persist; cleared only by showEntries(true).
     */
    private HashMap<String, View> childViews = new HashMap<>();

    /**
     * Maps child labels to their containers for the search field; replaced wholesale in
     * showEntries and edited incrementally on add and remove.
     */
    private StringSearchIndex<ValueHolderContainer> searchIndex;

    /**
     * Runs the child configuration's Android event script, with the parent's wrapper and the child
     * configuration id passed in; it receives the task-list and item-visible events.
     */
    private JsWrapperAndroid jsWrapperChild;

    /**
     * Rebuilds the list with a cleared cache when the input-config count broadcast arrives.
     */
    private BroadcastReceiver refreshListReceiver;

    /**
     * Erzeugt ein InputView für ein PoiInPoi Attribut. Besteht aus einem Button "+" und einer Liste von
     * Unter POIs.
     */
    protected PoiInPoiInputView(Activity activity, PoiShard poiShard, JsWrapperAndroid jsWrapper, ValueHolder valueHolder, PoiConfig poiConfigChild,
                                boolean autoOpenNewChild) {
        // The base view is built with a null third argument; the fields below are set after it.
        super(poiShard, valueHolder, null, autoOpenNewChild, jsWrapper);

        this.poiShard = poiShard;
        this.shardManager = poiShard.getShardManager();
        this.poiConfigChild = poiConfigChild;

        // The inflater is kept for building row views later in getOrCreateChildView.
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.valueHolderContainerParent = poiShard.getValueHolderContainerFromUi();

        searchIndex = new StringSearchIndex<>("wordStartsWith");

        // The child configuration's library script is passed only when one exists, so the list is
        // empty otherwise.
        ArrayList<String> libs = new ArrayList<>();
        if (poiConfigChild.hasLibraryJavaScript()) libs.add(poiConfigChild.getLibraryJavaScript());
        String childPoiConfigId = poiConfigChild.getPoiUniqueId();
        jsWrapperChild = new JsWrapperAndroid(poiConfigChild.getEventJavascript("ui.android"), libs, poiConfigChild.getLabelTitle(), jsWrapperAndroid, childPoiConfigId);

        // the same task list bean is used for the pre and post open events
        JsTaskListBean taskListBean = new JsTaskListBean(new TaskListDriverPoiInPoi(this));
        jsWrapperChild.onEvent(new Object[] {taskListBean,
                                             new JsEventBean(JsAppBean.instance(), JsEventType.onTaskListOpenPre)});
        // Order matters: showEntries needs the list and search views created by
        // createPoiInPoiLayout. The Pre event fires before any row exists and the Post event after
        // the rows are built and the default configuration is applied.
        createPoiInPoiLayout();
        showEntries();
        setDefaultConfig();
        jsWrapperChild.onEvent(new Object[] {taskListBean,
                                             new JsEventBean(JsAppBean.instance(), JsEventType.onTaskListOpenPost)});
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        refreshListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction().equals("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE")) {
                    refreshList();
                }
            }
        };
        // Registered on the application-wide LocalBroadcastManager, so the receiver keeps this
        // view referenced until destroyInput unregisters it.
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).registerReceiver(refreshListReceiver, filter);
    }

    
    @Override
    public void destroyInput() {
        try {
            LocalBroadcastManager.getInstance(FennetroApplication.instance()).unregisterReceiver(refreshListReceiver);
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo(""), t);
        }
    }

    /**
     * Inflates the container layout into this view, binds the header widgets and wires the add
     * button and search field; it runs once, from the constructor.
     */
    private void createPoiInPoiLayout() {
        // With this as root, inflate attaches the container layout to this view and returns this
        // view, so container is this view itself.
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.poi_in_poi_container, this);
        setBackgroundResource(R.drawable.roundedborder);
        this.poi_in_poi_icon = (ImageButton) container.findViewById(R.id.poi_in_poi_icon);
        this.poi_in_poi_title = (TextView) container.findViewById(R.id.poi_in_poi_title);
        this.poi_in_poi_addbutton = (ImageButton) container.findViewById(R.id.poi_in_poi_addbutton);
        this.poi_in_poi_search = (EditText) container.findViewById(R.id.poi_in_poi_searchfield);
        this.poiInPoiList = (LinearLayout) container.findViewById(R.id.poi_in_poi_itemlist);

        // Header icon and title come from the child configuration and the attribute label
        // respectively.
        FileUtils.loadPoiIcon(getContext(), poiConfigChild, poi_in_poi_icon);
        renderTitle(container, this.poi_in_poi_title);
        this.poi_in_poi_addbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    log.info("Clicked on openChildPoiButton");
                    // Creates a child container and opens it in a new shard; the list itself only
                    // changes once addPoiInPoiChild is called.
                    openPoiShardNewChild();
                } catch (Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                }
            }
        });
        // INVISIBLE keeps the button's space in the header, whereas setEditable uses GONE.
        if (poiConfigChild.isCanCreate() == false) poi_in_poi_addbutton.setVisibility(View.INVISIBLE);
        // Every edit of the search text rebuilds the visible rows through showEntries.
        this.poi_in_poi_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                showEntries();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    public void showEntries() {
        showEntries(false);
    }

    /**
     * Rebuilds the visible rows: it detaches all rows, reloads the children, reindexes the
     * non-deleted ones, filters by the search text and then reattaches cached or newly built rows.
     * With refresh true the row cache is dropped, so every row is rebuilt with fresh labels and
     * listeners.
     */
    public void showEntries(boolean refresh) {
        poiInPoiList.removeAllViews();
        if (refresh) childViews.clear();
        // Re-read on every call, so additions and removals made through the shard show up here
        // without further bookkeeping.
        this.childContainersDisplayed = this.valueHolderContainerParent.getPoiInPoiChildArrSortedByPoiConfig(poiConfigChild.getPoiUniqueId());

        // refill index
        searchIndex = new StringSearchIndex<ValueHolderContainer>("wordStartsWith");
        for (ValueHolderContainer vhc : childContainersDisplayed) {
            EnmeaState enmeaStateChild = vhc.getEnmeaState(false);
            // Children without a state or marked deleted locally are left out of the index and
            // never shown, but they still count in childContainersDisplayed.length.
            if (enmeaStateChild == null || enmeaStateChild.isChildDeletedLocally()) continue;
            String childLabel = getChildPoiLabel(vhc);
            searchIndex.addText(childLabel, vhc);
        }

        String query = poi_in_poi_search.getText().toString();
        // With fewer than five children the search field is hidden and any typed query is ignored.
        // The total includes locally deleted children, so four live children plus one deleted one
        // still show the field.
        if (childContainersDisplayed.length < 5) {
            poi_in_poi_search.setVisibility(View.GONE);
            query = "";
        } else poi_in_poi_search.setVisibility(View.VISIBLE);

        Collection elementsToDisplay = searchIndex.queryDirect(query).values();
        // The title shows "Label (n)" when all children match, else shown/total: with 7 children
        // and a query matching 3 it reads "Label (3/7)".
        if (elementsToDisplay.size() == childContainersDisplayed.length) {
            this.poi_in_poi_title.setText(poiAttribConfig.getLabel() + " (" + elementsToDisplay.size() + ")");
        } else {
            this.poi_in_poi_title.setText(poiAttribConfig.getLabel() + " (" + elementsToDisplay.size() + "/" + childContainersDisplayed.length + ")");
        }
        for (StringSearchIndex.IndexEntry elem : (Collection<StringSearchIndex.IndexEntry>) elementsToDisplay) {
            View vi = getOrCreateChildView((ValueHolderContainer) elem.getData());
            String childGuid = ((ValueHolderContainer) elem.getData()).getGuid();
            // Only indexed children reach this loop, and indexing skipped null states, so
            // getEnmeaState(false) is non-null here. The green tint at alpha 50 is set only in
            // this method, and a cached row keeps it until showEntries(true) rebuilds it.
            if(childrenCreated.contains(childGuid) || childrenModified.contains(childGuid) || ((ValueHolderContainer) elem.getData()).getEnmeaState(false).isModifiedLocallyLocal()){
                vi.setBackgroundColor(Color.argb(50, 0, 255, 0));
            }
            // Android throws if a view that already has a parent is added again; after
            // removeAllViews the cached rows are detached, so they pass this check.
            if (vi.getParent() == null) poiInPoiList.addView(vi);
        }
    }

    @Override
    public void addPoiInPoiChild(ValueHolderContainer valueHolderContainerChild, boolean isCreate) {
        poiShard.addPoiInPoiChild(this, valueHolderContainerChild, isCreate);

        if (isCreate == false) searchIndex.removeData(valueHolderContainerChild);
        String childLabel = getChildPoiLabel(valueHolderContainerChild);
        searchIndex.addText(childLabel, valueHolderContainerChild);
        refreshUi(valueHolderContainerChild);
        if (isCreate) {
            childrenCreated.add(valueHolderContainerChild.getGuid());
            showEntries();
            fireJsEventPoiInPoi(JsEventType.onAttribPoiInPoiChildAddPost, poiShard);
        } else {
            childrenModified.add(valueHolderContainerChild.getGuid());
            showEntries();
            fireJsEventPoiInPoi(JsEventType.onAttribPoiInPoiChildChangePost, poiShard);
        }
    }

    @Override
    public ValueHolderContainer getPoiInPoiChildAt(int index) {
        if (index < 0 || index >= childContainersDisplayed.length) return null;
        return childContainersDisplayed[index];
    }

    @Override
    public ValueHolderContainer getPoiInPoiChild(String guid) {
        if (guid == null || guid.length() == 0) return null;
        for (ValueHolderContainer vhc : childContainersDisplayed) {
            if (guid.equals(vhc.getGuid())) return vhc;
        }
        return null;
    }

    @Override
    public ValueHolderContainer[] getPoiInPoiChildrenInOrder() {
        return childContainersDisplayed;
    }

    @Override
    public int getIndexOfChild(ValueHolderContainer child) {
        for (int i = childContainersDisplayed.length - 1; i >= 0; i--) {
            if (childContainersDisplayed[i].isSame(child)) return i;
        }
        return -1;
    }

    @Override
    public int countPoiInPoiChildren() {
        return childContainersDisplayed.length;
    }

    @Override
    public boolean hasPoiInPoiChild(ValueHolderContainer child) {
        return getIndexOfChild(child) != -1;
    }

    @Override
    public void removePoiInPoiChild(ValueHolderContainer child) {
        if (child == null) return;
        
        ValueHolderContainer parentVhc = child.getPoiInPoiParent();
        
        poiShard.removePoiInPoiChild(child);
        
        searchIndex.removeData(child);
        this.childrenDeleted.add(child.getGuid());
        showEntries();
        JsWrapperAndroid jswrapper = getJsWrapper();
        // The Remove post event passes the parent container and this view to the script instead of
        // a bean built here.
        poiShard.evalJavascript(JsEventType.onAttribPoiInPoiChildRemovePost, jswrapper, null, parentVhc, this);
    }

    @Override
    public void removePoiInPoiChild(String guid) {
        // The guid is resolved through the shard rather than this view's array, and an unknown
        // guid yields null, which the other overload ignores.
        removePoiInPoiChild(poiShard.getPoiInPoiChild(guid));
    }

    @Override
    public void refreshUi(String guid) {
        refreshUi(getPoiInPoiChild(guid));
    }

    /**
     * Updates the cached row's label if the row exists, then fires onTaskListItemVisible with
     * fresh beans; the event fires even when vhc is null or has no row.
     */
    public void refreshUi(ValueHolderContainer vhc) {
        updateLabelPoiInPoi(vhc, null);
        jsWrapperChild.onEvent(
            new Object[] {new JsTaskListBean(new TaskListDriverPoiInPoi(this)),
                          new JsTaskListItem(new TaskListItemDriverPoiInPoi(this, vhc)),
                          new JsEventBean(JsAppBean.instance(), JsEventType.onTaskListItemVisible)});
    }

    @Override
    public String getLabel() {
        return poi_in_poi_title.getText().toString();
    }

    @Override
    public void setLabel(String label) {
        poi_in_poi_title.setText(label);
    }

    @Override
    public boolean hasValueChanged() {
        return childrenDeleted.size() > 0 || childrenModified.size() > 0 || childrenCreated.size() > 0;
    }

    @Override
    public void resetValueChanged() {
        childrenDeleted.clear();
        childrenModified.clear();
        childrenCreated.clear();
    }

    /**
     * The same text feeds both the search index and the row title, so searches match what the rows
     * display.
     */
    private String getChildPoiLabel(ValueHolderContainer vhc) {
        return TaskMenuReplaceVariable.getFormattedLabel(vhc.getPoiConfig(), vhc.getGpsData(true, true), false);
    }

    /**
     * vi is optional; when null the cached row for the child's guid is used, and without a cached
     * row only a log line is written. The title gets the base view's label font, size and style.
     */
    private void updateLabelPoiInPoi(ValueHolderContainer valueHolderContainerChild, View vi) {
        if (valueHolderContainerChild == null) {
            log.warn("valueHolderContainerChild is null");
            return;
        }
        if (vi == null) vi = childViews.get(valueHolderContainerChild.getGuid());
        if (vi == null) {
            log.info("ValueHolderContainerChild has no view: " + valueHolderContainerChild.toString() + " -> cannot update label");
            return;
        }
        String childLabel = getChildPoiLabel(valueHolderContainerChild);

        TextView poi_in_poi_item_titel = ((TextView) vi.findViewById(R.id.poi_in_poi_item_titel));
        poi_in_poi_item_titel.setTypeface(getLabelFontTypeface(), getLabelFontOption());
        poi_in_poi_item_titel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getLabelFontSize());
        poi_in_poi_item_titel.setText(TextSize.fromHtml(childLabel));
    }

    /**
     * Returns the cached row for the guid if present; otherwise it builds a vertical wrapper
     * holding the item layout and a divider, wires its buttons, caches it and fires
     * onTaskListItemVisible.
     */
    public View getOrCreateChildView(final ValueHolderContainer valueHolderContainerChild) {
        if (childViews.containsKey(valueHolderContainerChild.getGuid())) return childViews.get(valueHolderContainerChild.getGuid());
        final PoiConfig poiConfig = valueHolderContainerChild.getPoiConfig();

        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setTag(valueHolderContainerChild);
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Inflating with item as root attaches the layout to item and returns item, so vi and item
        // are the same view and the divider below ends up in the same wrapper.
        View vi = inflater.inflate(R.layout.poi_in_poi_item, item);

        valueHolderContainerChild.setUserUiTag(vi);
        vi.setTag(valueHolderContainerChild);
        inflater.inflate(R.layout.divider, item);
        // A failure while wiring the row is only logged; the row is still cached and returned,
        // possibly without some of its listeners.
        try {

            updateLabelPoiInPoi(valueHolderContainerChild, vi);
            // The edit button carries the child container as its tag, and clicking it opens the
            // child in an edit shard.
            ImageButton openChildPoiButton = (ImageButton) vi.findViewById(R.id.poi_in_poi_item_edit);
            openChildPoiButton.setTag(valueHolderContainerChild);
            openChildPoiButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        ValueHolderContainer tag = (ValueHolderContainer) v.getTag();
                        if (tag == null) {
                            log.error("Clicked on editChildPoiButton but no tag valueHolderContainer found");
                            return;
                        }
                        openPoiShardEditChild(getPoiConfigChild(), v, tag);
                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                    }
                }
            });

            // The children-menu button starts hidden and is handed to PoiChildSelectionMenu at the
            // end of this block.
            ImageButton pop_menu_childpoi = (ImageButton) vi.findViewById(R.id.poi_in_poi_item_children_menu);
            pop_menu_childpoi.setVisibility(View.GONE);

            ImageButton navigationButton = (ImageButton) vi.findViewById(R.id.poi_in_poi_item_navigate);
            navigationButton.setVisibility(View.GONE);
            String navigationPrefix = getPoiConfigChild().getNavigationPrefix();
            final GpsData naviGpsData = valueHolderContainerChild.getGpsData(false, true);
            // The navigation button appears only for a non-empty prefix other than "void", and it
            // uses the GpsData object obtained when the row was built.
            if (navigationPrefix != null && navigationPrefix.length() > 0 && !"void".equals(navigationPrefix)) {
                navigationButton.setVisibility(View.VISIBLE);
                navigationButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            NavigationHelper.launchAppIntent(navigationPrefix, naviGpsData, getContext());
                        } catch (Throwable t) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                        }
                    }
                });
            }
            
            ImageButton poi_in_poi_item_poitask_openpdf = (ImageButton) vi.findViewById(R.id.poi_in_poi_item_poitask_openpdf);
            // The report button is made visible only when the configuration allows reports, and
            // its listener creates the report for the child's guid.
            if(poiConfig.isCanDisplayReport()){
                poi_in_poi_item_poitask_openpdf.setVisibility(View.VISIBLE);
            }
            final String guid = valueHolderContainerChild.getGpsData(false, true).getGuid();
            poi_in_poi_item_poitask_openpdf.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        ReportCreator reportCreator = new ReportCreator(FennetroApplication.instance());
                        reportCreator.createReport(getPoiConfigChild(),guid);
                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                    }
                }
            });

            ImageButton removeChildPoiButton = (ImageButton) vi.findViewById(R.id.poi_in_poi_item_clear);
            removeChildPoiButton.setTag(vi);
            // The remove button's tag is the row view, whose own tag is the child container;
            // confirming with yes calls removePoiInPoiChild, while no just closes the dialog.
            removeChildPoiButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    try {
                        View itemView = (View) v.getTag();
                        final ValueHolderContainer tag = (ValueHolderContainer) itemView.getTag();
                        if (tag == null) {
                            log.error("Clicked on removeChildPoiButton but now tag valueHolderContainer found");
                            return;
                        }
                        final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                        final String yes = getContext().getString(R.string.lang_yes);
                        final String no = getContext().getString(R.string.lang_no);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    removePoiInPoiChild(tag);
                                } catch (Throwable t) {
                                    CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                                }
                            }
                        });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, no, (DialogInterface.OnClickListener) null);
                        alert.setTitle(getContext().getString(R.string.lang_poi_delete_instance));
                        // The dialog message repeats the row's current title, run through
                        // fromHtml.
                        alert.setMessage(TextSize.fromHtml(((TextView) itemView.findViewById(R.id.poi_in_poi_item_titel)).getText().toString()));
                        alert.show();

                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                    }
                }
            });

            // Hidden when the configuration forbids deletion or the view is not editable at build
            // time; setEditable can show or hide it again later.
            if (poiConfig.isCanDelete() == false || isMutable == false) removeChildPoiButton.setVisibility(GONE);

            // Tapping anywhere on the row opens the edit shard, the same as the edit button.
            vi.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        ValueHolderContainer tag = (ValueHolderContainer) v.getTag();
                        if (tag == null) {
                            log.error("Clicked on editChildPoiButton but no tag valueHolderContainer found");
                            return;
                        }
                        openPoiShardEditChild(getPoiConfigChild(), v, tag);
                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiInputView.this, getErrorInfo(""), t);
                    }
                }
            });

            PoiConfigManagerDB pcm = poiShard.getApp().service(true).getPoiConfigManager();
            PoiChildSelectionMenu popup_children = new PoiChildSelectionMenu(getContext(), pcm);
            // Offers icons for opening the child's own children, reporting back to this view
            // through openChildrenTask.
            popup_children.displayOpenChildrenPoiIcons(poiConfig, valueHolderContainerChild.getGpsData(true, true), pop_menu_childpoi, this);

        } catch (Throwable e) {
            e.printStackTrace();
            log.error("Failed to build ListEntry for poi " + valueHolderContainerChild.getGuid() + ": " + e.toString());
        }
        // The row is cached even if the wiring above failed, so later calls reuse it until
        // showEntries(true).
        childViews.put(valueHolderContainerChild.getGuid(), item);
        jsWrapperChild.onEvent(new Object[] {new JsTaskListBean(new TaskListDriverPoiInPoi(this)),
                                             new JsTaskListItem(new TaskListItemDriverPoiInPoi(this, valueHolderContainerChild)),
                                             new JsEventBean(JsAppBean.instance(), JsEventType.onTaskListItemVisible)});
        return item;
    }

    @Override
    public void openChildrenTask(PoiConfig childPoiConfig, final PoiConfig childsChildPoiConfig, final GpsData parentGpsData) {

        GpsData clone = null;
        boolean copyLocationFromParent = childsChildPoiConfig.isCopyLocationFromLastParent();
        clone = parentGpsData.getChildClone(null, childsChildPoiConfig, copyLocationFromParent, true);
        if (copyLocationFromParent == false) {// Location of the POI not from the parent
            Location lastKnownLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
            if (lastKnownLocation != null && lastKnownLocation.getAccuracy() < 2000.0F) clone = Helper.convert(lastKnownLocation, clone, true);
        }

        PoiConfigManagerDB pcm = poiShard.getApp().service(true).getPoiConfigManager();
        // The configuration is fetched again from the manager, and its default UI settings are
        // then changed to allow creation from existing data and to forbid updates.
        PoiConfig childsChildPoiConfig2 = pcm.getPoiConfig(childsChildPoiConfig.getPoiUniqueId());
        childsChildPoiConfig2.getPoiUiConfig(PoiConfig.defaultUiKey).setCanCreateFromExistingData(true);
        childsChildPoiConfig2.getPoiUiConfig(PoiConfig.defaultUiKey).setCanUpdate(false);

        openPoiShardUpdateModeFromDb(childsChildPoiConfig2,
            DBGpsData.createEnmeaStateLocalCreated(clone, null));

    }

    /**
     * Opens the given state in update mode through PoiShardCreator.
     */
    void openPoiShardUpdateModeFromDb(PoiConfig poiConfig, final EnmeaState clone) {
        PoiShardCreator.openPoiShardUpdateMode(poiConfig, clone);
    }

    /**
     * Opens an existing child in a new shard registered with and opened by the shard manager, then
     * fires the OpenEdit post event with that shard. It returns null, opening nothing, when the
     * child is not in this view's array.
     */
    public PoiShard openPoiShardEditChild(PoiConfig poiConfigChild2, View vi, final ValueHolderContainer editValueHolderContainer) {
        if (hasPoiInPoiChild(editValueHolderContainer) == false) {
            log.error("Failed to open child poi shard because the child is not part of this PoiInPoi input view: {} {}", poiConfigChild2.getPoiUniqueId(),
                editValueHolderContainer.getGuid());
            return null;
        }

        editValueHolderContainer.setNewCreated(false);

        PoiShard newShard = new PoiShard(poiConfigChild2, editValueHolderContainer, false, false, this, null, null);
        shardManager.addShard(newShard, true);
        shardManager.openShard(newShard);
        fireJsEventPoiInPoi(JsEventType.onAttribPoiInPoiChildOpenEditPost, newShard);
        return newShard;
    }

    @Override
    public ValueHolderContainer createNewPoiInPoiChild() {
        return createNewPoiInPoiChild(null);
    }

    @Override
    public ValueHolderContainer createNewPoiInPoiChild(String guid) {
        ValueHolderContainer vhc = poiShard.getValueHolderContainerFromUi();
        GpsData clone = Helper.createGpsDataChild(poiShard, poiConfigChild, vhc);
        if (guid != null) clone.setGuid(guid);
        EnmeaState cloneEnmeaState = DBGpsData.createEnmeaStateLocalCreated(clone, vhc.getGuid());
        return new ValueHolderContainer(poiConfigChild, cloneEnmeaState, vhc, true);
    }

    /**
     * Creates a child container and opens it in a new shard, then fires the OpenNew post event;
     * the child joins the list only through addPoiInPoiChild.
     */
    public ValueHolderContainer openPoiShardNewChild() {
        ValueHolderContainer newValueHolderContainerChild = createNewPoiInPoiChild();

        PoiShard newShard = new PoiShard(poiConfigChild, newValueHolderContainerChild, false, false, this, null, null);
        shardManager.addShard(newShard, true);
        shardManager.openShard(newShard);

        fireJsEventPoiInPoi(JsEventType.onAttribPoiInPoiChildOpenNewPost, newShard);
        return newValueHolderContainerChild;
    }

    /**
     * The poi bean comes from keyShard, which is either the opened child shard or this view's own
     * shard. The script is always evaluated through this view's shard, with its current container.
     */
    private void fireJsEventPoiInPoi(JsEventType jsEventType, PoiShard keyShard) {
        // fire event
        JsPoiBean poi = new JsPoiBean(keyShard.getValueHolderContainerFromUi(), keyShard, this);
        JsAttribBean attrib = JsAttribBean.createBean(this, valueHolder, null, poi);
        JsEventBean jsEventBean = new JsEventBean(JsAppBean.instance(), jsEventType);
        ValueHolderContainer vhc = getPoiShard().getValueHolderContainerFromUi();
        getPoiShard().evalJavascript(jsEventBean, getJsWrapper(), null, vhc, attrib);
    }

    @Override
    public PoiAttribConfig getPoiAttribConfig() {
        return valueHolder.getPoiAttribConfig();
    }

    /**
     * Uses green by default and blue when the child configuration id contains "tochter"; the
     * colour is applied only when the background is a GradientDrawable.
     */
    private void applySpecificBackgroundColor() {
        Drawable bg = getBackground();
        String colorName = "green";
        if (poiConfigChild.getPoiUniqueId().contains("tochter")) colorName = "blue";

        if (bg instanceof GradientDrawable) {
            GradientDrawable gradDrawable = (GradientDrawable) bg;
            try {
                gradDrawable.setColor(Color.parseColor(colorName));
            } catch (IllegalArgumentException e) {
                log.warn("Can't parse color string {}: {}", colorName, e.toString());
            }
        }
    }

    @Override
    public void setHorizontalFilling(boolean fillLayout) {
        setLayoutParams(fillLayout ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setMultiLine(boolean verticalOrientation) {
        if (verticalOrientation) setOrientation(VERTICAL);
        else setOrientation(HORIZONTAL);

    }

    @Override
    public void setEditable(boolean editable) {
        if (editable && poiConfigChild.isCanCreate()) poi_in_poi_addbutton.setVisibility(View.VISIBLE);
        else poi_in_poi_addbutton.setVisibility(View.GONE);
        this.isMutable = editable;
        for (View vi : childViews.values()) {// just remove or re-add the clear buttons, the onClickListeners are already there
            View button = vi.findViewById(R.id.poi_in_poi_item_clear);
            if (button != null) {
                if (editable && poiConfigChild.isCanDelete()) button.setVisibility(View.VISIBLE);
                else button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setAutoFocusable(boolean autofocus) {}

    @Override
    public void setRecordable(boolean recordable) {}

    @Override
    public void setScannable(boolean scannable) {}

    @Override
    protected void fromBundle(Bundle bundleSavedInstanceState) {}

    @Override
    public Bundle toBundle() {
        return super.toBundle();
    }

    @Override
    public boolean hasMandatoryValue(MandatoryDetails details) {
        return true;
    }

    @Override
    public void loadShardState(ShardOpenReason shardOpenReason) {
    }

    @Override
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        if (log.isDebugEnabled()) log.debug("updateResultValueHolderOrReturn not needed, is handled by separate shard");
        return null;
    }

    @Override
    public void setValueToUi(GpsDataAttribValue value) {
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        return new GpsDataTrivialValue(null);
    }

    @Override
    public void setUi(UiCssParserAndroid uiCssParserAndroid) {
        super.setUi(uiCssParserAndroid);
        if (uiCssParserAndroid.isLabel()) uiCssParserAndroid.applyTo(poi_in_poi_title);
        if (uiCssParserAndroid.isValue()) uiCssParserAndroid.applyTo(poi_in_poi_addbutton);
    }

    public LinearLayout getPoiInPoiListView(){
        return this.poiInPoiList;
    }

    @Override
    public PoiShard getPoiShard() {
        return poiShard;
    }

    public PoiConfig getPoiConfigChild() {
        return poiConfigChild;
    }

    /**
     * Full rebuild with the row cache cleared, triggered by the broadcast receiver.
     */
    public void refreshList() {
        showEntries(true);
    }

    @Override
    public void onPoiHierarchyChanged() {
        super.onPoiHierarchyChanged();
    }
}
