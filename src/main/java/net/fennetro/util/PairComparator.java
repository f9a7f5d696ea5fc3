package net.fennetro.util;

import java.util.Comparator;

/**
 * Sorts PropertyPairs by their sort sequence, then by key.
 */
class PairComparator implements Comparator<PropertyPair>
{
   @Override
   public int compare(PropertyPair p1, PropertyPair p2)
   {
      // Subtraction gives the right order only while the difference of the two sort sequences fits
      // in an int.
      int res = p1.getSortSequence() - p2.getSortSequence();
      if (res != 0)
         return res;
      return p1.getKey().compareTo(p2.getKey());
   }
   public boolean equals(PropertyPair p)
   {
      return super.equals(p);
   }
}
