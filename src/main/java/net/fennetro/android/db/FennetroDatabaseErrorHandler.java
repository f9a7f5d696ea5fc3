/*
 * Logs a SLF4J error whenever SQLite reports a corrupt database, adding the database path and its
 * string form when a database object is given. It takes no other action on the corrupt database.
 */
package net.fennetro.android.db;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroDatabaseErrorHandler implements DatabaseErrorHandler {
	private static Logger log = LoggerFactory.getLogger(FennetroDatabaseErrorHandler.class.getName());

	public FennetroDatabaseErrorHandler(DBClient2 dbClient) {
		
	}
	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
		if (dbObj != null) {
			log.error("Corrupt database detected: "+dbObj.getPath()+" "+dbObj.toString());
		} else {
			log.error("Corrupt database detected");
		}
	}

}
