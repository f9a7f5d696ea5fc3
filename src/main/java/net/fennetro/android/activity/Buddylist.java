/*
 * Shows the user's buddies in a list and rebuilds it from the service's buddy manager when a buddy
 * broadcast arrives, or when the activity starts or resumes. Tapping a row opens a BuddyDialog for
 * that buddy. A long press toggles whether the buddy is shown on the map and stores the change.
 * The options menu offers an add-buddy dialog while the connection is alive. Registering and
 * unregistering the broadcast receiver go through two guarded methods that share one flag, so
 * repeated calls from the lifecycle methods have no effect.
 */
package net.fennetro.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.android.util.BuddyDialog;
import net.fennetro.xbservice.buddy.BuddyTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Buddylist extends AppCompatActivity {

	private static Logger log = LoggerFactory.getLogger(Buddylist.class.getName());

	private FennetroApplication app = null;
	private BuddyAdapter buddyAdapter;
	private ArrayList<Buddy> buddyList = null;
	/**
	 * Each dialog opened by a tap is added here so that onDestroy can unregister its broadcast
	 * receiver; entries are only ever added.
	 */
	private ArrayList<BuddyDialog> buddyDialogs = new ArrayList<BuddyDialog>();
	private IntentFilter intentFilter;

	private BroadcastReceiver broadcastReceiver;


	private ListView buddyListView;

	/**
	 * True from a registerReceiver call until the next unRegisterBroadcast; both methods check it,
	 * so the receiver is registered at most once at a time.
	 */
	private boolean broadcastReceiverRegistered;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (FennetroApplication) this.getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddylist_view);

		setSupportActionBar((Toolbar) findViewById(R.id.buddy_toolbar));

		buddyListView = (ListView) findViewById(R.id.buddy_listview);
		buddyListView.setOnItemClickListener(buddyListListener);
		buddyListView.setOnItemLongClickListener(buddyListLongClickListener);


		// prepare broadcast receiver

		intentFilter = new IntentFilter("net.fennetro.android.BROADCAST_SERVER_BUDDYSTATUS");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST");
		intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYUPDATE");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each of the four filtered actions triggers the same full rebuild; the intent's
				// action and extras are not read.
				updateDisplayBuddylist();
			}
		};

		registerBroadcast();

		updateDisplayBuddylist();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The first start after onCreate finds the flag already set and does not register again;
		// later starts re-register after onPause cleared the flag.
		registerBroadcast();
		updateDisplayBuddylist();

	}


	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts are not received while paused, so onStart and onResume rebuild the list from
		// the manager rather than relying on missed updates.
		unRegisterBroadcast();
	}


	@Override
	protected void onDestroy() {
		unRegisterBroadcast();
		// Each tapped BuddyDialog holds its own receiver; any Throwable while unregistering them
		// goes to the crash reporter, and super.onDestroy still runs.
		try {
			for (BuddyDialog buddyDialog : buddyDialogs) {
				buddyDialog.unregisterBroadcastReceiver();
			}
		} catch (Throwable t) { CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t); }
		super.onDestroy();
	}

	private synchronized void registerBroadcast() {
		if (broadcastReceiverRegistered) {
			return;
		}

		int flags = 0;
		// From API 33 a receiver registered at runtime must state whether it is exported; here it
		// is exported, and older versions get flag 0.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			flags = Context.RECEIVER_EXPORTED;
		}
		registerReceiver(broadcastReceiver, intentFilter, flags);
		broadcastReceiverRegistered = true;
	}

	private synchronized void unRegisterBroadcast() {
		if (!broadcastReceiverRegistered) {
			return;
		}

		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable er) {
			log.warn("BROADCAST_BUDDY_CHANGED unregister failed: " + er.toString());
		}
		// The flag is cleared even when unregistering threw, so a later registerBroadcast
		// registers again.
		broadcastReceiverRegistered = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcast();
		updateDisplayBuddylist();
	}



	/**
	 * Each call copies the manager's buddy array into a new list, wraps it in a new adapter and
	 * swaps that adapter into the ListView. With zero buddies the empty placeholder is shown and
	 * the list is hidden; otherwise the reverse.
	 */
	public void updateDisplayBuddylist() {
		buddyList = new ArrayList<Buddy>(Arrays.asList(app.service(true).getBuddyManager().getBuddies(true)));

		buddyAdapter = new BuddyAdapter(this, R.layout.buddylist_row, buddyList);
		buddyListView.setAdapter(buddyAdapter);

		if (buddyList.size() == 0) {
			this.findViewById(R.id.buddy_empty).setVisibility(View.VISIBLE);
			buddyListView.setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.buddy_empty).setVisibility(View.GONE);
			buddyListView.setVisibility(View.VISIBLE);
		}

		buddyAdapter.notifyDataSetChanged();
	}


	/**
	 * Refreshes the displayed buddy list.
	 */
	public void updateThread() {
		updateDisplayBuddylist();
	}

	private AdapterView.OnItemClickListener buddyListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			try {
				// If building the dialog throws, the error is logged and nothing is added to
				// buddyDialogs.
				BuddyDialog buddyDialog = new BuddyDialog(Buddylist.this, app, ((Buddy) parent.getItemAtPosition(pos)).getLoginName(), false);
				buddyDialogs.add(buddyDialog);
			} catch (Throwable t) {
				log.error("Failed to create buddy dialog");
				return;
			}
		}
	};

	private AdapterView.OnItemLongClickListener buddyListLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {

			BuddyManager bm = app.service(true).getBuddyManager();
			// The buddy is looked up again in the manager by login name, so the toggle goes to the
			// object the manager holds and then persists; if the manager no longer knows that
			// name, nothing changes.
			Buddy buddy = bm.getBuddy(((Buddy) parent.getItemAtPosition(pos)).getLoginName());

			if (buddy != null) {
				buddy.setShownOnMap(!buddy.isShownOnMap());

				// This persists change
				bm.writeSharedPreferencesFromBuddy(buddy);
				// Also update the display of all buddies (if any)
				updateDisplayBuddylist();
			}

			// Returning true marks the long press as handled, so the tap listener does not also
			// fire.
			return true;
		}
	};

	/**
	 * Custom view adapter for buddy list lines.
	 *
	 */
	private class BuddyAdapter extends ArrayAdapter<Buddy> {

		private ArrayList<Buddy> buddys;

		public BuddyAdapter(Context context, int textViewResourceId, ArrayList<Buddy> buddys) {
			super(context, textViewResourceId, buddys);
			this.buddys = buddys;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row instead of reusing convertView, then fills in the name,
			// alias, icon, status background and map marker; the row's tag holds the login name.
			View row;

			row = ((LayoutInflater) Buddylist.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.buddylist_row,
					null);
			Buddy buddy = buddys.get(position);
			if (buddy != null) {

				row.setTag(buddy.getLoginName());

				TextView loginname = (TextView) row.findViewById(R.id.buddy_loginname);
				TextView alias = (TextView) row.findViewById(R.id.buddy_alias);

				if (loginname != null) {
					loginname.setText(buddy.getLoginName());
				}

				if (alias != null) {
					alias.setText(buddy.getAlias());
				}

				ImageView counterImage;
				ImageView showOnMap;

				counterImage = (ImageView) row.findViewById(R.id.buddy_map_marker);
				showOnMap = (ImageView) row.findViewById(R.id.buddylist_showonmap);

				// Set icon
				counterImage.setImageResource(app.knownIcons.get(buddy.getIconId()));

				// Set status color
				if (buddy.hasInboundPermission("status") && buddy.isOnline()) {
					// Green needs both the "status" inbound permission and being online; an online
					// buddy without that permission still shows red.
					counterImage.setBackgroundResource(R.drawable.green);
				} else {
					counterImage.setBackgroundResource(R.drawable.red);
				}

				if (buddy.isShownOnMap()) {
					showOnMap.setImageResource(R.drawable.showonmap_on);
				} else {
					showOnMap.setImageResource(R.drawable.showonmap_off);
				}
			}

			return row;
		}
	}


	/**
	 * Create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.buddymenu, menu);
		return true;
	}

	/**
	 * Handle options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.button_menu_addbuddy) {
			// The add dialog opens only when the connection status is ALIVE; otherwise an offline
			// toast appears, and the menu item still counts as handled.
			if (app.service(true).getConnectionStatus() == StatusEnum.ALIVE) {
				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.addbuddy_dialog);
				dialog.setTitle(R.string.addbuddy_dialog_title);

				Button button = (Button) dialog.findViewById(R.id.addbuddy_button);
				final EditText addBuddyText = (EditText) dialog.findViewById(R.id.addbuddy_text);

				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Empty text does nothing. A first character outside letters and
							// digits, as in "_ab", shows the first-char error. A single valid
							// character, as in "a", shows too-short. Text such as "ab" or longer
							// is sent with requestAddBuddy.
							if (addBuddyText.getText().length() >= 1) {
								if (!String.valueOf(addBuddyText.getText().charAt(0)).matches("[a-zA-Z0-9]*")) {
									Toast.makeText(getApplicationContext(), R.string.lang_error_buddyname_firstchar, Toast.LENGTH_SHORT).show();
								} else if (addBuddyText.getText().length() < 2) {
									Toast.makeText(getApplicationContext(), R.string.lang_error_buddyname_tooshort, Toast.LENGTH_SHORT).show();
								} else {
									try {
										BuddyTO buddyTO = new BuddyTO(addBuddyText.getText().toString());
										Buddy buddy = new Buddy(buddyTO, true);

										app.service(true).requestAddBuddy(buddy);
									} catch (Exception ex) {
										Toast.makeText(getApplicationContext(), R.string.lang_error_buddyname_fail, Toast.LENGTH_SHORT).show();
										log.warn(ex.toString());
									}
									updateThread();
									dialog.cancel();
								}
							}
						} catch (Throwable t) { CrashReportSenderFennetro.instance().onExceptionMainThread(Buddylist.this, "addBuddy", t); }
					}
				});
				dialog.show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.lang_error_buddyname_offline, Toast.LENGTH_SHORT).show();
			}
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}

	}



	@Override
	public String toString() {
		// Gives, for example, "3 buddies", or "No buddies" before the list is first filled.
		return (buddyList != null ? buddyList.size() + " buddies" : "No buddies");
	}

}
