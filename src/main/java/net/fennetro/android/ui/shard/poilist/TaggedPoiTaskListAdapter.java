/*
 * Shows the stored tasks of one POI configuration as rows in an Android list, paging them out of
 * the local GPS database on demand. A filtered count query runs on a background thread, and its
 * result is applied on the main thread. Rows are fetched in batches of 20 and kept in a 200-entry
 * LRU cache keyed by list position. Search text and query filter are first staged in the "next"
 * fields, then copied to the "current" fields that row loading reads once the matching count
 * arrives. getView fills each row's sync icon and action buttons, whose handlers write to the
 * database or open other shards and then refresh the list. When a plausi-check script is
 * configured, it is fired on list open and again for each row built.
 */
package net.fennetro.android.ui.shard.poilist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsTaskListBean;
import net.fennetro.android.js.JsTaskListItem;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.jsdriver.ITaskListDriver;
import net.fennetro.android.jsdriver.TaskListDriverMain;
import net.fennetro.android.jsdriver.TaskListItemDriverMain;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.report.ReportCreator;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.NavigationHelper;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.STFU;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.BoundingBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the child-open callback that PoiChildSelectionMenu invokes from each row, which
 * ends in openChildrenTask.
 */
public class TaggedPoiTaskListAdapter extends BaseAdapter implements I_ChildOpenCallback {


    private static final Logger log = LoggerFactory.getLogger(TaggedPoiTaskListAdapter.class.getSimpleName());
    private PoiSelectionShard poiSelectionShard;
    /**
     * Handler on the main looper, used by refresh to hand the background count result back to the
     * UI thread.
     */
    private Handler mainLoop;

    private final DBGpsData dbGpsData;
    private final LayoutInflater layoutInflater;
    private ITaskListDriver taskListDriver;

    private PoiConfig poiConfig;
    private final Context context;
    private FennetroApplication app;
    /**
     * Filter used by getItem's row queries; it only changes when a count query for nextQueryFilter
     * completes.
     */
    private JsQueryFilter currentQueryFilter;
    /**
     * Staged filter read by the background count query; setJsQueryFilter writes it before starting
     * a refresh.
     */
    private JsQueryFilter nextQueryFilter;

    private String nextSearchText;
    private String currentSearchText;
    /**
     * Value reported by getCount. It is set to 0 while an async count is pending, so the list
     * shows nothing until the count is applied.
     */
    private int currentPoiTaskCount=0;
    /**
     * Incremented by every async refresh; a posted count result is dropped unless it still carries
     * the latest value.
     */
    private int refreshGeneration=0;
    /**
     * Stays null unless the configuration has a plausi-check script, and both evalJavascript
     * overloads return early in that case.
     */
    private JsWrapperAndroid jsWrapper;


    /**
     * The script wrapper is built before refresh(true) and the open event. The count query has
     * only been started at that point, so the onTaskListOpenPost script sees a count of 0.
     */
    public TaggedPoiTaskListAdapter(Context context, PoiConfig poiConfig, PoiSelectionShard poiSelectionShard)  {
        this.app=FennetroApplication.instance();
        this.context = context;
        this.poiConfig = poiConfig;
        this.taskListDriver = new TaskListDriverMain(poiSelectionShard);
        this.poiSelectionShard = poiSelectionShard;
        mainLoop = new Handler(Looper.getMainLooper());
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
        this.dbGpsData = dbClient.getDbGpsData();

        //fill empty labels in the database
        dbGpsData.fixEmptyPoiLabels(poiConfig.getPoiUniqueId());


        // The wrapper gets the parent configurations' JavaScript libraries as well as the
        // configuration's own script, and is chained to the application-wide wrapper.
        if (this.poiConfig.hasPlausiCheckJavaScript())
        {
            List<String> list = PoiConfigManagerDB.getInstance().getParentJavascriptLibraries(this.poiConfig,true);
            this.jsWrapper = new JsWrapperAndroid(poiConfig.getPlausiCheckJavaScript(), list, "TaskList: "+poiConfig.getPoiUniqueId(), FennetroApplication.instance().getJsWrapperAndroid(), poiConfig.getPoiUniqueId());
        }
        refresh(true);
        evalJavascript(JsEventType.onTaskListOpenPost);
    }


