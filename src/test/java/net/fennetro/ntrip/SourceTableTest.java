package net.fennetro.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SourceTableTest {

    @Test
    public void generatedSourceTableParsesBack() {
        String table = SourceTableManager.createSOURCETABLE_RoyalBase("wt-r9r-190101", 47.78, 9.16).toSOURCETABLE();
        SourceTableManager parsed = SourceTableManager.parse(table);
        assertEquals("NTRIP Caster rtk-base.example", parsed.getNtripCasterIdentifier());
        assertEquals("1.0", parsed.getNtripVersion());
        assertFalse(parsed.getTimestampIso().isEmpty());
        SourceTableSTR str = parsed.getSTR_arr()[0];
        assertEquals(47.78, str.getLat(), 1e-6);
        assertEquals(9.16, str.getLon(), 1e-6);
        assertEquals(str.toNtrip(), parsed.get(str.getMountpoint()).toNtrip());
        assertEquals(1, parsed.getCAS_arr().length);
        assertEquals(1, parsed.getNET_arr().length);
        assertEquals(0, SourceTableManager.parse("").getSTR_arr().length);
    }
}
