/*
 * Callback reporting whether one requested permission was granted or refused.
 */
package net.fennetro.android.activity;

public interface IPermissionResultReceiver {
	void onPermissionResultReceived(String permission, boolean granted);
}