    /**
     * Fires a list-level script event with the task-list bean and an event bean. Any Throwable
     * from the script is reported in an error dialog rather than propagated to the caller.
     */
    public void evalJavascript(JsEventType eventType) {
        if (jsWrapper == null || taskListDriver==null)
            return;
        try {
            Object[] params = new Object[]{new JsTaskListBean(taskListDriver), new JsEventBean(JsAppBean.instance(), eventType)};
            jsWrapper.onEvent(params);
        } catch (Throwable e) {
            //prevent direct crash with dialogbox stating error and why
            e.printStackTrace();
            String descriptionWrite = "Javascript from '" + poiConfig.getPlausiCheckJavaScript() + "' failed :" + e.toString();
            app.showErrorDialogAndLog(null, descriptionWrite);
        }
    }

    /**
     * Same as the list-level overload, but passes a row bean between the list bean and the event
     * bean, so row scripts can read the row that triggered the event.
     */
    public void evalJavascript(JsTaskListItem jsTaskListItem, JsEventType eventType) {
        if (jsWrapper == null || taskListDriver==null)
            return;
        try {
            Object[] params = new Object[]{new JsTaskListBean(taskListDriver), jsTaskListItem, new JsEventBean(JsAppBean.instance(), eventType)};

            jsWrapper.onEvent(params);
        } catch (Throwable e) {
            //prevent direct crash with dialogbox stating error and why
            e.printStackTrace();
            String descriptionWrite = "Javascript from '" + poiConfig.getPlausiCheckJavaScript() + "' failed :" + e.toString();
            app.showErrorDialogAndLog(null, descriptionWrite);
        }
    }


    /**
     * Callable from any thread: off the main looper, the update is re-posted through the
     * activity's runOnUiThread, because the cache and the list views are only touched on the UI
     * thread.
     */
    public void updateUi(GpsData gpsData, SyncFlagEnum syncState){
        if (Looper.getMainLooper() == Looper.myLooper())
            this.updateTask(gpsData, syncState);
        else
            app.getFennetroActivity().runOnUiThread(() -> updateTask(gpsData, syncState));
    }

    /**
     * Finds every cached row whose GPS data guid matches and sets its sync state. Only when at
     * least one row matched does it call refresh(false), which evicts the cache and redraws
     * without recounting.
     */
    private void updateTask(GpsData gpsData, SyncFlagEnum syncState){
        if (gpsData == null || gpsData.getGuid() == null)
            return;

        String guid = gpsData.getGuid();
        boolean somethingUpdated = false;
        // Iterates over a snapshot, so cache reads or writes during the loop cannot disturb the
        // iteration.
        for (TaggedPoiTask entryInCache : this.poiTaskCache.snapshot().values()){
            if (guid.equals(entryInCache.getGpsDataGuid())){
                entryInCache.getEnmeaState().setSyncState(syncState);
                somethingUpdated = true;
            }

        }

        if (somethingUpdated)
            this.refresh(false);
    }

    public PoiConfig getPoiConfig() {
        return poiConfig;
    }


    /**
     * Keyed by list position, not by guid, so every refresh must evict it; otherwise positions
     * would point at rows from an older filter or ordering.
     */
    private LruCache<Integer, TaggedPoiTask> poiTaskCache = new LruCache<>(200);

    public int getCount() {
        return currentPoiTaskCount;
    }

    /**
     * A null configuration is ignored; a new one triggers a full async recount under the new
     * unique id.
     */
    public void updatePoiConfig(PoiConfig poiConfigNew) {
        if (poiConfigNew != null)
        {
            poiConfig = poiConfigNew;
            refresh(true);
        }
    }

