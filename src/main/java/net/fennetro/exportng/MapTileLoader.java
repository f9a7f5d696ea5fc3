package net.fennetro.exportng;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fennetro.client.I_UserFeedback;
import net.fennetro.client.UserFeedback;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.gis.OsmTileSystemHelpers;
import net.fennetro.poi.I_BlobResolver;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;
import net.fennetro.util.MimeTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the map image of a raster export: the slippy tiles of the base layer and the overlays,
 * loaded from each layer's tile URL with the map access token, and the exported positions drawn
 * on top as a track with a marker per position.
 */
public class MapTileLoader {
   private static Logger log = LoggerFactory.getLogger(MapTileLoader.class.getName());
   private static final int TILE_SIZE = 256;
   private final String accessToken;

   /**
    * @param accessToken sent as bearer token with each tile request, may be null
    */
   public MapTileLoader(String accessToken) {
      this.accessToken = accessToken;
   }

   public static class Options {
      private boolean addPoiItems = true;
      private boolean autoExtent;
      private String displayOsmUrls;
      private MimeTypeEnum imageFormat = MimeTypeEnum.PNG;
      private int zoomLevel = -1;

      /** Draw a marker for each position */
      public void setAddPoiItems(boolean addPoiItems) {
         this.addPoiItems = addPoiItems;
      }

      /** Choose the zoom level so that all positions fit */
      public void setAutoExtent(boolean autoExtent) {
         this.autoExtent = autoExtent;
      }

      /** Tile layers of the account, as in its attribute "displayOsmUrls" (CSV or JSON) */
      public void setDisplayOsmUrls(String displayOsmUrls) {
         this.displayOsmUrls = displayOsmUrls;
      }

      public void setImageFormat(MimeTypeEnum imageFormat) {
         this.imageFormat = imageFormat;
      }

      public void setZoomLevel(int zoomLevel) {
         this.zoomLevel = zoomLevel;
      }
   }

   /**
    * @param layersStr comma separated layer keys, the base layer first, e.g. "base_mapnik,overlay_x"
    * @return the image in options' format
    */
   public byte[] generateMapViaKMLPost(int width, int height, List<GpsData> gpsDatas, PoiConfigManager poiConfigManager,
         Options options, I_UserFeedback userFeedback, String layersStr, I_BlobResolver blobResolver) {
      List<GpsData> located = new ArrayList<>();
      for (GpsData gpsData : gpsDatas) {
         if (gpsData.hasLatLon())
            located.add(gpsData);
      }
      if (located.isEmpty())
         throw new FennetroRtException(ErrorCode.USER_NO_DATA_FOUND, "No position to show on the map");

      double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
      for (GpsData gpsData : located) {
         minLat = Math.min(minLat, gpsData.getLatitudeDecimal());
         maxLat = Math.max(maxLat, gpsData.getLatitudeDecimal());
         minLon = Math.min(minLon, gpsData.getLongitudeDecimal());
         maxLon = Math.max(maxLon, gpsData.getLongitudeDecimal());
      }
      Coordinate center = new Coordinate((minLon + maxLon) / 2, (minLat + maxLat) / 2);
      int zoom = options.zoomLevel;
      if (options.autoExtent || zoom < 0) {
         zoom = OsmTileSystemHelpers.determineBestZoomLevelLatLon(new Coordinate(minLon, minLat), new Coordinate(maxLon, maxLat),
               width, height, TILE_SIZE, center);
      }
      Coordinate centerPx = OsmTileSystemHelpers.latLonToPixel(center.getLat(), center.getLng(), zoom, TILE_SIZE);
      int left = (int)Math.round(centerPx.getLng()) - width / 2;
      int top = (int)Math.round(centerPx.getLat()) - height / 2;

      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, width, height);

      GisLayerInfoManager layers = new GisLayerInfoManager(null);
      layers.parseAndAdd(options.displayOsmUrls, GisLayerInfoManager.LAYER_TYPE_KACHEL);
      int maxTile = (1 << zoom) - 1;
      for (String layerKey : layersStr.split(",")) {
         layerKey = layerKey.trim();
         if (layerKey.isEmpty())
            continue;
         GisLayerInfo gli = layers.getGisLayerInfo(layerKey);
         String urlTemplate = (gli != null && gli.getLayerUrl() != null) ? gli.getLayerUrl() : layers.guessLayerUrl(layerKey);
         int loaded = 0;
         for (int x = Math.floorDiv(left, TILE_SIZE); x <= Math.floorDiv(left + width - 1, TILE_SIZE); x++) {
            for (int y = Math.max(0, Math.floorDiv(top, TILE_SIZE)); y <= Math.min(maxTile, Math.floorDiv(top + height - 1, TILE_SIZE)); y++) {
               int xWrapped = Math.floorMod(x, maxTile + 1);
               BufferedImage tile = loadTile(urlTemplate.replace("${layerKey}", layerKey), zoom, xWrapped, y);
               if (tile != null) {
                  g.drawImage(tile, x * TILE_SIZE - left, y * TILE_SIZE - top, null);
                  loaded++;
               }
            }
         }
         if (userFeedback != null)
            userFeedback.onFeedback(new UserFeedback("OK", "Layer " + layerKey + ": " + loaded + " tiles", null, loaded));
      }

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Path2D.Double track = new Path2D.Double();
      List<double[]> points = new ArrayList<>();
      for (GpsData gpsData : located) {
         Coordinate px = OsmTileSystemHelpers.latLonToPixel(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal(), zoom, TILE_SIZE);
         double[] p = { px.getLng() - left, px.getLat() - top };
         if (points.isEmpty())
            track.moveTo(p[0], p[1]);
         else
            track.lineTo(p[0], p[1]);
         points.add(p);
      }
      g.setColor(Color.BLUE);
      g.setStroke(new BasicStroke(3f));
      g.draw(track);
      if (options.addPoiItems) {
         for (double[] p : points) {
            g.setColor(Color.RED);
            g.fillOval((int)p[0] - 6, (int)p[1] - 6, 12, 12);
            g.setColor(Color.BLACK);
            g.drawOval((int)p[0] - 6, (int)p[1] - 6, 12, 12);
         }
      }
      g.dispose();

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         String format = (options.imageFormat == MimeTypeEnum.TIFF) ? "tiff" : options.imageFormat.getExtension();
         if (!ImageIO.write(image, format, out))
            throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "No image writer for " + options.imageFormat.getMimeType());
         return out.toByteArray();
      } catch (IOException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, "Writing map image failed", e);
      }
   }

   /**
    * @param urlTemplate with ${z}, ${x} and ${y} or {z}, {x} and {y}
    * @return the tile image or null if it can't be loaded
    */
   private BufferedImage loadTile(String urlTemplate, int z, int x, int y) {
      String url = urlTemplate.replace("${z}", "" + z).replace("${x}", "" + x).replace("${y}", "" + y)
            .replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
      try {
         HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
         con.setConnectTimeout(10000);
         con.setReadTimeout(20000);
         if (accessToken != null && accessToken.length() > 0)
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
         if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            log.warn("Tile " + url + ": HTTP " + con.getResponseCode());
            return null;
         }
         try (InputStream in = con.getInputStream()) {
            return ImageIO.read(in);
         }
      } catch (IOException e) {
         log.warn("Tile " + url + ": " + e.toString());
         return null;
      }
   }
}
