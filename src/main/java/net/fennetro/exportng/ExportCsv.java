/*
 * Writes GPS records as CSV. exportStart stores the stream and options, builds the variable
 * replacer and column template, and writes the header row. exportData then appends one row per
 * record, and exportEnd closes the stream and sends the final feedback. Each cell comes from the
 * SumUpValues running values or from expanding the column's raw template through
 * PoiReplaceVariable2, which is pointed at the current record first. Calls must come in that
 * order, because exportData depends on the buffer, template items and replacer set up in
 * exportStart.
 */
package net.fennetro.exportng;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import net.fennetro.client.I_UserFeedback;
import net.fennetro.client.UserFeedback;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.I_BlobResolver;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * <p>I_ExportData implementation for CSV output.</p>
 */
public class ExportCsv implements I_ExportData {
   private static Logger log = LoggerFactory.getLogger(ExportCsv.class.getName());
   /**
    * Row terminator, encoded once per export into LINE_SEPB with the export encoding so it matches
    * the row bytes.
    */
   private static String LINE_SEP = "\n";
   protected byte[] LINE_SEPB;
   protected OutputStream out;
   protected String poiConfigId;
   protected List<ColumnsTemplateItem> templateItems;
   protected ColumnsTemplate columnsTemplate;
   protected CsvBuffer csvBuffer;
   protected String encoding;
   protected ExportFileName exportFileName;
   /**
    * Number of data rows written in the current export, not counting the header or records skipped
    * as outdated. It is reset in exportStart and sent with every feedback.
    */
   protected long lineCounter;
   protected ExportOptions options;
   protected I_UserFeedback userFeedback;
   protected PoiConfigManager poiConfigManager;
   protected PoiContainerManager poiContainerManager;
   protected PoiConfig poiConfig; // optional
   protected PoiReplaceVariable2 prv;
   protected ReplaceVariable replaceVariable;
   protected Locale locale;
   protected boolean includeOutdated = true; // data which are outdated will be skipped if option export:includeOutdated=false
   protected SumUpValues sumUpValues;
   
   /**
    * Export header and open stream
    */
   @Override
   public void exportStart(OutputStream out, PoiConfigManager poiConfigManager, String poiConfigId, ExportOptions options, I_FennetroResolver fennetroResolver, I_BlobResolver blobResolver, I_UserFeedback userFeedback) {
      this.out = out;
      this.poiConfigManager = poiConfigManager;
      // A new container manager for each export; the fallback resolver below shares it.
      this.poiContainerManager = new PoiContainerManager(poiConfigManager);
      this.options = options;
      this.poiConfigId = poiConfigId;
      this.lineCounter = 0L;
      this.userFeedback = userFeedback;
      // The field default of true keeps outdated records unless the option sets it to false.
      this.includeOutdated = options.get("export:includeOutdated", this.includeOutdated);

      this.encoding = this.options.getEncoding();
      this.LINE_SEPB = FennetroConstants.toEncodedBytes(LINE_SEP, this.encoding);
   
      this.poiConfig = poiConfigManager.getPoiConfig(poiConfigId);
   
      this.sumUpValues = new SumUpValues();

      // Without a caller-supplied resolver, a simple one is built that uses the export's account
      // as both login and POI account, plus the export translations.
      I_FennetroResolver resolver = fennetroResolver;
      if (resolver == null) {
         FennetroResolverSimple simple = new FennetroResolverSimple();
         resolver = simple;
         simple.setPoiContainerManager(this.poiContainerManager);
         simple.setAccountLogin(options.getAccountTO());
         simple.setAccountPoi(options.getAccountTO());  // same account
         simple.setTranslations(this.options.getTranslations());
      }
      // Runs before the replacer is built, so the resolver's login account already has the export
      // language.
      enforceLocale(resolver);
      
      this.replaceVariable = new ReplaceVariable();
      this.replaceVariable.setAllowRecursive(true);
      // Errors during variable expansion do not throw, so one bad template does not stop the
      // export.
      this.replaceVariable.setThrowException(false);
      
      boolean reGexComliant = false;
      PoiReplaceOptions replaceOptions = new PoiReplaceOptions(reGexComliant, false);
      // A variable with no value expands to an empty string.
      replaceOptions.setReturnValueOnMissing("");
      this.prv = new PoiReplaceVariable2(resolver, this.poiConfig, replaceOptions);
      
      String fileNameTemplate = this.options.getFileNameTemplate();
      MimeTypeEnum mimeTypeEnum = this.options.getMimeTypeEnum();
      // The file name uses the same replacer, so its template can use the same variables as the
      // columns.
      this.exportFileName = new ExportFileName(this.options, this.prv, fileNameTemplate, mimeTypeEnum);
      
      this.columnsTemplate = this.options.getColumnsTemplate(this.poiConfig, this.poiConfigManager);
      this.templateItems = this.columnsTemplate.getAttribItems();
      // Row buffer with one field per template column, reused for every record through reset().
      this.csvBuffer = new CsvBuffer(this.templateItems.size(), this.options.getSeparator());
      // Newline escaping stops multi-line values from splitting a row, and quotes inside values
      // are escaped with another quote.
      this.csvBuffer.setNewlineEscape(true);
      this.csvBuffer.setEscapeCharForQuote('\"');
      // The header is written last, once the template items, separator and encoding are known.
      writeFirstLine();
   }
   
