// Stand-in for the zenviVex messaging library (not served by any registry): message priorities 0 (lowest) to 9 (highest).
package org.zenviVex.util.def;

public final class PriorityEnum implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   public static final PriorityEnum MIN_PRIORITY = new PriorityEnum("MIN", 0);
   public static final PriorityEnum MIN1_PRIORITY = new PriorityEnum("MIN1", 1);
   public static final PriorityEnum MIN2_PRIORITY = new PriorityEnum("MIN2", 2);
   public static final PriorityEnum LOW_PRIORITY = new PriorityEnum("LOW", 3);
   public static final PriorityEnum LOW4_PRIORITY = new PriorityEnum("LOW4", 4);
   public static final PriorityEnum NORM_PRIORITY = new PriorityEnum("NORM", 5);
   public static final PriorityEnum NORM6_PRIORITY = new PriorityEnum("NORM6", 6);
   public static final PriorityEnum HIGH_PRIORITY = new PriorityEnum("HIGH", 7);
   public static final PriorityEnum HIGH8_PRIORITY = new PriorityEnum("HIGH8", 8);
   public static final PriorityEnum MAX_PRIORITY = new PriorityEnum("MAX", 9);
   private static final PriorityEnum[] ALL = { MIN_PRIORITY, MIN1_PRIORITY, MIN2_PRIORITY, LOW_PRIORITY, LOW4_PRIORITY,
         NORM_PRIORITY, NORM6_PRIORITY, HIGH_PRIORITY, HIGH8_PRIORITY, MAX_PRIORITY };

   private final String name;
   private final int level;

   private PriorityEnum(String name, int level) {
      this.name = name;
      this.level = level;
   }

   public int getInt() { return this.level; }

   public static PriorityEnum toPriorityEnum(int level) {
      return ALL[Math.max(0, Math.min(9, level))];
   }

   /** Accepts a number "0".."9" or a name like "LOW" or "LOW_PRIORITY"; anything else gives def. */
   public static PriorityEnum parsePriority(String prio, PriorityEnum def) {
      if (prio == null) return def;
      String p = prio.trim().toUpperCase();
      if (p.endsWith("_PRIORITY")) p = p.substring(0, p.length() - "_PRIORITY".length());
      for (PriorityEnum e : ALL) if (e.name.equals(p)) return e;
      try {
         int level = Integer.parseInt(p);
         if (level >= 0 && level <= 9) return ALL[level];
      }
      catch (NumberFormatException e) {
         // not a number
      }
      return def;
   }

   private Object readResolve() { return ALL[this.level]; }

   @Override
   public String toString() { return this.name; }
}
