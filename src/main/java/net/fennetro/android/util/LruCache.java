/*
 * Keeps a size-bounded, least-recently-used map, plus a second map for entries that were pushed
 * out but that the subclass hook canEntryBeEvicted refused to drop. get and put move keys to the
 * end of the insertion-ordered map, and put then trims from the front. Each trimmed key goes
 * through evict, which either reports it through entryEvicted or parks it in the evicted map. put,
 * remove and snapshot read both maps, while get reads only the live one.
 */
package net.fennetro.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {
    private int maxSize; // Max Number of entrys in map
    private LinkedHashMap<K, V> map;
    private LinkedHashMap<K, V> evicted;

    public LruCache(int maxSize) {
        this.evicted = new LinkedHashMap<K, V>();
        this.map = new LinkedHashMap<K, V>();
        this.maxSize = maxSize;
    }

    /**
     * Re-inserting the key moves it to the end of insertion order, so trimToSize treats it as most
     * recently used; keys held only in the evicted map return null here.
     */
    public final synchronized V get(K key) {
        V mapValue = this.map.get(key);
        if (mapValue != null) {
            this.map.remove(key);
            this.map.put(key, mapValue);
            return mapValue;
        }
        return null;
    }

    public final synchronized V put(K guid, V gpsData) {
        V oldMapValue = this.map.put(guid, gpsData);
        V evictedValue = this.evicted.remove(guid);
        if (oldMapValue == null) {
            // evicted or null
            oldMapValue = evictedValue;
        }
        trimToSize(this.maxSize);
        return oldMapValue;
    }

    public synchronized V evict(K key) {
        if (key == null) return null;
        V oldMapValue = this.map.remove(key);
        if (oldMapValue == null || canEntryBeEvicted(key, oldMapValue)) {
            entryEvicted(key, oldMapValue);
        }
        else {
            evicted.put(key, oldMapValue);
        }
        return oldMapValue;
    }

    public synchronized void evictAll() {
        trimToSize(0);
    }

    public synchronized V remove(K key) {
        if (key == null) return null;
        V oldMapValue = this.map.remove(key);
        V evictedValue = evicted.remove(key);
        V removedValue = oldMapValue == null ? evictedValue : oldMapValue;
        return removedValue;
    }

    public synchronized void resize(int maxSize) {
        this.maxSize = maxSize;
        trimToSize(maxSize);
    }

    public final synchronized Map<K, V> snapshot() {
        Map<K,V> allMap = new LinkedHashMap<>(this.map);
        allMap.putAll(evicted);
        return allMap;
    }

    public int maxSize() {
        return maxSize;
    }

    private synchronized void trimToSize(int maxSize) {
        while (this.map.size() > maxSize) {
            // The iterator's first entry is the eldest key: with maxSize 2, after put A, put B,
            // get A and put C, B is the one evicted.
            Map.Entry<K, V> lastEntry = this.map.entrySet().iterator().next();
            if (lastEntry == null) break;
            K key = lastEntry.getKey();
            V val = lastEntry.getValue();
            // store in evicted map
            evict(key);
        }
    }

    protected boolean canEntryBeEvicted(K key, V value) {
        return true;
    }

    protected void entryEvicted(K key, V value) {
    }
}
