/*
 * Callbacks a database client gets per connection: schema creation, custom functions, statement
 * setup, optimize, close.
 */
package net.fennetro.android.db;

public interface I_DBClient {
    void onCreate(final PooledSQLiteConnection connection);
    void optimize();
    void registerCustomFunctions(final PooledSQLiteConnection connection);
    void initPreparedStatements(final PooledSQLiteConnection connection);
    void close();
}
