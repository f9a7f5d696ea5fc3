package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import net.fennetro.xbservice.account.AccountTO;

public class NumberRangeParserTest {

    /** Stands for the database: one counter per sequence name. */
    private final Map<String, Long> sequences = new HashMap<>();
    private final I_NumberRangeGenerate db = (name, create) -> {
        if (!sequences.containsKey(name) && !create) return -3L;
        long next = sequences.getOrDefault(name, 0L) + 1;
        sequences.put(name, next);
        return next;
    };

    @Test
    public void templateGetsYearAndPaddedCounterOfTheCompany() {
        AccountTO account = new AccountTO("joe", "Joe");
        account.setAccountProperty(AccountTO.KEY_COMPANY_TOKEN, "abc");
        account.setTimezone("UTC");
        NumberRangeParser parser = new NumberRangeParser(account, "COMPANY", "", "${companyToken}-${YYYY}-${NNNN}");
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("abc-" + year + "-0001", parser.generateDbSequenceName(db));
        parser = new NumberRangeParser(account, "COMPANY", "", "${companyToken}-${YYYY}-${NNNN}");
        assertEquals("abc-" + year + "-0002", parser.generateDbSequenceName(db));
        assertEquals(Long.valueOf(2), sequences.get("NUMBER_RANGE_SEQ_COMPANY_abc"));
        assertEquals("abc-" + year + "-0003", parser.generateDbSequenceName(db));

        NumberRangeParser global = new NumberRangeParser(account, "", "int", "${NN}");
        assertEquals("01", global.generateDbSequenceName(db));
        assertEquals("", new NumberRangeParser(account, "GLOBAL", "", null).generateDbSequenceName(db));
    }
}
