package net.fennetro.android.ui.shard;

/**
 * This enumerator represents the all the possible reasons there are for a {@link Shard} being opened.
 */
public enum ShardOpenReason
{
	ON_RESUME,
	ON_CREATE,
	ON_START,
	ON_RESTART,
	POI_OPEN,
	UNKNOWN;

	/**
	 * An overload of equals comparing identity; null gives false.
	 */
	public boolean equals(ShardOpenReason reason) {
		return this == reason;
	}
}
