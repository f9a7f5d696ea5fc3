/*
 * Shows the "title" and "message" intent extras in a dialog built in code, with an OK button. The
 * optional "parseHtml" extra renders both as HTML. The activity ends when the dialog is closed by
 * OK or cancelled.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.misc.TextSize;

public class MessageDialog extends Activity {

	private Dialog dialog;
	private Intent launchIntent;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = "";
		String message = "";
		boolean isHtml = false;

		launchIntent = getIntent();

		if (launchIntent.hasExtra("title")) {
			title = launchIntent.getStringExtra("title");
		}

		if (launchIntent.hasExtra("message")) {
			message = launchIntent.getStringExtra("message");
		}

		if (launchIntent.hasExtra("parseHtml")) {
			isHtml = launchIntent.getBooleanExtra("parseHtml", false);
		}

		// With neither a title nor a message there is nothing to show, so the activity finishes at
		// once without opening a dialog.
		if (message.equals("") && title.equals("")) {
			finish();
			return;
		}

		dialog = new Dialog(this);

		if (!title.equals("")) {
			// With parseHtml set, title and message both go through TextSize.fromHtml; otherwise
			// they are shown as plain text.
			if (isHtml) {
				dialog.setTitle(TextSize.fromHtml(title));
			} else {
				dialog.setTitle(title);
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (!message.equals("")) {
			// The message sits in a ScrollView so that long text can scroll above the OK button.
			ScrollView scroller = new ScrollView(this);
			TextView messageTextView = new TextView(this);
			if (isHtml) {
				messageTextView.setText(TextSize.fromHtml(message));
			} else {
				messageTextView.setText(message);
			}
			scroller.addView(messageTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(scroller);
		}

		Button okButton = new Button(this);
		okButton.setText(R.string.lang_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before finishing so its window does not outlive the
				// activity.
				dialog.dismiss();
				MessageDialog.this.finish();
			}
		});
		layout.addView(okButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.setContentView(layout);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog1) {
				finish();
			}
		});

		dialog.show();
	}

}
