package net.fennetro.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Reverse geocoding through a WMS GetFeatureInfo server named in the layer's geocoding settings
 * (a local HTTP server here).
 */
public class GeocodingFactoryTest {

  @Test
  public void featureInfoAttributesBecomeTheLabel() throws Exception {
    AtomicReference<String> query = new AtomicReference<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/wms", exchange -> {
      query.set(exchange.getRequestURI().getQuery());
      boolean known = query.get().contains("LAYERS=flst");
      byte[] body = (known ? "<GetFeatureInfoResponse><Layer name=\"flst\"><Feature><FIELDS nr=\"4711/2\" gemarkung=\"Vaihingen\"/></Feature></Layer></GetFeatureInfoResponse>"
          : "<GetFeatureInfoResponse/>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(query.get().contains("LAYERS=broken") ? 500 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wms?";
      GeocodingFactory factory = GeocodingFactory.instance();
      GeocodingMeta meta = GeocodingMeta.parse("overlay_flst",
          "{\"method\":\"getfeatureinfo\",\"server\":\"" + url + "\",\"layers\":[\"flst\"],\"labelTemplate\":\"${nr} ${gemarkung}\"}");
      AtomicReference<GeocodingInfo> called = new AtomicReference<>();
      GeocodingInfo info = factory.getReverseGeocoding(meta, "plot", 48.73, 9.10, null, (result, origin) -> called.set(result), "x");
      assertTrue(query.get().contains("REQUEST=GetFeatureInfo"));
      // a 100 m box around the place, longitude first
      assertTrue(query.get().contains("&BBOX=9.0995495495") && query.get().contains(",48.7295495495"));
      assertEquals(info, called.get());
      assertEquals("4711/2", info.getValue("nr", ""));
      assertEquals("4711/2 Vaihingen", info.getHumanReadableLabel());

      // no feature at the place: an empty answer; a server error: nothing
      GeocodingMeta other = GeocodingMeta.parse("overlay_x", "{\"method\":\"getfeatureinfo\",\"server\":\"" + url + "\",\"layers\":\"x\",\"labelTemplate\":\"${nr}\"}");
      assertFalse(factory.getReverseGeocodingSync(other, "plot", 48.73, 9.10, null).hasResult());
      GeocodingMeta broken = GeocodingMeta.parse("overlay_x", "{\"method\":\"getfeatureinfo\",\"server\":\"" + url + "\",\"layers\":\"broken\",\"labelTemplate\":\"${nr}\"}");
      assertNull(factory.getReverseGeocodingSync(broken, "plot", 48.73, 9.10, null));
    } finally {
      server.stop(0);
    }
  }
}
