package net.fennetro.gis.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FennetroWellKnownKmlTest {

    @Test
    public void styleTravelsThroughExtendedDataOfALine() {
        KmlPlacemark line = new KmlPlacemark(new KmlLineString());
        line.mName = "A9";
        Style style = new Style(null, null, 0xFF00FF00, 4f, 0x8000FF00);
        style.mLabelStyle.mColor = 0xFF0000FF;
        FennetroWellKnownKml.styleToAttributes(line, style);
        assertEquals("A9", line.getExtendedDataStr(FennetroWellKnownKml.EXTENDED_DATA_NAME));
        assertEquals("ffff0000", line.getExtendedDataStr(FennetroWellKnownKml.EXTENDED_DATA_LABEL_COLOR));

        Style back = FennetroWellKnownKml.styleFromGeometryAttribs(line);
        assertEquals(0xFF00FF00, back.mLineStyle.mColor);
        assertEquals(4f, back.mLineStyle.mWidth, 0f);
        assertEquals(0xFF0000FF, back.mLabelStyle.mColor);
        // A line keeps no fill and no icon without image
        assertNull(back.mPolyStyle);
        assertNull(back.mIconStyle);
    }

    @Test
    public void iconHotSpotTravelsThroughExtendedDataOfAPoint() {
        KmlPlacemark point = new KmlPlacemark(new KmlPoint());
        Style style = new Style(null, null, 0xFF00FF00, 1f, 0);
        style.mIconStyle.mHotSpot = new HotSpot(0.5f, 0.25f, "fraction", "fraction");
        FennetroWellKnownKml.styleToAttributes(point, style);
        assertEquals(0.25f, FennetroWellKnownKml.styleFromGeometryAttribs(point).mIconStyle.mHotSpot.my, 0f);
    }
}
