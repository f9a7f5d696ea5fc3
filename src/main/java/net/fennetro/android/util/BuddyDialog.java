/*
 * Shows a dialog for one buddy, found by login name, where the user edits display settings, icon,
 * label type and the permissions granted to that buddy, and sees what the buddy grants back. The
 * constructor builds and shows the dialog and wires each control so that a change re-reads the
 * buddy from the buddy manager and saves it at once. It also registers a receiver that refreshes
 * the controls when server buddy broadcasts arrive. Closing runs onCancelOrDismiss, which sends
 * refresh broadcasts, tells the server about permission changes and unregisters the receiver.
 */
package net.fennetro.android.util;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.SendMessage;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.buddy.PermissionTemplateTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuddyDialog {
	private static Logger log = LoggerFactory.getLogger(BuddyDialog.class.getName());

	private Context context;
	private FennetroApplication app;
	private final String buddyLoginName;
	private LayoutInflater layoutInflater;
	/**
	 * Snapshot used for the initial control states and the permission tables; the broadcast
	 * receiver replaces it with a fresh lookup, while the control listeners look the buddy up
	 * again on each change instead of reading this field.
	 */
	private Buddy buddy;
	private Dialog buddyDialog;
	private TableLayout permissionOutboundTable;
	private TableLayout permissionInboundTable;
	/**
	 * Resource id of the icon currently shown on the icon button; the icon click handler searches
	 * app.knownIcons for it to find the next icon.
	 */
	private Integer buddyIcon;
	/**
	 * Outbound permission string captured at opening, compared with the current one on close to
	 * decide whether the server must be sent a permission change.
	 */
	private String origOutboundPermissions;
	/**
	 * Set by the first cancel or dismiss so the server update and receiver unregistration run only
	 * once, since both listeners call the same method.
	 */
	private boolean cancelDismissDone;
	private IntentFilter intentFilter;
	
	/**
	 * Set to null once unregistered, so unregisterBroadcastReceiver can be reached from both
	 * closing and finalize without unregistering twice.
	 */
	private BroadcastReceiver broadcastReceiver;


	@SuppressWarnings("deprecation")
	public BuddyDialog(final Context context, final FennetroApplication app, final String buddyLoginName, final boolean canceledOnTouchOutside) {
		this.context = context;
		this.app = app;
		this.buddyLoginName = buddyLoginName;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buddy = app.service(true).getBuddyManager().getBuddy(buddyLoginName);

		// Throws before any dialog or view is created, so a caller that catches it has nothing to
		// clean up.
		if (buddy == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Can't find Buddy object for "+buddyLoginName);
		}

		buddyDialog = new Dialog(context);
		if (canceledOnTouchOutside) {
			buddyDialog.setCanceledOnTouchOutside(true);
		}
		
		// Placeholder only: the listener set near the end of the constructor replaces it, because
		// a Dialog keeps a single cancel listener.
		buddyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    }
		});

		buddyDialog.setContentView(R.layout.buddy_dialog);
		buddyDialog.setTitle(buddy.getAliasAndLoginName());

		permissionOutboundTable = (TableLayout)buddyDialog.findViewById(R.id.buddydialog_table_permissions_outbound);
		permissionInboundTable = (TableLayout)buddyDialog.findViewById(R.id.buddydialog_table_permissions_inbound);
		
		final CheckBox showOnMapCheckbox = (CheckBox)buddyDialog.findViewById(R.id.buddydialog_showonmap);
		final CheckBox followCheckbox = (CheckBox)buddyDialog.findViewById(R.id.buddydialog_follow);
		final CheckBox displayNotifyCheckbox = (CheckBox)buddyDialog.findViewById(R.id.buddydialog_notify);
		final CheckBox showTrailCheckbox = (CheckBox)buddyDialog.findViewById(R.id.buddydialog_trail);

		final ImageButton setIcon = (ImageButton)buddyDialog.findViewById(R.id.buddydialog_seticon);
		final Spinner setLabelSpinner = (Spinner)buddyDialog.findViewById(R.id.buddydialog_setlabel);

		final Button sendMessageButton = (Button)buddyDialog.findViewById(R.id.buddydialog_sendmessage_button);
		final Button removeBuddyButton = (Button)buddyDialog.findViewById(R.id.buddydialog_removebuddy_button);

		showOnMapCheckbox.setChecked(buddy.isShownOnMap());
		followCheckbox.setChecked(buddy.isAutoFollow());
		displayNotifyCheckbox.setChecked(buddy.isNotifyEnabled());
		showTrailCheckbox.setChecked(buddy.isTrailShown());
		// Looks the icon resource id up by the buddy's icon id and keeps it in buddyIcon for the
		// icon cycling below.
		setIcon.setImageResource(buddyIcon = app.knownIcons.get(buddy.getIconId()));

        // Entry order matters: the spinner position is stored directly as the buddy's label type,
        // so index 0 is none and index 6 is both names with time, and reordering would change the
        // meaning of saved values.
        String[] labelTypes = new String[7];
        labelTypes[0] = context.getResources().getString(R.string.buddydialog_labeltype_none);
        labelTypes[1] = context.getResources().getString(R.string.buddydialog_labeltype_alias);
        labelTypes[2] = context.getResources().getString(R.string.buddydialog_labeltype_alias_with_time);
        labelTypes[3] = context.getResources().getString(R.string.buddydialog_labeltype_loginname);
        labelTypes[4] = context.getResources().getString(R.string.buddydialog_labeltype_loginname_with_time);
        labelTypes[5] = context.getResources().getString(R.string.buddydialog_labeltype_both);
        labelTypes[6] = context.getResources().getString(R.string.buddydialog_labeltype_both_with_time);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labelTypes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setLabelSpinner.setAdapter(spinnerArrayAdapter);
        // The spinner may report this selection once it is laid out, which only saves the same
        // label type again.
        setLabelSpinner.setSelection(buddy.getLabelType());

		origOutboundPermissions = buddy.getOutboundPermissionsStr();

		showOnMapCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Fetches the buddy fresh from the manager so the change lands on the instance the
				// manager holds now; a missing buddy makes the change a no-op.
				final BuddyManager buddyManager = app.service(true).getBuddyManager();
				Buddy _buddy = buddyManager.getBuddy(buddyLoginName);

				if (_buddy != null) {

					_buddy.setShownOnMap(isChecked);
					buddyManager.writeSharedPreferencesFromBuddy(_buddy);

					// Map visibility also updates the server subscription for this buddy, unlike
					// the notify and trail boxes, which only persist the flag locally.
					app.service(true).updateBuddySubscription(buddyLoginName);
				}
			}
		});
		
		followCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BuddyManager buddyManager = app.service(true).getBuddyManager();
				
				// Both branches broadcast the new follow state with the login name; checking makes
				// this buddy the auto-follow target, while unchecking passes an empty login name
				// to the manager instead.
				if (isChecked) {
					
					Intent intentAutoFollow = new Intent("net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW");
					intentAutoFollow.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddyLoginName);
					intentAutoFollow.putExtra("net.fennetro.android.EXTRA_STATUS_BOOLEAN", true);
					
					context.sendBroadcast(intentAutoFollow);
					
					buddyManager.setBuddyAutoFollow(buddyLoginName);
				} else {
					
					Intent intentAutoFollow = new Intent("net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW");
					intentAutoFollow.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddyLoginName);
					intentAutoFollow.putExtra("net.fennetro.android.EXTRA_STATUS_BOOLEAN", false);
					
					context.sendBroadcast(intentAutoFollow);
					
					buddyManager.setBuddyAutoFollow("");
				}
			}
		});

		displayNotifyCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BuddyManager buddyManager = app.service(true).getBuddyManager();
				Buddy _buddy = buddyManager.getBuddy(buddyLoginName);

				if (_buddy != null) {
					_buddy.setNotify(isChecked);
					buddyManager.writeSharedPreferencesFromBuddy(_buddy);
				}
			}
		});

		showTrailCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BuddyManager buddyManager = app.service(true).getBuddyManager();
				Buddy _buddy = buddyManager.getBuddy(buddyLoginName);

				if (_buddy != null) {
					_buddy.setShowTrail(isChecked);
					buddyManager.writeSharedPreferencesFromBuddy(_buddy);
				}
			}
		});

		setIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					final BuddyManager buddyManager = app.service(true).getBuddyManager();
					final Buddy _buddy = buddyManager.getBuddy(buddyLoginName);

					// Picks the icon after the current one in the iteration order of
					// app.knownIcons, wrapping to the first. Example with icons A, B, C: if B is
					// current, C is picked and the loop stops; if C is current, the loop records A
					// as first, matches C last and ends with no successor, so the block below
					// picks A.
					final Set<Entry<String, Integer>> knownIconsSet = app.knownIcons.entrySet();
					final Iterator<Entry<String, Integer>> knownIconsIt = knownIconsSet.iterator();

					Entry<String, Integer> firstIcon = null;

					boolean takeFirstIcon = false;
					boolean nextIconWins = false;
					boolean done = false;

					while (knownIconsIt.hasNext() && !done) {
						Entry<String, Integer> nextIcon = knownIconsIt.next();

						if (!takeFirstIcon) {
							takeFirstIcon = true;
							firstIcon = nextIcon;
						}

						if (nextIconWins) {
							buddyIcon = nextIcon.getValue();
							setIcon.setImageResource(buddyIcon);
							_buddy.setIconId(nextIcon.getKey());
							done = true;
						} else {
							// If no entry matches buddyIcon, neither branch ever assigns and the
							// icon stays as it was.
							if (nextIcon.getValue() == buddyIcon) {
								nextIconWins = true;
							}						
						}
					}

					// Reached when the current icon was the last entry, so the first entry
					// recorded becomes the successor.
					if (!done && nextIconWins) {
						// if we loop to current icon
						buddyIcon = firstIcon.getValue();
						setIcon.setImageResource(buddyIcon);
						_buddy.setIconId(firstIcon.getKey());
					}
					
					buddyManager.writeSharedPreferencesFromBuddy(_buddy);

				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyDialog.this, "setIcon", t);
				}
			}
		});

		setLabelSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				BuddyManager buddyManager = app.service(true).getBuddyManager();
				Buddy _buddy = buddyManager.getBuddy(buddyLoginName);

				if (_buddy != null) {
					_buddy.setLabelType(index);
					buddyManager.writeSharedPreferencesFromBuddy(_buddy);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {						
			}
		});

		sendMessageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Buddy _buddy = app.service(true).getBuddyManager().getBuddy(buddyLoginName);
					// Messaging is allowed only when the inbound permission string contains xsms
					// anywhere; otherwise a short toast is shown and nothing opens.
					final String inboundPermissionsStr = _buddy.getInboundPermissionsStr();
					if (inboundPermissionsStr.contains("xsms")) {
						Intent intent = new Intent(context, SendMessage.class);
						intent.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddyLoginName);	
						context.startActivity(intent);

						if (log.isDebugEnabled()) {
							log.debug("Switching to WriteMessageView");
						}
					} else {
						Toast.makeText(context,
								R.string.lang_message_no_permission,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyDialog.this, "sendMessageButton", t);
				}
			}
		});

		removeBuddyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The confirmation is a second plain Dialog built in code: two buttons of
					// weight 0.5 in a horizontal row, so each takes half the width.
					final Dialog deleteDialog = new Dialog(context);
					
					deleteDialog.setTitle(context.getString(R.string.buddydialog_removebuddy_confirm, buddyLoginName));
		
					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.HORIZONTAL);
		
					Button btnNegative = new Button(context);
					btnNegative.setText(R.string.lang_no);
					
					btnNegative.setOnClickListener(new OnClickListener() {											
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
					
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
					ll.addView(btnNegative, params1);
		
					Button btnPositive = new Button(context);
					btnPositive.setText(R.string.lang_yes);
					
					btnPositive.setOnClickListener(new OnClickListener() {											
						public void onClick(View v) {
							try {
								BuddyManager buddyManager = app.service(true).getBuddyManager();
								// Asks the server to delete first, then removes the buddy locally;
								// if either throws, the error is reported but both dialogs are
								// still closed.
								app.service(true).requestDeleteBuddy(buddyLoginName);
								buddyManager.removeBuddy(buddyLoginName);							
							} catch (Exception ex) {
								CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyDialog.this, "positiveButton", ex);
							}
							
							deleteDialog.dismiss();
							// Cancelling the buddy dialog runs onCancelOrDismiss through the
							// listeners set below, which also unregisters the receiver.
							buddyDialog.cancel();
						}
					});
					
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);	
					ll.addView(btnPositive, params2);
		
					deleteDialog.setContentView(ll);
					deleteDialog.show();
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyDialog.this, "removeBuddy", t);
				}
			}
		});

		// Cancel and dismiss both lead to onCancelOrDismiss; on a Dialog a cancel is followed by a
		// dismiss, so the method usually runs twice and guards its one-time work with
		// cancelDismissDone.
		buddyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onCancelOrDismiss(dialog, buddyLoginName);						
			}});
				
		buddyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {							
			public void onDismiss(DialogInterface dialog) {
				onCancelOrDismiss(dialog, buddyLoginName);						
			}});
		
		if (log.isDebugEnabled()) {
			log.debug("Opening dialog");
		}
		buddyDialog.show();
		
		// Any of these four server broadcasts reloads the buddy and refreshes the map and follow
		// checkboxes and both permission tables.
		intentFilter = new IntentFilter("net.fennetro.android.BROADCAST_SERVER_BUDDYSTATUS");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYUPDATE");

		broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {

					BuddyDialog.this.buddy = app.service(true).getBuddyManager().getBuddy(buddyLoginName);

					// setChecked fires the checkbox listeners above when the value differs, so a
					// refresh that changes a box also saves it and, for follow, sends the
					// auto-follow broadcast again.
					showOnMapCheckbox.setChecked(BuddyDialog.this.buddy.isShownOnMap());
					followCheckbox.setChecked(BuddyDialog.this.buddy.isAutoFollow());

					updatePermissionTables();

				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyDialog.this, "broadcastReceiver", t);
				}
			}
		};

        // From API 33 (Tiramisu) a runtime receiver must state whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach it, and older versions keep
        // flags at 0.
        int receiverFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            receiverFlags = Context.RECEIVER_EXPORTED;
        }
		context.registerReceiver(broadcastReceiver, intentFilter, receiverFlags);

		// Fills both tables for the first time; the receiver calls the same method to rebuild
		// them.
		updatePermissionTables();
	}
	
	/**
	 * Rebuilds both tables from the service's permission template list, using the buddy field for
	 * checked states. Outbound rows are editable and change the buddy's outbound permissions at
	 * once; inbound rows mirror what the buddy has granted and cannot be clicked.
	 */
	private void updatePermissionTables() {
		permissionOutboundTable.removeAllViews();
		List<PermissionTemplateTO> permissions =
				app.service(true).getPermissionTemplateListTO().getPermissionTemplateList();
		
		for (final PermissionTemplateTO permission : permissions) {
			View permissionRow = layoutInflater.inflate(R.layout.buddy_dialog_row, null);

			TextView permissionText = (TextView)permissionRow.findViewById(R.id.buddydialog_row_text);
			CheckBox permissionCheck = (CheckBox)permissionRow.findViewById(R.id.buddydialog_row_checkbox);


			// Row text prefers a localized description string, then a string resource id when it
			// is positive, then the plain description.
			if (permission.hasLocalizedDescription()) {
				permissionText.setText(permission.getLocalizedDescription());
			} else
			if (permission.getLocalizedDescriptionId() > 0) {
				permissionText.setText(permission.getLocalizedDescriptionId());
			}
			else {
				permissionText.setText(permission.getDescription());
			}

			// A permission counts as granted when any one of read, create or update is held for
			// it.
			boolean checked = buddy.hasOutboundPermission(permission.getName(), "read") ||
				buddy.hasOutboundPermission(permission.getName(), "create") ||
				buddy.hasOutboundPermission(permission.getName(), "update");

			log.info("We have granted '" + buddyLoginName + "' outbound permission " + permission.getName() + "=" + checked);

			// The state is set before the listener is attached, so filling the table does not
			// itself add or remove permissions.
			permissionCheck.setChecked(checked);
			permissionCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {									
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Buddy _buddy = app.service(true).getBuddyManager().getBuddy(buddyLoginName);
					String permissionName = permission.getName();

					// Only the buddy object changes here; the server hears of it when the dialog
					// closes and the outbound string differs from the one captured at opening.
					if (isChecked) {
						// add
						_buddy.addOutboundPermission(permissionName);
					} else {
						// remove
						_buddy.removeOutboundPermission(permissionName);
					}
					
					// This action is among those the dialog's own receiver listens for, so the
					// toggle also makes the dialog reload the buddy and rebuild both tables.
					Intent intentBuddyChanged = new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED");
					context.sendBroadcast(intentBuddyChanged);
				}
			});

			permissionOutboundTable.addView(permissionRow);
		}
		
		permissionInboundTable.removeAllViews();
		
		for (final PermissionTemplateTO permission : permissions) {
			View permissionRow = layoutInflater.inflate(R.layout.buddy_dialog_row, null);

			TextView permissionText = (TextView)permissionRow.findViewById(R.id.buddydialog_row_text);
			CheckBox permissionCheck = (CheckBox)permissionRow.findViewById(R.id.buddydialog_row_checkbox);


			if (permission.hasLocalizedDescription()) {
				permissionText.setText(permission.getLocalizedDescription());
			} else
			if (permission.getLocalizedDescriptionId() > 0) {
				permissionText.setText(permission.getLocalizedDescriptionId());
			}
			else {
				permissionText.setText(permission.getDescription());
			}

			permissionCheck.setChecked(buddy.hasInboundPermission(permission.getName(), "read") ||
				buddy.hasInboundPermission(permission.getName(), "create") ||
				buddy.hasInboundPermission(permission.getName(), "update"));

			// Inbound rows are display only, since those permissions are granted by the buddy, not
			// by this user.
			permissionCheck.setClickable(false);

			permissionInboundTable.addView(permissionRow);
		}
	}

	/**
	 * Sends refresh broadcasts on every call. On the first call only, it refreshes the buddy
	 * cache, sends a permission change request when the outbound string differs from
	 * origOutboundPermissions, and unregisters the receiver; a failure there is reported and, with
	 * the flag already set, not retried.
	 */
	private void onCancelOrDismiss(DialogInterface dialog, String buddyLoginName) {
		
		Intent intentBuddyChanged = new Intent();
		intentBuddyChanged.setAction("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED");
		intentBuddyChanged.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddyLoginName);
		
		context.sendBroadcast(intentBuddyChanged);
		
		Intent intentRefreshPosition = new Intent();
		intentRefreshPosition.setAction("net.fennetro.android.BROADCAST_SERVER_BUDDYPOSITION");
		
		context.sendBroadcast(intentRefreshPosition);
		
		if (!cancelDismissDone) {
			cancelDismissDone = true;

			try {
				app.service(true).updateBuddyCache(buddyLoginName);
				Buddy buddy2 = app.service(true).getBuddyManager().getBuddy(buddyLoginName);

				if (buddy2 != null) {
					
					String newOutboundPermissions = buddy2.getOutboundPermissionsStr();
					// A null string is treated as empty before comparing; if the string ends up as
					// it was at opening, no request is sent.
					if (newOutboundPermissions == null) {
						newOutboundPermissions = "";
					}
					
					if (!newOutboundPermissions.equals(origOutboundPermissions)) {
						app.service(true).requestChangePermission(buddy2.getBuddyTO());
					}
				}
				
				// Unregistration sits inside the one-time block, so an exception earlier in it
				// skips this call and leaves finalize as the remaining cleanup.
				unregisterBroadcastReceiver();				

			} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
		}
	}

	/**
	 * Only logs at debug level.
	 */
	public void onContextMenuClosed(Menu menu) {
		if (log.isDebugEnabled()) {
			log.debug("Dialog closed");
		}
	}
	
	/**
	 * Unregisters the receiver when the object is finalized, in case closing never did.
	 */
	@Override
	protected void finalize() {
		log.info("Hard cleanup for BuddyDialog has kicked in...");
		unregisterBroadcastReceiver();
	}

	/**
	 * Clears the field before unregistering, so later calls find null and do nothing; an
	 * unregister failure is logged as a warning rather than thrown.
	 */
	public void unregisterBroadcastReceiver() {
		try {
			BroadcastReceiver _broadcastReceiver = broadcastReceiver;
			broadcastReceiver = null;
			
			if (_broadcastReceiver != null) {
				context.unregisterReceiver(_broadcastReceiver);						
			}
		} catch (Throwable ex) {
			log.warn("Failed cleanup for BuddyDialog "+toString()+" "+ex.toString());
		}
	}	
	
	@Override
	public String toString() {
		// Identity hash plus login name, used in the cleanup warning to tell dialog instances
		// apart.
		return "BuddyDialog@"+hashCode()+" -> "+buddyLoginName;
	}
}
