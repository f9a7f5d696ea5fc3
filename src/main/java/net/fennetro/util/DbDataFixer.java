/*
 * Opens one JDBC connection from the url, loginName and passwd properties and runs up to two batch
 * rewrites, chosen by boolean properties: moving location timestamps to another year, and copying
 * each track's earliest location timestamp into its creation timestamp. Each rewrite prints its
 * query, waits for a key on standard input, then walks a select result and issues one update per
 * row on the shared connection, counting updated rows and zero-row updates. main builds the
 * instance before either rewrite and calls shutdown last to close the connection.
 */
package net.fennetro.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.zenviVex.util.Global;

/**
 * MainClass to fix location and track timestamps in the database. <br>
 * jdbc.drivers=com.microsoft.sqlserver.jdbc.SQLServerDriver:org.postgresql.Driver:oracle.jdbc.driver.OracleDriver <br>
 */
public class DbDataFixer{
   /**
    * These are defaults used when no property of the same name is given; the constructor
    * overwrites them before connecting.
    */
   public String loginName = "fennetro";
   public String passwd = "";
   public String url = "jdbc:postgresql://localhost:5432/fennetro";
   /**
    * This single connection is opened in the constructor, used by both rewrites and closed by
    * shutdown.
    */
   private Connection con;

   /**
    * Connects to the database.
    */
   public DbDataFixer(String[] args) throws Exception {
      // -url, -loginName and -passwd replace the defaults above
      Global glob = new Global(args);
      // Each get returns the property value if it is set, else the field's current default.
      url = glob.getProperty().get("url", url);
      loginName = glob.getProperty().get("loginName", loginName);
      passwd = glob.getProperty().get("passwd", passwd);
      // Create a connection to the database
      con = DriverManager.getConnection(url, loginName, passwd);
   }

   /**
    * Runs the fixes selected by the properties fixLocationDate and setTrackCreationTS.
    */
   public static void main(String[] args) throws Exception {
      //Dynamically load your favorite JDBC driver (done here at runtime to allow for alternative drivers)
      System.setProperty("jdbc.drivers", "com.microsoft.sqlserver.jdbc.SQLServerDriver:org.postgresql.Driver:oracle.jdbc.driver.OracleDriver");

      try {
         Global global = new Global(args);
         // Both flags default to false, so with no options the tool only connects and disconnects.
         boolean fixLocationDate = global.getProperty().get("fixLocationDate", false);
         boolean setTrackCreationTS = global.getProperty().get("setTrackCreationTS", false);
         DbDataFixer sh = new DbDataFixer(args);
         // When both flags are set, the location fix runs first, so the minimum that
         // setTrackCreationTS reads already reflects the moved timestamps.
         if (fixLocationDate) sh.fixLocationDate();
         if (setTrackCreationTS) sh.setTrackCreationTS();
         sh.shutdown();
      } catch (Throwable e) {
         // Any Throwable, including connection errors, ends here with a printed message, and
         // shutdown is then not reached.
         e.printStackTrace();
         System.out.println("Shuffling failed: " + e.toString());
      }
   }

   public void fixLocationDateNmea() {
      String s = "2909107";
      if (s.length() == 7) {
         // Drops the character at index 4 and keeps indexes 5 and 6, so "2909107" prints "290907".
         String s2 = s.substring(0, 4) + s.substring(5, 7);
         System.out.println(s2);
      }
   }

