/*
 * Stand-in for com.plr.comparator.natural.NaturalComparator (natural-order string comparison),
 * which no registry here serves. Written from its callers: runs of digits compare by their
 * numeric value, the text between them through a collator.
 */
package com.plr.comparator.natural;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;

public class NaturalComparator implements Comparator<String> {

    private final Collator collator;
    private volatile boolean real;

    private NaturalComparator(Collator collator) {
        this.collator = collator;
    }

    /**
     * Text compares at the collator's secondary strength: case is ignored, accents count.
     */
    public static NaturalComparator secondary() {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        return new NaturalComparator(collator);
    }

    /**
     * From now on a number may carry a decimal fraction, so "1.25" sorts before "1.5".
     */
    public NaturalComparator real() {
        real = true;
        return this;
    }

    @Override
    public int compare(String s0, String s1) {
        int i = 0, j = 0;
        while (i < s0.length() && j < s1.length()) {
            int end0 = chunkEnd(s0, i);
            int end1 = chunkEnd(s1, j);
            String c0 = s0.substring(i, end0);
            String c1 = s1.substring(j, end1);
            int result;
            if (Character.isDigit(s0.charAt(i)) && Character.isDigit(s1.charAt(j))) {
                result = new BigDecimal(c0).compareTo(new BigDecimal(c1));
            } else {
                result = collator.compare(c0, c1);
            }
            if (result != 0) {
                return result;
            }
            i = end0;
            j = end1;
        }
        // Equal so far: the string with less left over comes first
        return Integer.compare(s0.length() - i, s1.length() - j);
    }

    /** A chunk is a run of digits (with one decimal point in real mode) or a run of other text. */
    private int chunkEnd(String s, int start) {
        boolean number = Character.isDigit(s.charAt(start));
        boolean point = false;
        int k = start + 1;
        while (k < s.length()) {
            char ch = s.charAt(k);
            if (Character.isDigit(ch) != number) {
                if (!(number && real && !point && ch == '.' && k + 1 < s.length() && Character.isDigit(s.charAt(k + 1)))) {
                    break;
                }
                point = true;
            }
            k++;
        }
        return k;
    }
}
