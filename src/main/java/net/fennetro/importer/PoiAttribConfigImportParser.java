/*
 * Turns CSV content into one string per data line, with the line's columns joined by ':' and
 * optionally trimmed, and keeps them in csvArray in input order. parseOneLine overrides the base
 * class hook. It stores each line the base check does not consume, and the inherited parseContent
 * then fails when nothing was stored. getCsv joins the stored lines with ';', replacing any ';'
 * inside a line by a space so the separator stays unambiguous. reset clears the lines together
 * with the base state before an instance is reused.
 */
package net.fennetro.importer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;

public class PoiAttribConfigImportParser extends AbstractImportParser {
   private static Logger log = LoggerFactory.getLogger(PoiAttribConfigImportParser.class);

   /**
    * One joined string per accepted data line, in the order the lines were parsed.
    */
   private ArrayList<String> csvArray = new ArrayList<>();

   public PoiAttribConfigImportParser(String mapCode, String lang, I_PoiConfigResolver poiConfigResolver) {
      super(mapCode, lang, poiConfigResolver);
   }

   @Override
   public void parseContent(byte[] content) {
      super.parseContent(content);
      // An input that yields no data line is an error. The translated message is raised as
      // ZenviVexException.
      if (getCsvArr().size() == 0) {
         Object argArr[] = new Object[] { contentStr };
         String msg = "The given file contains no data to parse: " + contentStr;
         msg = translations.getTranslation(lang, "PoiImportParser.noData", msg, argArr);
         addErrorDetailThrow(msg); // throws ZenviVexException
      }
   }

   @Override
   protected boolean parseOneLine(String line) {
      line = line.trim();
      // A true result from the base class means it handled the line itself, so nothing is stored
      // for it.
      if (super.parseOneLine(line)) return true; // check if we wanna skip this

      // The missing poiConfig is only logged, once on the first data line; the line is still
      // parsed and stored.
      if (this.firstData) {
         if (this.poiConfig == null) {
            log.error("Missing PoiConfig");
         }
      }

      line = parseDataLine_(line, this.lineNumber);
      csvArray.add(line);

      return true;
   }

   protected String parseDataLine_(String line, int lineNumber) {
      String[] cols = super.parseDataLine(line, lineNumber);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < cols.length; i++) {
         // colNumber is 1-based while a column is processed and set back to -1 afterwards.
         this.colNumber = i + 1;
         String val = cols[i];
         // Example: columns "a" and " b " with trimValues on give "a:b".
         if (sb.length() > 0) {
            sb.append(':');
         }
         if (this.trimValues) val = val.trim(); // Can we accept " xx "?
         sb.append(val);
      }
      this.colNumber = -1;

      return sb.toString();
   }

   public String getDefaultListValue(String defaultValue) {
      return this.propInfo.getValue("defaultListValue", defaultValue);
   }

   /**
    * @return The parsed lines separated by ';'
    */
   public String getCsv() {
      StringBuilder result = new StringBuilder();
      for (String line: getCsvArr()) {
         if (result.length() > 0) result.append(";");
         // Example: stored lines "a:b" and "c;d" give "a:b;c d".
         result.append(ReplaceVariable.replaceAll(line, ";", " "));
      }

      return result.toString();
   }

   public ArrayList<String> getCsvArr() {
      return csvArray;
   }

   public void reset() {
      super.reset();
      csvArray.clear();
   }

   public static void main( String[] args ) {
      // With no argument a fixed sample path is read.
      String csvFile = (args.length > 0) ? args[0] : "/home/demo/import/samples/Taetigkeiten.csv";
      try {
         byte[] content = FileLocator.readFile(csvFile);
         // The parser is built with a null config resolver.
         PoiAttribConfigImportParser parser = new PoiAttribConfigImportParser(csvFile, "de_DE", null);
         parser.parseContent(content);
         for (String sd : parser.getCsvArr()) {
            System.out.println(sd);
         }
         System.out.println("List result: " + parser.getCsv());
         System.out.println(parser.getStatistic());
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
      }
   }

}
