// Stand-in for the zenviVex messaging library (not served by any registry): lists the queues persisted in the queue database.
package org.zenviVex.util.queue.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;

/**
 * Reads the table "xbtable" (written by contrib.XbSqliteJdbcQueueImpl), whose column queueName
 * holds the stripped StorageId "relating:postfix". The property "url" names the database: a JDBC
 * URL or an SQLite file.
 */
public class XBDatabaseAccessor {
   private final Global glob;
   private final String url;
   private Connection connection;

   private XBDatabaseAccessor(Global glob, String url) {
      this.glob = glob;
      this.url = url;
   }

   public static XBDatabaseAccessor createInstance(Global glob, String type, String version, Properties properties) throws ZenviVexException {
      String url = properties == null ? null : properties.getProperty("url");
      if (url == null || url.length() == 0)
         throw new ZenviVexException(glob, ErrorCode.RESOURCE_DB_UNKNOWN, "XBDatabaseAccessor", "No url given for QueuePlugin[" + type + "][" + version + "]");
      return new XBDatabaseAccessor(glob, url.startsWith("jdbc:") ? url : "jdbc:sqlite:" + url);
   }

   /** The queues whose name starts with "relating:"; none if the database has no queue table yet. */
   public List<XBStore> getAllOfType(String node, String relating) throws ZenviVexException {
      List<XBStore> list = new ArrayList<XBStore>();
      String prefix = relating + ":";
      try {
         if (this.connection == null) this.connection = DriverManager.getConnection(this.url);
         try (ResultSet tables = this.connection.getMetaData().getTables(null, null, "xbtable", null)) {
            if (!tables.next()) return list;
         }
         try (PreparedStatement st = this.connection.prepareStatement("SELECT DISTINCT queueName FROM xbtable WHERE substr(queueName, 1, ?) = ?")) {
            st.setInt(1, prefix.length());
            st.setString(2, prefix);
            try (ResultSet rs = st.executeQuery()) {
               while (rs.next()) list.add(new XBStore(rs.getString(1).substring(prefix.length())));
            }
         }
         return list;
      }
      catch (SQLException e) {
         throw new ZenviVexException(this.glob, ErrorCode.RESOURCE_DB_UNKNOWN, "XBDatabaseAccessor", "Reading the queues of " + this.url + " failed", e);
      }
   }

   public void shutdown() {
      try {
         if (this.connection != null) this.connection.close();
      }
      catch (SQLException e) {
         // closing anyway
      }
      this.connection = null;
   }
}
