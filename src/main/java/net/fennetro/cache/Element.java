package net.fennetro.cache;

import java.io.Serializable;

/**
 * A key and its value as stored in the ehcache caches of EhCacheFennetroFactory; serializable so
 * that a persistent cache can write it to disk.
 */
public class Element implements Serializable {
   private static final long serialVersionUID = 1L;

   private final Serializable key;
   private final Serializable value;

   public Element(Serializable key, Serializable value) {
      this.key = key;
      this.value = value;
   }

   @Override
   public String toString() {
      return "[key=" + key + ", value=" + value + "]";
   }
}
