package net.fennetro.gis;

import java.util.ArrayList;

public class Polygon extends GeometryBase {

    public Polygon(String kmlStr) {
        super(kmlStr);
    }

    public String getGeometryType() {
        return "POLYGON";
    }

    /**
     * Auf und Ablaufen, basierend auf der Überprüfung der "Strahlenregel"
     * Es werden alle Schnittpunkte einer gedachten Halbgeraden mit den Polygon-Zeichnungen nacheinander gezählt.
     * Immer , wenn der Stift zum Zeichnen abgesetzt wird, ist ein Startpunkt der Geraden zu setzen.
     */
    public boolean isInside(Coordinate coord) {
        ArrayList<Coordinate> points = new ArrayList<Coordinate>(getCoordinateList());
        synchronized (points) {
            /** Nachbarpunkt */
            int j = points.size() - 1; // The last vertex is the 'previous' one to the first
            // Each edge crossed by a ray running east from coord flips this flag. An odd count
            // means inside.
            boolean oddNodes = false;
            // The half-open latitude test (<= at one end, < at the other) counts a vertex shared
            // by two edges only once. It also guarantees the two latitudes differ, so the division
            // is never by zero.
            for (int i = 0; i < points.size(); i++) {
                // 2 Kandidaten für Schnittpunkte
                // Der erste, wenn der aktuelle Punkt (i) links von Koordinate und der Nachbarpunkt (j) rechts von der Koordinate liegt
                // ODER
                // Der zweite, wenn der aktuelle Punkt (i) rechts von Koordinate und der Nachbarpunkt (j) links von der Koordinate liegt
                if ((points.get(i).getLat() <= coord.getLat() && coord.getLat() < points.get(j).getLat() ||
                        points.get(j).getLat() <= coord.getLat() && coord.getLat() < points.get(i).getLat()) &&
                        // Wenn nun Koordinate links von der Linie mit dem Punkt i und j liegt
                        // dann ist es ein Kandidat
                        coord.getLng() < (points.get(j).getLng() - points.get(i).getLng()) *
                                (coord.getLat() - points.get(i).getLat()) /
                                (points.get(j).getLat() - points.get(i).getLat()) + points.get(i).getLng())
                    oddNodes = !oddNodes;
                // j trails i, so each pass tests edge j to i, starting with the closing edge from
                // the last vertex to the first.
                j = i;
            }
            return oddNodes;
        }
    }

    public static Polygon parseKmlStr(String kmlStr) {
        return new Polygon(kmlStr);
    }
}
