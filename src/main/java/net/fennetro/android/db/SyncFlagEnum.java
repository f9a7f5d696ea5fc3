package net.fennetro.android.db;

import net.fennetro.client.SendStatusEnum;

public enum SyncFlagEnum
{
	TASK, NEW, CHANGED, QUEUED, SENT, ERROR, SERVICE_ACK, SERVICE_NAK, NAK, TRANSIENT;

	/**
	 * Maps a send status to a sync flag: QUEUED stays QUEUED, SENT and ONEWAY both become SENT,
	 * and anything else, null included, becomes NEW.
	 */
	public static SyncFlagEnum valueOf(SendStatusEnum sse)
	{
		SyncFlagEnum sfe = SyncFlagEnum.NEW;
		if (sse == SendStatusEnum.QUEUED) { // queued
			sfe = SyncFlagEnum.QUEUED;
		} else if (sse == SendStatusEnum.SENT || sse == SendStatusEnum.ONEWAY) {
			sfe = SyncFlagEnum.SENT;
		}
		return sfe;
	}

	// relaxed version of valueOf, sets default to NEW
    public static SyncFlagEnum valueOfRelaxed(String name)
	{
        return valueOf(name,NEW);
	}

    // extremely relaxed version of valueOf, sets default to custom default (which may be null!)
    public static SyncFlagEnum valueOf(String name, SyncFlagEnum defaultValue)
    {
        // A null or empty name always gives NEW, even when the caller passed a different default.
        if ((name == null) || (name.length() == 0)) {
            return NEW;
        }
        try {
            return SyncFlagEnum.valueOf(name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
	
	/**
	 * Values are ARGB ints. SERVICE_ACK, SERVICE_NAK and TRANSIENT fall through to 0, like NEW and
	 * CHANGED.
	 */
	public int getBackgroundColor()
	{
		int res = 0; // no background
		if (this == TASK) {
			res = 0x110066ff; // blue transparent
		} else if (this == SENT) {
			res = 0x88ccffcc; // green transparent
		} else if (this == QUEUED) {
			res = 0x44ffff99; // yellow transparent
		} else if (this == NEW || this == CHANGED) {
			res = 0x00000000; // no background
		} else if (this == ERROR) {
			res = 0xffff6633; // red
		} else if (this == NAK) {
			res = 0xffcc66ff; // purple
		}
		return res;
	}
}
