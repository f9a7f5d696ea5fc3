package net.fennetro.importer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

public class AbstractImportParser {

    private static Logger log = LoggerFactory.getLogger(AbstractImportParser.class.getName());

    protected String fileName;

    protected final String lang;

    /**
     * The default timezone if no other is given in data (GMT)
     */
    protected String defaultTimeZone = "GMT";

    protected I_PoiConfigResolver poiConfigResolver;

    /**
     * If true remove leading and trailing whitespaces of values. Default is false.
     * Can be set with a #@i section "#@i trimValues=true"
     * Can also be set per column with #@c "trimValues=true"
     */
    protected boolean trimValues = false;

    /** The poi configuration if any or null */
    protected PoiConfig poiConfig;

    /**
     * Content as string
     */
    protected String contentStr;

    protected byte[] contentBytes;

    /**
     * If you pass wrong UTF-8 they can be repaired with an encoding, e.g. 'ISO8859-1' (no quotes). Default is UTF-8.
     * the value comes from parameter: encoding i.e. #@i poiNamespace=joe/myFits,encoding=ISO8859-1,separator="|"
     */
    protected String dataEncoding = "UTF-8";

    protected boolean encodingIsFixed;

    /** Fennetro unique id (github/demo) */
    protected String poiUniqueId;

    protected PropertyCollection propInfo;

    /** #@c data (one column per line). ColumnInfo bean */
    protected ArrayList<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();

    /** #@c* data (one column per line). For preset columns. ColumnInfo bean */
    protected ArrayList<ColumnInfo> columnInfoPresetList = new ArrayList<ColumnInfo>();

    protected final Translations translations;

    protected ArrayList<ErrorDetail> errorDetails = new ArrayList<ErrorDetail>();

    /**
     * The char to separate the entries in that line. Used in some parsing routines.
     */
    protected char lineSeparator = ',';

    protected Map<String, String> lineReplaceToken = new HashMap<String, String>();

    /** Is the quote char. Used in some parsing routines. */
    protected char quotechar = '"';

    /**
     * After each column there is a string we ignore, defaults to null
     */
    protected String after = null;

    public static final String COLUMN_INFO_PREFIX = "#@c";
    public static final String FILE_INFO_PREFIX = "#@i";

    /** the current line in parsing, is a one based counter */
    protected int lineNumber = 0;

    /** the current column in parsing, -1 if <0 there is no column, a zero based counter */
    protected int colNumber = -1;

    protected boolean firstData = true;

    /**
     * A null fileName becomes "" and a null lang becomes "de_DE". Translations fall back to that
     * language.
     */
    public AbstractImportParser(String fileName, String lang, I_PoiConfigResolver poiConfigResolver) {
        this.fileName = fileName == null ? "" : fileName;
        this.lang = lang == null ? "de_DE" : lang;
        this.poiConfigResolver = poiConfigResolver;
        this.translations = new Translations(null);
        this.translations.setDefaultLang(this.lang);
    }

    /**
     * Parse the given content.
     */
    public void parseContent(byte[] contentBytes) {
        parseContent(contentBytes, null);
    }

    public void parseContent(byte[] contentBytes, List<String> preAddLines) {
        this.contentBytes = contentBytes;
        this.dataEncoding = "UTF-8";
        this.encodingIsFixed = false;
        parseContent(FennetroConstants.toUtf8String(contentBytes), preAddLines);
    }

    /**
     * Parse the given content.
     */
    protected void parseContent(String data) {
        parseContent(data, null);
    }

    /**
     * Parse the given content.
     */
    protected void parseContent(String data, List<String> preAddLines) {
        this.contentStr = data;
        // Clears the state of any previous parse, so the encoding retry below starts with empty
        // column lists and errors.
        reset();

        // contentStr split by newline/linefeed
        String[] arrLines = StringPairTokenizer.parseLine(data, '\n', '\"', true, true);

        try {

            if (preAddLines != null)
                for (String preAddLine : preAddLines) {
                    parseOneLine(preAddLine);
                }

            for (String currentLine : arrLines) {
                // Incremented before parsing, so lineNumber is one-based while a line is
                // processed. After the loop it holds the line count.
                this.lineNumber++;
                
                parseOneLine(currentLine);
            }

            // After all lines at least one non-preset "#@c" column must exist. Otherwise a SEVERE
            // error is added and thrown.
            if (this.columnInfoList.size() == 0) {
                Object[] args = { data };
                String msg = "The given data contains nothing to parse: " + data;
                String tr = this.translations.getTranslation(this.lang, "PoiImportParser.noContent", msg, args);
                addErrorDetailThrow(tr);
            }

        } catch (IllegalArgumentException ex) {
            // Retry at most once. encodingIsFixed is set before the recursive call, so on the
            // second pass the "#@i" line no longer throws. The marker text must match the one
            // thrown in parseOneLine().
            if (!this.encodingIsFixed && ex.toString().contains("TRY_AGAIN_WITH_FIXED_ENCDOING")) {
                this.encodingIsFixed = true;
                log.info("Changed encoding from default UTF-8 to encoding=" + this.dataEncoding + " and restarting import");
                parseContent(FennetroConstants.convertToString(this.contentBytes, this.dataEncoding), preAddLines);
            } else
                throw ex;
        }

    }

