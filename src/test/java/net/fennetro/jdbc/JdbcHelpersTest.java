package net.fennetro.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

import net.fennetro.util.MapFennetro;

/**
 * The connection pool and statement helpers on the PostgreSQL database "fennetro" of .ci/run.
 */
public class JdbcHelpersTest {

    @Test
    public void pooledConnectionsNamedParametersAndQueryHelpers() throws Exception {
        JdbcFennetroBase db = new JdbcFennetroBase(new MapFennetro(new String[] { "-db.password", "fennetro" }, false));
        assertTrue(db.setupDb());
        try (Connection con = db.getConnectionReadWrite()) {
            DbUtil.execSQL(null, con, "CREATE TEMP TABLE tree (id int, kind text, height float)");
            assertEquals(1, DbUtil.execSQL(null, con, "INSERT INTO tree VALUES (?, ?, ?)", 1, "oak", 21.5));
            DbUtil.execSQL(null, con, "INSERT INTO tree VALUES (?, ?, ?)", 2, "ash", 12.0);

            NamedParameterPreparedStatement named = new NamedParameterPreparedStatement(
                    "SELECT kind FROM tree WHERE height > :min AND kind <> :kind ORDER BY id");
            named.addParam("min", 10.0);
            named.addParam("kind", "oak");
            try (PreparedStatement st = named.createStatement(con); ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("ash", rs.getString(1));
            }
            assertEquals(2, DbUtil.queryForLong(null, con, "SELECT count(*) FROM tree WHERE kind LIKE ?", "%"));
            assertEquals("oak", DbUtil.queryForString(null, con, "SELECT kind FROM tree WHERE id = ?", 1));

            // a list binds its elements in turn, and the next parameter takes the slot after them
            assertEquals(1, DbUtil.execSQL(null, con, "INSERT INTO tree VALUES (?, ?, ?)", Arrays.asList(3, "elm"), 8.5));
            assertEquals("elm", DbUtil.queryForString(null, con, "SELECT kind FROM tree WHERE height = ?", 8.5));
            // a value that cannot be bound stops the update instead of running it with the values before
            try (PreparedStatement st = con.prepareStatement("INSERT INTO tree VALUES (?, ?, ?)")) {
                DbUtil.execSQL(null, st, 4, "yew", 9.0);
                try {
                    DbUtil.execSQL(null, st, 5, Boolean.TRUE, 9.0);
                    fail();
                } catch (SQLException expected) {
                }
            }
            assertEquals(4, DbUtil.queryForLong(null, con, "SELECT count(*) FROM tree"));
        }
        db.shutdownDb();
        assertEquals("a''b\\nc", db.escapeString("a'b\nc", false));
    }
}
