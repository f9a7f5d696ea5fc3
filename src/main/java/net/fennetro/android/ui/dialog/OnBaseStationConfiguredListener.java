/*
 * Callback contract for the base-station dialogs: accepted forms with label, server, token and
 * customer details, label-and-mountId forms, and a cancel notification; each int overload adds an
 * update rate.
 */
package net.fennetro.android.ui.dialog;

public interface OnBaseStationConfiguredListener
{
	public abstract void onBaseStationDialogAccepted(String label, String accessServer, String token,
			String wt_b, int custId, String appRef);

	public abstract void onBaseStationDialogAccepted(String label, String accessServer, String token,
			String wt_b, int custId, String appRef, int updateRate);

	public abstract void onBaseStationDialogCanceled();

	public abstract void onNetwakeBaseStationDialogAccepted(String label, String mountId);

	public abstract void onNetwakeBaseStationDialogAccepted(String label, String mountId, int updateRate);
}
