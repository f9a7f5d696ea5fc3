package net.fennetro.gisserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import net.fennetro.gisserver.MapsForgeExtensions.FennetroMapsforgeRenderer;
import net.fennetro.gisserver.MapsForgeExtensions.FilteredTile;

/**
 * A layer whose data come from PostGIS ("fennetro" database of .ci/run), rendered to a tile.
 */
public class LayerRenderingTest {
    static final String JDBC = "jdbc:postgresql://localhost:5432/fennetro?user=fennetro&password=fennetro";

    @Test
    public void rendersATileOfAPostGisLayer() throws Exception {
        try (Connection con = DriverManager.getConnection(JDBC); Statement st = con.createStatement()) {
            st.execute(new String(getClass().getResourceAsStream("/sql/geo_objects.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.execute("DELETE FROM geo_objects WHERE layerkey = 'test_render'");
            st.execute("INSERT INTO geo_objects VALUES ('r_lake', ST_GeomFromText('POLYGON((9.15 47.77,9.18 47.77,9.18 47.79,9.15 47.79,9.15 47.77))', 4326),"
                    + " NULL, 'test_render', hstore('natural', 'water'), 'test')");
        }
        LayerConfigDefault layer = new LayerConfigDefault("test_render");
        layer.loadFromJson("{\"layerInfos\":[{\"sourceJdbc\":\"" + JDBC + "\",\"sql\":\"SELECT geom, tags FROM geo_objects WHERE layerkey='test_render'\"}]}");
        List<MapDataStore> stores = new DataSourceFactory().createRenderDataSources(layer, null);
        assertEquals(1, stores.size());

        DisplayModel displayModel = new DisplayModel();
        RenderThemeFuture theme = new RenderThemeFuture(AwtGraphicFactory.INSTANCE, MapsforgeThemes.DEFAULT, displayModel);
        theme.run();
        FennetroMapsforgeRenderer renderer = new FennetroMapsforgeRenderer(stores.get(0), AwtGraphicFactory.INSTANCE, theme);
        byte zoom = 14;
        int x = MercatorProjection.longitudeToTileX(9.165, zoom), y = MercatorProjection.latitudeToTileY(47.78, zoom);
        int all = waterPixels(renderer, new Tile(x, y, zoom, displayModel.getTileSize()), displayModel);
        assertTrue("water pixels: " + all, all > 256 * 256 / 10);
        // a tag filter keeps or drops the features of the tile
        assertEquals(all, waterPixels(renderer, new FilteredTile(x, y, zoom, displayModel.getTileSize(), "@.natural == 'water'"), displayModel));
        assertEquals(0, waterPixels(renderer, new FilteredTile(x, y, zoom, displayModel.getTileSize(), "@.natural == 'forest'"), displayModel));
    }

    static int waterPixels(FennetroMapsforgeRenderer renderer, Tile tile, DisplayModel displayModel) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        renderer.renderTile(tile, displayModel, 1.0f, false).compress(png);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        int water = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getBlue() > c.getRed() + 20)
                    water++;
            }
        return water;
    }
}
