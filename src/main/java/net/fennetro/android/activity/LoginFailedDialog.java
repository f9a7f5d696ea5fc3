/*
 * Asks again for login name and password after a failed login, stores them and toggles the
 * connection. onCreate starts application initialization on a separate thread. The dialog appears
 * only when hasService and the foreground state line up, that is, at whichever of onResume and
 * serviceConnected comes second.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.I_ServiceConnectionDone;

public class LoginFailedDialog extends Activity implements I_ServiceConnectionDone {


	private FennetroApplication app;

	private boolean hasService = false;
	/**
	 * Set only when onResume runs before the service has connected, so serviceConnected knows to
	 * show the dialog; onPause clears it.
	 */
	private boolean isInFront = false;

	private Dialog dialog;

	/**
	 * Static flag readable by other code: true from the end of onCreate until onDestroy.
	 */
	public static boolean isAlive = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FennetroApplication) this.getApplication();

		new Thread() {
			@Override
			public void run() {
				app.initialize(LoginFailedDialog.this);
			}
		}.start();


		dialog = new Dialog(this);
		dialog.setTitle(this.getResources().getString(R.string.dialog_loginfailed_title) + " - " +
				this.getResources().getString(R.string.oem_app_name));
		dialog.setContentView(R.layout.loginfailed);

		final EditText loginName = (EditText) dialog.findViewById(R.id.dialog_loginfailed_user);
		final EditText password = (EditText) dialog.findViewById(R.id.dialog_loginfailed_password);

		loginName.setText(app.getLoginNameFull());
		// Prefilled with the app's login name and the stored password, which is empty if none is
		// stored.
		password.setText(app.sharedPreferences.getString("config_password", ""));

		Button connectButton = (Button) dialog.findViewById(R.id.dialog_loginfailed_connectbutton);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// commit writes synchronously, so the trimmed values are stored before
					// toggleConnection runs; the activity then finishes.
					app.sharedPreferences.edit()
							.putString("config_user", loginName.getText().toString().trim())
							.putString("config_password", password.getText().toString().trim())
							.commit();
					app.service(true).toggleConnection();
					finish();
				} catch(Throwable t) { CrashReportSenderFennetro.instance().onExceptionMainThread(LoginFailedDialog.this, "", t); }
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog1) {
				finish();
			}
		});

		isAlive = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hasService) {
			dialog.show();
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		} else {
			isInFront = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			dialog.dismiss();
		} catch(Exception e) {
			e.printStackTrace();
		}
		isInFront = false;
	}

	@Override
	public void onDestroy() {
		isAlive = false;
		super.onDestroy();
	}

	@Override
	public void serviceConnected() {
		hasService = true;
		if (isInFront) {
			dialog.show();
		}
	}

}
