/*
 * Relaunches at most one still-alive dialog activity, checking the unlicensed, account-expired and
 * login-failed screens in that order of priority.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.content.Intent;

import net.fennetro.android.activity.AccountExpired;
import net.fennetro.android.activity.LoginFailedDialog;
import net.fennetro.android.activity.UnlicensedDialog;

public class DialogCheck {
	public static void bringDialogsToFront(Context context) {
		if (UnlicensedDialog.isAlive) {
			Intent intent= new Intent(context, UnlicensedDialog.class);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);		
		} else if (AccountExpired.isAlive) {
			Intent intent = new Intent(context, AccountExpired.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (LoginFailedDialog.isAlive) {
			Intent intent = new Intent(context, LoginFailedDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
