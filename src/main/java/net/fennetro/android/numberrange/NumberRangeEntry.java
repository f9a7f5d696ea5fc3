/*
 * Holds one server number-range URI together with a list of numbers already fetched but not yet
 * handed out, capped at maxCached. The cap comes from the attribute config, or from MAX_CACHED
 * when no config is given. The list is guarded by locking on itself, so the background fetch
 * callbacks and consumers can add and remove numbers concurrently. countMissing tells the cache
 * how many server calls to make, consumeNext hands out numbers, and getNumbersCsv and
 * addCsvToCache save and restore the list through the property DB.
 */
package net.fennetro.android.numberrange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroNaturalComparator;

import org.zenviVex.util.StringPairTokenizer;

/**
 * Holds a URI representing a server REST call plus last N numbers for this URI.
 * <p>
 * The uri has a persistent cache of maximum size maxCached.
 * </p>
 * @see NumberRangeCache
 */
public class NumberRangeEntry {
   public static final int MAX_CACHED = 5;

   private final String restCallUri;

   /** Numbers to be consumed */
   private List<String> numbers = new ArrayList<String>();

   /**
    * A value below 1 turns caching off, so callers go straight to the server; getNumberRangeEntry
    * may overwrite it from a config.
    */
   private int maxCached = MAX_CACHED;
   
   private String poiUniqueId;

   public NumberRangeEntry(String restCallUri, int maxCached) {
      // A null URI becomes an empty string, so getDbKey and toString never contain "null".
      this.restCallUri = (restCallUri != null) ? restCallUri.trim() : "";
      this.maxCached = maxCached;
   }
   
   public NumberRangeEntry(String restCallUri, PoiAttribConfig attrib) {
      this.restCallUri = (restCallUri != null) ? restCallUri.trim() : "";
      if (attrib != null) {
         this.maxCached = attrib.getNumberRangeCacheMaxSize();
         this.poiUniqueId = attrib.getIdComplete();
      }
      else {
         this.maxCached = MAX_CACHED;
      }
   }
   
   public NumberRangeEntry(String restCallUri) {
      this(restCallUri, MAX_CACHED);
   }

   public int countCached() {
      synchronized (this.numbers) {
         return this.numbers.size();
      }
   }
   
   public int maxCached() {
      return this.maxCached;
   }
   
   /**
    * This can be negative: lowering maxCached from 5 to 2 while 4 numbers are held gives -2, and
    * the fill loop then runs zero times.
    */
   public int countMissing() {
      return maxCached() - countCached();
   }
   
   public boolean cacheDisabled() {
      return maxCached() < 1;
   }

   public void addToCache(String nr) {
      if (nr == null || nr.length() == 0) return;
      synchronized (this.numbers) {
         this.numbers.add(nr);
      }
   }

   public void clear() {
      synchronized (this.numbers) {
         this.numbers.clear();
      }
   }
   
   /**
    * Adds given numbers, clears the cache if csv is empty.
    * @param csv
    */
   public void addCsvToCache(String csv) {
      // updateDb stores an empty value for an empty list, so loading it must clear rather than
      // add.
      if (csv == null || csv.length() == 0) {
         clear();
         return;
      }
      synchronized (this.numbers) {
         // This uses the same '|' separator as getNumbersCsv so a stored list round-trips, but it
         // appends to the numbers already held.
         String[] arr = StringPairTokenizer.toArray(csv, "|");
         for (String nr : arr) {
            this.numbers.add(nr);
         }
      }
   }
   
   public String getNumbersCsv() {
      return FennetroConstants.toCsv(getNumberArr(), '|');
   }

   /**
    * Sort numbers and consumes first element from list.
    * @return Null when empty
    */
   public String consumeNext() {
      synchronized (this.numbers) {
         if (this.numbers.size() > 0) {
            // Because of the sort, the number returned is the first in the comparator's order, not
            // the earliest one added.
            Collections.sort(this.numbers, new FennetroNaturalComparator());
            String nr = this.numbers.get(0);
            this.numbers.remove(0);
            return nr;
         }
         return null;
      }
   }

   public String[] getNumberArr() {
      synchronized (this.numbers) {
         return this.numbers.toArray(new String[this.numbers.size()]);
      }
   }

   public String getRestCallUri() {
      return restCallUri;
   }
   
   public String getDbKey() {
      // The "numberRange:" prefix must match the prefix that loadFromDb and erase use, or stored
      // lists are no longer found.
      return "numberRange:" + getRestCallUri();
   }
   
   public String getPoiUniqueId() {
      return (this.poiUniqueId == null) ? "" : this.poiUniqueId;
   }

   @Override
   public String toString() {
      return getPoiUniqueId() + " " + this.restCallUri + " maxCached=" + this.maxCached + " " + getNumbersCsv();
   }

   /**
    * @return the maxCached
    */
   public int getMaxCached() {
      return maxCached;
   }

   /**
    * @param maxCached the maxCached to set
    */
   public void setMaxCached(int maxCached) {
      this.maxCached = maxCached;
   }
}