    /**
     * Parse one line of data.
     *
     * @return True if we continue, or false if the line is a data line
     */
    protected boolean parseOneLine(final String tmp) {

        final String trimmed = tmp.trim(); // Strip spaces at begin and end of the line.

        if (trimmed.startsWith(FILE_INFO_PREFIX)) {

            // Only the first "#@i" line counts. Later ones are skipped until reset().
            if (this.propInfo != null)
                return true;

            this.propInfo = PropertyCollection.parseCSVsimple(trimmed.substring(FILE_INFO_PREFIX.length()).trim());

            // The first character becomes the separator. Every further character is rewritten to
            // it in parseDataLine(). For example, "separator=;|" makes "a|b;c" split into three
            // values. An empty value keeps the current separator.
            String separator = this.propInfo.getValue("separator", this.lineSeparator + "");
            if (separator.length() == 1)
                this.lineSeparator = separator.charAt(0);
            else if (separator.length() > 1) {
                this.lineSeparator = separator.charAt(0); // Legt fest welches ein Spearator ist
                for (int i = 1; i < separator.length(); i++) {
                    char ch = separator.charAt(i);
                    this.lineReplaceToken.put(ch + "", this.lineSeparator + ""); // Alle weiteren werden durch separator ersetzt
                }
            }
            this.dataEncoding = this.propInfo.getValue("encoding", this.dataEncoding);

            // Only when decoding from bytes: a non-UTF-8 encoding aborts this pass. parseContent()
            // then re-decodes contentBytes with dataEncoding and restarts. The settings below are
            // read on that second pass.
            if (!this.encodingIsFixed && this.contentBytes != null && !"UTF-8".equalsIgnoreCase(this.dataEncoding))
                throw new IllegalArgumentException("TRY_AGAIN_WITH_FIXED_ENCDOING");

            this.quotechar = this.propInfo.getValue("quotechar", this.quotechar);

            // Unter umstaenden gibt es immer nen string nachher, den wir wegschmeissen
            this.after = this.propInfo.getValue("after", this.after);

            this.defaultTimeZone = this.propInfo.getValue("TZ", this.defaultTimeZone);

            this.trimValues = this.propInfo.getValue("trimValues", this.trimValues);

            // A poiUniqueId must contain a '/' namespace, e.g. "joe/mywork". The config resolver
            // is asked only when an id is given.
            this.poiUniqueId = this.propInfo.getValue("poiUniqueId", (String)null);
            if (isPoi()) {
                if (!this.poiUniqueId.contains("/")) {
                    Object[] args = {};
                    String tr = this.translations.getTranslation(this.lang, "PoiImportParser.invalidPoiUniqueId", "The given poiUniqueId must contain a namespace like 'joe/mywork'", args);
                    addErrorDetailThrow(tr);
                }
                if (this.poiConfigResolver != null)
                    this.poiConfig = this.poiConfigResolver.resolve(this.poiUniqueId);
            }

            return true;
        }

        if (trimmed.startsWith(COLUMN_INFO_PREFIX)) {

            // "#@c   Packing No : JJJMMddHHmm
            if (trimmed.charAt(COLUMN_INFO_PREFIX.length())==' ') {
                String[] arr = StringPairTokenizer.parseLine(trimmed.substring(COLUMN_INFO_PREFIX.length()).trim(),
                        ',', '"', false, true);
                for (String str : arr)
                    this.columnInfoList.add(ColumnInfo.parseSingleLine(str));
                return true;
            }
            else {
                // One-column-per-line form, "#@c<n> def" or "#@c* def". The number ends at the
                // first blank.
                int state = trimmed.indexOf(' ');
                if (state == -1) {
                    Object[] args = {COLUMN_INFO_PREFIX};
                    String tr = this.translations.getTranslation(this.lang, "PoiImportParser.prefixBlank", COLUMN_INFO_PREFIX + " must be followed by a blank", args);
                    addErrorDetailThrow(tr);
                }
                
                // Numbers must follow list order. For example, "#@c3" is accepted only when two
                // columns are already listed. A non-numeric number yields -1, so it always fails.
                // "*" skips the check, and preset columns never count toward the numbering.
                String no = trimmed.substring(COLUMN_INFO_PREFIX.length(), state);
                if (!"*".equals(no)) {
                    int nb = FennetroConstants.toInteger(no, -1);
                    nb--;
                    if (nb != this.columnInfoList.size()) {
                        Object[] args = {COLUMN_INFO_PREFIX};
                        String tr = this.translations.getTranslation(this.lang, "PoiImportParser.prefixOrder", COLUMN_INFO_PREFIX + " must be numbered in ascending order", args);
                        addErrorDetailThrow(tr);
                    }
                }
                
                // The prefix is passed as "#@c<n>" or "#@c*". Only the exact "#@c*" marks a preset
                // column.
                ColumnInfo ci = ColumnInfo.parseOneColPerLine(trimmed.substring(0, state), trimmed.substring(state).trim());
                if (ci.isPresetColumn())
                    this.columnInfoPresetList.add(ci);
                else
                    this.columnInfoList.add(ci);
                
                return true;
            }
        }
        
        // Other lines starting with '#' are comments. "#@i" and "#@c" lines never reach this
        // point.
        if (trimmed.length() == 0 || trimmed.startsWith("#"))
            return true; // Ignore empty lines and comments

        // A data line before both headers are complete is a fatal error. Headers must therefore
        // precede all data.
        if (this.propInfo == null || this.columnInfoList == null || this.columnInfoList.size()==0) {
            Object[] args = {FILE_INFO_PREFIX, COLUMN_INFO_PREFIX};
            String tr = this.translations.getTranslation(this.lang, "PoiImportParser.missingHeader", "The import file must contain a " + FILE_INFO_PREFIX + " and a " + COLUMN_INFO_PREFIX + " section", args);
            addErrorDetailThrow(tr);
        }

        if (this.firstData)
            this.firstData = false;

        return false; // we are in data zone
    }

