package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Needs the PostgreSQL database "fennetro" that .ci/run sets up.
 */
public class DbDataFixerTest {
    static final String URL = "jdbc:postgresql://localhost:5432/fennetro";

    @Test
    public void movesLocationYearsAndSetsTrackCreationTime() throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "fennetro", "fennetro"); Statement st = con.createStatement()) {
            st.execute(new String(getClass().getResourceAsStream("/sql/tracks.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.execute("DELETE FROM locationProperty WHERE locationProperty_id BETWEEN 9000 AND 9999");
            st.execute("DELETE FROM location WHERE location_id BETWEEN 9000 AND 9999");
            st.execute("DELETE FROM track WHERE track_id = 9000");
            st.execute("INSERT INTO track VALUES (9000, 'lake tour', '2008-01-01 00:00:00')");
            st.execute("INSERT INTO location VALUES (9001, 9000, '2010-06-02 10:00:00'), (9002, 9000, '2080-06-01 08:30:00'), (9003, 9000, '2008-06-03 09:00:00')");
            st.execute("INSERT INTO locationProperty VALUES (9001, 9001), (9002, 9002), (9003, 9003)");

            InputStream in = System.in;
            System.setIn(new ByteArrayInputStream("\n\n".getBytes()));
            try {
                DbDataFixer.main(new String[] { "-fixLocationDate", "true", "-setTrackCreationTS", "true",
                        "-url", URL, "-loginName", "fennetro", "-passwd", "fennetro" });
            } finally {
                System.setIn(in);
            }

            ResultSet rs = st.executeQuery("SELECT timestamp FROM location WHERE location_id BETWEEN 9001 AND 9003 ORDER BY location_id");
            for (String expected : new String[] { "2008-06-02 10:00:00", "2008-06-01 08:30:00", "2008-06-03 09:00:00" }) {
                rs.next();
                assertEquals(expected, rs.getString(1));
            }
            rs = st.executeQuery("SELECT creationts FROM track WHERE track_id = 9000");
            rs.next();
            assertEquals("2008-06-01 08:30:00", rs.getString(1));
        }
    }
}
