package net.fennetro.gisserver.MapsForgeExtensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

public class KmlToMapsForgeTest {

    @Test
    public void rendersEveryKmlOfADirectoryIntoAnImageThatHoldsTheWholeArea() throws Exception {
        File in = Files.createTempDirectory("kml").toFile();
        Files.copy(getClass().getResourceAsStream("/net/fennetro/gisserver/park.kml"), new File(in, "park.kml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        BufferedImage img = render(in, "park.kml");
        assertEquals(2048, img.getWidth());
        int lawn = 0, path = 0, fountain = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y), true);
                boolean background = c.getAlpha() == 0;
                if (x == 0 || y == 0 || x == img.getWidth() - 1 || y == img.getHeight() - 1)
                    assertTrue("area cut at the image border " + x + "," + y, background);
                if (c.getGreen() > 200 && c.getRed() < 160 && c.getBlue() < 160)
                    lawn++;
                if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80)
                    path++;
                if (c.getBlue() > 200 && c.getRed() < 80 && c.getGreen() < 80)
                    fountain++;
            }
        }
        assertTrue(lawn > 100000);
        assertTrue(path > 500);
        assertTrue(fountain > 50);
    }

    @Test
    public void keepsTheGroundsOrientation() throws Exception {
        File in = Files.createTempDirectory("kml").toFile();
        // a field 151 m wide and 1113 m tall, south of an east-west road
        Files.write(new File(in, "field.kml").toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Style id=\"f\"><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Style id=\"r\"><LineStyle><color>ff0000ff</color><width>20</width></LineStyle></Style>"
                + "<Placemark><styleUrl>#f</styleUrl><Polygon><outerBoundaryIs><LinearRing><coordinates>"
                + "9.160,47.780 9.162,47.780 9.162,47.790 9.160,47.790 9.160,47.780</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><styleUrl>#r</styleUrl><LineString><coordinates>9.155,47.792 9.167,47.792</coordinates></LineString></Placemark>"
                + "</Document></kml>").getBytes("UTF-8"));
        BufferedImage img = render(in, "field.kml");
        int[] field = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 }, road = field.clone();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y), true);
                int[] box = c.getAlpha() < 200 ? null : c.getGreen() > 200 && c.getRed() < 80 ? field : c.getRed() > 200 && c.getGreen() < 80 ? road : null;
                if (box != null) {
                    box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y); box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
                }
            }
        }
        int fieldW = field[2] - field[0], fieldH = field[3] - field[1], roadW = road[2] - road[0], roadH = road[3] - road[1];
        assertTrue("field " + fieldW + "x" + fieldH, fieldH > 5 * fieldW && fieldW > 0);
        assertTrue("road " + roadW + "x" + roadH, roadW > 5 * roadH && roadW > fieldW);
        assertTrue("road north of the field", road[3] < field[1]);
    }

    @Test
    public void readsFeaturesJustBeyondTheTileEdge() throws Exception {
        byte zoom = 14;
        Tile tile = new Tile(MercatorProjection.longitudeToTileX(9.165, zoom), MercatorProjection.latitudeToTileY(47.78, zoom), zoom, 256);
        BoundingBox box = tile.getBoundingBox();
        double lon = box.maxLongitude + box.getLongitudeSpan() * 0.05, lat = box.getCenterPoint().latitude;
        KmlToMapsForge converter = new KmlToMapsForge(new ByteArrayInputStream(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><Point><coordinates>" + lon + "," + lat + "</coordinates></Point></Placemark></Document></kml>").getBytes("UTF-8")));
        converter.process();
        // the symbol of a point this close to the edge reaches into the tile
        assertEquals(1, converter.getMapsForgeDataStore().readMapData(tile).pois.size());
    }

    private BufferedImage render(File in, String name) throws Exception {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.BLUE);
        g.fillOval(0, 0, 16, 16);
        g.dispose();
        File iconFile = new File(in, "point.png");
        ImageIO.write(icon, "png", iconFile);
        System.setProperty("KML_DEFAULT_ICON", iconFile.toURI().toString());
        System.setProperty("java.awt.headless", "true");

        File out = new File(in, "out");
        KmlToMapsForge.main(new String[] { in.getPath(), out.getPath() });
        return ImageIO.read(new File(out, name + ".png"));
    }
}
