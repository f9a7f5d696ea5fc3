package net.fennetro.report;

import java.util.Date;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

/**
 * Helper class to define names and mime types properly.
 * It identifies mainly these parts: <br />
 * <p/>
 * <pre>
 * [/safe/<em>BaseUserName</em>/<em>yyyy-mm</em>]<strong>Report_2014-09-11_15-13-44.PDF.bz2</strong>
 * </pre>
 * 1.) reportFileNamePrefix: name related without extension. <br />
 * 2.) extension:            for the report (.PDF, .HTML) or compressed(.bz2, .gz, .zip) <br />
 * 3.) reportFileNamePrefixTemplate: sub-file structure under the all stored files, loose structure, not an absolute path. <br /> <p />
 * <p/>
 * Example: ${BaseUserName}/${report-date-yymm}
 */
public class ReportFileNameBase implements I_ReplaceVariable {

    protected I_ReplaceVariable replaceVariableCb;

    /**
     * Internal sub-directory definition.
     */
    protected String reportFileNamePrefixTemplate = "";

    /**
     * This implementation delivers with one mime type only.
     */
    protected MimeTypeEnum mimeTypeEnum = MimeTypeEnum.PDF;

    /**
     * Absolute path to store stuff
     */
    private String reportFileNamePrefixFullPath = "";

    protected String reportLanguage = "";

    /**
     * Base class to create a report file name according to the given properties and the
     * mime-type.
     *
     * @param reportFileNamePrefixTemplate "" to use just simple generic name
     * @param mimeTypeEnum MimeTypeEnum of the report, PDF if null
     */
    public ReportFileNameBase(String reportFileNamePrefixTemplate, MimeTypeEnum mimeTypeEnum) {
        // A null mime type becomes PDF here. setMimeTypeEnum can still set null later, which
        // getFileName tolerates.
        this.mimeTypeEnum = mimeTypeEnum == null ? MimeTypeEnum.PDF : mimeTypeEnum;
        setReportFileNameTemplate(reportFileNamePrefixTemplate);
    }

    public String getTimeZoneStr() {
        // Fixed zone used for the "date" and "ts" variables.
        return "Europe/Berlin";
    }

    public String getFileName() {
        String folderAndFileName = getFileNamePrefix();
        // With a null mime type the prefix is returned without an extension.
        if (mimeTypeEnum != null) {
            folderAndFileName += mimeTypeEnum.getDotExtension();
        }
        return folderAndFileName;
    }

    /**
     * Make sure to call this eventually in your parent implementation.
     *
     * @see I_ReplaceVariable#get(String)
     */
    @Override
    public String get(String key) {
        // Lookup order: built-in variables, then getOther from subclasses, then the callback. An
        // unknown key is returned unchanged.
        String txt = getBasics(key);
        if (txt != null) {
            return txt;
        }

        txt = getOther(key);
        if (txt != null) {
            return txt;
        }

        if (replaceVariableCb != null) return replaceVariableCb.get(key);

        return key;
    }

    public String getBasics(String key) {
        // Any key containing "passw", in any case, yields its own name. Such variables never reach
        // getOther or the callback.
        if (key.toLowerCase().contains("passw")) {
            return key;
        }
        else if (key.equals("date")) {
            long millis = System.currentTimeMillis();
            return IsoDateParser.getLocalIsoDateStr(millis, getTimeZoneStr());
        }
        else if (key.equals("time")) {
            return IsoDateParser.getIsoTimeStr(null, true);
        }
        else if (key.equals("ts")) {
            return IsoDateParser.getLocalIsoTimestampStr(new Date().getTime(), true, getTimeZoneStr(), false, true);
        }
        return null;
    }

    /**
     * The template of the filename file, without .extension e.g. "/safe/user32/mail/Report_2014-10-31_11-22-33"
     * <p/>
     * Variables like "/safe/${BaseUserName}/mail/${date}" are replaced, then the result is made a valid
     * file name and "." is replaced by "_".
     *
     * @return String without extension ".mime-type"
     */
    public String getFileNamePrefixTemplate() {
        ReplaceVariable replaceVariable = new ReplaceVariable();
        // Recursive replacement lets a substituted value itself contain ${...} variables.
        replaceVariable.setAllowRecursive(true);  // report dest usually is in the form /safe/jane.doe/${date}" , but "jane.doe" needs to be restricted to get rid of the "."
        
        String earlyFileName = replaceVariable.replace(reportFileNamePrefixTemplate, this);
        // The trailing dot is stripped before the dot replacement below, so "Report." ends as
        // "Report" rather than "Report_".
        if (earlyFileName.endsWith(".")) {
        	// Strip a trailing "."
        	earlyFileName = earlyFileName.substring(0, earlyFileName.length()-1);
        }
        // Every dot left after makeValidFileName becomes "_", e.g. "/safe/user.x/2014-10-31" turns
        // into "/safe/user_x/2014-10-31".
        return ReplaceVariable.replaceAll(FennetroConstants.makeValidFileName(earlyFileName, true), ".", "_");
    }

