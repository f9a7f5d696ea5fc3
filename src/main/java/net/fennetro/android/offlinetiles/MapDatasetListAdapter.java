/*
 * Lists the map downloads held by the application's map update manager, one row per entry, each
 * with a layer icon, a localized name, a progress bar and a state line. The adapter registers
 * itself as the manager's refresh listener. Each onRefresh rebuilds a sorted copy of the downloads
 * and tells the list to redraw. getView reads rows from that copy through getItem, and a row's
 * delete button asks for confirmation before handing the entry back to the manager for removal.
 */
package net.fennetro.android.offlinetiles;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.util.IsoDateParser;

public class MapDatasetListAdapter extends BaseAdapter implements MapUpdateManager.I_RefreshListener {

    private Context context;
    private MapUpdateManager mapUpdateManager;
    /**
     * Sorted snapshot of the manager's download map values; it is only rebuilt in onRefresh, so
     * between refreshes the rows show the entries captured at the last one.
     */
    private ArrayList<MapDownloadEntry> dlsSorted = new ArrayList<>();

    public MapDatasetListAdapter(Context context) {
        super();

        this.context = context;

        this.mapUpdateManager = FennetroApplication.instance().service(true).getMapUpdateManager();
        // Registration happens before the first onRefresh, and the call below fills the list at
        // once instead of leaving it empty until the manager first calls back.
        this.mapUpdateManager.setRefreshListener(this);

        onRefresh();
    }

    @Override
    public int getCount() {
        return dlsSorted.size();
    }

    @Override
    public Object getItem(int position) {
        // Copies the list into an array on every call; a position at or past the end yields null
        // instead of an exception.
        MapDownloadEntry[] arr = dlsSorted.toArray(new MapDownloadEntry[dlsSorted.size()]);
        if (position >= arr.length) {
            return null;
        }

        return arr[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes when a refresh sorts it into
        // another row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MapDownloadEntry entry = (MapDownloadEntry) getItem(position);
        // Only happens for a position past the end of the current snapshot.
        if (entry == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = null;

        // A recycled row is reused only when it is a LinearLayout, since the lookups below expect
        // the dataset row layout; otherwise a fresh row is inflated without a parent.
        if (convertView != null && convertView instanceof LinearLayout) {
            layout = (LinearLayout) convertView;
        } else {
            layout = (LinearLayout) inflater.inflate(R.layout.shard_listitem_mapdataset, null);
        }
        TextView tvTitle = layout.findViewById(R.id.shard_listitem_mapdataset_label);
        TextView tvSub = layout.findViewById(R.id.shard_listitem_tileset_sublabel);
        ProgressBar pbProgress = layout.findViewById(R.id.shard_listitem_mapdataset_progress);
        ImageView imgLayerIcon = layout.findViewById(R.id.shard_listitem_layer_icon);
        ImageButton imgDelete = layout.findViewById(R.id.shard_listitem_mapdataset_delete);

        if (entry.getGisLayerInfo().isBaseLayer()) {
            imgLayerIcon.setImageResource(R.drawable.layer_icon_map);
        } else {
            imgLayerIcon.setImageResource(R.drawable.ib_layers);
        }

        String lang = Locale.getDefault().getLanguage();
        tvTitle.setText(entry.getGisLayerInfo().getLayerNamePlain(lang));
        if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DOWNLOADING) {
            pbProgress.setVisibility(View.VISIBLE);
            pbProgress.setMax(100);
            // Percentage of bytes done: a progress of 512 with a size of 2048 gives 0.25 * 100 =
            // 25.
            pbProgress.setProgress((int) ((double) entry.getProgress() / (double) entry.getSize() * 100d));
        } else {
            pbProgress.setVisibility(View.GONE);
        }

        if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.FETCH_METADATA
                || entry.getDownloadState() == MapDownloadEntry.MapDownloadState.AWAIT_CREATION) {

            tvSub.setText(R.string.settings_mapdataset_state_preparing);

        } else if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DOWNLOADING) {

            // The rate is converted from bytes to megabytes per second and passed as the format
            // argument, so 3145728 bytes per second becomes 3.0.
            tvSub.setText(
                    context.getResources().getString(R.string.settings_mapdataset_state_downloading,
                            ((double) entry.getBytesPerSecond() / 1024d / 1024d)));

        } else if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.EXTRACTING) {

            tvSub.setText(R.string.settings_mapdataset_state_extracting);

        } else if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.ERROR) {

            String s = context.getString(R.string.settings_mapdataset_state_error);
            // An error message is appended after a colon only when it is non-empty, so a blank
            // message leaves just the error label.
            if (entry.getMessage() != null && entry.getMessage().length() > 0) {
                s += ": " + entry.getMessage();
            }
            tvSub.setText(s);

        } else if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.QUEUED) {

            String s = context.getString(R.string.settings_mapdataset_state_waiting);
            // Unlike the error case, any non-null message is appended after a space, even an empty
            // one.
            if (entry.getMessage() != null) {
                s += " " + entry.getMessage();
            }
            tvSub.setText(s);

        } else {

            // Every other state shows the creation time in the default locale and time zone, or
            // nothing when no time is set.
            Timestamp ts = entry.getCreationTs();
            if (ts == null) {
                tvSub.setText("");
            } else {

                tvSub.setText(IsoDateParser.getDateTimeVariant(
                        Locale.getDefault(),
                        TimeZone.getDefault(),
                        "short",
                        new Date(ts.getTime())));
            }
        }

        imgDelete.setVisibility(View.VISIBLE);
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.settings_tileset_delete)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // Removal goes through the manager, and the list itself is not
                                // touched here.
                                mapUpdateManager.removeDownload(entry);
                            })
                            .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            });
                    builder.create().show();

                } catch (Throwable t) {
                    // A failure while building or showing the dialog goes to the crash reporter
                    // instead of propagating out of the click handler.
                    CrashReportSenderFennetro.instance().onExceptionMainThread(MapDatasetListAdapter.this, "", t);
                }

            }
        });

        return layout;
    }


    @Override
    public void onRefresh() {
        dlsSorted.clear();
        // The manager's download map values are read fresh on each call, so entries removed there
        // drop out of the list.
        dlsSorted.addAll(mapUpdateManager.getDownloads().values());

        // base layers first, then by localized layer name
        Collections.sort(dlsSorted, new Comparator<MapDownloadEntry>() {
            @Override
            public int compare(MapDownloadEntry f1, MapDownloadEntry f2) {

                GisLayerInfo gi1 = f1.getGisLayerInfo();
                GisLayerInfo gi2 = f2.getGisLayerInfo();

                // An entry without layer info compares equal to every other entry and is not
                // ordered by base layer or by name.
                if (gi1 != null && gi2 != null) {

                    if (gi1.isBaseLayer() && !gi2.isBaseLayer()) {
                        return -1;
                    } else if (!gi1.isBaseLayer() && gi2.isBaseLayer()) {
                        return 1;
                    }

                    // Names compare with String.compareTo, which is case-sensitive, so uppercase
                    // ASCII names sort before lowercase ones.
                    return gi1.getLayerNamePlain(Locale.getDefault().getLanguage())
                            .compareTo(gi2.getLayerNamePlain(Locale.getDefault().getLanguage()));

                } else {
                    return 0;
                }

            }
        });

        // Makes the attached list re-read getCount and getView against the new snapshot.
        notifyDataSetChanged();
    }
}
