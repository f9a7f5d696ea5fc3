package net.fennetro.gis.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

import net.fennetro.android.geometry.GeometryEntry;
import net.fennetro.android.geometry.KmlWriter;
import net.fennetro.util.Base64;

public class KmlDocumentTest {

    private static final String KML = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<kml xmlns='http://www.opengis.net/kml/2.2'><Document>"
            + "<ExtendedData><Data name='minZoomLevel'><value>12</value></Data></ExtendedData>"
            + "<Style id='red'><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>"
            + "<Folder><name>roads</name>"
            + "<Placemark><name>A9</name><styleUrl>#red</styleUrl>"
            + "<ExtendedData><Data name='_geometryGuid'><value>g1</value></Data></ExtendedData>"
            + "<LineString><coordinates>11.0,48.0,0 11.5,48.5,0</coordinates></LineString></Placemark>"
            + "<Placemark><name>lake</name><Polygon>"
            + "<outerBoundaryIs><LinearRing><coordinates>10,47 12,47 12,49 10,49 10,47</coordinates></LinearRing></outerBoundaryIs>"
            + "<innerBoundaryIs><LinearRing><coordinates>10.5,47.5 11,47.5 11,48 10.5,47.5</coordinates></LinearRing></innerBoundaryIs>"
            + "</Polygon></Placemark>"
            + "</Folder>"
            + "<Placemark><Point><coordinates>11.5,48.1</coordinates></Point></Placemark>"
            + "</Document></kml>";

    @Test
    public void kmlIsReadWithStylesAndWrittenAsGeoJsonThatReadsBack() {
        KmlDocument doc = new KmlDocument();
        assertTrue(doc.parseAutodetect(KML.getBytes(StandardCharsets.UTF_8)));
        assertEquals("12", doc.mKmlRoot.getExtendedDataStr("minZoomLevel"));
        ArrayList<KmlPlacemark> placemarks = doc.extractAllPlacemarks();
        assertEquals(3, placemarks.size());
        KmlPlacemark road = placemarks.get(0);
        assertEquals("g1", road.getExtendedDataStr("_geometryGuid"));
        Style red = doc.getStyle(road.mStyle);
        assertEquals(0xFFFF0000, red.mLineStyle.mColor);
        assertEquals(3f, red.mLineStyle.mWidth, 0f);
        assertEquals(1, ((KmlPolygon) placemarks.get(1).mGeometry).mHoles.size());

        StringWriter geoJson = new StringWriter();
        assertTrue(doc.saveAsGeoJSON(geoJson));
        KmlDocument back = new KmlDocument();
        assertTrue(back.parseAutodetect(geoJson.toString().getBytes(StandardCharsets.UTF_8)));
        ArrayList<KmlPlacemark> again = back.extractAllPlacemarks();
        assertEquals(3, again.size());
        assertEquals("A9", again.get(0).mName);
        assertEquals("12", back.mKmlRoot.getExtendedDataStr("minZoomLevel"));
        assertEquals(road.mGeometry.mCoordinates, again.get(0).mGeometry.mCoordinates);
        assertEquals(((KmlPolygon) placemarks.get(1).mGeometry).mHoles, ((KmlPolygon) again.get(1).mGeometry).mHoles);
    }

    @Test
    public void placemarkWrittenAsKmlReadsBackAndKmzIsUnpacked() throws Exception {
        KmlPlacemark p = new KmlPlacemark(new KmlPoint(new KmlGeoPoint(48.1, 11.5, 500)));
        p.mName = "a < b";
        p.setExtendedData("_color", "-65536");
        StringWriter kml = new StringWriter();
        kml.write("<kml>");
        p.writeAsKML(kml, false, null);
        kml.write("</kml>");

        java.io.ByteArrayOutputStream kmz = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(kmz)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("doc.kml"));
            zip.write(kml.toString().getBytes(StandardCharsets.UTF_8));
        }
        KmlDocument doc = new KmlDocument();
        assertTrue(doc.parseAutodetect(kmz.toByteArray()));
        KmlPlacemark back = doc.extractAllPlacemarks().get(0);
        assertEquals("a < b", back.mName);
        assertEquals("-65536", back.getExtendedDataStr("_color"));
        assertEquals(new KmlGeoPoint(48.1, 11.5, 500), ((KmlPoint) back.mGeometry).getPosition());

        assertFalse(new KmlDocument().parseAutodetect("no geometry".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void kmzExportArchivesThePlacemarksIcon() throws Exception {
        GeometryEntry pin = new GeometryEntry();
        pin.placemark = new KmlPlacemark(new KmlPoint(new KmlGeoPoint(48.1, 11.5, 0)));
        pin.placemark.setExtendedData("_icon", Base64.encodeBytes(new byte[] {1, 2, 3}));
        java.io.ByteArrayOutputStream kmz = new java.io.ByteArrayOutputStream();
        assertTrue(KmlWriter.writeKmzDocument(new ArrayList<>(java.util.Collections.singletonList(pin)), kmz, true));

        java.util.Map<String, byte[]> files = new java.util.HashMap<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(kmz.toByteArray()))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) files.put(e.getName(), zip.readAllBytes());
        }
        assertEquals(2, files.size());
        String icon = files.keySet().stream().filter(n -> n.startsWith("files/")).findFirst().get();
        assertTrue(java.util.Arrays.equals(new byte[] {1, 2, 3}, files.get(icon)));
        assertTrue(new String(files.get("doc.kml"), StandardCharsets.UTF_8).contains(icon));
    }

    @Test
    public void sanitizingDropsGeometriesThatCannotBeDrawn() {
        KmlDocument doc = new KmlDocument();
        assertTrue(doc.parseGeoJSON("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"k\":1},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[11,48]]}},"
                + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[11,89]}}]}"));
        ArrayList<KmlPlacemark> placemarks = doc.sanitizeGeometries();
        assertNull(placemarks.get(0).mGeometry);
        assertEquals(1, placemarks.get(0).getExtendedData("k"));
        assertEquals(WebMercator.MaxLatitude, ((KmlPoint) placemarks.get(1).mGeometry).getPosition().getLatitude(), 1e-9);
    }
}
