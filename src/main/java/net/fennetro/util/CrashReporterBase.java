/*
 * Routes thread exceptions to one shared reporter. instance() lazily creates a default reporter
 * whose handlers only print the stack trace, and the static onExceptionTread forwards to that
 * reporter or, when none exists yet, prints the trace itself.
 */
package net.fennetro.util;

public class CrashReporterBase {
	public static CrashReporterBase theCrashReporter;
	private static Object monitor = new Object();

	public static CrashReporterBase instance() {
		synchronized (CrashReporterBase.class) {
			if (theCrashReporter == null) {
				theCrashReporter = new CrashReporterBase();
			}
		}
		return theCrashReporter;
	}

	public static void onExceptionTread(Object key, String extraInfo, Throwable t) {
		// Uses its own monitor, not the class lock taken in instance(), so the two do not block
		// each other.
		synchronized (monitor) {
			if (theCrashReporter == null) {
				if (t != null) {
					t.printStackTrace();
				}
				return;
			}
			theCrashReporter.onExceptionThread(key, extraInfo, t);
		}

	}

	public void onExceptionThread(Object key, String extraInfo, Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}

	public void onExceptionMainThread(Object key, String extraInfo, Throwable t) {
		onExceptionThread(key, extraInfo, t);

	}

}
