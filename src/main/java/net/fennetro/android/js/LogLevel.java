package net.fennetro.android.js;

/**
 * Same values as the fennetro.LOGLEVEL_* constants defined for scripts.
 */
public class LogLevel {
    public static int BLACK = -1;
    public static int INFO = 0;
    public static int WARN = 1;
    public static int ERROR = 2;
}
