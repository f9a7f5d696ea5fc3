/*
 * Shows a dialog about the missing license as the whole content of this activity. Its button opens
 * the store page for this package. The activity finishes when the button is pressed, the dialog is
 * cancelled, or it resumes with the dialog gone. isAlive is true from onCreate until onDestroy.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import net.fennetro.android.R;

public class UnlicensedDialog extends Activity
{
	public static boolean isAlive = false;
	
	private Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dialog = new Dialog(this);
		dialog.setTitle(R.string.unlicensed_dialog_title);
		dialog.setContentView(R.layout.unlicensed_dialog);
		Button market = (Button) dialog.findViewById(R.id.unlicensed_marketbutton);
		
		market.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+getPackageName()));
				startActivity(marketIntent);
				finish();
		    }
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		
		dialog.show();
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		isAlive = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// If the dialog was closed without a cancel, or the activity returns with it hidden, the
		// activity finishes instead of staying empty.
		if(!dialog.isShowing()) finish();
	}
	
	@Override
	public void onDestroy()
	{
		isAlive = false;
		super.onDestroy();
	}
}
