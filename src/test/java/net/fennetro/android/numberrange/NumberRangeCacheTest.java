package net.fennetro.android.numberrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.PropertyCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A POI type whose field takes unique numbers from a number range server: once the type
 * arrives, the app fetches numbers in advance, hands them out from its cache and fetches again.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberRangeCacheTest {

    private Backend backend;
    private FennetroApplication app;
    private HttpServer numberServer;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        AtomicInteger next = new AtomicInteger(1001);
        numberServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        numberServer.createContext("/io/rest/numberRange/meters", ex -> {
            requests.add(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] number = ("" + next.getAndIncrement()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, number.length);
            ex.getResponseBody().write(number);
            ex.close();
        });
        numberServer.start();
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
        numberServer.stop(0);
    }

    private static List<String> cached(String key) {
        String csv = DBManager2.getInstance().getDBClient().getDbFennetroProperties().getPropertyValue(key, "");
        return csv.isEmpty() ? List.of() : List.of(csv.split("\\|"));
    }

    @Test
    public void numbersAreFetchedInAdvance() throws Exception {
        String uri = "http://127.0.0.1:" + numberServer.getAddress().getPort() + "/io/rest/numberRange/meters";
        PoiConfig meter = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"acme-poicfg/meter\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
                + "\"poiAttribConfigs\":[{\"id\":\"number\",\"type\":\"string\",\"flag\":{\"restCallUri\":\"" + uri + "\",\"numberRangeCacheMaxSize\":\"2\"}}]}");
        PropertyCollection config = meter.toPropertyCollection();
        config.put("type", "addPoiConfig");
        backend.command(Backend.withData(Backend.task("doAction"), config));
        // numbers fetched in advance and kept in the database
        String key = "numberRange:" + uri;
        assertTrue(AppHost.idleUntil(() -> cached(key).size() >= 2, 20000));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("demo:demo-secret".getBytes(StandardCharsets.UTF_8)), requests.get(0));

        List<String> cached = cached(key);
        int fetched = requests.size();
        List<String> numbers = new CopyOnWriteArrayList<>();
        assertTrue(app.getNumberRangeCache().accessNumberRangeNextVal(uri, (number, error) -> numbers.add(number)));
        // at once, from the cache; then the cache is filled up again
        assertEquals(1, numbers.size());
        assertTrue(numbers + " " + cached, cached.contains(numbers.get(0)));
        assertTrue(AppHost.idleUntil(() -> requests.size() > fetched, 20000));
    }
}
