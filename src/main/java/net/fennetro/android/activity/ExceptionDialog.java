/*
 * Shows an error notice in a dialog built in code, with one button that sends the recorded log.
 * The activity has no other content and finishes when the dialog is cancelled.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.logging.JavaLoggingRedirector;

/**
 * Exception dialog.
 * <ul>
 * <li>Show messagebox.
 * <li>Let user send the log.
 * </ul>
 *
 */
public class ExceptionDialog extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup dialog, and blank content
		Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.lang_exception_dialog_title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Add message
		TextView messageTextView = new TextView(this);
		messageTextView.setText(R.string.lang_exception_dialog_message);
		messageTextView.setPadding(2, 2, 2, 2);
		layout.addView(messageTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Setup send log button
		Button sendLogButton = new Button(this);
		sendLogButton.setText(R.string.about_button_send_log);
		sendLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// getLineDump(false) takes the log handler's recorded lines as text for the
					// crash sender. On success a done toast appears and the button is hidden, so
					// the log cannot be sent twice from this dialog.
					String dumpAsText = JavaLoggingRedirector.fennetroLogHandler.getLineDump(false);
					CrashReportSenderFennetro.instanceAndroid().onSendLog(ExceptionDialog.this, dumpAsText);
					FennetroApplication.instance().showToast(
							getApplicationContext().getResources().getString(R.string.crash_dialog_logsend_done), false);

					sendLogButton.setVisibility(View.GONE);
				} catch (Throwable t) {
					// Any failure is printed and reported by a toast, and the button stays visible
					// so the user can try again.
					t.printStackTrace();
					FennetroApplication.instance().showToast(
									getApplicationContext().getResources().getString(R.string.crash_dialog_logsend_failed), false);
				}
			}
		});
		layout.addView(sendLogButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Show dialog with content
		dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Cancelling, for example with back, ends the activity too, since nothing else is left on
		// screen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
