package net.fennetro;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DumpEnvTest {

    @Test
    public void dumpsCommandsEnvironmentAndProperties() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DumpEnv.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.matches("(?s)date=\\S.*java\\.util\\.TimeZone=.*locale=\\S.*------env-----.*PATH=.*------Properties-----.*java\\.version=.*"));
    }
}
