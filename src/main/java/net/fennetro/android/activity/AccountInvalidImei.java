/*
 * Tells the user that the account is not valid for this device, using the same accountexpired
 * layout, buttons and support details as the expired-account screen, with a different title and
 * opening message. onCreate reads the device ID and login name once, builds the message and wires
 * call, mail and cancel handling before showing the dialog. Each successful hand-off to the dialer
 * or mail chooser, a cancel, or a resume without the dialog showing finishes the activity. The
 * static isAlive flag marks the span from the end of onCreate to onDestroy.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;

public class AccountInvalidImei extends Activity {
  
  /**
   * The dialog holds the whole UI; onResume finishes the activity once it is no longer showing.
   */
  private Dialog dialog;
  private FennetroApplication app;
  /**
   * Static, so the value is shared by all instances of this class rather than kept per activity.
   */
  public static boolean isAlive;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (FennetroApplication)getApplication();
    dialog = new Dialog(this);
    dialog.setTitle(getResources().getString(R.string.dialog_accounillegaldeviceid_title)+" "+getResources().getString(R.string.oem_app_name));
    // Reuses the expired-account layout, so the view IDs looked up below carry the accountexpired
    // prefix.
    dialog.setContentView(R.layout.accountexpired);
    TextView textView = (TextView)dialog.findViewById(R.id.accountexpired_message);
    Button callButton = (Button)dialog.findViewById(R.id.accountexpired_call);
    Button mailButton = (Button)dialog.findViewById(R.id.accountexpired_mail);
    TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Final so the anonymous listeners can use them; the device ID is the one the title and
    // message refer to.
    final String deviceId = tMgr.getDeviceId();
    final String login = app.getLoginName();
    
    callButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Opens the dialer with the support number already entered; the activity finishes only
          // when that start succeeded, and a failure is reported while the dialog stays open.
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getResources().getString(R.string.oem_app_support_phone))));
          AccountInvalidImei.this.finish();
        }
        catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(AccountInvalidImei.this, "callButton", t);
        }
      }
    });
    
    mailButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          // The support address goes in as a one-element array because EXTRA_EMAIL takes a list of
          // recipients.
          emailIntent.setType("plain/text");
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.oem_app_support_mail)});
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.oem_app_name)+": "+getResources().getString(R.string.dialog_accountexpired_subject));
          // The mail body repeats the login and device ID so support can look up the account
          // without asking.
          String summary = "User: "+login+"\nIMEI: "+deviceId + "\n\n";
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, summary);
          
          Intent mailer = Intent.createChooser(emailIntent, "Send report");
          // The chooser runs in a new task and this activity finishes immediately after starting
          // it.
          mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AccountInvalidImei.this.startActivity(mailer);
          AccountInvalidImei.this.finish();
        }
        catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(AccountInvalidImei.this, "mailButton", t);
        }
      }
    });
    
    // Only the first line differs from the expired-account text: the invalid-device message, then
    // support mail and phone, then the user's login and device ID under the notice.
    String text = getResources().getString(R.string.dialog_accountillegaldeviceid)+"\n"+
        "\n"+
        getResources().getString(R.string.dialog_accountexpired_mailadress)+" "+getResources().getString(R.string.oem_app_support_mail)+"\n"+ 
        getResources().getString(R.string.dialog_accountexpired_phonenumber)+" "+getResources().getString(R.string.oem_app_support_phone)+"\n"+
        "\n"+
        getResources().getString(R.string.dialog_accountexpired_notice)+"\n"+
        getResources().getString(R.string.dialog_accountexpired_yourlogin)+" "+login+"\n"+
        getResources().getString(R.string.dialog_accountexpired_yourimei)+" "+deviceId+"\n";
    
    textView.setText(text);
    
    // A cancel ends the activity, so Back or an outside touch does not leave an empty screen.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface arg0) {
        AccountInvalidImei.this.finish();
      }
    });
    dialog.show();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    // Set after the dialog is shown; an exception earlier in onCreate leaves the flag as it was.
    isAlive = true;
  }
  
  @Override
  public void onResume() {
    super.onResume(); 
    // If the dialog is gone when the activity comes back to the front, the activity closes instead
    // of showing nothing.
    if (!dialog.isShowing()) {
      this.finish();
    };
  }
  
  public void onDestroy() {
    // Cleared before the superclass call, so the flag turns false as soon as destruction starts.
    isAlive = false;
    super.onDestroy();
  }

}
