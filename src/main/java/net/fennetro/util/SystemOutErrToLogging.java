package net.fennetro.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Redirects System.out and System.err of the whole JVM into one file and back. All state is static
 * and shared by every caller.
 */
public class SystemOutErrToLogging {

    private static String redirectFileName;
    private static PrintStream orgOutStream;
    private static PrintStream orgErrStream;


    public static String getRedirectFileName() {
        return redirectFileName;
    }

    /**
     * Is System.out and System.err redirected to a File?
     *
     * @return boolean
     */
    public boolean isRedirected() {
        // True while the captured original stream is no longer the current System.out.
        return (orgOutStream != null && orgOutStream != System.out);
    }

    /**
     * Redirects System.out and System.err to the file named on the command line after argsKey.
     *
     * @param argsKey the command line option, a leading "-" is added if missing
     * @param args    command line arguments; the value following argsKey is used as file name
     * @return true if the output was redirected
     */
    public static boolean redirectOutErr(String argsKey, String[] args) {

        if (argsKey != null && argsKey.length() >= 1) {
            if (!argsKey.startsWith("-")) {
                argsKey = "-" + argsKey;
            }

            // Only the first occurrence of the key that has a following value is used. A key as
            // the last argument is ignored.
            for (int ii = 0; ii < args.length; ii++) {
                if (argsKey.equals(args[ii])) {
                    ii++;
                    if (ii < args.length) {
                        redirectOutErr(args[ii]);
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * If you wish to intercept the System.out or System.err stuff which may come from 3rd party software. And even if you'd prefer to log all that stuff
     * to a file.
     *
     * @param fileName System.out and System.err are appended to this file
     */
    public static void redirectOutErr(String fileName) {
        try {
            // Announced on the current streams before switching, so the message still reaches the
            // console.
            System.out.println("Redirecting System.out and System.err to " + fileName);
            System.err.println("Redirecting System.out and System.err to " + fileName);
            // Originals are captured only on the first call, so restoreOutErr always returns to
            // those streams, never to an earlier redirect file.
            if (SystemOutErrToLogging.orgOutStream == null)
                SystemOutErrToLogging.orgOutStream = System.out;
            if (SystemOutErrToLogging.orgErrStream == null)
                SystemOutErrToLogging.orgErrStream = System.err;

            // The file is opened in append mode, and out and err share this one PrintStream.
            PrintStream redirect = new PrintStream(new FileOutputStream(fileName, true));
            System.setOut(redirect);
            System.setErr(redirect);
            SystemOutErrToLogging.redirectFileName = fileName;
        } catch (FileNotFoundException e) {
            System.out.println("IO redirection System.out and System.err to file '" + fileName + "' failed: " + e.toString());
            e.printStackTrace();
            restoreOutErr();
        } catch (Throwable e) {
            System.out.println("Redirecting System.out and System.err to file '" + fileName + "' failed: " + e.toString());
            e.printStackTrace();
            restoreOutErr();
        }
    }

    public static void restoreOutErr() {
        // Does nothing if no redirect was ever attempted.
        if (orgOutStream != null)
            System.setOut(orgOutStream);
        if (orgErrStream != null)
            System.setErr(orgErrStream);
    }

    public static void main(String args[]) {
        if (args.length == 0) {
            redirectOutErr("stdout-stderr.log");
            System.out.println("Hello world default");
        }
        else {
            redirectOutErr("zenviVex/redirectOutErrFileName", args);
            System.out.println("Hello world from -zenviVex/redirectOutErrFileName");
        }
        restoreOutErr();
        System.out.println("Restored output to default");
    }
}
