/*
 * Keeps queue entries in one SQLite table over JDBC, one row per entry keyed by its unique id,
 * holding the queue name, a durable flag, size, type name, priority and the serialized content.
 * open connects, creates the table and prepares the insert and delete statements; isConnected,
 * addEntry and deleteEntry rely on those statements, so open must run first. Reads build SQL
 * filtered by this queue's name, ordered by priority descending then id ascending, and turn each
 * row back into an entry through the factory and an optional filter. Rows flagged 'F' are deleted
 * on open and close, so only persistent entries outlive a restart.
 */
package org.zenviVex.contrib;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.CrashReporterBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_EntryFactory;
import org.zenviVex.util.queue.I_EntryFilter;
import org.zenviVex.util.queue.I_Storage;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queue.jdbc.EntryCount;

@SuppressWarnings("unused")
public class XbSqliteJdbcQueueImpl {
	private static transient Logger log = LoggerFactory.getLogger(XbSqliteJdbcQueueImpl.class);
	/**
	 * Used as the location prefix in the exception thrown by getPrimaryKeys.
	 */
	private static final String ME = "QueueAndroidImpl";
	private static final String TABLE_NAME = "xbtable";
	private static final String DATABASE_NAME = "zenvivex.db";

	/**
	 * <pre>
	 * SQL Table creation
	 *    xbmeatid         TEXT PRIMARY KEY
	 *    queueName        TEXT default ''
	 *    xbdurable        TEXT default 'T'
	 *    xbbytesize       INTEGER
	 *    xbdatatype       TEXT
	 *    xbprio           INTEGER
	 *    xbmsgcont        BLOB
	 * </pre>
	 */
	public static final String TABLE_CREATE =
	                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
	                "xbmeatid TEXT PRIMARY KEY, " +
	                "queueName TEXT default '', " +
	                "xbdurable TEXT default 'T', " +
	                "xbbytesize INTEGER, " +
	                "xbdatatype TEXT, " +
	                "xbprio INTEGER, " +
	                "xbmsgcont BLOB" + ");";

	/**
	 * Key column name, used by the delete statement and in the ORDER BY clauses of both read
	 * queries.
	 */
	private final String dataIdColName = "xbmeatid";
	/**
	 * One-based column positions, in the same order as TABLE_CREATE and the insert statement's
	 * column list; loadFromCursor repeats the same numbers in local constants.
	 */
	static final int DATA_ID = 1;
	static final int QUEUE_NAME = 2;
	static final int DURABLE = 3;
	static final int SIZE_IN_BYTES = 4;
	static final int TYPENAME = 5;
	static final int PRIO = 6;
	static final int BLOB = 7;
	
	/**
	 * Stays null when open fails, and createTable and the queries then run against null.
	 */
	private Connection db;
	/**
	 * Appended to "jdbc:sqlite:", so the SQLite driver reads it as the database file path.
	 */
	private String dbName = DATABASE_NAME;
	private I_EntryFactory factory;
	/**
	 * A non-null value is what isConnected reports as connected; drop sets it back to null.
	 */
	private PreparedStatement insertOrReplaceStatement;
	private PreparedStatement deleteEntryStatement;
	private Global glob;
	private I_Storage storage;
	private StorageId storageId;

	public XbSqliteJdbcQueueImpl(Global glob, I_EntryFactory factory, I_Storage storage, StorageId storageId) {
		this.glob = glob;
		this.factory = factory;
		this.storage = storage;
		this.storageId = storageId;
	}

	public String getQueueName() {
		return this.storageId.getStrippedId();
	}

	public StorageId getStorageId() {
		return this.storageId;
	}

