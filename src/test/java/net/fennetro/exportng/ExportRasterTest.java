package net.fennetro.exportng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.client.UserFeedback;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.GpsData;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.account.AccountTO;

/**
 * The raster export draws the positions over the tiles of the account's layer, loaded with the
 * account's map access token from a loopback tile server.
 */
public class ExportRasterTest {

    @Test
    public void rendersPositionsOverTheLayerTiles() throws Exception {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream tilePng = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", tilePng);
        List<String> tileRequests = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/tiles", ex -> {
            tileRequests.add(ex.getRequestURI().getPath());
            boolean allowed = "Bearer map-token".equals(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(allowed ? 200 : 401, allowed ? tilePng.size() : -1);
            if (allowed)
                ex.getResponseBody().write(tilePng.toByteArray());
            ex.close();
        });
        http.start();
        try {
            AccountTO account = new AccountTO("tracker", "Tracker");
            account.addAccountProperty(new PropertyPair("map.access_token", "map-token"));
            account.setAccountAttributeValue("&displayOsmUrls", "[{\"layerKey\":\"test_base\",\"layerName\":\"Test\",\"layerUrl\":\"http://127.0.0.1:"
                    + http.getAddress().getPort() + "/tiles/{z}/{x}/{y}.png\"}]");
            ExportOptions options = new ExportOptions();
            options.setAccountTO(account);
            options.put(ExportOptions.OPTION_FORMAT, "image/png");
            options.put(ExportOptions.OPTION_IMAGE_WIDTH, "300");
            options.put(ExportOptions.OPTION_IMAGE_HEIGHT, "200");
            options.put(ExportOptions.OPTION_MAP_BASELAYER, "test_base");
            PoiConfigManager manager = new PoiConfigManager();
            manager.putPoiConfig(PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"test-poicfg/tree\",\"poiAttribConfigs\":[]}"), false);
            List<UserFeedback> feedback = new ArrayList<>();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExportRaster export = new ExportRaster();
            FennetroResolverSimple resolver = new FennetroResolverSimple();
            resolver.setPoiContainerManager(new PoiContainerManager(manager));
            export.exportStart(out, manager, "test-poicfg/tree", options, resolver, null, feedback::add);
            export.exportData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,lat=47.78,lon=9.16"));
            export.exportData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,lat=47.785,lon=9.17"));
            export.exportEnd();

            BufferedImage map = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(300, map.getWidth());
            assertEquals(Color.GREEN.getRGB(), map.getRGB(2, 2));
            int red = 0;
            for (int y = 0; y < map.getHeight(); y++)
                for (int x = 0; x < map.getWidth(); x++)
                    if (map.getRGB(x, y) == Color.RED.getRGB())
                        red++;
            assertTrue("markers: " + red, red > 50);
            assertTrue(tileRequests.toString(), tileRequests.size() > 0 && tileRequests.get(0).matches("/tiles/\\d+/\\d+/\\d+\\.png"));
            assertEquals("DONE", feedback.get(feedback.size() - 1).getState());
        } finally {
            http.stop(0);
        }
    }
}
