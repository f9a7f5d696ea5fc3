/*
 * Orders PoiListItem instances by one CompareVariant chosen at construction: the key as text, as a
 * number or in natural order, the label, or the sort index, each ascending or descending, and
 * otherwise by the text shown for a display mode. The display mode, default value and locale id
 * are fixed per comparator and feed only the label and displayed-text comparisons.
 */
package net.fennetro.genui;

import java.util.Comparator;

import net.fennetro.util.FennetroNaturalComparator;

/**
 * @see PoiListItem
 */
public class PoiListItemComparable implements Comparator<PoiListItem> {
    private final CompareVariant compareVariant;
    private final String listDisplayMode;
    private final String defaultValue;
    private final String localeId;

    public PoiListItemComparable(CompareVariant compareVariant, String listDisplayMode, String defaultValue, String localeId) {
        this.compareVariant = compareVariant;
        this.listDisplayMode = listDisplayMode;
        this.defaultValue = defaultValue;
        this.localeId = localeId;
    }

    public PoiListItemComparable(String compareVariantStr, String listDisplayMode, String defaultValue, String localeId) {
        // AS_DISPLAYED is passed as the fallback for the variant name.
        this.compareVariant = CompareVariant.fromString(compareVariantStr, CompareVariant.AS_DISPLAYED);
        this.listDisplayMode = listDisplayMode;
        this.defaultValue = defaultValue;
        this.localeId = localeId;
    }
    
    @Override
    public int compare(PoiListItem poi1, PoiListItem poi2) {
        if (compareVariant == CompareVariant.KEY) {
            // Plain String order, so "10" sorts before "9"; a null key throws a
            // NullPointerException.
            return poi1.getKey().compareTo(poi2.getKey());
        } else if (compareVariant == CompareVariant.KEY_DESC) {
            return poi2.getKey().compareTo(poi1.getKey());
        } else if (compareVariant == CompareVariant.KEY_NUMERIC) {
            // getKeyDouble caches its value per item, so during a sort each key is parsed once.
            double v1 = poi1.getKeyDouble();
            double v2 = poi2.getKeyDouble();
            if (v1 > v2)
                return 1;
            else if (v1 == v2)
                return 0;
            return -1;
        } else if (compareVariant == CompareVariant.KEY_NUMERIC_DESC) {
            double v1 = poi1.getKeyDouble();
            double v2 = poi2.getKeyDouble();
            if (v2 > v1)
                return 1;
            else if (v1 == v2)
                return 0;
            return -1;
        } else if (compareVariant == CompareVariant.KEY_NUMERIC_RELAXED) {
            // A new FennetroNaturalComparator is created for every comparison.
            return new FennetroNaturalComparator().real().compare(poi1.getKey(), poi2.getKey());
        } else if (compareVariant == CompareVariant.KEY_NUMERIC_RELAXED_DESC) {
            return new FennetroNaturalComparator().real().compare(poi2.getKey(), poi1.getKey());
        } else if (compareVariant == CompareVariant.LABEL) {
            return poi1.getLabel(defaultValue, localeId).compareTo(poi2.getLabel(defaultValue, localeId));
        } else if (compareVariant == CompareVariant.LABEL_DESC) {
            return poi2.getLabel(defaultValue, localeId).compareTo(poi1.getLabel(defaultValue, localeId));
        } else if (compareVariant == CompareVariant.SORT_INDEX) {
            // Unset indices hold Integer.MIN_VALUE, so items without an index sort first in
            // ascending order.
            int v1 = poi1.getSortIndex();
            int v2 = poi2.getSortIndex();
            if (v1 > v2)
                return 1;
            else if (v1 == v2)
                return 0;
            return -1;
        } else if (compareVariant == CompareVariant.SORT_INDEX_DESC) {
            int v1 = poi1.getSortIndex();
            int v2 = poi2.getSortIndex();
            if (v2 > v1)
                return 1;
            else if (v1 == v2)
                return 0;
            return -1;
        } else {
            // Each variant not handled above, AS_DISPLAYED included, compares the displayed text,
            // with each item using its own key as the default.
            return poi1.getLabelDisplayed(listDisplayMode, poi1.getKey(), localeId).compareTo(poi2.getLabelDisplayed(listDisplayMode, poi2.getKey(), localeId));
        }
    }
    
}
