/*
 * Compose screen for a message. The spinner lists buddies with inbound "xsms" permission and then
 * your own login last. An optional login-name extra preselects the recipient, and the screen
 * closes if that recipient is unknown or not in the list. The send button checks the text length
 * and connection status, builds an Xsms, attaches the last position when its accuracy is good
 * enough, sends it and finishes.
 */
package net.fennetro.android.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.FennetroDialog;
import net.fennetro.android.util.FennetroException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendMessage extends AppCompatActivity {

    private FennetroApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (FennetroApplication) getApplication();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.writemessage_view);
        setSupportActionBar((Toolbar) findViewById(R.id.writemessage_toolbar));
        Spinner spinner = findViewById(R.id.messagereceiver);

        Buddy[] buddylist = app.service(true).getBuddyManager().getBuddiesWithInboundPermission("xsms");
        // The two arrays run in parallel, so alias[i] is the spinner text for buddyname[i]. One
        // extra slot holds your own login: with 2 buddies the length is 3 and you sit at index 2,
        // which is the getCount() - 1 used below.
        final String buddyname[] = new String[buddylist.length + 1];
        String alias[] = new String[buddylist.length + 1];
        for (int i = 0; i < buddylist.length; i++) {
            buddyname[i] = buddylist[i].getLoginName();
            alias[i] = buddylist[i].getAliasAndLoginName();
        }
        buddyname[buddylist.length] = app.getLoginName();
        alias[buddylist.length] = app.getAliasName() + " / " + app.getLoginName();
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, alias);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("net.fennetro.android.EXTRA_LOGINNAME")) {
                String loginname = extras.getString("net.fennetro.android.EXTRA_LOGINNAME");
                if (loginname.equals(app.getLoginName())) {
                    spinner.setSelection(adapter.getCount() - 1);
                } else {
                    if (app.service(true).getBuddyManager().getBuddy(loginname) == null) {
                        log.warn("Buddy " + loginname + "is Unknown, cancelling SendMessageActivity launch.");
                        finish();
                        return;
                    }
                    // The position is found by display string, so it relies on
                    // getAliasAndLoginName returning the same text that filled alias. A known
                    // buddy without "xsms" permission is not in the list and gets -1.
                    int position = adapter.getPosition(app.service(true).getBuddyManager().getBuddy(extras.getString("net.fennetro.android.EXTRA_LOGINNAME"))
                            .getAliasAndLoginName());
                    if (position < 0) {
                        log.warn("Buddy " + loginname + " is not a message receiver, cancelling SendMessageActivity launch.");
                        finish();
                        return;
                    }
                    spinner.setSelection(position);
                }
            }
        }

        Button button = findViewById(R.id.button_sendmessage);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EditText msg = findViewById(R.id.messagetext);
                    // Empty text and one-character text each get their own error before the
                    // connection state is checked; sending needs at least 2 characters and a
                    // status of ALIVE.
                    if (msg.getEditableText().length() == 0) {
                        FennetroDialog alert = new FennetroDialog(SendMessage.this);
                        alert.showDialogError(R.string.lang_message_msg_empty);
                    } else if (msg.getEditableText().length() < 2) {
                        FennetroDialog alert = new FennetroDialog(SendMessage.this);
                        alert.showDialogError(R.string.lang_message_msg_too_short);
                    } else if (app.service(true).getConnectionStatus() != StatusEnum.ALIVE) {
                        FennetroDialog alert = new FennetroDialog(SendMessage.this);
                        alert.showDialogError(R.string.lang_message_msg_offline);
                    } else {
                        try {
                            // The recipient is looked up by spinner position in buddyname, which
                            // works only because the adapter was filled in the same order as the
                            // array.
                            Xsms message = new Xsms(
                                    app.getLoginName(),
                                    buddyname[spinner.getSelectedItemPosition()].toString(),
                                    true,
                                    msg.getEditableText().toString());
                            Location l = FennetroLocationManager2.getInstance().getLastKnownLocation();
                            if (l != null) {
                                // Location.getAccuracy is in metres, so a position is attached
                                // only when its accuracy radius is under 2000 m.
                                if (l.getAccuracy() < 2000.0F) {
                                    message.setEnmea(Helper.convert(l).getEnmea());
                                }
                            }
                            app.service(true).sendXsms(message);
                            // Closes only after sendXsms returns. A FennetroException keeps the
                            // screen open with an error dialog, so the text is not lost.
                            finish();
                        } catch (FennetroException e) {
                            // A FennetroException shows a generic send error, while any other
                            // Throwable reaches the outer catch and the crash reporter.
                            e.printStackTrace();
                            FennetroDialog alert = new FennetroDialog(SendMessage.this);
                            alert.showDialogError(R.string.lang_message_msg_error);
                        }
                    }

                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(SendMessage.this, "", e);
                }
            } // of onclick
        }); // of onclick listener
    } // end of oncreate

    /**
     * Declared after onCreate but set when the object is constructed, so it is ready when onCreate
     * logs.
     */
    private final Logger log = LoggerFactory.getLogger("SendMessageActivity");
}