   /**
    * Sets the creation timestamp of each track to its earliest location timestamp
    */
   public void setTrackCreationTS() throws SQLException, IOException {
      System.out.println(getDate() + " Hit a key to fix location.timestamp ... select t.track_id, t.trackName, min(timestamp) from track t, location l, locationProperty lp where t.track_id=l.track_id and l.location_id=lp.location_location_id and creationts < '2008-11-30 14:44:53' group by 1,2");
      // Blocks until one byte arrives on standard input, so the operator can stop the run before
      // any update.
      System.in.read();
      System.out.println(getDate() + " Fixing now");

      PreparedStatement prep = null;
      try {
         {
            // Grouping by track id and name gives one row per track, with the minimum timestamp
            // over its joined location rows.
            prep = con.prepareStatement("select t.track_id, t.trackName, min(timestamp) from track t, location l, locationProperty lp where t.track_id=l.track_id and l.location_id=lp.location_location_id and creationts < '2008-11-30 14:44:53' group by 1,2");
            ResultSet rs = prep.executeQuery();
            int count = 0;
            int errorCount = 0;
            while (rs.next()) {
               long track_id = rs.getLong(1);
               String trackName = rs.getString(2);
               String tsOld = rs.getString(3);
               System.out.println("track_id=" + track_id + " trackName=" + trackName + " -> creationts=" + tsOld);
               // A new statement is built for each row and closed after its update; the timestamp
               // text from column 3 goes into the SQL as a literal.
               PreparedStatement locP = con.prepareStatement("update track set creationts='" + tsOld + "' where track_id=?");
               locP.setLong(1, track_id);
               int num = locP.executeUpdate();
               // A result of zero means no track row matched the id.
               if (num == 0) {
                  errorCount++;
                  System.out.println("Update failed num=0");
               }
               locP.close();
               count += num;
               // count grows by updated rows, so progress prints whenever it reaches a multiple of
               // 1000, and also on every failed update while it is still zero.
               if (count % 1000 == 0) System.out.println(getDate() + " Shuffling #" + count + " errors=" + errorCount);
            }
            System.out.println(getDate() + " Done shuffle location");
            System.out.println(getDate() + " Done count=" + count + " errors=" + errorCount);
         }
      }
      finally {
         // Closing in finally releases the select statement even when an update throws; closing
         // the statement also closes its result set.
         if (prep != null) prep.close();
      }
   }

   /**
    * Moves location timestamps from the years 2010 and 2080 back to 2008
    */
   public void fixLocationDate() throws SQLException, IOException {
      System.out.println(getDate() + " Hit a key to fix location.timestamp ... select location_id, timestamp from location where EXTRACT(YEAR FROM timestamp) in ('2010','2080') ");
      System.in.read();
      System.out.println(getDate() + " Fixing now");

      PreparedStatement prep = null;
      try {
         {
            prep = con.prepareStatement("select location_id, timestamp from location where EXTRACT(YEAR FROM timestamp) in ('2010','2080') ");
            ResultSet rs = prep.executeQuery();
            int count = 0;
            int errorCount = 0;
            while (rs.next()) {
               long location_id = rs.getLong(1);
               String tsOld = rs.getString(2);
               String ts = null;
               // Only the first four characters are replaced; everything from index 4 on, such as
               // separators and the time of day, is kept as getString returned it. Rows without
               // either prefix are rewritten with their old value.
               if (tsOld.startsWith("2080") || tsOld.startsWith("2010")) {
                  ts = "2008" + tsOld.substring(4);
               }
               else {
                  ts = tsOld;
               }
               System.out.println("location_id=" + location_id + " tsOld=" + tsOld + " ts=" + ts);
               PreparedStatement locP = con.prepareStatement("update location set timestamp='" + ts + "' where location_id=?");
               locP.setLong(1, location_id);
               int num = locP.executeUpdate();
               if (num == 0) {
                  errorCount++;
                  System.out.println("Update failed num=0");
               }
               locP.close();
               count += num;
               if (count % 1000 == 0) System.out.println(getDate() + " Shuffling #" + count + " errors=" + errorCount);
            }
            System.out.println(getDate() + " Done shuffle location");
            System.out.println(getDate() + " Done count=" + count + " errors=" + errorCount);
         }
      }
      finally {
         if (prep != null) prep.close();
      }
   }

   public void shutdown() throws SQLException {
      // Close the connection to the database
      if (con != null) con.close();
   }

   private String getDate() {
      // Date.toString gives local-time text, which is used only to prefix log lines.
      return new Date().toString();
   }
}
