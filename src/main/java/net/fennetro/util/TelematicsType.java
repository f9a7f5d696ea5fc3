package net.fennetro.util;

public enum TelematicsType {

    /**
     * Each constant carries the unique id of its POI in the fennetro platform.
     */
    TRACKING("global/gp_telematic"), WINTERDIENST("global/gp_telematic_wd"), SOMMERDIENTS("global/gp_telematic_sd");

    private String poiUniqueId;


    private TelematicsType(final String poiUniqueId) {
        this.poiUniqueId = poiUniqueId;
    }

    /**
     * Gives the associated unique id of the POI in the fennetro platform.
     *
     * @return An unique string ID
     */
    public String getPoiUniqueId() {
        return poiUniqueId;
    }

}
