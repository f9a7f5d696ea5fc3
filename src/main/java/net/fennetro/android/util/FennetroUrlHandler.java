/*
 * Dispatches VIEW links to the map screen. A link whose host is poi with exactly one path segment
 * loads and opens that POI, and a geo URI moves the map to its coordinates and creates a POI
 * there. Both paths need a FennetroActivity from the application and do nothing without one.
 */
package net.fennetro.android.util;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.GeoPoint;

public class FennetroUrlHandler
{
    private FennetroApplication app;

    public FennetroUrlHandler(FennetroApplication app)
    {
        this.app = app;
    }

    public boolean handleIntent(Intent intent)
    {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            handle(intent.getData());
            // Returns true for any VIEW intent, even when handle matches neither kind of link.
            return true;
        }

        return false;
    }

    public void handle(Uri data)
    {
        List<String> segments = data.getPathSegments();

        if ("poi".equals(data.getHost()) && segments.size() == 1)
        {
            String poiId = segments.get(0);
            FennetroActivity activity = app.getFennetroActivity();
            if (activity != null)
            {
                // Without a running FennetroActivity the link is ignored.
                PoiShardCreator.loadAndOpenPoiShardHierarchy(activity.getShardManager(), app, activity.getMapView(), poiId, null, true);
            }
        }
        else if ("geo".equals(data.getScheme()))
        {
            try
            {
                String scheme = data.getSchemeSpecificPart();
                String[] position = scheme.split(",");
                // Example: geo:52.5,13.4?q=Name gives the parts 52.5 and 13.4?q=Name, and cutting
                // at the question mark leaves 13.4.
                position[1] = position[1].split("\\?")[0]; // remove query and name from longitude
                GeoPoint geoPoint = new GeoPoint(FennetroConstants.toDouble(position[0]), FennetroConstants.toDouble(position[1]));
                FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();

                if (activity != null && activity.getMapView() != null)
                {
                    activity.getMapView().getController().animateTo(geoPoint);
                    PoiShardCreator.createPoiFromFavorites(geoPoint);
                }
            }
            catch (Throwable t)
            {
                // A missing comma or an unparsable number ends here without moving the map.
                t.printStackTrace();
            }
        }
    }
}
