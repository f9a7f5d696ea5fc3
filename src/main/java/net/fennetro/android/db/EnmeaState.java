package net.fennetro.android.db;

import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds up to three versions of one GpsData: the server-synced one, the last local save and the
 * editor buffer. Reading prefers editor, then local, then server.
 */
public class EnmeaState {
    /** The logger. **/
    private static final Logger log = LoggerFactory.getLogger("EnmeaState");

    private boolean readOnly = false;

    private GpsData gpsDataServerSynced;
    private GpsData gpsDataLocal; // content of the enmea record corresponding to the last local save (which is maybe not yet in sync with server)
    private GpsData gpsDataEditor; // is the local edit state and will contain guids in corresponding records, which are set or Changed by user
    
    private String gpsDataGuid; // of top level GpsEntity(which ever) which is also object of communication with server
    private String poiInPoiParent; // a reference parentId to a guid which is of type parent, can be own guid or guid of another parent, in this case object will not be shown as top level POI. 
    private boolean isChildDeletedLocally; // true if Only !!! reason for this enmea state is because it is a child and local deletion was performed

    EnmeaState(GpsData gpsDataServerSynced, GpsData gpsDataLocal, GpsData gpsDataEditor, String poiInPoiParent, final SyncFlagEnum syncState, boolean isChildDeletedLocally) {
        this.gpsDataServerSynced = gpsDataServerSynced;
        this.gpsDataLocal = gpsDataLocal;
        this.gpsDataEditor = gpsDataEditor;
        this.poiInPoiParent = poiInPoiParent;
        this.isChildDeletedLocally = isChildDeletedLocally;
        // The guid comes from the reading version, so the editor's guid wins when present.
        if (getGpsDataForReading() != null)
            gpsDataGuid = getGpsDataForReading().getGuid();
        if (syncState != null) {
            setSyncState(syncState);
        }
    }
    
    EnmeaState(String gpsDataServerSyncedString, String gpsDataLocalString, String gpsDataEditorString, String poiInPoiParent,
            final SyncFlagEnum syncState, boolean isChildDeletedLocally) {
        // Delegates with null data so the guid and sync steps are skipped there. They are repeated
        // below once the strings are parsed.
        this((GpsData) null, null, null, poiInPoiParent, syncState, isChildDeletedLocally);
        gpsDataServerSynced = GpsData.parseOneCsvOrJson(gpsDataServerSyncedString, true);
        gpsDataLocal = GpsData.parseOneCsvOrJson(gpsDataLocalString, true);
        gpsDataEditor = GpsData.parseOneCsvOrJson(gpsDataEditorString, true);
        if (getGpsDataForReading() != null)
            gpsDataGuid = getGpsDataForReading().getGuid();
        if (syncState != null) {
            setSyncState(syncState);
        }
    }

    public synchronized boolean isReadOnly() {
        return readOnly;
    }

    synchronized void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /**
     * sets new syncState
     */
    public synchronized void setSyncState(SyncFlagEnum syncState) {
        // The same state is written to every version held. syncState must not be null.
        if (gpsDataServerSynced != null) gpsDataServerSynced.setSyncState(syncState.toString());
        if (gpsDataLocal != null) gpsDataLocal.setSyncState(syncState.toString());
        if (gpsDataEditor != null) gpsDataEditor.setSyncState(syncState.toString());
    }

    /** 
     * isChild
     * @return true if a parent other than the own guid is referenced
     */
    public synchronized boolean isChild() {
        // Needs a reading version whenever the parent is non-empty, otherwise getGuid is called on
        // null.
        return poiInPoiParent != null && !poiInPoiParent.equals("") && !poiInPoiParent.equals(getGpsDataForReading().getGuid());
    }
    
    /**
     * Returns true if marked as deleted locally or if no gps data is held at all.
     */
    public synchronized boolean isChildDeletedLocally() {
        // A state holding no data at all also counts as deleted locally.
        return isChildDeletedLocally || (gpsDataServerSynced == null && gpsDataLocal == null && gpsDataEditor == null);
    }

