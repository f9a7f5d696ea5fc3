/*
 * Per-request settings for the table geocoder; by default it adds no bounds and no geometry, uses
 * start points and sets no result limit.
 */
package net.fennetro.gisserver;

public class GeocodingOptions {
    /**
     * Metres along a line; any negative value selects the start point.
     */
    private double offsetM = -1;
    private boolean computeBounds = false;
    private boolean addGeometry = false;
    /**
     * Row limit; zero or below means no LIMIT.
     */
    private long maxResults = -1L;

    public double getOffsetM() {
        return offsetM;
    }

    public void setOffsetM(double offsetM) {
        this.offsetM = offsetM;
    }

    public boolean isComputeBounds() {
        return computeBounds;
    }

    public void setComputeBounds(boolean computeBounds) {
        this.computeBounds = computeBounds;
    }

    public boolean isAddGeometry() {
        return addGeometry;
    }

    public void setAddGeometry(boolean addGeometry) {
        this.addGeometry = addGeometry;
    }

    public long getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

}
