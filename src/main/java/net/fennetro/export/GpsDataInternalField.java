package net.fennetro.export;

/**
 * Maps a GpsData field key to its display label.
 */
public class GpsDataInternalField {
   
    private final String key;
    private final String label;
    private boolean dispayed;

    /**
     * Null key or label is stored as "", so the getters never return null and toString never
     * prints "null".
     */
    public GpsDataInternalField(String key, String label) {
        this.key = key != null ? key : "";
        this.label = label != null ? label : "";
    }

    /**
     * @return e.g. lat 
     */
    public String getKey() {
        return key;
    }
    
    /**
     * @return e.g. alias info 0 latitude lon/lat in dezimaler Form
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param testKey can be null
     * @return true if testKey equals the key
     */
    public boolean isKey(String testKey) {
        if (testKey == null) 
            return false;
        return testKey.equals(getKey());
    }

    /**
     * default is false
     */
    public boolean isDispayed() {
        return this.dispayed;
    }

    /**
     * @param displayed if displayed in the gui
     */
    public void setDispayed(boolean displayed) {
        this.dispayed = displayed;
    }

    @Override
    public String toString() {
        // Hidden fields are wrapped in parentheses, e.g. label "Lat" with key "lat" gives "(Lat /
        // lat)" instead of "Lat / lat".
        if (this.isDispayed()) {
            return getLabel() + " / " + getKey();
        }

        return "(" + getLabel() + " / " + getKey() + ")";
    }

}
