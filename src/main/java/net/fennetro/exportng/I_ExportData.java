/*
 * Sets out the contract for a streaming exporter: exportStart is called once with the output
 * stream, poi configuration, options, resolvers and a feedback sink, then exportData once for each
 * point, then exportEnd to finish the output. An implementation may write as data arrives or
 * buffer everything until exportEnd, as ExportRaster does. isBinary tells whether the result is
 * bytes rather than text. The key constants have the same strings as their ExportOptions
 * counterparts, so either set can be used to read the same map.
 */
package net.fennetro.exportng;

import java.io.OutputStream;

import net.fennetro.client.I_UserFeedback;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.I_BlobResolver;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.util.GpsData;

public interface I_ExportData {
	/**
	 * Same prefix as ExportOptions.OPTION_PREFIX, so for example OPTION_ENCODING here is also
	 * "export:encoding".
	 */
	final static String OPTION_PREFIX = "export:";
	final static String OPTION_SEPARATOR = OPTION_PREFIX + "separator";
	final static String OPTION_ENCODING = OPTION_PREFIX + "encoding";
	final static String OPTION_LOCALE = OPTION_PREFIX + "locale";
	final static String OPTION_LOCALEQT= OPTION_PREFIX + "localeQoox";
	final static String OPTION_TIMEZONE = OPTION_PREFIX + "timezone";
	final static String OPTION_TIMEZONEOFFSET_MINUTES = OPTION_PREFIX + "timezoneOffsetMinutes";
	final static String OPTION_INCLUDEGPSINVALIDS = OPTION_PREFIX + "includeGpsInvalids";
	final static String OPTION_INCLUDEOUTDATED = OPTION_PREFIX + "includeOutdated";
	final static String OPTION_INCLUDEWINTERDIENST = OPTION_PREFIX + "includeWinterdienst";

	final static String OPTION_QUOTE_CHAR = OPTION_PREFIX + "quoteChar";
	final static String OPTION_QUOTE_NEWLINE = OPTION_PREFIX + "quoteNewline";
	final static String OPTION_OVERFLOW = OPTION_PREFIX + "overflow";

	final static String OPTION_POI_INPUTIDS = OPTION_PREFIX + "POI-inputIds";
	
	/**
	 * 
	 * @param iResultStream: The result will be written into this stream
	 * @param iPoiConfigManager
	 * @param iPoiConfigId
	 * @param iOptions options depending on the export format
	 * @param iFennetroResolver
	 * @param iBlobResolver
	 * @param iUserFeedback
	 */
	void exportStart(OutputStream iResultStream, PoiConfigManager iPoiConfigManager, String iPoiConfigId, ExportOptions iOptions, 
			I_FennetroResolver iFennetroResolver, I_BlobResolver iBlobResolver, I_UserFeedback iUserFeedback);
	/**
	 * Called for each point between exportStart and exportEnd; an implementation may keep the
	 * object until exportEnd.
	 */
	void exportData(GpsData iGpsData);
	/**
	 * Finishes the output; ExportRaster also closes the stream here and sends the final feedback.
	 */
	void exportEnd();
	
	/**
	 * True for byte output such as images or shapefiles; ExportRaster and ExportShape both return
	 * true.
	 */
	boolean isBinary();
}
