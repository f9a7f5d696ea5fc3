package net.fennetro.xbauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SudoAdminLoginNameParserTest {

    @Test
    public void splitsUserAdminAndPassword() {
        SudoAdminLoginNameParser p = new SudoAdminLoginNameParser(" bob : admin :secret");
        assertEquals("bob", p.getLoginName());
        assertEquals("admin", p.getLoginNameAdmin());
        assertEquals("secret", p.getPassword());
        assertTrue(SudoAdminLoginNameParser.isSudo("bob:admin"));
        SudoAdminLoginNameParser colon = new SudoAdminLoginNameParser("bob:admin:se:cret");
        assertEquals("bob", colon.getLoginName());
        assertEquals("admin", colon.getLoginNameAdmin());
        assertEquals("se:cret", colon.getPassword());

        SudoAdminLoginNameParser plain = new SudoAdminLoginNameParser("alice");
        assertFalse(plain.hasLoginNameAdmin());
        assertFalse(plain.hasPassword());
        assertFalse(SudoAdminLoginNameParser.isSudo("alice"));
    }
}
