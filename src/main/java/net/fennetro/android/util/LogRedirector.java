/*
 * Sends log messages as broadcasts limited to this app's package, so a receiver inside the app can
 * collect them. Every info, warning and severe overload passes its level to sendLogIntent. Info
 * and warning carry an error code only when one is given, while severe without a code uses
 * INTERNAL_UNKNOWN. Each message is converted with toString, so a null message throws before
 * anything is sent.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;

import net.fennetro.util.ErrorCode;

/**
 * Log message redirector, sends log messages as broadcast intents
 *
 */
public final class LogRedirector
{
	private final Context context;
	private final String logtag;
	
	public LogRedirector(final Context context, final String logtag)
	{
		this.context = context;
		this.logtag = logtag;
	}
	
	public void info(final Object message)
	{
		this.sendLogIntent(message.toString(), null, Level.INFO, null);
	}
	
	public void info(final Object message, final ErrorCode errorCode)
	{
		this.sendLogIntent(message.toString(), errorCode, Level.INFO, null);
	}

	public void warning(final Object message)
	{
		this.sendLogIntent(message.toString(), null, Level.WARNING, null);
	}
	
	public void warning(final Object message, final ErrorCode errorCode)
	{
		this.sendLogIntent(message.toString(), errorCode, Level.WARNING, null);
	}
	
	public void warning(final Object message, final Throwable throwable)
	{
		this.sendLogIntent(message.toString(), null, Level.WARNING, throwable);
	}
	
	public void warning(final Object message, final ErrorCode errorCode, final Throwable throwable)
	{
		this.sendLogIntent(message.toString(), errorCode, Level.WARNING, throwable);
	}
	
	public void severe(final Object message)
	{
		this.sendLogIntent(message.toString(), ErrorCode.INTERNAL_UNKNOWN, Level.SEVERE, null);
	}
	
	public void severe(final Object message, final ErrorCode errorCode)
	{
		this.sendLogIntent(message.toString(), errorCode, Level.SEVERE, null);
	}
	
	public void severe(final Object message, final Throwable throwable)
	{
		this.sendLogIntent(message.toString(), ErrorCode.INTERNAL_UNKNOWN, Level.SEVERE, throwable);
	}
	
	public void severe(final Object message, final ErrorCode errorCode, final Throwable throwable)
	{
		this.sendLogIntent(message.toString(), errorCode, Level.SEVERE, throwable);
	}

	private void sendLogIntent(final String message, final ErrorCode errorCode, final Level level, final Throwable throwable)
	{
		// Extras are the tag, the message, the level name, the error code if any, the send time in
		// milliseconds and, for a throwable, its message and the array from
		// STFU.getStackTraceArray.
		final Intent intent = new Intent("net.fennetro.android.BROADCAST_LOG");
		intent.putExtra("net.fennetro.android.EXTRA_LOG_TAG", this.logtag);
		intent.putExtra("net.fennetro.android.EXTRA_LOG_MESSAGE", message);
		intent.putExtra("net.fennetro.android.EXTRA_LOG_LEVEL", level.getName());
		if (errorCode != null)
		{
			intent.putExtra("net.fennetro.android.EXTRA_LOG_ERRORCODE", errorCode.getErrorCode());
		}
		intent.putExtra("net.fennetro.android.EXTRA_LOG_TIMESTAMP", System.currentTimeMillis());
		if (throwable != null)
		{
			intent.putExtra("net.fennetro.android.EXTRA_LOG_EXCEPTION", throwable.getMessage());
			intent.putExtra("net.fennetro.android.EXTRA_LOG_STACKTRACE", STFU.getStackTraceArray(throwable));
		}
		// setPackage limits delivery to receivers in the app's own package, so log text does not
		// reach other apps.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
