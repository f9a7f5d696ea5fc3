/*
 * Shows a dialog that lists the user's own position first, then one row for each buddy who grants
 * the "gps" inbound permission. Each row has toggles for showing that position on the map and for
 * auto-following it, and tapping a buddy row opens a BuddyDialog for that buddy. The constructor
 * builds the dialog and registers a receiver that rebuilds the whole table on buddy-related
 * broadcasts, then shows the dialog. The toggle handlers change state in the application or in the
 * BuddyManager and send broadcasts. When the dialog closes, a map update is broadcast and the
 * receiver is unregistered, once.
 */
package net.fennetro.android.util;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickBuddyDialog {
	private static Logger log = LoggerFactory.getLogger(BuddyDialog.class.getName());
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
	 * delayed "no position" check can post its Toast back to that thread from its worker thread.
	 */
	private Handler handler = new Handler();

	private FennetroApplication app;
	private Context context;
	private Dialog dialog;
	private TableLayout table;
	/**
	 * This is set in the constructor and nulled once it is unregistered, so the second of the
	 * cancel and dismiss callbacks finds null and does not unregister again.
	 */
	private BroadcastReceiver broadcastReceiver;

	// Dialog to quickly show buddies
	public QuickBuddyDialog(final Context context, FennetroApplication app) {
		this.app = app;
		this.context = context;
		// The content view must be set before findViewById below can find the table.
		this.dialog = new Dialog(context, R.style.Theme_DialogWhite);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(R.layout.quickbuddy_dialog);
		// A touch outside the dialog cancels it, which runs the cancel listener and the cleanup in
		// onCancelOrDismiss.
		this.dialog.setCanceledOnTouchOutside(true);

		this.table = (TableLayout) this.dialog.findViewById(R.id.qbuddylist);
		// Dialog.cancel() also dismisses, so one close can call onCancelOrDismiss through both
		// listeners; the method tolerates the repeated call.
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				onCancelOrDismiss();
			}
		});
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				onCancelOrDismiss();
			}
		});

		// Update this dialog when the buddy list changes.
		IntentFilter intentFilter = new IntentFilter("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST");

		// when the position of a buddy changes
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYUPDATE");

		intentFilter.addAction("net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW");
		this.broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent arg1) {
				updateTable();
			}
		};
		// From Android 13 (TIRAMISU), registerReceiver needs an explicit export flag, so the
		// receiver is registered as exported; older versions pass 0.
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			flags = Context.RECEIVER_EXPORTED;
		context.registerReceiver(broadcastReceiver, intentFilter, flags);
		// The rows are filled before show(), so the dialog never appears empty.
		updateTable();
		this.dialog.show();
	}

	/**
	 * Rebuilds the table from scratch each time: all rows are removed, the own-position row is
	 * added, then the filtered buddy rows. The click listeners capture the views and Buddy objects
	 * of this particular rebuild.
	 */
	private void updateTable() {
		this.table.removeAllViews();
		View row = View.inflate(context, R.layout.quickbuddy_row, null);

		final ImageView iconView = (ImageView) row.findViewById(R.id.qbuddylist_icon);
		iconView.setImageResource(R.drawable.mypos);

		final TextView aliasView = (TextView) row.findViewById(R.id.qbuddylist_alias);
		aliasView.setText(R.string.mapview_spinner_buddyfollow_myself);

		TextView loginNameView = (TextView) row.findViewById(R.id.qbuddylist_loginname);
        String txt = this.app.getLoginName();
		loginNameView.setText(txt);

		// Buddy visibility on map
		final ImageView showOnMapView = (ImageView) row.findViewById(R.id.qbuddylist_showonmap);
		if( this.app.getMyVisibility())
			showOnMapView.setImageResource(R.drawable.ib_showonmap_on);
		else
			showOnMapView.setImageResource(R.drawable.ib_showonmap_off);

		showOnMapView.setOnClickListener(new OnClickListener() {
			@Override

			public void onClick(View view) {
				try {
					// Hiding your own position also switches off your own auto-follow, so a hidden
					// position is never left followed.
					if( app.getMyVisibility()) {
						app.setMyAutoFollow(false);
						app.setMyVisibility(false);
					}
					else {
						app.setMyVisibility(true);
					}
					// The table is rebuilt directly here because BROADCAST_MY_VISIBILITY is not
					// one of the actions this dialog's receiver listens for.
					updateTable();
					context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_MY_VISIBILITY"));
				}
				catch(Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(QuickBuddyDialog.this, "", e);
				}
			}
		});

		// Buddy auto-follow
		final ImageView followView = (ImageView) row.findViewById(R.id.qbuddylist_follow);
		if( this.app.getMyAutoFollow())
			followView.setImageResource(R.drawable.ib_center_on);
		else
			followView.setImageResource(R.drawable.ib_center_off);

		followView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Turning follow on also forces your own position visible and clears any buddy
					// auto-follow with an empty login name, so at most one target is followed.
					if( app.getMyAutoFollow() ) {
						app.setMyAutoFollow(false);
					}
					else {
						// Make sure own position itself will be displayed
						app.setMyVisibility(true);
						app.setMyAutoFollow(true);
						app.service(true).getBuddyManager().setBuddyAutoFollow("");
					}
					updateTable();
					context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_MY_AUTOFOLLOW"));
				}
				catch(Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(QuickBuddyDialog.this, "", e);
				}
			}
		});

		// The own-position row always sits at index 0, above all buddy rows.
		this.table.addView(row);

		for(final Buddy buddy : app.service(true).getBuddyManager().getBuddies(true)) {
			// Do not insert buddies without gps permission
			if( !buddy.hasInboundPermission("gps")) {
				continue;
			}
			View buddyRow = View.inflate(context, R.layout.quickbuddy_row, null);

			final ImageView buddyIconView = (ImageView) buddyRow.findViewById(R.id.qbuddylist_icon);
			buddyIconView.setImageResource(this.app.knownIcons.get(buddy.getIconId()));
			// The green background needs both the "status" permission and online state; an online
			// buddy who grants no status permission still shows red.
			if( buddy.hasInboundPermission("status") && buddy.isOnline())
			    buddyIconView.setBackgroundResource(R.drawable.green);
			else
			    buddyIconView.setBackgroundResource(R.drawable.red);

			final TextView buddyAliasView = (TextView) buddyRow.findViewById(R.id.qbuddylist_alias);
			// With an empty alias, the login name appears in both the alias column and the login
			// name column.
			if( buddy.getAlias().length() == 0 )
				buddyAliasView.setText(buddy.getLoginName());
			else
				buddyAliasView.setText(buddy.getAlias());

			TextView buddyLoginNameView = (TextView) buddyRow.findViewById(R.id.qbuddylist_loginname);
			buddyLoginNameView.setText(buddy.getLoginName());

			// Buddy visibility on map
			final ImageView buddyShowOnMapView = (ImageView) buddyRow.findViewById(R.id.qbuddylist_showonmap);
			if( buddy.isShownOnMap()) {
				buddyShowOnMapView.setImageResource(R.drawable.ib_showonmap_on);
			}
			else {
				buddyShowOnMapView.setImageResource(R.drawable.ib_showonmap_off);
			}
			buddyShowOnMapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The Buddy is looked up again by login name, so the toggle changes the
						// manager's current instance rather than the one captured when the row was
						// built.
						BuddyManager buddyManager = app.service(true).getBuddyManager();
						Buddy managedBuddy = buddyManager.getBuddy(buddy.getLoginName());

						if( managedBuddy.isShownOnMap() ) {
							managedBuddy.setShownOnMap(false);
							// Hiding any buddy clears the buddy auto-follow, whichever buddy was
							// being followed.
							buddyManager.setBuddyAutoFollow("");
						}
						else
							managedBuddy.setShownOnMap(true);

						// The preference is written before the broadcast and the subscription
						// update, so both of those see the new shown flag.
						buddyManager.writeSharedPreferencesFromBuddy(managedBuddy);

						// This action is in the receiver's filter, so sending it also makes this
						// dialog rebuild its table.
						context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED"));

						app.service(true).updateBuddySubscription(buddy.getLoginName());

						Buddy b = app.service(true).getBuddyManager().getBuddy(buddy.getLoginName());
						// The buddy is read again after updateBuddySubscription, and the delayed
						// check starts only if the buddy is still shown on the map.
						if( b.isShownOnMap() ) {
							// Warn if no position has arrived for the buddy after a short while
							Thread thread = new Thread() {
								public void run() {
									try {
										// The sleep runs on a separate thread so the click handler
										// does not block. If no current GPS data exists after 2000
										// ms, a short toast names the buddy.
										Thread.sleep(2000);
										Buddy b = app.service(true).getBuddyManager().getBuddy(buddy.getLoginName());
										if( b.getCurrentGpsData() == null ) {
                                            final String toastMessage = context.getResources().getString(R.string.toast_error_no_position_for_buddy, buddy.getAliasAndLoginName());
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
									catch(InterruptedException e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						}
					}
					catch(Throwable e) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(QuickBuddyDialog.this, "", e);
					}
				}
			});

			// Buddy auto-follow
			final ImageView buddyFollowView = (ImageView) buddyRow.findViewById(R.id.qbuddylist_follow);
			if( buddy.isAutoFollow() ) {
				buddyFollowView.setImageResource(R.drawable.ib_center_on);
			}
			else {
				buddyFollowView.setImageResource(R.drawable.ib_center_off);
			}
			buddyFollowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						BuddyManager buddyManager = app.service(true).getBuddyManager();
						Buddy managedBuddy = buddyManager.getBuddy(buddy.getLoginName());

						// If this buddy is already followed, follow is cleared and
						// BROADCAST_BUDDY_AUTOFOLLOW goes out with status false. Otherwise your
						// own follow is turned off, the buddy is shown on the map, its
						// subscription is updated and it becomes the follow target. That path
						// sends only the BUDDY_CHANGED broadcast below.
						if( buddy.getLoginName().equals(app.service(true).getBuddyManager().getBuddyAutoFollow()) ) {
							app.service(true).getBuddyManager().setBuddyAutoFollow("");
							Intent intent = new Intent("net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW");
							intent.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddy.getLoginName());
							intent.putExtra("net.fennetro.android.EXTRA_STATUS_BOOLEAN", false);
							context.sendBroadcast(intent);
						}
						else {
							app.setMyAutoFollow(false); // not possible both
				            managedBuddy.setShownOnMap(true);
							app.service(true).updateBuddySubscription(buddy.getLoginName());
							buddyManager.setBuddyAutoFollow(buddy.getLoginName());
						}

						// notify about the changed buddy
						context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED"));
					}
					catch(Throwable e) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(QuickBuddyDialog.this, "", e);
					}
				}
			});

			buddyRow.setOnClickListener(new OnClickListener() {
				@Override
				synchronized public void onClick(View v) {
					try {
						// This opens the detail dialog for the tapped buddy by its login name; the
						// quick dialog stays open.
						new BuddyDialog(context, app, buddy.getLoginName(), true);
					}
					catch(Throwable e) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(QuickBuddyDialog.this, "", e);
					}
				}
			});

			this.table.addView(buddyRow);
		}
	}

	/**
	 * Sends the map update first, then unregisters the receiver. Calling unregisterReceiver on a
	 * receiver that is not registered throws, so failures are logged here and not rethrown.
	 */
	synchronized private void onCancelOrDismiss() {
		// Update the map
		context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_MAPUPDATE"));

		try {
            if( this.broadcastReceiver != null ) {
                context.unregisterReceiver(this.broadcastReceiver);
                this.broadcastReceiver = null;
            }
		}
		catch(Throwable e) {
			e.printStackTrace();
			log.error("QuickBuddyDialog unregister: " + e.toString());
		}
	}

}
