package net.fennetro.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class MsAccessJdbcTest {

    @Test
    public void dumpsTheTreeTable() throws Exception {
        File mdb = File.createTempFile("trees", ".mdb");
        mdb.deleteOnExit();
        Files.copy(new GZIPInputStream(getClass().getResourceAsStream("trees.mdb.gz")), mdb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            MsAccessJdbc.main(new String[] { mdb.getPath() });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        assertTrue(out, out.contains("BKB Rows=2 Cols=5"));
        assertTrue(out, out.contains("1  Stieleiche  180  21.5  Lindenallee"));
        assertTrue(out, out.contains("2  Winterlinde  95  12.0  Schulweg"));
    }
}
