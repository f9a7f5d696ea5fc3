/*
 * Builds caster-side NTRIP text: the STR, NET and CAS source table entries for one fixed base, a
 * whole source table for a given mount point and position, and the current HTTP date. It also
 * parses HTTP date headers back into dates. The date parser tries RFC 1123, then RFC 1036, then
 * asctime, then ISO 8601, and returns the first result that succeeds, or null.
 */
package net.fennetro.ntrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import net.fennetro.util.IsoDateParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtripRtcmCaster {

    private static Logger log = LoggerFactory.getLogger(NtripRtcmCaster.class.getName());

    public static final String NTRIP_CASTER_IDENTIFIER = "NTRIP Caster ntrip-caster.example";
    public static final int    LAT_LON_DIGITS = 2;
    public static final String NTRIP_VERSION = "1.0";

    /**
     * Always builds the STR line from the same fixed identifier and coordinates, whatever name is
     * passed in.
     */
    public static String getRoyalBaseSRC(String name) {
        return SourceTableSTR.createRoyalBasePlus("wt-r9r-190101", 47.78, 9.16).toNtrip();
    }
    public static String getRoyalBaseNET() {
        return SourceTableNET.createRoyalBasePlus("wt-r9r-190101").toNtrip();
    }
    public static String getRoyalBaseCAS() {
        return SourceTableCAS.createRoyalBasePlus("wt-r9r-190101", 47.78, 9.16).toNtrip();
    }
    public static String getSOURCETABLE_RoyalBase(String mountPoint, double baseLatitude, double baseLongitude) {
        return SourceTableManager.createSOURCETABLE_RoyalBase(mountPoint, baseLatitude, baseLongitude).toSOURCETABLE();
    }

    public static String getServerHttpTime() {
        // RFC 1123 text in UTC, the form used by the HTTP Date header.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    public static String parseServerHttpTimeToISO(String dateString) {
        Date date = parseServerHttpTimeToDate(dateString);
        return IsoDateParser.getIsoDate(date, false);
    }

    public static Date parseServerHttpTimeToDate(String dateString) {
        // Null or empty input returns null without trying any format; other input is trimmed
        // first.
        if (dateString == null || dateString.length()==0) {
            return null;
        }
        dateString = dateString.trim();
        try {
            // A new formatter is made for each call because SimpleDateFormat is not thread-safe,
            // and Locale.US lets English day and month names parse under any default locale.
            SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return rfc1123.parse(dateString);
        } catch (ParseException e) {
            log.debug("RFC1123 dateString '"+dateString+"' failed: "+e.toString());
            try {
                // RFC 1036 form: full weekday name, a dash-separated date and a two-digit year.
                SimpleDateFormat rfc1036 = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
                return rfc1036.parse(dateString);
            } catch (ParseException e1) {
                log.debug("RFC1036 dateString '"+dateString+"' failed: "+e1.toString());
                try {
                    // The asctime form carries no zone, so SimpleDateFormat reads it in the
                    // default time zone.
                    SimpleDateFormat asctime = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
                    return asctime.parse(dateString);
                } catch (ParseException e2) {
                    log.debug("ASCTIME dateString '"+dateString+"' failed: "+e2.toString());
                    // ISO 8601 is the last attempt; any Throwable it raises is logged as a warning
                    // and treated as unparseable.
                    try {
                        // Fallback to ISO
                        return IsoDateParser.parse(dateString);
                    }
                    catch (Throwable t) {
                        log.warn("ISO dateString '"+dateString+"' failed: "+t.toString());
                    }
                }
            }
        }
        // Reached only when all four formats fail.
        return null;
    }

}