    /**
     * Split one line of data into its column values.
     * Adds a warning if the line has fewer columns than expected.
     *
     * @param curline
     *            the line to parse, delimited by lineSeparator
     * @return The column values
     */
    protected String[] parseDataLine(String curline, int cols) {

        // Ersetze alle weiteren Separatorzeichen durch lineSeparator
        for(Map.Entry<String, String> entry : this.lineReplaceToken.entrySet()) {
            curline = ReplaceVariable.replaceAll(curline, entry.getKey(), entry.getValue());
        }

        // we are in data zone
        String[] arrData = StringPairTokenizer.parseLine(curline, this.lineSeparator, this.quotechar,
                false, false);

        // Too few values only produce a warning, keyed by the line text. The short array is still
        // returned, so callers must bound their index. Surplus values are not reported.
        if (arrData.length < this.columnInfoList.size()) {
            Object[] args = {arrData.length, this.columnInfoList.size(), curline};
            String msg = "Line has only " + arrData.length + " columns, but we expect " + this.columnInfoList.size() + " columns: " + curline;
            String tr = this.translations.getTranslation(this.lang, "PoiImportParser.missingCol", msg, args);
            addErrorDetail(curline, Level.WARNING, tr);
        }

        return arrData;
    }

    /**
     * True if a poiUniqueId is given.
     */
    protected boolean isPoi() {
        return this.poiUniqueId != null && this.poiUniqueId.length() > 0;
    }
    
    public String getPoiUniqueId() {
        if (this.propInfo == null)
            return null;
        return this.propInfo.getValue("poiUniqueId");
    }

    /**
     * Get the input id for the given column index.
     *
     * @param index
     *        The number of the column, zero based
     * @return The input id or null if not found
     */
    protected ColumnInfo getInputId(int index) {
        if (index >= 0 && index < this.columnInfoList.size())
            return this.columnInfoList.get(index);
        return null;
    }

