package net.fennetro.android.ui.shard;

/**
 * This enumerator represents the all the possible reasons there are for a {@link Shard} being closed.
 */
public enum ShardCloseReason
{
	ON_PAUSE,
	ON_STOP,
	ON_DESTROY,
	ON_APP_DESTROY,
	LOGGED_OUT,
	CLOSE_ICON_CLICK,
	BACK_BUTTON_CLICK,
	POI_SAVED,
	POI_UPDATED,
	POI_ADDED,
	POI_IN_POI_ADDED,
	POI_DESTROYED,
	POI_CONFIRMED_DISCARD,
	POI_CONFIRMED_SAVE,
	UNKNOWN;

	/**
	 * An overload, not an override of Object.equals; compares identity, so null gives false.
	 */
	public boolean equals(ShardCloseReason reason) {
		return this == reason;
	}
}
