/*
 * Shows every message held by the bound service as a list of inflated rows, each with the other
 * party's name, login, time, body, a direction icon, and buttons to open a link, reply or delete.
 * onResume rebuilds the list and registers a receiver, and onPause unregisters it, so these two
 * callbacks must stay paired. Any of three broadcast actions triggers another full rebuild.
 * updateDisplayXsmsList is the one place that renders rows, and both delete paths call it again
 * after removing data so the screen matches the service. Replies and new messages go to
 * SendMessage.
 */
package net.fennetro.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.util.STFU;
import net.fennetro.android.util.FennetroDialog;

public class Messagelist extends AppCompatActivity {

    private LinearLayout linearLayout;
    private ScrollView scrollView;
    private FennetroApplication app;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter intentFilter;

    /**
     * Built at field initialisation with the activity as context, before onCreate runs;
     * deleteAllDialog drives the delete-all menu action.
     */
    FennetroDialog deleteDialog = new FennetroDialog(this);
    FennetroDialog deleteAllDialog = new FennetroDialog(this);
    AlertDialog alertDeleteDialog;
    AlertDialog alertDeleteAllDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched first because the receiver and every render read the service through app.
        app = (FennetroApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messagelist_view);
        setSupportActionBar((Toolbar) findViewById(R.id.messagelist_toolbar));
        scrollView = findViewById(R.id.messagelist_scrollview);
        linearLayout = findViewById(R.id.messagelist_linearlayout);
        // The receiver is only created here; registration happens in onResume, and whatever action
        // arrives, the handler rebuilds the whole list.
        intentFilter = new IntentFilter("net.fennetro.android.BROADCAST_SERVER_XSMS");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVICE_IS_BOUND");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateDisplayXsmsList();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration from onResume; the lifecycle runs onPause only after onResume,
        // so the receiver is registered at this point.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDisplayXsmsList();
        int flags = 0;
        // From API 33 the flag argument states whether the receiver is exported; RECEIVER_EXPORTED
        // lets broadcasts from outside this process reach it, while older releases get 0.
        if (Build.VERSION.SDK_INT >= 33) {
            flags = RECEIVER_EXPORTED;
        }
        registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * Returns without touching the views while the service is not yet available; the service-bound
     * broadcast calls this method again later.
     */
    public synchronized void updateDisplayXsmsList() {
        I_ServiceInterface service = app.service(false);
        if (service == null) {
            return;
        }
        List<Xsms> xsmsList = service.getXsms(null);
        // Every call discards all rows and rebuilds from the service list, so there is no
        // incremental update to keep in sync.
        linearLayout.removeAllViews();

        // With no messages the scroll view shrinks to 0 by 0 and takes no space in its parent;
        // otherwise it fills the parent.
        if (xsmsList.size() > 0) {
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        for (final Xsms xsms : xsmsList) {
            //Create a new row to be added.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row root's own layout parameters are not applied
            // when it is added later.
            final View view = layoutInflater.inflate(R.layout.messagelist_row, null);

            // A null entry still gets an empty inflated row, added at the end of the loop.
            if (xsms != null) {
                TextView alias = view.findViewById(R.id.message_alias);
                TextView loginname = view.findViewById(R.id.message_loginname);
                TextView time = view.findViewById(R.id.message_time);
                TextView text = view.findViewById(R.id.message_text);

                // The other party is the recipient for outgoing messages and the sender for
                // incoming ones.
                String otherPart;
                if (xsms.isOut()) {
                    otherPart = xsms.getToLoginName();
                    loginname.setText(xsms.getToLoginName());
                } else {
                    otherPart = xsms.getFromLoginName();
                    loginname.setText(xsms.getFromLoginName());
                }
                Buddy buddy = app.service(true).getBuddyManager().getBuddy(otherPart);
                // Your own login shows as alias plus login, for example "Anna / anna". An unknown
                // buddy shows the raw login, and a known buddy shows only its alias.
                if (otherPart.equals(app.getLoginName())) {
                    alias.setText(app.getAliasName() + " / " + otherPart);
                } else if (buddy == null) {
                    alias.setText(otherPart);
                } else {
                    alias.setText(buddy.getAlias());
                }

                time.setText(xsms.getSendTimestampLocalized());
                text.setText(xsms.getBody());

                ImageView messageicon = view.findViewById(R.id.message_icon);
                if (xsms.isOut()) {
                    messageicon.setImageResource(R.drawable.message_out);
                } else {
                    messageicon.setImageResource(R.drawable.message_in);
                }

                Button urlActionButton;
                urlActionButton = view.findViewById(R.id.message_button_action);

                // The label is the open string followed by the scheme before the first colon. For
                // example "geo:1,2" gives "geo", and a URL without a colon adds nothing.
                final String url = STFU.extractSingleSupportedUrl(xsms.getBody());
                if (url != null) {
                    urlActionButton.setClickable(true);

                    String typeName = "";
                    int index = url.indexOf(":");
                    if (index != -1) {
                        typeName = url.substring(0, index);
                    }

                    urlActionButton.setText(getString(R.string.lang_open) + typeName);
                    urlActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // ActivityNotFoundException, when no app handles the URI, only
                                // shows a toast; any other failure goes to the crash reporter.
                                Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                uriIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(uriIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Messagelist.this, R.string.toast_error_url_not_parseable, Toast.LENGTH_SHORT).show();
                            } catch (Throwable e) {
                                CrashReportSenderFennetro.instance().onExceptionMainThread(Messagelist.this, "urlActionButton", e);
                            }
                        }
                    });
                } else {
                    // Without a single supported URL the button stays visible but does not react
                    // to taps.
                    urlActionButton.setClickable(false);
                }

