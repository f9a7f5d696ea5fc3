/*
 * Wraps one EnmeaState together with its POI config as an entry of the POI list. The display
 * label, sortable label and GPS guid are cached, and each is derived again from the state's GPS
 * data whenever its cached value is null or empty. The two labels come from
 * TaskMenuReplaceVariable, with true for the sortable form and false for the nice form. getPoiTask
 * builds a value container on its first call, loads its children from the database, and reuses it
 * on later calls.
 */
package net.fennetro.android.ui.shard.poilist;

import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.genui.PoiConfig;

/**
 * Tagged POI task consists of a GPS geo coordinate and a task associated with it.
 * Is an element in the ListView that shows available POIs to the user.
 */
public class TaggedPoiTask {

    // EnMEA state that is associated with the geo coordinates shown in
    // this list element.
    private final EnmeaState enmeaState;

    private final PoiConfig poiConfig;

    private String labelFormatNice;

    private String labelFormatSortable;

    private String gpsDataGuid;

    /**
     * Stays null until getPoiTask is first called.
     */
    private ValueHolderContainer valueHolderContainer = null;

    public TaggedPoiTask(final PoiConfig poiConfigA, final EnmeaState enmeaStateA, final String labelFormatSortable, final String labelFormatNice) {
        this.poiConfig = poiConfigA;
        this.enmeaState = enmeaStateA;
        this.labelFormatNice = labelFormatNice;
        this.labelFormatSortable = labelFormatSortable;
        // The guid is read eagerly here, so enmeaState and its GPS data must be available when the
        // entry is built.
        this.gpsDataGuid = this.enmeaState.getGpsDataForReading().getGuid();

    }

    public EnmeaState getEnmeaState() {
        return this.enmeaState;
    }

    public void updateUi(final SyncFlagEnum newSyncFlag) {
        // Changes only the sync state stored in the EnmeaState; no view is touched here.
        this.enmeaState.setSyncState(newSyncFlag);
    }

    public SyncFlagEnum getSyncFlag() {
        return SyncFlagEnum.valueOf(this.enmeaState.getSyncState(), SyncFlagEnum.NEW);
    }

    public String getLabelFormatNice() {
        // An empty formatted result is cached as empty, so the label is formatted again on every
        // call until it yields text.
        if (this.labelFormatNice == null || this.labelFormatNice.equals("")) {
            this.labelFormatNice = TaskMenuReplaceVariable.getFormattedLabel(this.poiConfig, this.enmeaState.getGpsDataForReading(), false);
        }
        return this.labelFormatNice;
    }

    /**
     * Setting null or an empty string makes the next getLabelFormatNice call rebuild the label
     * from the GPS data.
     */
    public void setLabelFormatNice(String s) {
        this.labelFormatNice = s;
    }

    public String getLabelFormatSortable() {
        if (this.labelFormatSortable == null || this.labelFormatSortable.equals("")) {
            this.labelFormatSortable = TaskMenuReplaceVariable.getFormattedLabel(this.poiConfig, this.enmeaState.getGpsDataForReading(), true);
        }
        return this.labelFormatSortable;
    }

    public ValueHolderContainer getPoiTask() {
        if (this.valueHolderContainer == null) {
            // Built from the same config and state as this entry; the children are loaded once, on
            // this first call only.
            this.valueHolderContainer = new ValueHolderContainer(this.poiConfig, this.enmeaState, null, false);
            this.valueHolderContainer.loadChildrenFromDb();
        }

        return this.valueHolderContainer;
    }

    public String getGpsDataGuid() {
        if (this.gpsDataGuid == null || this.gpsDataGuid.equals("")) {
            this.gpsDataGuid = this.enmeaState.getGpsDataForReading().getGuid();
        }
        return this.gpsDataGuid;
    }

    public PoiConfig getPoiConfig() {
        return this.poiConfig;
    }

    @Override
    public String toString() {
        // The guid here is read again from the GPS data instead of the cached gpsDataGuid field.
        return "TaggedPoiTask:" + "," +
                "enmeaState=" + this.getLabelFormatNice() + " -> " + this.enmeaState.getGpsDataForReading().getGuid() + "";
    }
}
