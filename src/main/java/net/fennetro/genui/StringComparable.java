package net.fennetro.genui;

import java.util.Comparator;

import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroNaturalComparator;

public class StringComparable implements Comparator<String> {

    private final CompareVariant compareVariant; 

    public StringComparable(CompareVariant variant) {
        this.compareVariant = variant;
    }

    public StringComparable(String variantId) {
        this.compareVariant = CompareVariant.fromString(variantId, CompareVariant.AS_DISPLAYED);
    }

    public int compare(String s0, String s1) {
        if (this.compareVariant == CompareVariant.KEY) {
            return s0.compareTo(s1);
        }
        else if (this.compareVariant == CompareVariant.KEY_DESC) {
            return s1.compareTo(s0);
        }
        else if (this.compareVariant == CompareVariant.KEY_NUMERIC) {
            // Numeric order differs from text order: "9" against "10" gives -1 here, whereas
            // compareTo puts "10" first.
            double ls0 = FennetroConstants.toDouble(s0);
            double ls1 = FennetroConstants.toDouble(s1);
            if (ls0 > ls1) return 1;
            if (ls0 == ls1) return 0;
            return -1;
        }
        else if (this.compareVariant == CompareVariant.KEY_NUMERIC_DESC) {
            double ls0 = FennetroConstants.toDouble(s0);
            double ls1 = FennetroConstants.toDouble(s1);
            if (ls1 > ls0) return 1;
            if (ls0 == ls1) return 0;
            return -1;
        }
        else if (this.compareVariant == CompareVariant.KEY_NUMERIC_RELAXED) {
            // The relaxed variants delegate to FennetroNaturalComparator. The descending variant
            // swaps the arguments instead of negating the result.
            return new FennetroNaturalComparator().real().compare(s0, s1);
        }
        else if (this.compareVariant == CompareVariant.KEY_NUMERIC_RELAXED_DESC) {
            return new FennetroNaturalComparator().real().compare(s1, s0);
        }
        return s0.compareTo(s1);
    }

}
