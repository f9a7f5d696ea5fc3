package net.fennetro.gis;

/**
 * Shapes implement this to report a type name and to test whether a coordinate lies inside.
 */
public interface I_Geometry {

    String getGeometryType();

    /**
     * 
     * @param coord
     * @return true if coord lies inside the geometric object
     */
    boolean isInside(Coordinate coord);

}
