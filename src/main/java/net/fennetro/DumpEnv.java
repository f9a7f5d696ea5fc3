/*
 * Prints a diagnostic snapshot of the process to standard out. It starts with the output of the
 * date and locale commands and the JVM's current date, default time zone and locale, then prints
 * every environment variable and every system property as key=value lines. dumpEnv does all the
 * printing, exec runs one command and returns its output as text, and main only calls dumpEnv.
 */
package net.fennetro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.fennetro.util.IsoDateParser;

/**
 * Dump the operating system environment to standard out
 *
 *
 */
public class DumpEnv {

	public static void dumpEnv() {
		IsoDateParser.getIsoDateNoMillis(new Date(1647216000000l));
		System.out.println("date=" + exec("date"));
		System.out.println("java.util.Date=" + new Date().toString());
		// Offsets are in milliseconds and integer division reduces them to whole hours, so a raw
		// offset of 19800000 ms prints as 5. The display name follows the DST value with no
		// separator.
		System.out.println("java.util.TimeZone="
				+ TimeZone.getDefault().getID()
				+ " Offset="
				+ (TimeZone.getDefault().getRawOffset() / 1000 / 3600)
				+ "h  daySave="
				+ (TimeZone.getDefault().getDSTSavings() / 1000 / 3600)
				+ ""
				+ TimeZone.getDefault().getDisplayName());
		System.out.println("java.util.Locale=" + Locale.getDefault());
		System.out.println("locale=" + exec("locale"));
		System.out.println("------env-----");
		Map<String, String> m = System.getenv();
		// The environment map has no guaranteed iteration order, so the line order can differ
		// between runs.
		for (Map.Entry<String, String> entry : m.entrySet()) {
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
		System.out.println("------Properties-----");
		for (Object key : System.getProperties().keySet()) {
			System.out.println(key.toString() + "="
					+ System.getProperty(key.toString()));
		}
	}

	/**
	 * Runtime.exec splits the string on whitespace and runs it without a shell. The standard
	 * output lines come back joined by "\n" with no trailing newline, and no output gives "".
	 */
	public static String exec(String cmd) {
		try {
			String str = "";
			Process p = Runtime.getRuntime().exec(cmd);
			InputStream stdoutStream = p.getInputStream();
			InputStreamReader s = new InputStreamReader(stdoutStream);
			BufferedReader stdoutBuffered = new BufferedReader(s);
			String line;
			while ((line = stdoutBuffered.readLine()) != null) {
				if (str.length() > 0)
					str += "\n";
				str += line;
			}
			// Waits for exit only after stdout reaches end of stream. The exit code is not
			// checked, so a failing command still returns whatever it printed.
			p.waitFor();
			return str;
		} catch (Throwable t) {
			t.printStackTrace();
			return t.toString();
		}
	}

	public static void main(String args[]) {
		dumpEnv();
	}
}