    /**
     * With callDbAsync false it only clears the cache and notifies, keeping the current count and
     * filters. With true it also starts a recount that reads the "next" search text and filter.
     */
    public void refresh(boolean callDbAsync) {
        poiTaskCache.evictAll();
        if (callDbAsync) {
            // The value is captured per call. If filter is typed twice quickly (generations 4 and
            // 5), the generation-4 result arrives with refreshGeneration already at 5 and is
            // discarded, even if it arrives last.
            final int generation = ++refreshGeneration;
            currentPoiTaskCount = 0;
            notifyDataSetChanged();
            // Paired with onLoadingFinished in the posted block. A discarded stale result does not
            // call it; the newest refresh is the one that does.
            this.poiSelectionShard.onLoading();
            new Thread(()->{
                // Runs on the worker thread and reads nextSearchText and nextQueryFilter when it
                // executes, not when refresh was called.
                final int poiTaskCountFiltered = dbGpsData.getPoiTaskCountFiltered(poiConfig.getPoiUniqueId(), nextSearchText, nextQueryFilter);
                // Each finished count query posts its result. Only the post of the latest count
                // query is applied.
                mainLoop.post(()->{
                    if (generation != refreshGeneration)
                        return;
                    //important! nextX will be changed in next filter still, but applied after previous filter is finished
                    currentQueryFilter=nextQueryFilter;
                    currentSearchText = nextSearchText;
                    currentPoiTaskCount =poiTaskCountFiltered;
                    notifyDataSetChanged();
                    this.poiSelectionShard.onLoadingFinished();
                });
            }).start();
        }
        notifyDataSetChanged();
    }

    /**
     * Unfiltered total straight from the database on the calling thread; toString uses it too.
     */
    public int getCountAll() {
        return dbGpsData.getPoiTaskCount(poiConfig.getPoiUniqueId());
    }

    /**
     * Returns the cached row if present. Otherwise it loads a batch of up to 20 rows from the
     * database with the current search text and filter, caches every loaded row by its position,
     * and returns the one asked for. It returns null if the database yields nothing or the batch
     * ends before the position.
     */
    public Object getItem(int position) {
        TaggedPoiTask taggedPoiTaskCached = poiTaskCache.get(position);
        if (taggedPoiTaskCached!=null)
            return taggedPoiTaskCached;

        int COUNT_TO_LOAD = 20;
        // The sort direction comes from the configuration's default UI key, so a change there only
        // shows up after a refresh clears the position-keyed cache.
        boolean sortDesc = ! poiConfig.isMenuLabelOrderingAscending(PoiConfig.defaultUiKey);

        //start after the nearest cached entry within the last 10 positions, otherwise at the position where the search stopped
        int startPositionDb;
        // Example: a request for position 25 with position 22 cached checks 25, 24, 23 and 22,
        // then starts at 23 and loads positions 23 to 42. With nothing cached it stops at 15
        // without checking it, and loads 15 to 34. For position 5 it stops at 0, and loads 0 to
        // 19.
        for (startPositionDb = position; startPositionDb > 0 && startPositionDb > position - 10; startPositionDb--) {
            TaggedPoiTask entry = poiTaskCache.get(startPositionDb);
            if (entry != null)
            {
                startPositionDb++;
                break;
            }
        }

        List<EnmeaState> entries = this.dbGpsData.getPoiTasksFiltered(poiConfig.getPoiUniqueId(), sortDesc, currentSearchText, currentQueryFilter, startPositionDb, COUNT_TO_LOAD);
        if (entries == null ||  entries.size() == 0){
            return null;
        }

        TaggedPoiTask entryToReturn = null;

        for (int i=0; i<entries.size(); i++){
            TaggedPoiTask entry = new TaggedPoiTask(poiConfig, entries.get(i), null, null);
            // The absolute list position of each batch row is the start offset plus its index in
            // the batch, which keeps cache keys aligned with the database offset.
            int posEntry = startPositionDb + i;
            if (posEntry == position)
                entryToReturn = entry;
            poiTaskCache.put(posEntry, entry);
        }

        return entryToReturn;
    }

