package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FennetroNaturalComparatorTest {

    @Test
    public void sortsNumbersByValueAndTextWithoutCase() {
        List<String> numbers = Arrays.asList("a10", "b1", "a2x", "A1", "a2", "a002");
        numbers.sort(new FennetroNaturalComparator());
        assertEquals(Arrays.asList("A1", "a2", "a002", "a2x", "a10", "b1"), numbers);

        // Switched off, the order is the plain lexicographic one
        assertTrue(new FennetroNaturalComparator(false).compare("a10", "a2") < 0);
        assertEquals(0, new FennetroNaturalComparator().compare("", ""));
    }

    @Test
    public void realComparesDecimalFractions() {
        FennetroNaturalComparator comparator = new FennetroNaturalComparator().real();
        assertTrue(comparator.compare("1.25", "1.5") < 0);
        assertTrue(comparator.compare("km 9.9", "km 10.1") < 0);
    }
}
