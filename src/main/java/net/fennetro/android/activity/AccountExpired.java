/*
 * Tells the user their account has expired, in a dialog that lists the support mail address and
 * phone number together with the user's login name and device ID, and offers buttons to dial
 * support or write a mail to it. onCreate builds the dialog from the accountexpired layout, reads
 * the two identifiers once and wires both buttons and the cancel listener before showing it. The
 * activity finishes after either button hands off successfully, when the dialog is cancelled, or
 * when it resumes with the dialog no longer showing. The static isAlive flag is set at the end of
 * onCreate and cleared in onDestroy.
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

public class AccountExpired extends Activity {
  
  /**
   * The dialog is the only UI of this activity, so onResume checks its visibility to decide
   * whether the activity should stay.
   */
  private Dialog dialog;
  private FennetroApplication app;
  /**
   * Static, so it is shared by every instance of this class: true from the end of onCreate until
   * any instance's onDestroy runs.
   */
  public static boolean isAlive;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (FennetroApplication)getApplication();
    dialog = new Dialog(this);
    dialog.setTitle(getResources().getString(R.string.dialog_accountexpired_title)+" "+getResources().getString(R.string.oem_app_name));
    dialog.setContentView(R.layout.accountexpired);
    TextView textView = (TextView)dialog.findViewById(R.id.accountexpired_message);
    Button callButton = (Button)dialog.findViewById(R.id.accountexpired_call);
    Button mailButton = (Button)dialog.findViewById(R.id.accountexpired_mail);
    TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Both values are final so the click listeners can capture them; they appear in the message
    // text and again in the mail body.
    final String deviceId = tMgr.getDeviceId();
    final String login = app.getLoginName();
    
    callButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // ACTION_DIAL opens the dialer with the support number filled in but does not place the
          // call; finish runs only if startActivity did not throw, otherwise the dialog stays and
          // the error goes to the crash reporter.
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getResources().getString(R.string.oem_app_support_phone))));
          AccountExpired.this.finish();
        }
        catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(AccountExpired.this, "callButton", t);
        }
      }
    });
    
    mailButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.setType("plain/text");
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.oem_app_support_mail)});
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.oem_app_name)+": "+getResources().getString(R.string.dialog_accountexpired_subject));
          // The body carries the login and device ID so support can identify the account, for
          // example "User: anna\nIMEI: 1234\n\n".
          String summary = "User: "+login+"\nIMEI: "+deviceId + "\n\n";
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, summary);
          
          Intent mailer = Intent.createChooser(emailIntent, "Send report");
          // The chooser is started with a new task so the mail app is not stacked on this
          // activity, which finishes right after.
          mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AccountExpired.this.startActivity(mailer);
          AccountExpired.this.finish();
        }
        catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(AccountExpired.this, "button", t);
        }
      }
    });
    
    // The message text is the expiry notice, a blank line, the support mail and phone, another
    // blank line, then the notice with the user's login and device ID, one item per line.
    String text = getResources().getString(R.string.dialog_accountexpired_message)+"\n"+
        "\n"+
        getResources().getString(R.string.dialog_accountexpired_mailadress)+" "+getResources().getString(R.string.oem_app_support_mail)+"\n"+ 
        getResources().getString(R.string.dialog_accountexpired_phonenumber)+" "+getResources().getString(R.string.oem_app_support_phone)+"\n"+
        "\n"+
        getResources().getString(R.string.dialog_accountexpired_notice)+"\n"+
        getResources().getString(R.string.dialog_accountexpired_yourlogin)+" "+login+"\n"+
        getResources().getString(R.string.dialog_accountexpired_yourimei)+" "+deviceId+"\n";
    
    textView.setText(text);

    // Cancelling the dialog with Back or an outside touch ends the activity instead of leaving an
    // empty screen behind.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface arg0) {
        AccountExpired.this.finish();
      }
    });
    dialog.show();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    // Set only after the dialog is shown, so an exception earlier in onCreate leaves the flag
    // unchanged.
    isAlive = true;
  }
  
  @Override
  public void onResume() {
    super.onResume(); 
    // The first onResume follows onCreate, where the dialog was already shown, so it passes; if
    // the dialog has gone by the time the activity returns to the front, the activity finishes.
    if (!dialog.isShowing()) {
      this.finish();
    };
  }
  
  public void onDestroy() {
    // Cleared before the superclass call, so the flag reads false as soon as any instance starts
    // to be destroyed.
    isAlive = false;
    super.onDestroy();
  }

}