    /**
     * Positions double as ids, so ids are not stable across refreshes or filter changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public TaggedPoiTask getFilteredPoiTasks(int position) {
        return  (TaggedPoiTask) getItem(position);
    }


    /**
     * Builds one row, reusing convertView when it is a LinearLayout. The row gets a background and
     * icon from its sync flag, plus click handlers for open, map, report, delete, link, navigate,
     * resend and rollback. Any failure while wiring is logged and the partly built row is still
     * returned.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TaggedPoiTask taggedPoiTask = getFilteredPoiTasks(position);

        if (taggedPoiTask == null){
            // A row not yet available from getItem is shown as an empty placeholder view instead
            // of failing the list.
            return new View(context);
        }

        // The editor-state rollback button is shown only when local modifications exist somewhere
        // in the cascaded state.
        boolean hasBreadcrumbs = taggedPoiTask.getEnmeaState().isModifiedLocallyCascaded();

        final LinearLayout itemRef;
        if (convertView!=null && convertView instanceof LinearLayout)
        {
            itemRef = (LinearLayout)convertView;
        }
        else
        {
            itemRef = (LinearLayout)this.layoutInflater.inflate(R.layout.shard_listitem_poitasks, null);
        }

        // The button grid may wrap into several rows beyond 35% of the shard width; for a 1000 px
        // shard that is 350 px.
        float availableWidth = this.poiSelectionShard.getView().getMeasuredWidth() * 0.35f;
        final PoiListButtonGridLayout listButtonGridLayout = itemRef.findViewById(R.id.shard_listitem_poitask_btngrid);
        listButtonGridLayout.setMaxWidthForMultirow(availableWidth);

        itemRef.setBackgroundColor(taggedPoiTask.getSyncFlag().getBackgroundColor());
        SyncFlagEnum sfe = taggedPoiTask.getSyncFlag();
        ImageView syncState = (ImageView) itemRef.findViewById(R.id.shard_listitem_syncstate);

        // Locally edited or failed states get the pen icon, QUEUED gets a single check, TASK, SENT
        // and SERVICE_ACK get the double check. Any other flag hides the icon.
        if (sfe == SyncFlagEnum.CHANGED || sfe == SyncFlagEnum.NAK || sfe == SyncFlagEnum.ERROR || sfe == SyncFlagEnum.NEW){
            syncState.setVisibility(View.VISIBLE);
            syncState.setImageResource(R.drawable.pen_small);
        }
        else if (sfe == SyncFlagEnum.QUEUED) {
            syncState.setVisibility(View.VISIBLE);
            syncState.setImageResource(R.drawable.check);
        }
        else if( sfe == SyncFlagEnum.TASK || sfe == SyncFlagEnum.SENT || sfe == SyncFlagEnum.SERVICE_ACK) {
            syncState.setVisibility(View.VISIBLE);
            syncState.setImageResource(R.drawable.doublecheck);
        }
        else {
            syncState.setVisibility(View.GONE);
        }

        try {
            TextView title = (TextView) itemRef.findViewById(R.id.shard_listitem_title);
            if (title  == null){
                return new View(context);
            }

            String value = taggedPoiTask.getLabelFormatNice();
            // The label is passed through the translator with the configuration's language,
            // falling back to "de".
            FennetroApplication.instance().getTranslator().translate(poiConfig.getLanguage("de"), title, value, false, true);
            title.setTypeface(null);
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setVisibility(View.VISIBLE);

            final ImageButton iconShowOnMap = itemRef.findViewById(R.id.shard_listitem_poitask_show_on_map);

            final ImageButton iconNavigate = itemRef.findViewById(R.id.shard_listitem_poitask_navigate);
            // Optional buttons start hidden on each bind. A reused row would otherwise keep
            // buttons from the task it showed before; each one is made visible below only when its
            // condition holds.
            iconNavigate.setVisibility(View.GONE);

            final ImageButton iconDelete = itemRef.findViewById(R.id.shard_listitem_poitask_delete);
            iconDelete.setVisibility(View.GONE);

            final ImageButton iconLinkButton = itemRef.findViewById(R.id.shard_listitem_poitask_link_button);
            iconLinkButton.setVisibility(View.GONE);

            final ImageButton iconOpenPoiConfig = itemRef.findViewById(R.id.shard_listitem_poitask_children_menu);
            iconOpenPoiConfig.setVisibility(View.GONE);


            ImageButton iconOpenPdf = itemRef.findViewById(R.id.shard_listitem_poitask_openpdf);
            final LinearLayout detailsLinearLayout = itemRef.findViewById(R.id.shard_listitem_poitask_display_details);
            detailsLinearLayout.setVisibility(View.GONE);
            final TextView detailsTextView = itemRef.findViewById(R.id.shard_listitem_detail_text);
            final Button buttonSendAgain = itemRef.findViewById(R.id.shard_listitem_detail_sendagain);
            final Button buttonDelEditorState = itemRef.findViewById(R.id.shard_listitem_detail_del_editorstate);

            buttonSendAgain.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        onSendAgain(taggedPoiTask);
                    } catch (Throwable ex) {
                        Toast.makeText(TaggedPoiTaskListAdapter.this.context, "Resending POI failed", Toast.LENGTH_LONG).show();
                        CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"Resending POI failed",ex);
                    }
                }
            });

            // Reverts the task to its server-synced state in the database, then calls
            // refresh(false) so the position-keyed cache is evicted and rows reload.
            buttonDelEditorState.setOnClickListener(view->{
                try {
                    dbGpsData.rollbackToServerSynced(taggedPoiTask.getGpsDataGuid());
                    this.refresh(false);
                } catch (Throwable th) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",th);
                }
            });
            if (hasBreadcrumbs)
                buttonDelEditorState.setVisibility(View.VISIBLE);
            else
                buttonDelEditorState.setVisibility(View.GONE);



            // One listener object is shared by the whole row and its title, so a tap anywhere
            // opens the task in update mode.
            View.OnClickListener openPoiOnClick = new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        PoiShardCreator.openPoiShardUpdateMode(taggedPoiTask.getPoiConfig(), taggedPoiTask.getEnmeaState());
                    } catch (Throwable ex) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                    }
                }
            };

            if (!poiConfig.isCanJumpToPoiPosOnMap())
            {
                iconShowOnMap.setVisibility(View.INVISIBLE);
            }

            iconShowOnMap.setOnClickListener(view -> {
                try {
                    showTaskOnMap(taggedPoiTask);
                } catch (Throwable ex) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",ex);
                }
            });

            if ( poiConfig.isCanDisplayReport())
            {
                iconOpenPdf.setVisibility(View.VISIBLE);
            }
            iconOpenPdf.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // A new report creator is made per click and given the configuration and
                        // the task's guid.
                        ReportCreator reportCreator = new ReportCreator(app);
                        reportCreator.createReport(poiConfig, taggedPoiTask.getGpsDataGuid());
                    } catch (Throwable ex) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                    }
                }
            });

            itemRef.setOnClickListener(openPoiOnClick);
            title.setOnClickListener(openPoiOnClick);




            if (taggedPoiTask.getPoiConfig().isCanDelete()) {
                iconDelete.setVisibility(View.VISIBLE);
                iconDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            deletePoiTask(taggedPoiTask);
                        } catch (Throwable ex) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                        }
                    }
                });

                // A long press on delete starts the bulk delete of older entries; returning true
                // consumes the press, so no short click follows.
                iconDelete.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        try {
                            deletePoiTaskOlderThan(taggedPoiTask);
                        } catch (Throwable ex) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                        }
                        return true;
                    }
                });
            }

            // The label is scanned once here to decide whether the link button is shown, and
            // scanned again on click to build the VIEW intent.
            if (STFU. extractSingleSupportedUrl(taggedPoiTask.getLabelFormatNice()) != null ){
                iconLinkButton.setVisibility(View.VISIBLE);
                iconLinkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            String url = STFU.extractSingleSupportedUrl(taggedPoiTask.getLabelFormatNice());
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(  url ));
                            browserIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            TaggedPoiTaskListAdapter.this.context.startActivity(browserIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(TaggedPoiTaskListAdapter.this.context, R.string.toast_error_url_not_parseable, Toast.LENGTH_SHORT).show();
                        }   catch (Throwable ex) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                        }
                    }
                });
            }


            String navigationPrefix = taggedPoiTask.getPoiConfig().getNavigationPrefix();
            // The literal "void" prefix is treated like an empty prefix, and no navigate button is
            // shown.
            if (navigationPrefix != null && navigationPrefix.length() > 0 && !"void".equals(navigationPrefix)) {
                iconNavigate.setVisibility(View.VISIBLE);
                iconNavigate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            NavigationHelper.launchAppIntent(navigationPrefix, taggedPoiTask.getEnmeaState().getGpsDataForReading(), context);
                        } catch (Throwable ex) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                        }
                    }
                });
            }

            // A long press on the title toggles the details panel, building its text on each
            // opening.
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        displayDetailsText(taggedPoiTask, detailsLinearLayout, detailsTextView);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            PoiConfigManagerDB poiConfigManager = FennetroApplication.instance().service(true).getPoiConfigManager();
            PoiChildSelectionMenu poiChildSelectionMenu = new PoiChildSelectionMenu(this.context, poiConfigManager);
            // The menu fills the children icon from the row's GPS data and gets this adapter as
            // the callback for opening a child task.
            poiChildSelectionMenu.displayOpenChildrenPoiIcons(poiConfig, taggedPoiTask.getEnmeaState().getGpsDataForReading(), iconOpenPoiConfig, this);

        } catch (Throwable e) {
            e.printStackTrace();
            log.error("Failed to build View for ListEntry at Position "+position);
        }

        // The row-visible event fires every time a row is bound, including reused views and rows
        // whose wiring threw above.
        if (jsWrapper != null) {
            evalJavascript(new JsTaskListItem(new TaskListItemDriverMain(taggedPoiTask, itemRef)), JsEventType.onTaskListItemVisible);
        }
        return itemRef;
    }


    /**
     * Does nothing when the service is not yet bound. Otherwise it reloads the task's containers
     * from the database and stamps each container in the hierarchy with a force_resend_ts value.
     * It also clears the status of blob values before handing the whole hierarchy to the sender
     * asynchronously.
     */
    private void onSendAgain(TaggedPoiTask task){
        I_ServiceInterface service = app.service(false);
        if (service==null)
            return;
        String gpsDataGuid = task.getGpsDataGuid();
        ValueHolderContainer vhc = ValueHolderContainer.loadFromDb(poiConfig, task.getEnmeaState());
        for (ValueHolderContainer loop : vhc.getValueHolderContainerArrCompleteHierarchy())
        {
            // The key is written into the "std" section of each container's GPS data, obtained
            // with a create flag of true, and uses the UTC ISO string from
            // toTimestampUTCIsoStrT(null).
            loop.getGpsData(false).getStd(true).putDirect("force_resend_ts", new GpsDataTrivialValue(GpsData.toTimestampUTCIsoStrT(null)));

            for (ValueHolder vh : loop.getValueHolderArr())
            {
                //reset the status of blobs so they are sent again
                if (vh.getPoiAttribConfig() != null && vh.getPoiAttribConfig().isBlobtype() && vh.getValue() instanceof BlobInfo) {
                    BlobInfo blobInfo = (BlobInfo) vh.getValue();
                    blobInfo.setStatus("");
                    vh.setValue(blobInfo);
                }
            }
        }

        log.info("Sending POI instance again "+gpsDataGuid);
        service.getPoiSender().sendPoiAsync(vhc, true, true, true);
    }

