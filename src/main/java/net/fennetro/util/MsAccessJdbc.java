package net.fennetro.util;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.io.IOException;

/**
 * Dumps the table "BKB" of an MS Access database using Jackcess.
 */
public class MsAccessJdbc {
  public static void main(String[] args) {
    try {
      // Reads the file given as argument, by default a fixed path; any IOException from opening or reading is printed and ends the
      // dump.
      Database db = DatabaseBuilder.open(new File(args.length > 0 ? args[0] : "/home/user/customers/customer1/BAUMDAT32.MDB"));
      if (db == null)
        System.err.println("Database == null");
      Table table = db.getTable("BKB");
      if (table == null)
        System.err.println("Table == null");
      System.out.println(table.getName() + " Rows=" + table.getRowCount() + " Cols=" + table.getColumnCount());
      // Prints each column description first, so the names used in row.get below can be checked
      // against the file.
      for (Column col : table.getColumns()) {
        System.out.println(col);
      }
      System.out.println("BaumNr Baumart Stammumfang Höhe Straße");
      // Column names such as "Baumart deutsch" or "Höhe" must match the Access column names,
      // including spaces and umlauts.
      for (Row row : table) {
        System.out.println(row.get("BaumNr") + "  " + row.get("Baumart deutsch") +
                "  " + row.get("Stammumfang") + "  " + row.get("Höhe") +
                "  " + row.get("Straße"));
      }
      
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
