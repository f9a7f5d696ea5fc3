/*
 * Opens whatever app handles a given uri with ACTION_VIEW and reports failure as a returned
 * message instead of an exception.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchAppByIntent
{
	private static final Logger log = LoggerFactory.getLogger("CallOtherAppByIntent");

	/**
	 * Starts the app handling the given uri
	 * @param navigationIntent
	 * @param ctx
	 * @return null on success, otherwise an error message
	 */
	public String openNavigationApp(String navigationIntent, Context ctx)
	{
		try
		{
			if(navigationIntent == null || navigationIntent.length() == 0)
			{
				log.warn("Could not start app by intent with empty uri");
				return  "Could not start app by intent with empty uri";
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationIntent));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// ctx may be an application context, and starting an activity from a non-Activity
			// context requires NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			ctx.startActivity(intent);

		} catch (Throwable exp)
		{
			log.warn("Could not start app by intent uri '"+navigationIntent+"': "+exp.toString());
			// Any failure, including no app handling the uri, yields a message; null is returned
			// only after startActivity succeeded.
			return  "Could not launch app with "+navigationIntent+": "+exp.toString();
		}
		return null;
	}
}
