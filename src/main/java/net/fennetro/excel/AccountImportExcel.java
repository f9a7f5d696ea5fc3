/*
 * Reads account rows from the first sheet of a spreadsheet and turns them into a shell script of
 * account commands for someone to run by hand. importAccounts picks jOpenDocument or jxl from the
 * file name's extension, then finds the header row in readMetaLine, which maps column labels to
 * indexes in mapToIndex. Each later row becomes an AccountColumns through getContent, which falls
 * back to a setting from Global when a column is missing. Accepted accounts go to accountsAll, and
 * script lines collect in commandShell until dumpCommandlineScript writes them to /tmp. Subclasses
 * hook in through importPre, onOneRowRead, importPost, addAccount, correctEncoding and
 * getForcedDeviceEnum.
 */
package net.fennetro.excel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jxl.Cell;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Workbook;
import jxl.WorkbookSettings;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.jopendocument.dom.spreadsheet.MutableCell;
import org.jopendocument.dom.spreadsheet.SpreadSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.Global;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;

public class AccountImportExcel {
   private static Logger log = LoggerFactory.getLogger(AccountImportExcel.class.getSimpleName());
   
   /**
    * Maps label fragments to account columns; resolveCustomerLabel matches them against header
    * text, so entries must be in place before readMetaLine runs.
    */
   public static final Map<String, AccountColumnEnum> customerAliasLabelsMap = new TreeMap<String, AccountColumnEnum>();
   
   /**
    * The spreadsheet given by -fn
    */
   protected File fileExcel;
   /**
    * Only one of sheetJOpen and sheetJxl is set, as chosen by useJOpenDocument in importAccounts;
    * every cell read branches on that flag.
    */
   protected org.jopendocument.dom.spreadsheet.Sheet sheetJOpen;
   protected jxl.Sheet sheetJxl;
   protected Workbook workbookJxl;

   /**
    * Holds each header label twice, once as the resolved lower-case column id and once as the raw
    * trimmed text, both pointing to the same column index.
    */
   protected Map<String, Integer> mapToIndex = new TreeMap<String, Integer>();
   /**
    * Starts at 0 and is raised by readMetaLine once for each leading comment row, so data rows
    * begin at headerRowIndex + 1.
    */
   protected int headerRowIndex;
   /**
    * Lines are joined with "\n" by addCommandLine and written out once by dumpCommandlineScript.
    */
   protected StringBuilder commandShell = new StringBuilder();
   
   /**
    * Extra login names that are appended after accountsAll in the generated remove command.
    */
   protected Set<String> loginNamesExt = new TreeSet<String>();
   protected List<AccountColumns> accountsAll = new ArrayList<AccountColumns>();
   /**
    * Stays -1 until readMetaLine_ meets an empty header cell; then it caps getColCount at that
    * column.
    */
   private int maxColsInUse = -1;
   protected boolean useJOpenDocument = true;
   
   protected final Global global;
   
   public AccountImportExcel(Global global) {
      this.headerRowIndex = 0;
      this.global = global;
   }

   public String getExcelFileName() {
      try {
         // The spreadsheet path comes from the "fn" setting, with /tmp/accounts.xls as the
         // default.
         return this.global.get("fn", "/tmp/accounts.xls", null, null);
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
         return "";
      }
   }
   
   /**
    * Always accepts in this class; an override that returns false drops the row and skips
    * onOneRowRead.
    */
   public boolean addAccount(AccountColumns account) {
      accountsAll.add(account);
      return true;
   }
   
   public String getEncoding() {
      return "UTF-8";
   }
   
