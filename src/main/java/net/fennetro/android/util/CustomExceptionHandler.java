/*
 * Handles an uncaught exception by writing its stack trace to a file, then passing it to the
 * handler that was the default at construction, and finally killing the process. Reports go to the
 * app's external files directory under a timestamp name, or to internal storage when external
 * storage is missing.
 */
package net.fennetro.android.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import net.fennetro.android.FennetroApplication;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Logger log = LoggerFactory.getLogger(CustomExceptionHandler.class.getName());

	private Thread.UncaughtExceptionHandler defaultUEH;
	private FennetroApplication app;

	public CustomExceptionHandler(FennetroApplication app) {
		this.app = app;

		// Captures whichever handler is the default at construction; delegating to it keeps the
		// platform's usual crash handling.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();

		String stackTrace;
		String timestamp = IsoDateParser.getCurrentUTCTimestamp();

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		stackTrace = result.toString();
		printWriter.close();

		String filename = FennetroConstants.makeValidFileName(timestamp + ".stacktrace", true);

		File sdDir = app.getExternalFilesDir(null);
		File reportFile = null;

		// The internal fallback uses the fixed name stacktrace, so each crash there overwrites the
		// previous report, while external reports accumulate by timestamp.
		if (sdDir != null && sdDir.exists()) {
			reportFile = new File(sdDir, filename);
		} else {
			sdDir = app.getFilesDir();
			filename = "stacktrace";
			reportFile = new File(sdDir, filename);
		}

		reportFile.delete();
		try {
			reportFile.createNewFile();
			BufferedWriter buf = new BufferedWriter(new FileWriter(reportFile));
			buf.write(stackTrace);
			buf.flush();
			buf.close();

		} catch (Throwable tt) {
			log.error("Can't write uncaughtException to file: "+tt.toString());
			if (e != null) {
				log.error("Orig exception was: "+e.toString());
			}
		}

		defaultUEH.uncaughtException(t, e);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