   /**
    * The header line (showing the column names)
    */
   private void writeFirstLine() {
      PoiConfig pc = this.poiConfig;
      // Falls back to the raw id when no config was found; the value is used only in the log line.
      String poiUniqueId = (pc != null) ? pc.getPoiUniqueId() : this.poiConfigId;
      log.info("poiUniqueId=" + poiUniqueId + " encoding=" + this.encoding + " export:csvTemplateStr: " + this.options.get("export:csvTemplateStr"));
      // A separate buffer for the header; unlike the row buffer, it does not set newline escaping.
      CsvBuffer buf = new CsvBuffer(256, this.options.getSeparator());
      buf.setEscapeCharForQuote('\"');
      Locale locale = this.options.getLocale();
      for(ColumnsTemplateItem tItem : this.templateItems) {
         buf.add(tItem.getLabel(locale, this.options.getTranslations(), this.options.getAccountTO()));
      }
      try {
         // Header bytes, then the line separator, both in the export encoding. An IOException
         // becomes a FennetroRtException with RESOURCE_FILEIO.
         this.out.write(buf.getBytes(this.encoding));
         this.out.write(LINE_SEPB);
      }
      catch (IOException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, e.getMessage(), e);
      }
   }
   
   
   /**
    * Sets the export locale and the language of the accounts (GIS exports are forced to en_US)
    */
   private void enforceLocale(I_FennetroResolver fennetroResolver) {
      this.locale = this.options.getLocale();
      // Derives the language string from the locale. When translations exist, it passes their
      // default language as the second argument and stores the result back as their default.
      String language = FennetroConstants.getLanguageComplete(this.locale, null);
      if (this.options.getTranslations() != null) {
         language = FennetroConstants.getLanguageComplete(this.locale, this.options.getTranslations().getDefaultLang());
         this.options.getTranslations().setDefaultLang(language);
      }

      AccountTO accountLogin = fennetroResolver.getAccountLogin();
      // GIS subclasses are forced to the US locale, and both the options account and the
      // resolver's login account get en_US whatever was requested. Other exports only set the
      // login account's language.
      if (this instanceof ExportGis) {
         this.options.setLocaleForced(Locale.US);
         this.locale = Locale.US;
         if (this.options.getAccountTO() != null) {
            this.options.getAccountTO().setLanguage("en_US");
         }
         if (accountLogin != null) {
            accountLogin.setLanguage("en_US");
         }
      }
      else {
         if (accountLogin != null) {
            accountLogin.setLanguage(language);
         }
      }
   }

   /**
    * This is called with each exported GpsData
    */
   @Override
   public void exportData(GpsData gpsData) {
      // Returns before counting, so a dropped record does not advance lineCounter.
      if (this.includeOutdated == false && gpsData.isOutdatedOrNotGpsValid()) {
         return;
      }
      this.lineCounter++;
      this.csvBuffer.reset();
      // The replacer and the running values must both see the record before any column is
      // evaluated.
      this.prv.setGpsData(gpsData);
      this.sumUpValues.next(gpsData);
      
      for(ColumnsTemplateItem tItem : this.templateItems) {
         boolean handled = false;
         // A non-null result means SumUpValues produced this cell, formatted with the export
         // locale and the column's maximum fraction digits. Otherwise the column's raw template is
         // expanded for this record.
         String handledV = this.sumUpValues.handleValue(tItem.getInputIdBase(), locale, tItem.getMaximumFractionDigits());
         if (handledV != null) {
            this.csvBuffer.add(handledV);
            handled = true;
         }
         if (!handled) {
               String cmdStr = tItem.getRawStr();
            String replaced = this.prv.replace(cmdStr);
            this.csvBuffer.add(replaced);
         }
      }
      
      try {
         this.out.write(this.csvBuffer.getBytes(this.encoding));
         this.out.write(LINE_SEPB);
      }
      catch (IOException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, e.getMessage(), e);
      }
      
      if (this.userFeedback != null) {
         String info = getLoginName() + " ... ";
         // Progress feedback after every row, with the row count cast to int.
         UserFeedback uf = new UserFeedback("OK", info, null, (int)this.lineCounter);
         this.userFeedback.onFeedback(uf);
      }
   }

   /**
    * Close stream
    */
   @Override
   public void exportEnd() {
      try {
         // Closes the stream passed to exportStart; for ExportGis this is the temporary CSV file,
         // not the caller's stream.
         this.out.close();
      } catch (IOException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, e.getMessage(), e);
      }
      
      if (this.userFeedback != null) {
         String info = getLoginName() + " ... ";
         UserFeedback uf = new UserFeedback("DONE", info, null, (int)this.lineCounter);
         // The final feedback carries the file name built from the file name template.
         uf.put("uniqueReportFileName", this.exportFileName.getFileName());
         this.userFeedback.onFeedback(uf);
      }
   }
   
   /**
    * For log/UserFeedback info
    * @return the login name or an empty string
    */
   protected String getLoginName() {
      return (this.options.hasAccountTO())
      ? this.options.getAccountTO().getLoginName()
      : "";
   }

   /**
    * 
    * @return true=application/octet-stream  false=text
    */
   @Override
   public boolean isBinary() {
      return true;
   }

}