   public void importAccounts() throws Throwable {
      { // init File
         String fn = getExcelFileName();
         log.info("Using " + fn);
         this.fileExcel = new File(fn);
   
         boolean useJOpenDocument_ = true;
         // Names ending in .xls or .xlsx, in any case, are read with jxl; all other names are read
         // as OpenDocument.
         if (!fn.toLowerCase().endsWith(".xls") && !fn.toLowerCase().endsWith(".xlsx")) {
            useJOpenDocument_ = true;
         }
         else {
            useJOpenDocument_ = false;
         }
         this.useJOpenDocument = useJOpenDocument_;
         if (this.useJOpenDocument) {
            try {
               SpreadSheet spreadSheet = SpreadSheet.createFromFile(this.fileExcel);
               if (spreadSheet == null)
                  throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "File is not parseable by jOpenDocument: " + this.fileExcel);
               this.sheetJOpen = spreadSheet.getSheet(0);
            }
            catch (Throwable e) {
               throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "File is not parseable by jOpenDocument: " + this.fileExcel, e);
            }
         }
         else {
            try {
               WorkbookSettings ws = new WorkbookSettings();
               String defaultEncoding = getEncoding(); 
               // The "encoding" setting overrides the default from getEncoding for jxl only;
               // jOpenDocument ignores it.
               ws.setEncoding(this.global.get("encoding", defaultEncoding, (String)null, null));
               this.workbookJxl = Workbook.getWorkbook( fileExcel, ws);
               this.sheetJxl = this.workbookJxl.getSheet(0);
            }
            catch (Throwable e) {
               // jxl reads only the older binary format, so an .xlsx file gets its own error
               // message.
               if (this.fileExcel.toString().toLowerCase().endsWith(".xlsx")) {
                  throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, ".xlsx file is not parseable by jxl, only .xls is supported, see http://jexcelapi.sourceforge.net/: " + this.fileExcel, e);
               }
               throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "File is not parseable by jxl, see http://jexcelapi.sourceforge.net/: " + this.fileExcel, e);
            }
         }
      }

      this.addCommandLine("#!/bin/sh");
      this.addCommandLine("# Generated by AccountImportExcel.java " + IsoDateParser.getCurrentUTCTimestamp() + " from " + getExcelFileName());
      this.addCommandLine("# cd ~/watcheemodel/src/etc/generic");
      this.addCommandLine("# bash " + getCommandlineScriptNameTmp());
      this.addCommandLine("# bash " + getCommandlineScriptNameGit());
      
      // With fewer than two rows there can be no header plus data row, so the import stops with an
      // error before any row is read.
      int rows = getRowCount();
      if (rows < 2)
         throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, logId() + "Missing rows");

      // Must run before the row loop, since getContent depends on mapToIndex and headerRowIndex
      // set here.
      readMetaLine();
      importPre();
      
      int fromRow = this.headerRowIndex + 1;
      
      // Taken from the first accepted account and used as the login name prefix in the example SQL
      // lines at the end of the script.
      String companyKuerzel = "";
      
      // rows after the header line
      nextRow:
      for (int iRow=fromRow; iRow<rows; iRow++) {

         AccountColumns account = new AccountColumns();
         // Columns are read in enum order; once loginName is reached, an empty value or one
         // starting with "#" discards the whole row, including columns already added.
         for (AccountColumnEnum ace : AccountColumnEnum.values()) {
            AccountColumn accountColumn = getContent(iRow, ace);
            AccountColumnEnum key = accountColumn.getKey();
            if (AccountColumnEnum.loginName == key) {
               String val = accountColumn.getValue();
               if (val == null || val.length() == 0)
                  continue nextRow;
               if (val.startsWith("#")) {
                  log.info("Ignore comment line " + val);
                  continue nextRow;
               }
            }
            account.add(accountColumn);
         }

         // A login name of exactly "STOP" ends reading; rows below it are never imported.
         if ("STOP".equals(account.getLoginName())) {
            log.info("STOP reading calculation sheet (marker needed as jOpenDocument returns 1 Million rows)");
            break; // Calculated areas are stupid, after a while rows show 1048576 but are empty
         }
         
         if (!account.has(AccountColumnEnum.loginName)) {
            log.info("Ignore Account, no loginName " + account.toCommandLine());
            continue;
         }
         
         if (companyKuerzel.length() == 0) {
            companyKuerzel = singleLine(account.getCompanyKuerzel());
         }

         if (addAccount(account)) {
            onOneRowRead(iRow, account);
         }
      }
      importPost();
      
      addCommandLine("# To remove again invoke:");
      addCommandLine("# " + singleLine(getRemoveCommand()));
      addCommandLine("# Example queries:");
      addCommandLine("# select loginName, alias, lastName, password, tagId, attr1, email, phoneNumber from Account where loginName like '" + companyKuerzel + "-%' order by 1;");
      addCommandLine("# delete from Account where loginName like '" + companyKuerzel + "-%';");
      addCommandLine("# select * from TRACKERS where loginName like '" + companyKuerzel + "-%' order by loginName;");
      addCommandLine("# select loginName, password, alias, lastname, email, deviceid \"IMEI\", hwphonenumber from TRACKERS where loginName like '" + companyKuerzel + "-%' order by loginName;");
      // The script is only written to disk; the log line asks the user to run it.
      dumpCommandlineScript();
      log.info("Import manually by invoking shell script!!!!! " + getCommandlineScriptNameTmp());
   }

   private AccountColumn getContent(int iRow, AccountColumnEnum ace) {
      String str = getContent(iRow, ace.toString(), ace.getDefaultValue());
      // A non-null getForcedDeviceEnum replaces the cell value of hwType in every row.
      if (ace == AccountColumnEnum.hwType) {
         DeviceEnum dev = getForcedDeviceEnum();
         if (dev != null)
            str = dev.toString();
      }
      return new AccountColumn(ace, str);
   }

   protected String getContent(int iRow, int iCol, String defaultValue) {
      if (this.useJOpenDocument) {
         // jOpenDocument takes the column first, then the row; a missing cell yields defaultValue.
         MutableCell<SpreadSheet> cell = this.sheetJOpen.getCellAt(iCol, iRow);
         if (cell != null)
            return getCellJOpenContent(cell, defaultValue);
      }
      else {
         // jxl also takes the column before the row; an EMPTY cell gives null here, and the caller
         // then keeps its own default.
         Cell cell = this.sheetJxl.getCell(iCol, iRow);
         if (cell != null)
            return getCellJxlContent(cell);
      }
      return defaultValue;
   }
   
   protected String getCellJOpenContent(MutableCell<SpreadSheet> cell, String defaultValue) {
      String ret = null;
      Object obj = cell.getValue();
      if (obj == null)
         ret = defaultValue;
      else if (obj instanceof String)
         ret = (String)obj;
      else
         ret = obj.toString();
      // An empty string counts the same as no value, so blank cells also return defaultValue.
      if (ret.length() == 0)
         return defaultValue;
      return ret;
   }

   public String getContent(int iRow, String sheetName, String defaultValue) {
      // A column that is not in the sheet is read from the Global setting of the same name
      // instead, so one command-line value can fill every row.
      int iCol = getIndex(sheetName);
      String str = null;
      if (iCol == -1) {
         try {
            str = this.global.get(sheetName, defaultValue, (String)null, null);
            if (str != null)
               str = str.trim();
            return str;
         }
         catch (ZenviVexException e) {
            e.printStackTrace();
         }
      }
      
      // A cell value replaces the default only when it is non-null; the result is then trimmed.
      str = getContent(iRow, iCol, defaultValue);
      if (str != null)
         defaultValue = str;
      
      if (defaultValue != null)
         defaultValue = defaultValue.trim();
      
      // Phone columns are normalised by FennetroConstants.fixPhoneNumber, and values shorter than
      // four characters become "", so a cell of "12" yields an empty phone number.
      if (AccountColumnEnum.phoneNumber.toString().equalsIgnoreCase(sheetName) || AccountColumnEnum.hwPhoneNumber.toString().equalsIgnoreCase(sheetName)) {
         if (defaultValue != null && defaultValue.length() >= 4)
            return FennetroConstants.fixPhoneNumber(defaultValue);
         return "";
      }
     
      return defaultValue;
   }
   
   public void readMetaLine() {
      // find the header line, maybe there are comments before
      int rows = getRowCount();
      // Each row that readMetaLine_ rejects, for example one starting with "#", moves
      // headerRowIndex down by one; the first accepted row becomes the header.
      for (int iRow = this.headerRowIndex; iRow<rows; iRow++) {
         if (readMetaLine_(iRow))
            break;
         this.headerRowIndex++;
      }
   }

   /**
    * @return The number of rows, capped at 1000 with jOpenDocument as it may
    * report far too many (empty) rows
    */
   public int getRowCount() {
      if (this.useJOpenDocument) {
         int ret = this.sheetJOpen.getRowCount();
         // Above 1000 the count is logged and capped at 1000, so data rows past that row are never
         // read.
         if (ret > 1000) {
            log.error("Strange row count = " + ret);
            ret = 1000;
         }
         return ret;
      }
      return this.sheetJxl.getRows();
   }
   
   public int getColCount() {
      // Once the header has shown its last filled column, that count wins over the sheet's own
      // column count.
      if (this.maxColsInUse > 0)
         return this.maxColsInUse;
      if (this.useJOpenDocument) {
         return this.sheetJOpen.getColumnCount();
      }
      return this.sheetJxl.getColumns();
   }
   
   public boolean readMetaLine_(int iRow) {
      int cols = getColCount();
      // False makes readMetaLine treat this row as a comment and try the next one.
      if (cols == 0)
         return false;
      String str = getContent(iRow, 0, "");
      if (str != null && str.startsWith("#")) {
         return false;
      }

      // find keyword in the upper line:
      String currentName = "";
      int iCol = 0;
      // Scans header cells left to right and stops at the first empty one; that column marks where
      // the used area ends.
      for (iCol=0; iCol<cols; iCol++) {
         currentName = getContent(iRow, iCol, "");
         if (currentName == null || currentName.length() == 0) {
            break;
         }
         String lowerName = currentName.toLowerCase();
         // Alias matching runs first, then an exact comparison against the enum names, both in
         // lower case.
         String attribId = resolveCustomerLabel(lowerName, lowerName);
         
         // exact match of a known column name
         boolean found = false;
         for (AccountColumnEnum ace : AccountColumnEnum.values()) {
            if (attribId.equals(ace.toString().toLowerCase())) {
               found = true;
               attribId = ace.toString().toLowerCase();
               break;
            }
         }
         
         // otherwise guess from a known column name contained in the label
         if (!found) {
            // This fallback compares the raw label with the enum name case-sensitively; for
            // example a label "Main loginName" maps to "loginname", while "main loginname" does
            // not.
            for (AccountColumnEnum ace : AccountColumnEnum.values()) {
               if (currentName.contains(ace.toString()) ) {
                  attribId = ace.toString().toLowerCase();
                  log.info("Guessing " + currentName + " to " + attribId);
                  break;
               }
            }
         }

         this.mapToIndex.put(attribId.trim(), iCol);
         this.mapToIndex.put(currentName.trim(), iCol);
         log.info("Setting meta info '" + currentName + "' to column index " + iCol + " with attribId=" + attribId);
      }

      // Reached only when every column had a label, so maxColsInUse stays unchanged.
      if (iCol >= cols)
         return true;

      if (currentName != null)
         log.info("META: Ignore iRow=" + iRow + " icol=" + iCol + " -> " + currentName);

      this.maxColsInUse = iCol;
      log.info("META: Ignore iRow=" + iRow + " follow up icol=" + iCol + ", as this col is empty: maxColsInUse=" + iCol);
      return true;
   }
   
   private String resolveCustomerLabel(String originalLabel, String defaultLabel) {
      String label = defaultLabel;
      originalLabel = originalLabel.toLowerCase();
      // TreeMap keys come in sorted order, and the first key found inside the label wins, so with
      // overlapping aliases the one that sorts first decides.
      Iterator<String> it = customerAliasLabelsMap.keySet().iterator();
      while (it.hasNext()) {
         String lastName = it.next();
         if (originalLabel.contains(lastName.toLowerCase())) {
            AccountColumnEnum ace = customerAliasLabelsMap.get(lastName);
            label = ace.toString();
            break;
         }
      }
      if (label == null || label.length() == 0)
         label = defaultLabel;
      label = label.toLowerCase();
      return label;
   }

   public int getIndex(String sheetName) {
      // Tries the exact trimmed name, then its lower-case form; "loginName" misses the first
      // lookup and finds the stored "loginname".
      Integer integer = this.mapToIndex.get(sheetName.trim());
      if (integer == null)
         integer = this.mapToIndex.get(sheetName.trim().toLowerCase());
      if (integer == null)
         return -1;
      return integer.intValue();
   }
   
   private String getCellJxlContent(Cell cell) {
      if (cell.getType() == jxl.CellType.LABEL) {
         return ((LabelCell)cell).getString();
      }
      
      if (cell.getType() == jxl.CellType.NUMBER) {
         double dbl = ((NumberCell)cell).getValue();
         // Whole numbers print without a decimal part so values such as phone numbers stay digits:
         // 5.0 gives "5", while 5.3 gives 10*5.3 = 53, then 5.3, which differs from 5 and so
         // prints "5.3".
         if (1.0*Math.round(10.0*dbl)/10. == Math.round(dbl))
            return "" + Math.round(dbl);
         return "" + dbl;
      }
      
      if (cell.getType() == jxl.CellType.DATE) {
         DateCell dca = (DateCell)cell;
         Date dt = dca.getDate();
         // Date cells become UTC ISO timestamps through IsoDateParser.
         return IsoDateParser.getTimestampUTCIsoStrT(dt.getTime());
      }
      
      if (cell.getType() == jxl.CellType.EMPTY) {
         return null;
      }

      return cell.getContents();
   }
   
   private String getRemoveCommand() {
      // Builds the comment line that removes every imported account again, using all login names.
      return "java net.fennetro.model.FillDemoDB -action removeAccount -loginNames " + getAllLoginNames();
   }
   
   private String getAllLoginNames() {
      StringBuilder loginNames = new StringBuilder();
      // Names from accountsAll come first, then loginNamesExt in sorted order; with accounts a and
      // b and extra name c the result is "a,b,c".
      for (AccountColumns acc : this.accountsAll) {
         if (loginNames.length() > 0)
            loginNames.append(",");
         loginNames.append(acc.getLoginName());
      }
      for (String extLoginName : this.loginNamesExt) {
         if (loginNames.length() > 0)
            loginNames.append(",");
         loginNames.append(extLoginName);
      }
      return loginNames.toString();
   }

   private String logId() {
      // Gives error messages the absolute path of the spreadsheet as a prefix.
      return this.fileExcel.getAbsolutePath() + ": ";
   }
   
   public void addCommandLine(String line) {
      if (this.commandShell.length() > 0)
         this.commandShell.append("\n");
      // Every line passes through correctEncoding before it is stored, so an override applies to
      // the whole script.
      line = correctEncoding(line);
      this.commandShell.append(line);
   }

   public String getCommandlineScriptNameTmp() {
      // The script takes the spreadsheet's file name with the extension "sh", for example
      // accounts.xls becomes /tmp/accounts.sh.
      return "/tmp/" + FennetroConstants.replaceExtension(fileExcel.getName(), "sh");
   }
   
   public String getCommandlineScriptNameGit() {
      return "~/watcheecustomer/script/" + FennetroConstants.replaceExtension(fileExcel.getName(), "sh");
   }
   
   public void dumpCommandlineScript() {
      String fileName = getCommandlineScriptNameTmp();
      try {
         // A failed write is only printed; importAccounts still ends normally.
         FileLocator.writeFile(fileName, this.commandShell.toString());
         log.info("Dumped shell script " + fileName);
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
      }
   }

   public String appendHwInfo(AccountColumns account) {
      // Commas become "-" because the hwInfo value separates key=value pairs with commas; "X, Y"
      // turns into "X- Y".
      String description = ReplaceVariable.replaceAll(account.getValue(AccountColumnEnum.hwDescription), ",", "-");
      String role = ReplaceVariable.replaceAll(account.getValue(AccountColumnEnum.taetigkeit), ",", "-");
      String invNo = ReplaceVariable.replaceAll(account.getValue(AccountColumnEnum.hwInventarNr), ",", "-");
      String customerLabel = ReplaceVariable.replaceAll(account.getValue(AccountColumnEnum.hwLabel), ",", "-");
      StringBuilder sbuil = new StringBuilder().append(" -hwInfo \"");
      if (description.length() > 0) {
         // The prefix holds no "=", so a comma goes in only after a first pair; a description "A"
         // plus inventory number "7" gives -hwInfo "hwDescription=A,hwInventoryNo=7".
         if (sbuil.toString().contains("="))
            sbuil.append(",");
         sbuil.append("hwDescription=").append(escapeDoubleQuoted(description));
      }
      if (role.length() > 0) {
         if (sbuil.toString().contains("="))
            sbuil.append(",");
         sbuil.append("role=").append(escapeDoubleQuoted(role));
      }
      if (invNo.length() > 0) {
         if (sbuil.toString().contains("="))
            sbuil.append(",");
         sbuil.append("hwInventoryNo=").append(escapeDoubleQuoted(invNo));
      }
      if (customerLabel.length() > 0) {
         if (sbuil.toString().contains("="))
            sbuil.append(",");
         sbuil.append("hwLabel=").append(escapeDoubleQuoted(customerLabel));
      }
      // With all four values empty the result is -hwInfo "" with no pairs.
      sbuil.append("\"");
      return sbuil.toString();
   }

   /**
    * Escapes the characters which have a special meaning inside a double quoted shell string.
    */
   private static String escapeDoubleQuoted(String val) {
      StringBuilder sb = new StringBuilder(val.length());
      for (char c : val.toCharArray()) {
         // Backslash, double quote, dollar and backquote each get a backslash in front, so a"b
         // becomes a\"b inside the double-quoted shell argument.
         if (c == '\\' || c == '"' || c == '$' || c == '`')
            sb.append('\\');
         sb.append(c);
      }
      return sb.toString();
   }

   /**
    * Keeps text used in a shell comment on one line.
    */
   private static String singleLine(String val) {
      if (val == null)
         return null;
      // Carriage returns and newlines become spaces so that a value placed after "#" cannot start
      // a new script line.
      return val.replace('\r', ' ').replace('\n', ' ');
   }
   
   public static void main( String[] args ) {
      try {
         // Global reads its settings, such as fn and encoding, from the command-line arguments.
         Global glob = new Global(args);
         new AccountImportExcel(glob).importAccounts();
         
      }
      catch (Throwable e) {
         // Any failure is only printed, so the exit status does not show it.
         e.printStackTrace();
      }
   }

   /**
    * Overwrite to adjust the encoding of each generated script line.
    * @param val The script line
    * @return The line to write
    */
   public String correctEncoding(String val) {
      // Returns the line unchanged in this class.
      return val;
   }
   
   public DeviceEnum getForcedDeviceEnum() {
      // Null keeps the hwType column as read; an override forces one device type for all rows.
      return null;
   }
   
   /**
    * Overwrite to do special actions before import starts.
    */
   public void importPre() {
   }
   
   /**
    * Overwrite to do special actions.
    */
   public void onOneRowRead(int iRow, AccountColumns account) {
   }
   
   /**
    * Overwrite to do special actions after import ends.
    */
   public void importPost() {
   }


}
