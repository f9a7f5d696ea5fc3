package net.fennetro.gisserver.MapsForgeExtensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;

public class KmlToMapsForgeTest {

    @Test
    public void rendersEveryKmlOfADirectoryIntoAnImageThatHoldsTheWholeArea() throws Exception {
        File in = Files.createTempDirectory("kml").toFile();
        File out = new File(in, "out");
        Files.copy(getClass().getResourceAsStream("/net/fennetro/gisserver/park.kml"), new File(in, "park.kml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.BLUE);
        g.fillOval(0, 0, 16, 16);
        g.dispose();
        File iconFile = new File(in, "point.png");
        ImageIO.write(icon, "png", iconFile);
        System.setProperty("KML_DEFAULT_ICON", iconFile.toURI().toString());
        System.setProperty("java.awt.headless", "true");

        KmlToMapsForge.main(new String[] { in.getPath(), out.getPath() });

        BufferedImage img = ImageIO.read(new File(out, "park.kml.png"));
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
}
