/*
 * Represents a one-coordinate geometry whose containment test compares a coordinate with its first
 * stored coordinate using isSame. It can also be built from a property collection of poi values,
 * which become identity fields, optional attributes and a KML position string.
 */
package net.fennetro.gis;

import net.fennetro.util.PropertyCollection;

public class Point extends GeometryBase {

    public String getGeometryType() {
        return "POINT";
    }

    @Override
    public boolean isInside(Coordinate coord) {
        // A null coordinate is never inside, so isSame is never called with null.
        if (coord == null)
            return false;
        // Only index 0 is compared; a point with no coordinates yields null here and reports
        // false.
        Coordinate pt = getCoordinate(0);
        if (pt != null)
            return pt.isSame(coord);

        return false;
    }

    /**
     * @param skipperAppPoi the poi values from android gps store in a property collection
     *
     */
    public static Point createFromSkipperAppPoi(final PropertyCollection skipperAppPoi)
    {
        if (skipperAppPoi == null) return null;

        Point result = new Point();
        result.setPoiUniqueId(skipperAppPoi.getValue("containerId"));
        result.setGuid(skipperAppPoi.getValue("guid"));
        // When the collection has no "guid" value, the "id" value is used as the guid instead.
        if (result.getGuid() == null)
        {
            result.setGuid(skipperAppPoi.getValue("id"));
        }
        result.setGroupName(skipperAppPoi.getValue("groupName"));
        result.setGroupId(skipperAppPoi.getValue("groupId"));
        result.setName(skipperAppPoi.getValue("label"));

        result.addAttributeIgnoreEmptyValues("type", skipperAppPoi.getValue("type"));
        result.addAttributeIgnoreEmptyValues("iconUrl", skipperAppPoi.getValue("icon"));
        result.addAttributeIgnoreEmptyValues("iconColor", skipperAppPoi.getValue("iconColor"));
        result.addAttributeIgnoreEmptyValues("precisionRadius", skipperAppPoi.getValue("precisionRadius"));
        String lat = skipperAppPoi.getValue("lat");
        String lon = skipperAppPoi.getValue("lon");
        // The string constructor takes longitude first, matching the "lon,lat" order of KML
        // coordinates, so the stored KML string lists longitude first.
        result.setKmlStr(new Coordinate(lon, lat).toKmlStr());

        return result;
    }

    @Override
    public PropertyCollection toPropertyCollection() {
        return super.toPropertyCollection();
    }
}