                Button answerButton = view.findViewById(R.id.message_button_answer);

                // Derived the same way as otherPart and captured as final so the reply listener
                // can pass it to SendMessage.
                final String buddyname;
                if (xsms.isOut() == true) {
                    buddyname = xsms.getToLoginName();
                } else {
                    buddyname = xsms.getFromLoginName();
                }

                answerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent sendMessageIntent = new Intent(Messagelist.this, SendMessage.class);
                            sendMessageIntent.putExtra("net.fennetro.android.EXTRA_LOGINNAME", buddyname);
                            Messagelist.this.startActivity(sendMessageIntent);
                        } catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(Messagelist.this, "answerButton", e);
                        }
                    }
                });
                // After the listener, which makes the button clickable again
                if (buddyname.equals(app.getLoginName()))
                    answerButton.setClickable(true);
                else if (app.service(true).getBuddyManager().getBuddy(buddyname) == null) {
                    // Replying is blocked for unknown buddies and for buddies whose inbound
                    // permissions lack "xsms", while your own login always stays replyable.
                    answerButton.setClickable(false);
                } else if (!app.service(true).getBuddyManager().getBuddy(buddyname).getInboundPermissionsStr().contains("xsms")) {
                    // This is a substring test on the permission string, so a value such as
                    // "pos,xsms" passes.
                    answerButton.setClickable(false);
                }
                Button deleteButton = view.findViewById(R.id.message_button_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Deletes by id, then rebuilds, which also removes the row that holds
                            // this button.
                            app.service(true).removeXsms(xsms.getId());

                            updateDisplayXsmsList();
                        } catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(Messagelist.this, "deleteButton", e);
                        }
                    }
                });
            }
            linearLayout.addView(view);
        } // end for
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messagemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_menu_newmessage) {
            startActivity(new Intent(this, SendMessage.class));
            return true;
        }

        // The listener given to the selection dialog removes every message and rebuilds the list.
        // This branch does not return true, so the item still falls through to the superclass call
        // below.
        if (item.getItemId() == R.id.button_menu_deleteallmessages) {
            deleteAllDialog.showDialogSelection(
                    R.string.lang_message_deleteallmessages,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            try {
                                app.service(true).removeAllXsms();

                                updateDisplayXsmsList();
                            } catch (Throwable e) {
                                CrashReportSenderFennetro.instance().onExceptionMainThread(Messagelist.this, "deleteAllButton", e);
                            }
                        }
                    });
        }
        return super.onOptionsItemSelected(item);
    }

}
