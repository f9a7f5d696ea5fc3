package net.fennetro.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennetro.util.FennetroConstants;

/**
 * Small static helpers for texts, numbers and diagnostics.
 */
public class STFU {

    /** The links the app can open: web pages, map positions, phone numbers and mail addresses. */
    private static final Pattern SUPPORTED_URL = Pattern.compile("(https?://|geo:|tel:|mailto:)[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

    /** The lines of the stack trace, the throwable's own line first. */
    public static String[] getStackTraceArray(Throwable throwable) {
        return FennetroConstants.getStackTraceStr(throwable).split("\n");
    }

    /** The link if the text holds exactly one supported link, else null. */
    public static String extractSingleSupportedUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = SUPPORTED_URL.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String url = matcher.group();
        return matcher.find() ? null : url;
    }

    /** Keeps the digits and a leading minus sign: "-12a3" gives "-123". */
    public static String stripToNumeric(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c) || (c == '-' && i == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A decimal comma becomes a dot: "12,5" gives "12.5". */
    public static String formatToDottedDecimal(String value) {
        if (value == null) {
            return null;
        }
        return value.trim().replace(',', '.');
    }

    /** Accepts a decimal comma too; text that is no number gives the default. */
    public static double toDouble(String value, double defaultValue) {
        return FennetroConstants.toDoubleRelaxed(value, defaultValue, -1, false);
    }

    /** Splits at each separator, keeping empty parts; null gives no parts. */
    public static List<String> splitString(String text, char separator) {
        if (text == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(text.split(Pattern.quote(String.valueOf(separator)), -1));
    }

    /** The Java heap (used, total, maximum) and the native heap of the process. */
    public static String getMemoryUsageInfo() {
        Runtime runtime = Runtime.getRuntime();
        return "java used=" + FennetroConstants.humanReadableByteCount(runtime.totalMemory() - runtime.freeMemory(), true)
                + " total=" + FennetroConstants.humanReadableByteCount(runtime.totalMemory(), true)
                + " max=" + FennetroConstants.humanReadableByteCount(runtime.maxMemory(), true)
                + ", native used=" + FennetroConstants.humanReadableByteCount(android.os.Debug.getNativeHeapAllocatedSize(), true);
    }
}
