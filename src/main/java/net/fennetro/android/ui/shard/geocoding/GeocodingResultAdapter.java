/*
 * Feeds forward-geocoding results into the shard's ListView. updateContents starts a search
 * through the geocoding factory. Its callback switches to the UI thread of the app's current
 * activity, then either reports the error or replaces the result list and notifies both the list
 * and the owning GeocodingShard. getView draws each result as one text row and stores the
 * GeocodingInfo in the row's tag; a row click hands that object back to the shard.
 */
package net.fennetro.android.ui.shard.geocoding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.offlinetiles.geocoding.GeocodingFactoryAndroid;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter used to show a list of map geometries as rows on the search result view.
 */
public class GeocodingResultAdapter extends BaseAdapter
{
    private static Logger log = LoggerFactory.getLogger(GeocodingResultAdapter.class.getName());

    /**
     * Owner that receives results, errors and clicks, and supplies the Context used for inflating
     * rows.
     */
    private GeocodingShard geocodingShard;
    /**
     * Starts empty and is later replaced by the list object delivered to the search callback.
     */
    private List<GeocodingInfo> contents = new ArrayList<>();

    public GeocodingResultAdapter(GeocodingShard geocodingShard)
    {
        super();
        this.geocodingShard = geocodingShard;
    }

    /**
     * Called by the shard when the layer spinner has no selection.
     */
    public void clear()
    {
        contents.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds "_maxResults"=100 and "boundingBox"=true to the caller's map before searching, so these
     * entries also show in the error log. If starting the search throws, the exception is only
     * printed and no shard callback follows.
     */
    public void updateContents( GeocodingMeta geocodingMeta, Map<String, String> attribValues )
    {
        try
        {
            ReverseOptions reverseOptions = FennetroApplication.instance().service(true).createReverseOptions();
            // The callback may then run off the main thread, which is why its handling below is
            // posted with runOnUiThread.
            reverseOptions.setSeparateThread(true);
            attribValues.put("_maxResults", "100");
            attribValues.put("boundingBox", "true");
            GeocodingFactoryAndroid.instance().getForwardGeocoding(geocodingMeta, attribValues, reverseOptions, (geocodingInfoList, throwable) ->
            {
                Activity activity = FennetroApplication.instance().getFennetroActivity();
                // The adapter data and the shard's views are changed only on the UI thread, where
                // ListView also reads them.
                activity.runOnUiThread(() -> {
                    // On error the previous contents stay in place and only the shard's message
                    // view is updated.
                    if (throwable != null)
                    {
                        log.error("Search failed: " + geocodingMeta.toString() + " -> " + attribValues + ":" + throwable.getMessage());
                        geocodingShard.onResultsError(throwable);
                        return;
                    }
                    // The adapter is notified before the shard is told, so the list is already
                    // refreshed when the shard makes it visible.
                    contents = geocodingInfoList;
                    notifyDataSetChanged();
                    geocodingShard.onResultsLoaded(contents);
                });
            });
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public int getCount()
    {
        return contents.size();
    }

    @Override
    public Object getItem(int i)
    {
        // An index out of range returns null instead of throwing.
        try {
            return contents.get(i);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    @Override
    public long getItemId(int i)
    {
        // The row position doubles as the id, because results have no stable key of their own.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        try {
            TextView geomText = (TextView) view;
            // A recycled row is reused as is; otherwise the platform's one-line list item is
            // inflated. That layout's root is a TextView, and it is not attached because ListView
            // adds the row itself.
            if (geomText == null)
            {
                LayoutInflater layoutInflater = (LayoutInflater) geocodingShard.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                geomText = (TextView) layoutInflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            }

            GeocodingInfo geocodingInfo = contents.get(i);
            geomText.setText(geocodingInfo.getHumanReadableLabel());
            // The row keeps its result in the tag, so the click handler reads whatever result the
            // recycled row currently shows.
            geomText.setTag(geocodingInfo);
            geomText.setOnClickListener(clickedView ->
            {
                try {
                    geocodingShard.onResultClicked((GeocodingInfo) clickedView.getTag());
                }
                catch (Throwable throwable)
                {
                    // Click failures go to the crash reporter with this adapter and a "json"
                    // label, not to the caller.
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "json", throwable);
                }
            });

            return geomText;
        }
        catch (Throwable t)
        {
            // Any rendering failure is printed and null is returned for that row.
            t.printStackTrace();
            return null;
        }

    }
}
