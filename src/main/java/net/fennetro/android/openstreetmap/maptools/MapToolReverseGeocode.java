/*
 * Builds and shows a dialog of reverse geocoding results for one map position, with one result
 * view per active geocoding configuration, each followed by a divider. The custom title bar has a
 * navigate button that passes the position to another app as a geo URI. Everything is built in
 * code against the app's current activity, which must exist when the entry is clicked.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.geocoding.GeocodingMeta;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapToolReverseGeocode extends MenuEntry {
    private static final Logger log = LoggerFactory.getLogger(
            MapToolReverseGeocode.class.getSimpleName());

    /**
     * May be null; the map tools menu creates this entry with no position, and the navigate button
     * then does nothing.
     */
    private GeoPoint position;

    public MapToolReverseGeocode(MapView view, GeoPoint position) {
        super(view.getContext(), "maptool_reverse_geocode", R.string.map_tool_reversegeocode,
                R.drawable.ic_baseline_not_listed_location_24);
        this.position = position;
    }

    @Override
    public void onClick() {
        // The dialog and its views use the app's current activity rather than the map view's
        // context.
        FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();

        LayoutInflater inflater = (LayoutInflater) fennetroActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView outerScrollView = new ScrollView(fennetroActivity);
        LinearLayout scrollViewContainer = new LinearLayout(fennetroActivity);
        scrollViewContainer.setOrientation(LinearLayout.VERTICAL);

        int scrollViewPadding = ScreenDpi.dpToPixel(16);
        scrollViewContainer.setPadding(scrollViewPadding, scrollViewPadding, scrollViewPadding,
                scrollViewPadding);

        // A configuration whose view throws is logged and skipped, so the other results still
        // appear; its divider is not added either, because the failing call comes first.
        for (GeocodingMeta meta : FennetroApplication.instance().service(true).getAllActiveGeocodingMetas()) {
            try {
                ReverseGeocodingView entry = new ReverseGeocodingView(fennetroActivity);
                entry.reverseGeocode(meta, position);
                scrollViewContainer.addView(entry);
                // Inflating with the container as root attaches the divider to it directly,
                // placing it after the entry just added.
                inflater.inflate(R.layout.divider, scrollViewContainer);
            } catch (Throwable e) {
                log.error("Failed to read reverse geocoding config: " + meta.toString());
            }
        }
        // The scroll view wraps the whole column so that many results stay reachable on small
        // screens.
        outerScrollView.addView(scrollViewContainer);

        LinearLayout titlebar = new LinearLayout(fennetroActivity);
        TextView title = new TextView(fennetroActivity);
        title.setText(R.string.map_tool_reversegeocode);
        title.setTextAppearance(android.R.style.TextAppearance_Large);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(
                ScreenDpi.dpToPixel(13),
                ScreenDpi.dpToPixel(15),
                ScreenDpi.dpToPixel(10),
                ScreenDpi.dpToPixel(9)
        );
        // Weight 1 on the title and 0 on the button make the title take the remaining width, which
        // pushes the button to the right end of the title bar.
        lp.weight = 1;
        title.setLayoutParams(lp);

        ImageButton navigate = new ImageButton(fennetroActivity);
        navigate.setImageResource(R.drawable.poi_navigate);
        navigate.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The params are read back and cast because the button's weight has to be set after they
        // are assigned.
        LinearLayout.LayoutParams navlp = (LinearLayout.LayoutParams) navigate.getLayoutParams();
        navlp.weight = 0;

        navigate.setOnClickListener(l -> {
            if (position != null) {
                // For example, latitude 48.1 and longitude 11.5 give "geo:?q=48.1,11.5", which is
                // opened with ACTION_VIEW by whatever app handles geo URIs.
                Uri mapUri = Uri.parse(
                        "geo:" + "?q=" + position.getLatitude() + "," + position.getLongitude());
                fennetroActivity.startActivity(new Intent(Intent.ACTION_VIEW, mapUri));
            }
        });


        titlebar.addView(title);
        titlebar.addView(navigate);

        AlertDialog.Builder d = new AlertDialog.Builder(fennetroActivity);
        d.setView(outerScrollView);
        d.setCustomTitle(titlebar);
        // The OK button only closes the dialog; its listener does nothing more.
        d.setPositiveButton(R.string.lang_ok, (dialog, which) -> {

        });

        AlertDialog a = d.create();
        a.show();
    }
}
