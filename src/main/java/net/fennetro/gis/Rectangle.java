/*
 * Axis-aligned box given by an upper-left and a bottom-right corner, stored as coordinates 0 and 1
 * of the geometry. The containment tests use latitude and longitude, and intersects compares the
 * projected rechts and hoch values. Every constructor except the empty one requires two corners.
 */
package net.fennetro.gis;

import net.fennetro.util.PropertyCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rectangle extends GeometryBase implements I_Geometry {

    private static Logger log = LoggerFactory.getLogger(Rectangle.class.getName());

    public Rectangle() {
    }

    protected Rectangle(String kmlStr) {
        super(kmlStr);
        // The parsed KML must give at least two coordinates; only the first two are ever read as
        // corners.
        if (size() < 2)
            throw new IllegalArgumentException("Square: Two coordinates must be given and not " + size());
    }

    public static Rectangle parseKmlStr(String kmlStr) {
        return new Rectangle(kmlStr);
    }

    public Rectangle(Coordinate upperLeft, Coordinate bottomRight) {
        if (upperLeft == null || bottomRight == null)
            throw new IllegalArgumentException("Square: Missing leftTop=" + upperLeft + " rightBottom=" + bottomRight);
        append(upperLeft);
        append(bottomRight);
    }

    public Coordinate getUpperLeft() {
        return getCoordinate(0);
    }

    public Coordinate getBottomRight() {
        return getCoordinate(1);
    }

    /**
     * Checks if the coordinate is inside the rectangle boundaries.
     *
     * @param coord
     * @param leftTop
     * @param rightBottom
     * @return
     */
    public static boolean isInside(Coordinate coord, Coordinate leftTop, Coordinate rightBottom) {
        // All bounds are inclusive. With the box from main (lng 9.166718 to 9.168735, lat
        // 47.781587 to 47.782524), the corner 9.166718,47.782524 is inside, while 9.166717 fails
        // lng >= left.
        return coord.getLng() >= leftTop.getLng() && coord.getLat() <= leftTop.getLat() &&
                coord.getLng() <= rightBottom.getLng() && coord.getLat() >= rightBottom.getLat();
    }

    public boolean isVagueOnBoundary(Coordinate coord) {
        // The precision in meters (0.01 when the coordinate has none) is scaled by about √2 to
        // reach the diagonal and converted to km; for example, 10 m gives 0.014142 km.
        double offsetKm = (coord.hasPrecisionMeter() ? coord.getPrecisionMeter() : 0.01) * 1.4142 / 1000d; // circle diagonal

        Coordinate coordDownRight = coord.getOffestCoordinate(offsetKm, 135); // x=+Km, y=-Km
        Coordinate coordUpperLeft = coord.getOffestCoordinate(offsetKm, 315); // x=-Km, y=+Km

        boolean isInsideCoordUpperLeft = isInside(coordUpperLeft, getUpperLeft(), getBottomRight());
        boolean isInsideOverlapUpperLeftLat = isInside(coordDownRight, getUpperLeft(), getBottomRight());
        // The result is vague when exactly one of the two diagonal offset points falls inside,
        // meaning a box edge passes through the precision area.
        boolean isVague = isInsideCoordUpperLeft != isInsideOverlapUpperLeftLat;
        if (isVague)
        {
            log.warn("Coordinate "+coord.toString()+" is in vague area because of precisionMeter="+ coord.getPrecisionMeter());
        }
        return isVague;
    }

    @Override
    public boolean isInside(Coordinate coord /*coordinate to be checked */) {
        if (coord == null)
            return false;

        if (isInside(coord, getUpperLeft(), getBottomRight()))
            return true;

        return false;
    }

    public boolean intersects(Rectangle other) {
        // Identity short-circuit; any rectangle intersects itself.
        if (this == other)
            return true;

        double ourLeft = getUpperLeft().getRechts();
        double ourBottom = getBottomRight().getHoch();
        double ourRight = getBottomRight().getRechts();
        double ourTop = getUpperLeft().getHoch();
        double theirLeft = other.getUpperLeft().getRechts();
        double theirBottom = other.getBottomRight().getHoch();
        double theirRight = other.getBottomRight().getRechts();
        double theirTop = other.getUpperLeft().getHoch();

        // The comparisons are inclusive, so boxes that only touch at an edge count as
        // intersecting; this expects the upper-left corner to carry the larger hoch value.
        return (ourTop >= theirBottom && ourRight >= theirLeft && ourBottom <= theirTop && ourLeft <= theirRight);
    }

    public String getGeometryType() {
        return "RECTANGLE";
    }

    @Override
    public PropertyCollection toPropertyCollection() {
        return super.toPropertyCollection();
    }

    /**
     * Manual check that the box corners count as inside and that points just past each edge count
     * as outside; failures are printed rather than thrown.
     */
    public static void main(String[] args) {
        I_Geometry geom = parseKmlStr("9.166718,47.782524 9.168735,47.781587");
        assertTrue("inside", geom.isInside(Coordinate.parseKmlStr("9.166718,47.782524")));
        assertTrue("outsideLng", !geom.isInside(Coordinate.parseKmlStr("9.166717,47.782524")));
        assertTrue("outsideLng", !geom.isInside(Coordinate.parseKmlStr("9.168736,47.781587")));
        assertTrue("outsideLat", !geom.isInside(Coordinate.parseKmlStr("9.166718,47.782525")));
        assertTrue("outsideLat", !geom.isInside(Coordinate.parseKmlStr("9.168735,47.781586")));
        assertTrue("inside", geom.isInside(Coordinate.parseKmlStr("9.1668,47.7825")));
        System.err.println("TEST DONE");
    }


    /**
     * Prints a failure line and lets the remaining checks run.
     */
    public static void assertTrue(String text, boolean b) {
        if (!b)
            System.err.println("FAIL: '" + text + "'");
    }

}
