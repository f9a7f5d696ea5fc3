package net.fennetro.android.openstreetmap.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.account.AccountTO;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.server.StandInServer;

/**
 * The map tools menu of the main map and its tools: reverse geocoding of the own position
 * against the account's WMS layer (a loopback stand-in), distance and area
 * measurement; search is offered only with a network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class MapToolsTest {

    private StandInServer server;
    private HttpServer wms;
    private final List<String> wmsQueries = new ArrayList<>();
    private ZenviVexAccess accountService;
    private FennetroApplication app;
    private FennetroActivity activity;
    private FennetroMapView map;

    @Before
    public void launch() throws Exception {
        wms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wms.createContext("/wms", ex -> {
            wmsQueries.add(ex.getRequestURI().getQuery());
            byte[] xml = "<GetFeatureInfoResponse><FIELDS name=\"Plot 17\" areaSQM=\"1200.5\"/></GetFeatureInfoResponse>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        wms.start();
        server = new StandInServer(0, "127.0.0.1", null).start();
        AccountTO account = new AccountTO("demo", "Demo");
        account.setAccountProperty("accountProperty/&overlay_addr.reverseGeocode", "true").setInfo("Address");
        PropertyPair plots = account.setAccountProperty("accountProperty/&overlay_plot.reverseGeocode", "{\"method\":\"getfeatureinfo\",\"server\":\"http://127.0.0.1:"
                + wms.getAddress().getPort() + "/wms\",\"layers\":[\"plots\"],\"labelTemplate\":\"${name}\"}");
        plots.setInfo("Plot ermitteln");
        accountService = AppHost.serveAccount(server.getPort(), account);
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertTrue(AppHost.idleUntil(() -> app.service(false).getAccountTO() != null, 10000));
        map = (FennetroMapView) activity.getMapView();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        accountService.disconnect(null);
        server.shutdown();
        wms.stop(0);
    }

    /** Taps the map's tools button; the list of the menu that pops up. */
    private ListView openTools() {
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.ic_baseline_menu_24) {
                child.performClick();
            }
        }
        idle();
        return find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(String tool) {
        ListView menu = openTools();
        int position = titles(menu).indexOf(tool);
        assertTrue(tool, position >= 0);
        menu.performItemClick(null, position, position);
        idle();
    }

    /** The text of the last measurement panel on the map. */
    private String measured() {
        String measured = null;
        for (int i = 0; i < map.getChildCount(); i++) {
            TextView text = find(map.getChildAt(i), TextView.class);
            if (text != null && text.isShown()) {
                measured = text.getText().toString();
            }
        }
        return measured;
    }

    @Test
    public void toolsMenuOffersTheSearchOnlyWithANetwork() {
        assertEquals(List.of("Search", "What is here?", "Measure distance", "Measure area"), titles(openTools()));
        choose("Search");
        assertEquals("Search", activity.getShardManager().getFocusedShard().getTitle());

        // the device goes offline
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of("What is here?", "Measure distance", "Measure area"), titles(openTools()));
    }

    @Test
    public void whatIsHereNamesThePlotAtTheOwnPosition() throws Exception {
        AppHost.moveTo(app, 48.2, 16.4);
        assertTrue(AppHost.idleUntil(() -> app.getLocation() != null && app.getLocation().getLatitude() == 48.2, 5000));
        choose("What is here?");
        View label = AppHost.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Plot");
        while (!(label instanceof ReverseGeocodingView)) {
            label = (View) label.getParent();
        }
        ReverseGeocodingView plot = (ReverseGeocodingView) label;
        TextView result = plot.findViewById(R.id.reversegeocode_resultview);
        assertTrue(AppHost.idleUntil(() -> result.getText().toString().startsWith("Plot 17"), 10000));
        assertTrue(result.getText().toString(), result.getText().toString().contains("Area: 1200.5 m²"));
        assertTrue(wmsQueries.get(0), wmsQueries.get(0).contains("LAYERS=plots") && wmsQueries.get(0).contains("BBOX=16.3995"));

        plot.performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Plot 17", shadowOf(details).getTitle().toString());
        assertNotNull(AppHost.findText(details.getWindow().getDecorView(), "areaSQM"));
    }

    @Test
    public void measuringShowsTheLengthOfTheLineAndTheAreaOfThePolygon() {
        choose("Measure distance");
        Projection projection = map.getProjection();
        double expected = ((GeoPoint) projection.fromPixels(map.getWidth() / 3, map.getHeight() / 2))
                .distanceToAsDouble(projection.fromPixels(2 * map.getWidth() / 3, map.getHeight() / 2));
        String line = measured();
        assertEquals(expected, Double.parseDouble(line.substring(0, line.length() - 1)), expected / 1000);

        choose("Measure area");
        String area = measured();
        assertTrue(area, area.matches("[0-9.]+m\\n[0-9.]+m\u00B2"));
    }

    @Test
    public void searchOffersTheSearchableLayersAndAsksTheServiceForTheirFields() throws Exception {
        choose("Search");
        View search = activity.getShardManager().getFocusedShard().getView();
        Spinner layers = search.findViewById(R.id.geocoding_layer);
        assertEquals(1, layers.getCount());
        assertEquals("Address", ((TextView) layers.getAdapter().getView(0, null, layers)).getText().toString());
        // the geocoding service of the fixed address the app names is out of reach here: its
        // answer takes the place of the search fields
        LinearLayout fields = search.findViewById(R.id.geocoding_layout_inputviews);
        assertTrue(AppHost.idleUntil(() -> fields.getChildAt(0) instanceof TextView, 20000));
        assertEquals("user.noDataFound", ((TextView) fields.getChildAt(0)).getText().toString());
    }
}