    //
    // getter / setter
    //
    /**
     * @return the gpsDataServerSynced
     */
    public synchronized GpsData getGpsDataServerSynced() {
        return gpsDataServerSynced;
    }

    /**
     * @return the gpsDataServerSynced is set
     */
    public synchronized boolean hasGpsDataServerSynced() {
        return gpsDataServerSynced != null;
    }

    /**
     * @return the gpsDataLocal
     */
    public synchronized GpsData getGpsDataLocal() {
        return gpsDataLocal;
    }

    /**
     * @param gpsDataLocal (which may be null to remove an unsaved local state)
     */
    public synchronized void setGpsDataLocal(final GpsData gpsDataLocal) {
        this.gpsDataLocal = gpsDataLocal;  // may be null to remove an unsaved local state
    }

    /**
     * @param gpsDataServerSynced
     */
    public synchronized void setGpsDataServerSynced(final GpsData gpsDataServerSynced) {
        this.gpsDataServerSynced = gpsDataServerSynced;
    }

    public synchronized GpsData getGpsDataLastSaved() {
        if (gpsDataLocal != null) return gpsDataLocal;
        return gpsDataServerSynced;
    }

    /**
     * @return the gpsDataEditor
     */
    public synchronized GpsData getGpsDataEditor() {
        return gpsDataEditor;
    }

    /**
     * @return the gpsDataEditor is set
     */
    public synchronized boolean hasGpsDataEditor() {
        return gpsDataEditor != null;
    }

    public synchronized boolean isModifiedEditor() {
        final GpsData lastSaved = this.getGpsDataLastSaved();
        // When nothing has been saved yet, the state counts as modified even without an editor.
        if (lastSaved == null) {
            return true;
        }
        if (gpsDataEditor == null) {
            return false;
        }
        return !gpsDataEditor.isSame(lastSaved);
    }

    /**
     * Creates the editor buffer lazily as a clone, so edits never change the local or server
     * versions. Returns null only when no data is held.
     */
    public synchronized GpsData getGpsDataForEditing() {
        if (gpsDataEditor != null) return gpsDataEditor;
        if (gpsDataLocal != null) {
            gpsDataEditor = gpsDataLocal.getClone();
            return gpsDataEditor;
        }
        if (gpsDataServerSynced != null) {
            gpsDataEditor = gpsDataServerSynced.getClone();
            return gpsDataEditor;
        }
        return null;
    }

    /**
     * @return
     * 
     * 1. gpsDataEditor (if an edit buffer is maintained)
     * 2. gpsDataLocal (unsaved to server changes)
     * 3. gpsDataServerSynced (readonly version saved locally)
     */
    public synchronized GpsData getGpsDataForReading() {
        if (gpsDataEditor != null) return gpsDataEditor;
        if (gpsDataLocal != null) return gpsDataLocal;
        return gpsDataServerSynced;
    }

    /**
     * @return the poiInPoiParent
     */
    public String getPoiInPoiParent() {
        return poiInPoiParent;
    }

    /**
     * @return the gpsDataGuid
     */
    public String getGpsDataGuid() {
        return gpsDataGuid;
    }