    /**
     * Builds a bounding box over every container in the task hierarchy that has GPS data and whose
     * configuration is null or allows showing on the map. It zooms the map to that box and
     * highlights the icons of the same containers.
     */
    private void showTaskOnMap(TaggedPoiTask taggedPoiTask) {
        ValueHolderContainer[] vhcArr = taggedPoiTask.getPoiTask().getValueHolderContainerArrCompleteHierarchy();
        List<String> highlightIds = new ArrayList<>();
        double latMin = Double.MAX_VALUE;
        double lonMin = Double.MAX_VALUE;
        // Maxima start at the most negative double, so the first coordinate seen replaces both the
        // minimum and the maximum.
        double latMax = - Double.MAX_VALUE ;
        double lonMax = - Double.MAX_VALUE ;

        for (ValueHolderContainer vhc : vhcArr){
            PoiConfig poiConfigLoop = vhc.getPoiConfig();
            if (poiConfigLoop == null || poiConfigLoop.isCanShowPoiOnMap())
            {
                GpsData gpsData = vhc.getGpsData(false);
                if (gpsData != null)
                {
                    double lon = gpsData.getLongitudeDecimal();
                    double lat = gpsData.getLatitudeDecimal();
                    if (lon < lonMin)
                        lonMin = lon;
                    if (lon > lonMax)
                        lonMax = lon;
                    if (lat < latMin)
                        latMin = lat;
                    if (lat > latMax)
                        latMax = lat;

                    highlightIds.add(vhc.getGuid());
                }
            }
        }

        FennetroActivity wact = app.getFennetroActivity();
        if (wact != null){
            FennetroMapView mapView = wact.getMapView();
            // ensureBboxSize is applied before conversion, so a task with a single point still
            // yields a box the map can zoom to.
            BoundingBox osmdroidBbox = GeometryUtil.toOsmdroid(GeometryUtil.ensureBboxSize(latMax, lonMax, latMin, lonMin));
            mapView.zoomToBoundingBox(osmdroidBbox, false, 20);
            // zoomToBoundingBox can zoom in further for small boxes, so the level is capped at 19
            // afterwards.
            if (mapView.getZoomLevelDouble() > 19) {
                mapView.getController().setZoom(19.0);
            }

            wact.getLayerSelectionShard().getPoiIconOverlay().highlightPoiIcons(highlightIds);
        }
        FennetroApplication.instance().getFennetroActivity().getShardManager().hideShards(35);
    }

