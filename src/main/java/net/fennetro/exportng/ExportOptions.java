/*
 * A string-keyed option map holding the settings of one export under keys that start with
 * "export:", plus a few plain fields: the user and admin accounts, report metadata, a forced
 * locale and translations. Getters read the raw map entries and supply defaults: "UTF-8" encoding,
 * ";" separator, "Europe/Berlin" time zone and CSV as the format. getLocale combines the map, the
 * forced locale, the account and the translations, in a fixed order of precedence. The columns
 * template is kept as its raw string and rebuilt into a ColumnsTemplate against a PoiConfig each
 * time it is read.
 */
package net.fennetro.exportng;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

public class ExportOptions extends MapFennetro {
	/**
	 * Every key below is this prefix plus a name; for example OPTION_SEPARATOR is
	 * "export:separator".
	 */
	public static final String OPTION_PREFIX = "export:";
	public static final String OPTION_SEPARATOR = OPTION_PREFIX + "separator";
	public static final String OPTION_SEPARATOR_DEFAULT = ";";
	public static final char OPTION_CSV_TEMPLATE_SEP = ';';
	public static final String OPTION_CSV_TEMPLATE = OPTION_PREFIX + "csvTemplateStr";
	public static final String OPTION_ENCODING = OPTION_PREFIX + "encoding";
	public static final String OPTION_POIUNIQUEID = OPTION_PREFIX + "poiUniqueId";
	public static final String OPTION_TARGETSRS = OPTION_PREFIX + "targetSrs";

	
	public static final String OPTION_LOCALE = OPTION_PREFIX + "locale";
	public static final String OPTION_LOCALEQT= OPTION_PREFIX + "localeQoox";
	public static final String OPTION_TIMEZONE = OPTION_PREFIX + "timezone";
	public static final String OPTION_TIMEZONEOFFSET_MINUTES = OPTION_PREFIX + "timezoneOffsetMinutes";
	public static final String OPTION_INCLUDEGPSINVALIDS = OPTION_PREFIX + "includeGpsInvalids";
	public static final String OPTION_INCLUDEOUTDATED = OPTION_PREFIX + "includeOutdated";
	public static final String OPTION_INCLUDEWINTERDIENST = OPTION_PREFIX + "includeWinterdienst";
	
	/**
	 * Raster map options; ExportRaster.exportEnd reads them with its own defaults, such as 2048
	 * for the image sizes.
	 */
	public static final String OPTION_IMAGE_WIDTH = OPTION_PREFIX + "imageWidth";
	public static final String OPTION_IMAGE_HEIGHT = OPTION_PREFIX + "imageHeight";
	public static final String OPTION_SHOW_POI_ICONS = OPTION_PREFIX + "showPoiIcons";
	public static final String OPTION_MAP_ZOOM = OPTION_PREFIX + "mapZoom";
	public static final String OPTION_MAP_BASELAYER = OPTION_PREFIX + "mapBaseLayer";
	public static final String OPTION_MAP_OVERLAYS = OPTION_PREFIX + "mapOverlays";

	public static final String OPTION_QUOTE_CHAR = OPTION_PREFIX + "quoteChar";
	public static final String OPTION_QUOTE_NEWLINE = OPTION_PREFIX + "quoteNewline";
	public static final String OPTION_OVERFLOW = OPTION_PREFIX + "overflow";

	/**
	 * A comma-separated list of ids, split by getInputIds.
	 */
	public static final String OPTION_POI_INPUTIDS = OPTION_PREFIX + "POI-inputIds";

	public static final String OPTION_FILE_NAME_TEMPLATE = OPTION_PREFIX + "fileNameTemplate";
	public static final String OPTION_FORMAT = OPTION_PREFIX + "exportFormat";
	

	private static final long serialVersionUID = 4235405609312140563L;
	/**
	 * The account whose language getLocale falls back to; ExportRaster uses it only when
	 * accountTOAdmin is null.
	 */
	private AccountTO accountTO;
	private AccountTO accountTOAdmin;
	private PropertyCollection reportMetadata;

	/**
	 * When non-null, getLocale returns this and ignores every other locale source.
	 */
	private Locale localeForced;
	private Translations translations;

	
	
	/**
	 * Splits the raw option value on "," into separate ids.
	 */
	public List<String> getInputIds() {
		return FennetroConstants.csvToStringList(get(OPTION_POI_INPUTIDS), ",");
	}
	