    /**
     * @return the readonly (first found) syncState from gpsdatas
     */
    public synchronized String getSyncState() {
        GpsData refGps = getGpsDataForReading();
        if (refGps != null) return refGps.getSyncState();
        return null;
    }
    /**
     * 
     * @return the readonly (first found) syncState from gpsdatas.
     */
    public synchronized SyncFlagEnum getSyncStateEnum() {
        SyncFlagEnum ret = null;
        try {
            // A name that is not a SyncFlagEnum constant yields null instead of an exception.
            if (getSyncState() != null) ret = SyncFlagEnum.valueOf(getSyncState());
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * @return true if a local save, an edit buffer or a local deletion exists
     */
    public synchronized boolean isModifiedLocallyCascaded() {
        return gpsDataLocal != null || gpsDataEditor != null || isChildDeletedLocally;
    }

    /**
     * @return true if local or editor state differs from the server synced state, or a local deletion exists
     */
    public synchronized boolean isModifiedLocallyLocal() {
        if (gpsDataLocal == null || gpsDataLocal.isSame(gpsDataServerSynced)) {
            if ((gpsDataEditor == null || gpsDataEditor.isSame(gpsDataServerSynced)) && !isChildDeletedLocally) {
                return false;
            }
        }
        return true;
    }

    public synchronized void changeGuidForTemplateClone() {
        // This must be compared before reinitializeIds changes the guid. A parent that pointed at
        // the own guid then follows the new one.
        boolean gpsDataIsMainGuidToo = getGpsDataForReading().getGuid().equals(poiInPoiParent);
        getGpsDataForEditing().reinitializeIds();
        // The server version is dropped so the clone holds no server state.
        gpsDataServerSynced = null;
        if (gpsDataIsMainGuidToo) poiInPoiParent = getGpsDataForReading().getGuid();
        gpsDataGuid = getGpsDataForReading().getGuid();
    }

    public synchronized void reparent(String newPoiParentId) {
        poiInPoiParent = newPoiParentId;
    }

    public synchronized void setIsDeletedLocally(boolean isChildDeletedLocally) {
        this.isChildDeletedLocally = isChildDeletedLocally;
    }

    /**
     * resetToLastLocalSave - reset all unsaved changes and undo, keep localGpsData (unless it equals the server synced state)
     */
    public synchronized void resetToLastLocalSave() {
        gpsDataEditor = null;
        isChildDeletedLocally = false;
        // A local copy identical to the server version adds nothing, so it is dropped.
        if (gpsDataLocal != null && gpsDataServerSynced != null && gpsDataLocal.isSame(gpsDataServerSynced)) {
            gpsDataLocal = null;
        }
    }

    public synchronized void resetToLastServerSynced() {
        gpsDataEditor = null;
        gpsDataLocal = null;
        isChildDeletedLocally = false;
    }

    /**
     * writeToDb (Editor = 1 | Local = 2 | Server Synced = 4)
     */
    public synchronized void writeToDb(int flagTargetDb, SyncFlagEnum syncFlagEnum) {

        DBGpsData dbGpsData;
        dbGpsData = DBManager2.getInstance(null).getDbGpsData();
        // The bits add up: 2 also promotes the editor to local, and 4 promotes the whole state to
        // server synced. Bit 1 writes nothing for a missing or unchanged editor state; the other
        // bits still apply.
        if ((flagTargetDb & 1) > 0 && gpsDataEditor != null && !gpsDataEditor.isSame(getGpsDataLastSaved())) {
            gpsDataEditor = getGpsDataForEditing();
            if (gpsDataEditor.isSame(getGpsDataLastSaved())) {
                gpsDataEditor = null;
            } else {
                dbGpsData.storeEnmeaState(this, 1);
            }
        }
        if ((flagTargetDb & 2) > 0) {
            if (gpsDataEditor != null) {
                gpsDataLocal = gpsDataEditor;
            }
            gpsDataEditor = null;

            if (isChildDeletedLocally()) {
                // deleted locally: drop the local state
                gpsDataLocal = null;
                gpsDataEditor = null;
            }
            if (syncFlagEnum != null)
                setSyncState(syncFlagEnum);
            else if (gpsDataLocal == null)
                setSyncState(SyncFlagEnum.TASK);
            else
                setSyncState(SyncFlagEnum.CHANGED);
            dbGpsData.storeEnmeaState(this, 1 | 2);
        }
        if ((flagTargetDb & 4) > 0) {
            // Takes the editor if present, else a clone of local, else a clone of server.
            gpsDataServerSynced = getGpsDataForEditing();
            gpsDataEditor = null;
            gpsDataLocal = null;

            if (isChildDeletedLocally()) {
                // deleted locally: drop the saved enmea item
                gpsDataServerSynced = null;
                gpsDataEditor = null;
                gpsDataLocal = null;
            }

            if (syncFlagEnum != null)
                setSyncState(syncFlagEnum);
            else
                setSyncState(SyncFlagEnum.SENT);
            dbGpsData.storeEnmeaState(this, 1 | 2 | 4);
        }
    }
}
