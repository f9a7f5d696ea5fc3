/*
 * Rectangle reporting type SQUARE, created from a KML string through parseKmlStr and, like
 * Rectangle, requiring at least two coordinates.
 */
package net.fennetro.gis;

public class Square extends Rectangle {

    private Square(String kmlStr) {
        super(kmlStr);
        if (size() < 2)
            throw new IllegalArgumentException("Square: Two coordinates must be given and not " + size());

    }

    public String getGeometryType() {
        return "SQUARE";
    }

    public static Rectangle parseKmlStr(String kmlStr) {
        return new Square(kmlStr);
    }

}
