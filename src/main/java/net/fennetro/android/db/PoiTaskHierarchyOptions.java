/*
 * Bundles the settings passed to poi task hierarchy operations: whether changes count as local,
 * whether a send is in progress, an optional sync flag and an optional blob sent status. toString
 * renders all four as CSV.
 */
package net.fennetro.android.db;

import net.fennetro.util.CsvBuffer;

/**
 * PoiTaskHierarchyOptions - bundles options of poi task hierarchy operations
 */
public class PoiTaskHierarchyOptions {
    boolean asLocalChanges;
    boolean isSending;
    /**
     * This field may be null, and toString then writes null for it.
     */
    SyncFlagEnum syncFlagEnum;
    String blobSentStatus;

    public PoiTaskHierarchyOptions(boolean asLocalChanges, boolean isSending) {
        // The shorter constructors chain down to the full one, leaving syncFlagEnum and
        // blobSentStatus null.
        this(asLocalChanges, isSending, null);
    }
    public PoiTaskHierarchyOptions(boolean asLocalChanges, boolean isSending, SyncFlagEnum syncFlagEnum) {
        this(asLocalChanges, isSending, syncFlagEnum, null);
    }
    public PoiTaskHierarchyOptions(boolean asLocalChanges, boolean isSending, SyncFlagEnum syncFlagEnum, String blobSentStatus) {
        this.asLocalChanges = asLocalChanges;
        this.isSending = isSending;
        this.syncFlagEnum = syncFlagEnum;
        this.blobSentStatus = blobSentStatus;
    }

    /**
     * hasBlobSentStatus
     */
    public boolean hasBlobSentStatus() {
        // A null status, the default from the shorter constructors, counts as not set.
        return blobSentStatus != null;
    }

    /**
     * setBlobSentStatus
     */
    public void setBlobSentStatus(String blobSentStatus) {
        this.blobSentStatus = blobSentStatus;
    }

    @Override
    public String toString() {
        CsvBuffer csv = new CsvBuffer(128);
        csv.append("asLocalChanges", asLocalChanges);
        csv.append("isSending", isSending);
        csv.append("syncFlagEnum", syncFlagEnum != null ? syncFlagEnum.toString() : null);
        csv.append("blobSentStatus", blobSentStatus);
        return csv.toString();
    }
}