    /**
     * Parse the dateValue and change it to iso string.
     *
     * @param guid
     *        The Fennetro guid for error analysing
     * @param key
     *        The Fennetro key for error analysing
     * @param dateFormat
     *        An instance of SimpleDateFormat. Can be null if for example date is given with official 2009-12-07T13:33:43 format
     * @param dateValue
     *        The date string given by data. Can be null or empty
     * @param tz
     *        The time zone id, e.g. "PST". GMT if null or empty
     * @param orig
     *        Additional text for the error message
     */
    protected String[] parseDate(String guid, PathId key, String dateFormat, String dateValue, String tz, String orig) {
        // Returns {value, error}. The error is null on success. An empty value or a missing format
        // returns the input unchanged.
        if (dateValue == null || dateValue.length() == 0)
            return new String[] { dateValue, null };

        if (dateFormat == null || dateFormat.length() == 0)
            return new String[] { dateValue, null };

        // An empty zone falls back to GMT. TimeZone also maps unknown ids to GMT.
        TimeZone timeZone = TimeZone.getTimeZone((tz==null || tz.length()==0) ? "GMT" : tz);

        // A fresh formatter per call, with the given zone applied before parsing.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(timeZone);

        String dateISODate = null;
        try {
            Date date = sdf.parse(dateValue);
            dateISODate = IsoDateParser.getIsoDate(date);
        } catch (ParseException e) {

            // Manchmal wird nur j.m.t genommen
            // 2002-08-08

            sdf = new SimpleDateFormat(dateFormat = "yyyy-MM-dd");
            try {
                sdf.parse(dateValue);
                dateISODate = dateValue; // Akzeptieren als setzen
            }
            catch(ParseException e1) {
                Object[] args = {dateValue, orig};
                String msg = "Cannot parse date *" + dateValue + "*: " + orig;
                String tr = this.translations.getTranslation(this.lang, "PoiImportParser.dateParse", msg, args);
                addErrorDetail(guid, Level.WARNING, tr);

                // The error element carries the message of the first ParseException, that of the
                // given format.
                return new String[] {dateValue,e.getMessage()};
            }
        }
        return new String[] { dateISODate, null };
    }

    public void reset() {
        this.poiUniqueId = null;
        this.poiConfig = null;
        this.propInfo = null;
        this.columnInfoList.clear();
        this.columnInfoPresetList.clear();
        this.errorDetails.clear();
        this.lineSeparator = ',';
        this.lineReplaceToken.clear();
        this.trimValues = false;
        this.after = null;
        this.quotechar = '"';

        this.lineNumber = 0;
        this.colNumber = -1;
        this.firstData = true;
    }

    /**
     * "string" when there is no poi config or no config for the attribute.
     */
    public String getType(String attrib) {
        PoiAttribConfig poAtCf = getPoiAttribConfig(attrib);
        if (poAtCf == null)
            return "string";
        return poAtCf.getType();
    }

    public PoiAttribConfig getPoiAttribConfig(String attrib) {
        if (attrib == null)
            return null;
        if (this.poiConfig != null)
            return this.poiConfig.getPoiAttribConfig(attrib);
        return null;
    }

    /**
     * Logs warnings and errors and adds to errorDetails
     */
    protected void addErrorDetail(ErrorDetail ed) {
        // Only WARNING and SEVERE are logged, compared by int value. Every level is still
        // collected.
        if (ed.getLevel().intValue() == Level.WARNING.intValue())
            log.warn(this.fileName + ": " + ed.getMessage(this.translations));
        else if (ed.getLevel().intValue() == Level.SEVERE.intValue())
            log.error(this.fileName + ": " + ed.getMessage(this.translations));
        this.errorDetails.add(ed);
    }

    protected void addErrorDetail(String guid, Level level, String message) {
        ErrorDetail ed = new ErrorDetail(level, this.lineNumber, this.colNumber, message);
        ed.setGuid(guid);
        addErrorDetail(ed);
    }

    /**
     * The SEVERE entry stays in errorDetails even though the exception aborts parsing.
     */
    protected void addErrorDetailThrow(String message) {
        ErrorDetail ed = new ErrorDetail(Level.SEVERE, this.lineNumber, this.colNumber, message);
        addErrorDetail(ed);
        throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, ed.getMessage(this.translations));
    }

    /**
     * The statistic information
     */
    public String getStatistic() {
        return "File:   " + this.fileName + "\nLines:  " + this.lineNumber + "\nErrors: " + this.errorDetails.size();
    }

    /**
     * Returns the live list, which reset() clears on the next parse.
     */
    public ArrayList<ErrorDetail> getErrorDetails() {
        return this.errorDetails;
    }

    /**
     * Return the error Details formatted for file display
     */
    public String getErrorDetailsFile() {
        // Newline-separated, with no trailing newline.
        StringBuilder sb = new StringBuilder();
        for (ErrorDetail tmp : this.errorDetails) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(tmp.getMessage(this.translations));
        }
        return sb.toString();
    }

    public Translations getTranslations() {
        return this.translations;
    }

    public String getFileName() {
        return this.fileName;
    }
}
