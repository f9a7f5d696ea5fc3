package net.fennetro.report;

import net.fennetro.util.PropertyCollection;

import org.zenviVex.util.ReplaceVariable;

/**
 * A report may be delivered to any destination,
 * based on the given CSV content.
 * It includes definitions about where to send the report and how.
 * Key is the kind of delivery, value is the extra properties.
 */
public class ReportDestinations {

    private PropertyCollection pc;

    private ReportDestinations() {
    }

    public static ReportDestinations parseCsv(String reportDeliveryCsv, PropertyCollection pc) {
        ReportDestinations dests = new ReportDestinations();
        String csv = reportDeliveryCsv;
        // Only one leading comma is dropped, e.g. ",sessionName:s1" parses as "sessionName:s1".
        if (csv != null && csv.startsWith(",")) {
            csv = csv.substring(1);
        }
        // Entries are separated by ',', values quoted with '"', and key and value separated by
        // ':'.
        dests.pc = PropertyCollection.parseCSVsimple(csv, ",", "\"", ':', true);

        if (pc != null) {
            String mailTo = pc.getValue("mailto", (String) null);
            String mailToCc = pc.getValue("mailtoCC", (String) null);
            String mailToBcc = pc.getValue("mailtoBCC", (String) null);
            String publishReport = pc.getValue("publishReport", (String) null);
            String rawData = pc.getValue("mailRawData", "");

            // Recipients from pc replace parsed ones and are stored with ';' instead of ','. The
            // getters turn them back into commas.
            if (mailTo != null && mailTo.length() > 0)
                dests.pc.put("mailto", ReplaceVariable.replaceAll(mailTo, ",", ";"));
            if (mailToCc != null && mailToCc.length() > 0)
                dests.pc.put("mailtoCC", ReplaceVariable.replaceAll(mailToCc, ",", ";"));
            if (mailToBcc != null && mailToBcc.length() > 0)
                dests.pc.put("mailtoBCC", ReplaceVariable.replaceAll(mailToBcc, ",", ";"));
            // publishReport is copied even when empty; only a missing value is skipped.
            if (publishReport != null)
                dests.pc.put("publishReport", publishReport);
            if (rawData != null && rawData.length() > 0)
                dests.pc.put("mailRawData", rawData);
        }
        return dests;
    }

    public boolean hasMailto() {
        String mailto = getMailtoCsv();
        return mailto != null && mailto.length() > 0;
    }

    /**
     * To get the mailTo list, converted to use comma instead of semicolon.
     *
     * @return String comma separated addresses or null if none
     */
    public String getMailtoCsv() {
        // Reverses the storage form from parseCsv, e.g. "a;b" becomes "a,b". Returns null, never
        // "", when nothing is set.
        String mailto = pc.getValue("mailto", "");
        if (mailto == null || mailto.length() == 0) return null;
        return ReplaceVariable.replaceAll(mailto, ";", ","); // should be ','
    }

    public boolean hasMailtoCc() {
        String mailtoCc = getMailtoCcCsv();
        return mailtoCc != null && mailtoCc.length() > 0;
    }

    public String getMailtoCcCsv() {
        String mailtoCc = pc.getValue("mailtoCC", "");
        if (mailtoCc == null || mailtoCc.length() == 0) return null;
        return ReplaceVariable.replaceAll(mailtoCc, ";", ",");  // should be ','
    }

    public boolean hasMailtoBcc() {
        String mailtoBcc = getMailtoBccCsv();
        return mailtoBcc != null && mailtoBcc.length() > 0;
    }
    
    public boolean hasMailReplyTo() {
    	String mailtoBcc = getMailReplyToCsv();
        return mailtoBcc != null && mailtoBcc.length() > 0;
    }
    
    public String getMailReplyToCsv() {
    	String replyTo = pc.getValue("replyTo", "");
        if (replyTo == null || replyTo.length() == 0) return null;
        return ReplaceVariable.replaceAll(replyTo, ";", ",");  // should be ','
    }
    

    public String getMailtoBccCsv() {
        String mailtoBcc = pc.getValue("mailtoBCC", "");
        if (mailtoBcc == null || mailtoBcc.length() == 0) return null;
        return ReplaceVariable.replaceAll(mailtoBcc, ";", ",");  // should be ','
    }

    /**
     * Tells whether the attachment should be compressed (zip, gzip, ..).
     *
     * @return boolean true if "mailRawData" is set and neither "false" nor "0".
     */
    public boolean hasMailRawDataMimeType() {
        // Values like "gzip" or "true" count as set; "", "false" and "0" do not.
        String compressMimeType = pc.getValue("mailRawData", (String) null);
        return compressMimeType != null && compressMimeType.length() > 0
                && !compressMimeType.equals("false") && !compressMimeType.equals("0");
    }


    public boolean hasPublishReport() {
        // Reads the "publishReport" key. A missing key gives "", which counts as true; only
        // "false" (in any case) or "0" return false.
        String publishReport = pc.getValue("publishReport", "");
        return !publishReport.equalsIgnoreCase("false") && !publishReport.equals("0");
    }

    /**
     *
     * @return the given mime type to compress the real attachment, "application/x-gzip" by default.
     */
    public String getCompressMimeType() {
        String compressMimeType = getMailRawDataMimeType();
        // null, "true" and "1" select the gzip default; any other value is taken as a mime type
        // and trimmed.
        if (compressMimeType == null || compressMimeType.equals("true") || compressMimeType.equals("1"))
            return "application/x-gzip";  // Default
        
        return compressMimeType.trim();
    }

    /**
     * Compress report attachment. Tells whether the attachment should be compressed (zip, gzip, ..) and how.
     *
     * @return the raw "mailRawData" value, e.g. "true", "1" or a mime type like "application/x-gzip", or null.
     */
    public String getMailRawDataMimeType() {
        return pc.getValue("mailRawData", (String) null);
    }

    public boolean hasSessionName() {
        String sessionName = pc.getValue("sessionName", "");
        return sessionName.length() > 0;
    }

    public String getSessionName() {
       return pc.getValue("sessionName", (String) null);
    }

    public boolean hasFile() {
        String fileName = pc.getValue("file", "");
        return fileName.length() > 0;
    }

    public String getFileName() {
        String fileName = pc.getValue("file", (String) null);
        if (fileName == null) return null;
        // The value is expected to begin with "//", and those two characters are dropped:
        // "//out/r.pdf" yields "out/r.pdf".
        return fileName.substring("//".length());
    }

    public String getReportDeliveryCsv() {
        // Serialized with ',' between entries and ':' between key and value, the same separators
        // parseCsv reads.
        return pc.toCSVsimple(false, ',', ':');
    }

    public String toString() {
        return getReportDeliveryCsv();
    }
}