	public void open(String dbName) {
		// A null or empty name keeps the current name, by default zenvivex.db.
		if (dbName != null && dbName.length() > 0)
			this.dbName = dbName;
		try {
            // Loading the driver class makes it known to DriverManager; any failure here is only
            // printed and leaves db null.
            Class.forName("org.sqlite.JDBC"); // throws an exception if not found
			this.db = DriverManager.getConnection("jdbc:sqlite:"+this.dbName);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		if (this.db != null) {
			log.info("Openend database " + this.dbName);
			createTable();
			// Removes non-durable rows left over from an earlier run; the NoThrow variant keeps a
			// failure here from stopping open.
			DbUtil.execSQLNoThrow(CrashReporterBase.instance(), this.db, "DELETE FROM " + TABLE_NAME + " WHERE xbdurable='F'");
		}
		else
			log.error("Open database " + this.dbName + " failed");
	}

	/**
	 * Judged by the prepared insert statement, not the connection, so after drop this returns
	 * false even while the connection is still open.
	 */
	public boolean isConnected() {
		if (this.insertOrReplaceStatement != null)
			return true;
		return false;
	}

	/**
	 * Besides creating the table, prepares the statements; after drop, calling this again prepares
	 * them anew because the insert statement was reset to null.
	 */
	public boolean createTable() {
		try {
			DbUtil.execSQL(CrashReporterBase.instance(), this.db, TABLE_CREATE);
			initPreparedStatements();
			return true;
		}
		catch (Throwable e) {
			System.err.println("clear " + getMessage(e));
			return false;
		}
	}
	
	/**
	 * Removes the transient entries and closes the database connection.
	 */
	public void close() {
		try {
			// Transient rows are deleted before the connection closes, so a reopen finds only
			// durable rows.
			DbUtil.execSQLNoThrow(CrashReporterBase.instance(), this.db, "DELETE FROM " + TABLE_NAME + " WHERE xbdurable='F'");
			if (this.db != null)
				this.db.close();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private final void initPreparedStatements() {
		// Checked once without the lock and again inside it, so concurrent first calls prepare the
		// statements only once. Each prepare has its own try, so the delete statement can still be
		// prepared when the insert one fails.
		if (this.insertOrReplaceStatement != null) return;
		synchronized (this) {
			if (this.insertOrReplaceStatement != null) return;
			try {
				String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + " " +
				 " (xbmeatid, queueName, xbdurable, xbbytesize, xbdatatype, xbprio, xbmsgcont) VALUES(?,?,?,?,?,?,?)";
				this.insertOrReplaceStatement = this.db.prepareStatement(sql);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				String sql = "DELETE from " + TABLE_NAME + " where " + this.dataIdColName + "=?";
				this.deleteEntryStatement = this.db.prepareStatement(sql);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the rows of every queue in the table, not only this queue's rows.
	 */
	public boolean clear() {
		try {
			String sql = "delete from " + TABLE_NAME;
			log.warn(sql);
			DbUtil.execSQL(CrashReporterBase.instance(), this.db, sql);
			return true;
		}
		catch (Throwable e) {
			System.err.println("clear " + getMessage(e));
			return false;
		}
	}

	/**
	 * Resetting the insert statement makes isConnected false and lets a later createTable prepare
	 * both statements again.
	 */
	public boolean drop() {
		try {
			String sql = "drop table " + TABLE_NAME;
			log.warn("drop from " + TABLE_NAME);
			DbUtil.execSQL(CrashReporterBase.instance(), this.db, sql);
			this.insertOrReplaceStatement = null;
			return true;
		}
		catch (Throwable e) {
			System.err.println("drop " + getMessage(e));
			return false;
		}
	}

	/**
	 * Counts rows of all queues; -1 is returned when the query fails.
	 */
	public long count() {
		long numCount = -1L;
		try {
			String sql = "select count(*) from " + TABLE_NAME;
			numCount = DbUtil.queryForLong(CrashReporterBase.instance(), this.db, sql);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return numCount;
	}
	
	/**
	 * @param queueName Only logged, as we insert always in the same table
	 * @param entry the entry to write
	 * @return true if the entry was written
	 */
	public boolean addEntry(String queueName, I_Entry entry) {
		log.debug("addEntry {} {}", queueName, entry.getLogId());
		long ret = -1L;
		// Takes a local copy so a concurrent drop that nulls the field cannot swap the statement
		// midway; locking on it keeps the parameter binding of concurrent writers apart.
		final PreparedStatement statement = this.insertOrReplaceStatement;
		if (statement == null)
			return false;
		synchronized (statement) {
			ret = bindAndWrite(statement, entry);
		}
		// A positive result from bindAndWrite counts as written; the initial -1 counts as not
		// written.
		return (ret > 0L ? true : false);
	}
	
	public ArrayList<I_Entry> getEntries(StorageId storageId_, int numOfEntries, long numOfVolume, I_EntryFilter filter) throws ZenviVexException {
		// The storageId_ argument is not used; this instance's own storage id is queried. With
		// maxPriority 9 the upper-bound test in the next method fails, so no upper priority bound
		// is added.
		return getEntries(numOfEntries, numOfVolume, 0, 9, filter);
	}

	/**
	 * Example: queue name a'b, priorities 0 to 5, 10 entries gives SELECT * FROM xbtable WHERE
	 * queueName='a''b' AND xbprio >= 0 AND xbprio <= 5 ORDER BY xbprio DESC, xbmeatid ASC LIMIT
	 * 10. A negative numOfEntries adds no LIMIT; zero adds LIMIT 0 and logs an error.
	 */
	public ArrayList<I_Entry> getEntries(int numOfEntries, long numOfVolume, int minPriority, int maxPriority, I_EntryFilter filter) throws ZenviVexException {
		final String queueName = getQueueName();
		if (!isConnected())
			return new ArrayList<I_Entry>();

		// Fetch all entries from the table
		String sqlQuery = "SELECT * FROM " + TABLE_NAME + " WHERE queueName='" + escapeSql(queueName) + "'";
		if (minPriority >= 0)
			sqlQuery += " AND xbprio >= " + minPriority;

		if (maxPriority >= 0 && maxPriority < 9)
			sqlQuery += " AND xbprio <= " + maxPriority;

		sqlQuery += " ORDER BY xbprio DESC, " + dataIdColName + " ASC";

		if (numOfEntries >= 0)
			sqlQuery += " LIMIT " + numOfEntries;

		if (numOfEntries == 0) {
			log.error("Fetch 0 entries?!");
		}

		ArrayList<I_Entry> entryList = null;

		ResultSet res = null;
		try {
			res = DbUtil.queryForResultSet(CrashReporterBase.instance(), this.db, sqlQuery);
			entryList = processResultSet(res, this.storageId, numOfEntries, numOfVolume, filter);
			res.close();
		}
		catch (ZenviVexException ex) {
			throw ex;
		}
		catch (Throwable e) {
			ErrorCode errorCode = ErrorCode.INTERNAL;
			throw new ZenviVexException(this.glob, errorCode, e.getMessage());
		}
		finally {
			// Runs on every path, including after the explicit close above.
			DbUtil.closeQueryForResultSet(CrashReporterBase.instance(), res);
		}

		return entryList;
	}

	/**
	 * Returns only the key column, in the same order as getEntries; zero entries returns an empty
	 * list at once and a negative count means no limit.
	 */
	public ArrayList<java.lang.Long> getPrimaryKeys(int numOfEntries, long numOfVolume, I_EntryFilter filter) throws ZenviVexException {
		final String queueName = getQueueName();
		if (!isConnected())
			return new ArrayList<java.lang.Long>();

		if (numOfEntries == 0) { // paranoia exit, makes no sense, would only return an empty list
			log.error("Ping not supported by this method");
			return new ArrayList<java.lang.Long>();
		}
		
		String dataId = this.dataIdColName;
		String limit = "ORDER BY xbprio DESC, " + dataId + " ASC";

		// Fetch only primary keys from the table
		String sqlQuery = "SELECT " + dataId + " from " + TABLE_NAME + " where queueName='" + escapeSql(queueName) + "'" + " " + limit;
		if (numOfEntries > 0)
			sqlQuery += " limit " + numOfEntries;

		ResultSet res = null;
		ArrayList<java.lang.Long> keyList = null;
		int count = 0;
		long totalSize = 0L;
		long id = 0L;
		try {
			res = DbUtil.queryForResultSet(CrashReporterBase.instance(), this.db, sqlQuery);
			keyList = new ArrayList<java.lang.Long>();
			while (res.next() && (count < numOfEntries || numOfEntries < 0)
					&& (totalSize < numOfVolume || numOfVolume < 0L) && !res.isAfterLast()) {
				id = res.getLong(1);
				// A key read as 0 is skipped and does not count toward numOfEntries.
				if (id == 0L) {
					continue; // no valid key in this row
				}
				keyList.add(id);
				count++;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			ErrorCode errorCode = ErrorCode.RESOURCE_DB_UNKNOWN;
			// Any failure while querying or reading keys is wrapped with
			// ErrorCode.RESOURCE_DB_UNKNOWN and the original cause.
			throw new ZenviVexException(this.glob, errorCode, ME + ".getEntries", "", e);
		}
		finally {
			DbUtil.closeQueryForResultSet(CrashReporterBase.instance(), res);
		}
		return keyList;
	}

	/**
	 * Removes the entry from the table.
	 * @param entry the entry to remove, may be null
	 * @return the number of removed entries (0 or 1)
	 */
	public long deleteEntry(I_Entry entry) {
		// A null entry returns 0 without touching the database.
		if (entry == null) return 0L;
		log.debug("methodName={} size={} id={}", entry.getEmbeddedType(), entry.getSizeInBytes(), entry.getLogId());
		synchronized (this.deleteEntryStatement) {
			long uniqueId = entry.getUniqueId();
    		// The entry's unique id is bound as the single parameter of the prepared delete.
    		return DbUtil.executeUpdateWithParams(CrashReporterBase.instance(), this.deleteEntryStatement, uniqueId);
		}
	}

	/**
	 * Binds the parameters in the insert statement's column order: id, queue name, durable flag,
	 * size, type name, priority, blob. If toBlob throws, the empty array is kept and the row is
	 * still written. Persistent entries get "T", others "F", which open and close delete.
	 */
	private long bindAndWrite(PreparedStatement insertOrReplaceStatement, I_Entry entry) {
		long entryId = entry.getUniqueId();
		String idStr = this.getQueueName();
		byte[] content = {};
		try {
			content = this.factory.toBlob(entry);
		}
		catch (ZenviVexException e1) {
			e1.printStackTrace();
		}
		String durable = "F";
		if (entry.isPersistent())
			durable = "T";
    	return DbUtil.executeUpdateWithParams(CrashReporterBase.instance(), insertOrReplaceStatement, 
			entryId, idStr, durable, entry.getSizeInBytes(), entry.getEmbeddedType(), entry.getPriority(), content);
	}

	/**
	 * Reads one row by column position and rebuilds the entry. A null queueId is rebuilt from the
	 * stored queue name; a factory failure returns null, which processResultSet skips; a filter
	 * may also return null to drop the entry. Any other failure becomes a ZenviVexException with
	 * ErrorCode.INTERNAL.
	 */
	private I_Entry loadFromCursor(ResultSet res, StorageId queueId, I_EntryFilter filter) throws ZenviVexException {
		final int JdbcColumnIndexDataId = 1;
		final int JdbcColumnIndexQueueName = 2;
		final int JdbcColumnIndexPriority = 6;
		final int JdbcColumnIndexTypeName = 5;
		final int JdbcColumnIndexDurable = 3;
		final int JdbcColumnIndexSizeInBytes = 4;
		final int JdbcColumnIndexMsgContent = 7;

		try {
			long dataId = res.getLong(JdbcColumnIndexDataId);
			String idStr = res.getString(JdbcColumnIndexQueueName);
			int prio = res.getInt(JdbcColumnIndexPriority);
			String typeName = res.getString(JdbcColumnIndexTypeName);
			if (typeName != null) typeName = typeName.trim();
			boolean durable = isPersistent(res.getString(JdbcColumnIndexDurable));
			long sizeInBytes = res.getLong(JdbcColumnIndexSizeInBytes);
			byte[] content = res.getBytes(JdbcColumnIndexMsgContent);
			ByteArrayInputStream bis = new ByteArrayInputStream(content);
	
			I_Entry entryReturn = null;
			StorageId sId = queueId;
	
			if (sId == null)
				sId = StorageId.valueOf(this.glob, idStr);
	
			try {
				entryReturn = this.factory.createEntry(prio, dataId, typeName, durable, sizeInBytes, bis, sId);
			}
			catch (ZenviVexException e1) {
				e1.printStackTrace();
				return null;
			}

			if (filter != null)
				return filter.intercept(entryReturn, storage);
	
			return entryReturn;
		}
		catch (Throwable e) {
			ErrorCode errorCode = ErrorCode.INTERNAL;
			throw new ZenviVexException(this.glob, errorCode, "Failed to load queue entry from result set");
		}
	}

	/**
	 * Stops at numOfEntries loaded entries or once numOfVolume bytes are reached; negative limits
	 * disable a bound. Example with numOfVolume 100 and sizes 60, 50, 30: 60 is kept as the first
	 * entry, 60+50=110 is not below 100 so it is dropped but still counted, 60+30=90 is kept. The
	 * first entry is kept even when it alone exceeds numOfVolume.
	 */
	private final ArrayList<I_Entry> processResultSet(ResultSet res, StorageId queueId, int numOfEntries, long numOfVolume, I_EntryFilter filter) throws SQLException, ZenviVexException {
		ArrayList<I_Entry> entryList = new ArrayList<I_Entry>();
		int count = 0;
		long totalSize = 0L;
		long entrySize = 0L;
		while (res.next() && (count < numOfEntries || numOfEntries < 0)
				&& (totalSize < numOfVolume || numOfVolume < 0L) && !res.isAfterLast()) {
			final I_Entry entry = loadFromCursor(res, queueId, filter);
			if (entry == null) continue; // Now INTERCEPT_REMOVE happens here (another possibility would be to check for the entry-null after entryList.add())
			count++;
			entrySize = entry.getSizeInBytes();
			if (numOfVolume < 0L || (totalSize + entrySize) < numOfVolume || count == 1) {
				entryList.add(entry);
				totalSize += entrySize;
			}
		}
		return entryList;
	}

	/**
	 * @param queueName Ignored, the sums are taken over the whole table
	 * @return the counted entries and bytes
	 * @throws ZenviVexException 
	 */
	public final EntryCount getNumOfAll(String queueName) throws ZenviVexException {
		// One result row per xbdurable value: persistent totals come from the row whose flag is T,
		// overall totals add up every row. An empty table or a failed query returns the EntryCount
		// as newly constructed.
		long temp = 0L;
		EntryCount entryCount = new EntryCount();
		String sqlQuery = "select xbdurable, count(xbbytesize), sum(xbbytesize) from " + TABLE_NAME +
			" group by xbdurable";
		
		ResultSet res = null;
		try {
			res = DbUtil.queryForResultSet(CrashReporterBase.instance(), this.db, sqlQuery);
		}
		catch (Throwable e1) {
			e1.printStackTrace();
			return entryCount;
		}
		try {
			boolean found = false;
			long numEntries = 0L, numBytes = 0L, persEntries = 0L, persBytes = 0L;
			while (res.next()) { // one row per xbdurable value
				found = true;
				long entries = res.getLong(2);
				temp = res.getLong(3);
				if (isPersistent(res.getString(1))) {
					persEntries = entries;
					persBytes = temp;
				}
				numEntries += entries;
				numBytes += temp;
			}
			if (found) {
				entryCount.numOfPersistentEntries = persEntries;
				entryCount.numOfPersistentBytes = persBytes;
				entryCount.numOfEntries = numEntries;
				entryCount.numOfBytes = numBytes;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			DbUtil.closeQueryForResultSet(CrashReporterBase.instance(), res);
		}

		return entryCount;
	}
	
	/**
	 * Trims and ignores case, so " t " counts as persistent; null or any other text does not.
	 */
	private boolean isPersistent(String durableString) {
		if (durableString == null) return false;
		durableString = durableString.trim();
		if ("T".equalsIgnoreCase(durableString))
			return true;
		return false;
	}

	/**
	 * Prefers the cause's text, since a wrapping exception's own text often carries less detail.
	 */
	private String getMessage(Throwable e) {
		if (e.getCause() == null)
			return e.toString();
		return e.getCause().toString();
	}

	// Doubles single quotes so the value cannot end the SQL string literal
	private static String escapeSql(String value) {
		// Example: a'b becomes a''b; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