	/**
	 * A value of only whitespace counts as no template, because it is trimmed before the length
	 * test.
	 */
	public boolean hasColumnsTemplate() {
		String tmp = get(OPTION_CSV_TEMPLATE);
		return tmp != null && tmp.trim().length() > 0;
	}

	/**
	 * Builds a new ColumnsTemplate on each call and does not check that the option exists, so
	 * callers can ask hasColumnsTemplate first.
	 */
	public ColumnsTemplate getColumnsTemplate(PoiConfig iPoiConfig, PoiConfigManager iPcm) {
		String strTemplate = get(OPTION_CSV_TEMPLATE);
		return new ColumnsTemplate(strTemplate, iPoiConfig, iPcm);
	}

	/**
	 * A null template removes the key so that hasColumnsTemplate returns false; otherwise the raw
	 * string is stored, which getColumnsTemplate parses again later.
	 */
	public void setColumnsTemplate(ColumnsTemplate iTemplate) {
		if (iTemplate == null) {
			remove(OPTION_CSV_TEMPLATE);
		} else {
			put(OPTION_CSV_TEMPLATE, iTemplate.getRawString());
		}
	}

	/**
	 * Null or empty becomes "UTF-8"; unlike hasColumnsTemplate, whitespace is not trimmed, so " "
	 * is returned as it is.
	 */
	public String getEncoding() {
		String encoding = get(OPTION_ENCODING);
		if (encoding == null || encoding.length() == 0) {
			encoding = "UTF-8";
		}
		return encoding;
	}

	/**
	 * Null or empty becomes ";"; a multi-character value such as "\t|" is returned unchanged.
	 */
	public String getSeparator() {
		String sep = get(OPTION_SEPARATOR);
		if (sep == null || sep.length() == 0) {
			sep = OPTION_SEPARATOR_DEFAULT;
		}
		return sep;
	}

	public boolean hasAccountTO() {
		return accountTO != null;
	}

	public AccountTO getAccountTO() {
		return accountTO;
	}

	public void setAccountTO(AccountTO iAccountTO) {
		accountTO = iAccountTO;
	}
	
	public AccountTO getAccountTOAdmin() {
		return accountTOAdmin;
	}
	public void setAccountTOAdmin(AccountTO iAccountTOAdmin) {
		accountTOAdmin = iAccountTOAdmin;
	}
	public PropertyCollection getReportMetadata() {
		return reportMetadata;
	}
	public void setReportMetadata(PropertyCollection iReportMetadata) {
		reportMetadata = iReportMetadata;
	}

	/**
	 * Precedence runs forced locale, then the "export:locale" option, then the account language,
	 * then the translations' default language; for example, with no forced locale, no option and
	 * an account language of "de", "de" is used.
	 */
	public Locale getLocale() {
		if(localeForced != null) {
			return localeForced;
		}
		String strLang = get(OPTION_LOCALE);
		// Only null falls through to the account: an option set to "" skips the account and goes
		// straight to the translations default.
		if (strLang == null && accountTO != null) {
			strLang = accountTO.getLanguage();
		}
		if (strLang == null || strLang.length() == 0) {
			if( translations != null)
				strLang = translations.getDefaultLang();
		}
		// Locale.getDefault() is passed as the fallback for toLocale.
		return FennetroConstants.toLocale(strLang, Locale.getDefault());
	}
	
	/**
	 * "Europe/Berlin" is passed as the fallback zone; getTimeZoneStr returns the raw value, which
	 * may be null.
	 */
	public TimeZone getTimeZone() {
		return FennetroConstants.toTimezone(get(OPTION_TIMEZONE), "Europe/Berlin");
	}
	
	public String getTimeZoneStr() {
		return get(OPTION_TIMEZONE);
	}
	
	/**
	 * The relaxed lookup is given CSV as its fallback type.
	 */
	public MimeTypeEnum getMimeTypeEnum() {
		String strMime = get(OPTION_FORMAT);
		return MimeTypeEnum.lookupRelaxed(strMime, MimeTypeEnum.CSV);
	}
	
	public String getFileNameTemplate() {
		return get(OPTION_FILE_NAME_TEMPLATE);
	}

	public Translations getTranslations() {
		return translations;
	}

	public void setTranslations(Translations iTranslations) {
		translations = iTranslations;
	}

	public Locale getLocaleForced() {
		return localeForced;
	}

	public void setLocaleForced(Locale iLocaleForced) {
		this.localeForced = iLocaleForced;
	}

}
