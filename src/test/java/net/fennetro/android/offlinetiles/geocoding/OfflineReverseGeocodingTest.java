package net.fennetro.android.offlinetiles.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.core.util.MercatorProjection;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;

/**
 * "What is here?" on the map, for a reverse geocoding layer of the account whose server cannot
 * be reached: the answer comes from the layer's downloaded map file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class OfflineReverseGeocodingTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        Backend.Msg request = backend.await("fennetro.service", "getAccount", 10000);
        AccountTO account = new AccountTO(Backend.LOGIN, "demo-secret");
        account.addAccountProperty("accountAttribute/&parcels.reverseGeocode", "true");
        ServiceTO response = new ServiceTO();
        response.setTask("getAccount");
        response.setBounceId(ServiceListTO.parse(request.content.getBytes(StandardCharsets.UTF_8)).getServices().get(0).getBounceId());
        // the layer's label goes with it, as the server writes it
        response.setResultRaw(account.toXmlStr().replaceFirst("(k=.accountAttribute/&amp;parcels.reverseGeocode.)", "$1 i=\"Parcel ermitteln\""));
        backend.respond(response);
        assertTrue(AppHost.idleUntil(() -> app.service(false).getAllActiveGeocodingMetas().size() == 1, 10000));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void whatIsHereAnswersFromTheLayersMapFile() throws Exception {
        File mapFile = new File(app.getExternalFilesDir(null), "mapupdate/parcels/parcels.map");
        mapFile.getParentFile().mkdirs();
        Files.write(mapFile.toPath(), mapFile(47.5, 9.5, "{\"reverseGeocodingMethod\":\"POINT_GENERIC\",\"reverseGeocodingHumanReadableLabel\":\"${name}\"}",
                "name=Parcel 7", "landuse=meadow"));

        assertWhatIsHereAnswers("Parcel 7");
    }

    /** The device stands at 47.5/9.5; a long press on its position asks "What is here?" and the answer shows the text. */
    private void assertWhatIsHereAnswers(String text) throws Exception {
        AppHost.moveTo(app, 47.5, 9.5);
        activity.getMapView().getController().setZoom(17.0);
        AppHost.idleUntil(() -> false, 200);
        Point p = activity.getMapView().getProjection().toPixels(new GeoPoint(47.5, 9.5), null);
        long t = SystemClock.uptimeMillis();
        // the map's only long press entry without POI types, "What is here?", runs at once
        assertTrue(activity.getMapView().getOverlayManager().onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), activity.getMapView()));
        View answer = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(AppHost.idleUntil(() -> {
            TextView result = answer.findViewById(R.id.reversegeocode_resultview);
            return result != null && result.getText().toString().contains(text);
        }, 15000));
    }

    @Test
    public void whatIsHereGoesOnToTheNextMapFileWhenOneHasNothingOfItsKind() throws Exception {
        File mapupdate = new File(app.getExternalFilesDir(null), "mapupdate");
        new File(mapupdate, "parcels").mkdirs();
        // the layer's file of roads is read first: it holds no road here, only a point
        Files.write(new File(mapupdate, "parcels.roads.map").toPath(), mapFile(47.5, 9.5, "{\"reverseGeocodingMethod\":\"LINE_GENERIC\",\"reverseGeocodingHumanReadableLabel\":\"${name}\"}",
                "name=Bus stop"));
        Files.write(new File(mapupdate, "parcels/parcels.map").toPath(), mapFile(47.5, 9.5, "{\"reverseGeocodingMethod\":\"POINT_GENERIC\",\"reverseGeocodingHumanReadableLabel\":\"${name}\"}",
                "name=Parcel 7"));

        assertWhatIsHereAnswers("Parcel 7");
    }

    @Test
    public void distancesToMapFeaturesAreInMetres() throws Exception {
        // a road 0.0005 degrees (55.6 m) north, passing the query point between its ends
        Way road = new Way((byte) 0, Collections.emptyList(), new LatLong[][] {{new LatLong(47.5005, 9.499), new LatLong(47.5005, 9.501)}}, null);
        assertEquals(55.56, new FileQueryResult(47.5, 9.5, road).getDistApprox(), 0.01);
        // east of 12 degrees, in UTM zone 33, a point as far north
        PointOfInterest stop = new PointOfInterest((byte) 0, Collections.emptyList(), new LatLong(52.5005, 13.4));
        assertEquals(55.6, new FileQueryResult(52.5, 13.4, stop).getDistPrecise(), 0.5);
    }

    /** A mapsforge map file (format version 3) with one POI of the given tags ("key=value"); the header carries the comment. */
    static byte[] mapFile(double lat, double lon, String comment, String... tags) throws IOException {
        byte baseZoom = 14;
        int x = MercatorProjection.longitudeToTileX(lon, baseZoom), y = MercatorProjection.latitudeToTileY(lat, baseZoom);
        ByteArrayOutputStream poi = new ByteArrayOutputStream();
        vbeS(poi, (int) Math.round((lat - MercatorProjection.tileYToLatitude(y, baseZoom)) * 1e6));
        vbeS(poi, (int) Math.round((lon - MercatorProjection.tileXToLongitude(x, baseZoom)) * 1e6));
        poi.write((5 << 4) | tags.length); // layer 0, number of tags
        for (int i = 0; i < tags.length; i++) vbeU(poi, i);
        poi.write(0); // no name, house number, elevation
        // the base zoom's one tile: index entry, zoom table (levels 0..21, the POI at level 0), first way offset, POI
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        sub.write(new byte[] {0, 0, 0, 0, 5});
        for (int z = 0; z <= 21; z++) {
            vbeU(sub, z == 0 ? 1 : 0);
            vbeU(sub, 0);
        }
        vbeU(sub, poi.size());
        poi.writeTo(sub);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);
        h.writeLong(0); // file size, below
        h.writeLong(System.currentTimeMillis());
        for (double v : new double[] {lat - 0.001, lon - 0.001, lat + 0.001, lon + 0.001}) h.writeInt((int) Math.round(v * 1e6));
        h.writeShort(256);
        string(header, "Mercator");
        header.write(0x08); // a comment follows
        string(header, comment);
        h.writeShort(tags.length);
        for (String tag : tags) string(header, tag);
        h.writeShort(0); // way tags
        header.write(1);
        header.write(new byte[] {baseZoom, 0, 21});
        long subStart = 24 + header.size() + 16;
        h.writeLong(subStart);
        h.writeLong(sub.size());
        byte[] headerBytes = header.toByteArray();
        long size = subStart + sub.size();
        for (int i = 0; i < 8; i++) headerBytes[4 + i] = (byte) (size >>> (56 - 8 * i));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        new DataOutputStream(file).writeInt(headerBytes.length);
        file.write(headerBytes);
        sub.writeTo(file);
        return file.toByteArray();
    }

    private static void vbeU(ByteArrayOutputStream out, long v) {
        for (; v > 0x7f; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
    }

    private static void vbeS(ByteArrayOutputStream out, int v) {
        long a = Math.abs((long) v);
        for (; a > 0x3f; a >>>= 7) out.write((int) (a & 0x7f) | 0x80);
        out.write((int) a | (v < 0 ? 0x40 : 0));
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        vbeU(out, b.length);
        out.write(b, 0, b.length);
    }
}