    public String getFileNamePrefix() {
        // Precedence: full path, then template, then timestamp fallback. A full path gets no
        // variable or dot replacement, only the trimming of its getter.
        String prefix = hasReportFileNamePrefixFullPath() ? getReportFileNamePrefixFullPath() :
                hasReportFileNameTemplate() ? getFileNamePrefixTemplate() : getFileNamePrefixFallback();

        // CR, LF and tab become "_" on every branch, so the prefix stays on one line.
        prefix = ReplaceVariable.replaceAll(prefix, "\r", "_");
        prefix = ReplaceVariable.replaceAll(prefix, "\n", "_");
        prefix = ReplaceVariable.replaceAll(prefix, "\t", "_");

        return prefix;
    }

    /**
     * Used when neither a full path nor a file name template was given.
     * <p/>
     * "Override" this to make sure that this is unique.
     *
     * @return String a file name based on the current UTC timestamp.
     */
    public String getFileNamePrefixFallback() {
        return FennetroConstants.makeValidFileName(IsoDateParser.getCurrentUTCTimestampT(), true);
    }

    /**
     * @param reportMetaInfoTemplateId Eventually contains some internal variables {yyyy}, {lang} ...
     */
    protected void setReportFileNameTemplate(String reportMetaInfoTemplateId) {
        if (reportMetaInfoTemplateId == null || reportMetaInfoTemplateId.length() == 0) {
            this.reportFileNamePrefixTemplate = "";
            return;
        }

        this.reportFileNamePrefixTemplate = reportMetaInfoTemplateId;
        // Each ".." becomes "_", e.g. "a/../b" gives "a/_/b".
        this.reportFileNamePrefixTemplate = ReplaceVariable.replaceAll(reportMetaInfoTemplateId, "..", "_"); // no parent directory references
    }

    /**
     * @return String the naming part for the given report file
     */
    public String getReportFileNameTemplate() {
        if (reportFileNamePrefixTemplate == null) return "";
        return reportFileNamePrefixTemplate.trim();
    }

    public boolean hasReportFileNameTemplate() {
        // A template of only whitespace counts as absent, because the getter trims it.
        return getReportFileNameTemplate().length() > 0;
    }

    /**
     * @return unique name with ".mime-type" extension
     * @deprecated Should be a previously managed internal directory.
     */
    @Deprecated
    public String getUniqueReportFileName() {
        String extension = mimeTypeEnum.getDotExtension();
        return getUniqueReportNamePrefix() + extension;
    }

    /**
     * The unique name used to generate the unique target prefix
     *
     * @return unique name without ".mime-type"
     * @deprecated Should be a previously managed internal directory.
     */
    @Deprecated
    public String getUniqueReportNamePrefix() {
        return "Report";
    }

    public MimeTypeEnum getMimeTypeEnum() {
        return mimeTypeEnum;
    }

    /**
     * @param mimeTypeEnum
     */
    public void setMimeTypeEnum(MimeTypeEnum mimeTypeEnum) {
        this.mimeTypeEnum = mimeTypeEnum;
    }

    public boolean hasReportFileNamePrefixFullPath() {
        return getReportFileNamePrefixFullPath().length() > 0;
    }

    public String getReportFileNamePrefixFullPath() {
        if (reportFileNamePrefixFullPath == null) return "";
        return reportFileNamePrefixFullPath.trim();
    }

    public void setReportFileNamePrefixFullPath(String reportFileNamePrefixFullPath) {
        this.reportFileNamePrefixFullPath = reportFileNamePrefixFullPath;
    }

    public void setReplaceVariableCb(I_ReplaceVariable callback) {
        this.replaceVariableCb = callback;
    }

    public String toString() {
        // Shows the raw template followed by the resolved file name.
        if (hasReportFileNameTemplate()) return getReportFileNameTemplate() + getFileName();
        return getFileName();
    }

    public String getReportLanguage() {
        return reportLanguage;
    }

    public void setReportLanguage(String reportLanguage) {
        this.reportLanguage = reportLanguage;
    }

    public String getOther(String key) {
        // Hook for subclasses. Returning null passes the key on to the callback.
        return null;
    }
}