    /**
     * Asks for confirmation in a yes/no dialog showing the task label rendered from HTML. Only the
     * yes button deletes; no has a null listener and just closes the dialog.
     */
    private void deletePoiTask(final TaggedPoiTask taggedPoiTask){
        AlertDialog ad = new AlertDialog.Builder(context).create();
        final String positive = context.getString(R.string.lang_yes);
        final String negative = context.getString(R.string.lang_no);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, positive,  new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            _deletePoiTask(taggedPoiTask);
                        } catch (Throwable ex) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                        }
                    }
                });

        ad.setButton(AlertDialog.BUTTON_NEGATIVE, negative,  (DialogInterface.OnClickListener)null);

        ad.setTitle(context.getString(R.string.lang_poi_delete_instance));
        ad.setMessage(TextSize.fromHtml(taggedPoiTask.getLabelFormatNice()));
        ad.show();
    }

    /**
     * Removes the task by guid, then starts an async recount, since the filtered count has
     * changed.
     */
    private void _deletePoiTask(TaggedPoiTask taggedPoiTask){
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
        String guid = taggedPoiTask.getGpsDataGuid();
        dbClient.getDbGpsData().removePoiTaskByGUID(guid);
        this.refresh(true);
    }


    /**
     * The bulk delete is guarded twice: the yes button starts disabled and is enabled only while
     * the checkbox is ticked. The click handler then checks the checkbox again before deleting.
     */
    private void deletePoiTaskOlderThan(final TaggedPoiTask taggedPoiTask){
        AlertDialog ad = new AlertDialog.Builder(context).create();
        final String positive = context.getString(R.string.lang_yes);
        final String negative = context.getString(R.string.lang_no);
        TextView textText = new TextView(context);
        textText.setText(R.string.lang_poi_delete_older);
        final CheckBox checkBox = new CheckBox(context);
        TextView checkBoxText = new TextView(context);
        checkBoxText.setText(R.string.lang_poi_delete_older_confirm);
        LinearLayout container = new LinearLayout(context);
        container.setPadding(30,10,30,10);
        container.addView(textText);
        LinearLayout dummy = new LinearLayout(context);
        dummy.addView(checkBox);
        dummy.addView(checkBoxText);
        container.addView(dummy);
        container.setOrientation(LinearLayout.VERTICAL);

        ad.setButton(AlertDialog.BUTTON_POSITIVE, positive,  new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (checkBox.isChecked())
                        _deletePoiTaskOlderThan(taggedPoiTask);
                } catch (Throwable ex) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(TaggedPoiTaskListAdapter.this,"",ex);
                }
            }
        });

        ad.setButton(AlertDialog.BUTTON_NEGATIVE, negative,  (DialogInterface.OnClickListener)null);

        ad.setTitle(context.getString(R.string.lang_poi_delete_older));
        ad.setView(container);

        ad.show();
        // Done after show(), because AlertDialog only creates its buttons once it is shown, and
        // getButton would return null earlier.
        final Button posBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        posBtn.setEnabled(false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                posBtn.setEnabled(isChecked);
            }
        });

    }


    /**
     * The database removes entries older than the given root guid and returns an int, which is
     * logged with the configuration's unique id after the recount is started.
     */
    private void _deletePoiTaskOlderThan(TaggedPoiTask taggedPoiTask){
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
        String rootGuid =taggedPoiTask.getGpsDataGuid();
        final int grpId =  dbClient.getDbGpsData().removePoiTaskOlderThan(rootGuid);
        this.refresh(true);
        log.info("Deleted "+grpId+" "+taggedPoiTask.getPoiConfig().getPoiUniqueId()+" entries");

    }

    /**
     * Acts as a toggle. If the panel is open it is closed. Otherwise it fills the panel with the
     * guid, the local timestamp, the address if present, and one line per attribute with a
     * non-empty value, truncated by trimTailWithElipsis at 55.
     */
    private void displayDetailsText(TaggedPoiTask taggedPoiTask, LinearLayout detailsLinearLayout, TextView detailsTextView) {
        if (detailsLinearLayout.getVisibility() == View.VISIBLE) {
            detailsLinearLayout.setVisibility(View.GONE);
            return;
        }
        StringBuilder details = new StringBuilder();
        details.append(taggedPoiTask.getGpsDataGuid());
        details.append('\n');

        // The timestamp is formatted in the device's default time zone.
        String taskTimestamp = IsoDateParser.getLocalIsoTimestampStr(taggedPoiTask.getEnmeaState().getGpsDataForReading().getTimestampMillis(), false, TimeZone.getDefault().getID(), false, false);
        details.append(taskTimestamp);
        details.append('\n');


        if (taggedPoiTask.getEnmeaState().getGpsDataForReading().hasAddress()){
            details.append(taggedPoiTask.getEnmeaState().getGpsDataForReading().getAddressNotNull(" ", "de"));
            details.append('\n');
        }

        GpsData gpsData = taggedPoiTask.getEnmeaState().getGpsDataForReading();
        for (PoiAttribConfig attribConfig : taggedPoiTask.getPoiConfig().getPoiAttribConfigArr()) {


            String[] infoKeys = gpsData.getInfoKeys();
            // The inner loop appends at most one line per attribute because it breaks after the
            // first append. It runs no times when the GPS data has no info keys, so no attribute
            // lines appear then.
            for (String infoKey  :  infoKeys){
                String attrKey =  attribConfig.getGpsDataPoiKeyStr();
                String value = gpsData.getPoiValue(attrKey, "");
                if (value.length() > 0){
                    String label = attribConfig.getLabel();
                    details.append(label);
                    details.append(": ");
                    details.append(FennetroConstants.trimTailWithElipsis(value,55));
                    details.append('\n');
                    break;
                }
            }
        }

        detailsTextView.setText(details.toString());
        detailsLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null and the empty string both clear the search, so an empty box and a cleared box give the
     * same query.
     */
    public void filter(String filterText){
        if (filterText == null || ("".equals(filterText)))
            nextSearchText = null;
        else
            nextSearchText = filterText;

        this.refresh(true);
    }

    /**
     * Staged like the search text; getItem keeps using the previous filter until the count for
     * this one is applied.
     */
    public void setJsQueryFilter(JsQueryFilter filter){
        this.nextQueryFilter = filter;
        this.refresh(true);
    }

    @Override
    public void openChildrenTask(PoiConfig pcParent, PoiConfig pcChild, GpsData gpsData) {
        boolean donator = pcChild.isCopyLocationFromLastParent();
        GpsData gpsDataChild = gpsData.getChildClone(null, pcChild, donator, true);
        if (!donator){
            Location lastLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
            if (lastLocation != null && lastLocation.getAccuracy() < 2000)
                gpsDataChild = Helper.convert(lastLocation, gpsDataChild, true);
        }
        EnmeaState enmeaState = DBGpsData.createEnmeaStateLocalCreated(gpsDataChild, null);
        PoiShardCreator.openPoiShardCreateMode(pcChild, enmeaState);
    }

    @Override
    public String toString() {
        // Calls getCountAll, which queries the database, so logging this object costs a query.
        return "TaggedPoiConfig:" + this.poiConfig.toString() + ",count=" + getCountAll() + ",filtered=" + this.getCount();
    }
}
