/*
 * Overlay item for one buddy, carrying the login name used to open its dialog, a text label, a
 * trail colour and an optional history of positions. BuddyItemizedOverlay reads these fields while
 * drawing trails and labels.
 */
package net.fennetro.android.googleoverlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class BuddyOverlayItem extends OverlayItem {

    private String label, loginName;
    private int trailColor;
    private GeoPoint[] geoPointHistory;
    private boolean trailVisible;

    public BuddyOverlayItem(final GeoPoint point, final String title, final String snippet, final String label, final String loginName, final GeoPoint[] geoPointHistory, final int trailColor) {
        super(title, snippet, point);
        this.label = label;
        this.setLoginName(loginName);
        this.trailColor = trailColor;

        // Whether the trail is visible is decided only by whether a history array was supplied. A
        // null history leaves geoPointHistory null and the trail hidden.
        if (geoPointHistory != null) {
            trailVisible = true;
            this.geoPointHistory = geoPointHistory;
        } else {
            trailVisible = false;
        }
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLoginName(final String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setTrailVisible(final boolean trailVisible) {
        this.trailVisible = trailVisible;
    }

    public boolean isTrailVisible() {
        return trailVisible;
    }

    public GeoPoint[] getGeoPointHistory() {
        return geoPointHistory;
    }

    public int getTrailColor() {
        return trailColor;
    }

}
