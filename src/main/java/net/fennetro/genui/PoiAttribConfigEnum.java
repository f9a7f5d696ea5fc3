package net.fennetro.genui;

import net.fennetro.util.FennetroConstants;

/**
 * Internal types when we create new configs (partial POIs) to store
 */
enum PoiAttribConfigEnum {
   /**
    * Its default -1 is the integer form; isDefault also treats the text "-1" as this default.
    */
   KEY_ROW                      ("row",                        -1, true),                               // The row number to be sorted in the UI
   KEY_TYPE                     ("type",                       "string", true),
   KEY_COPYATTRIBFROMLASTADDED  ("copyAttribFromLastAdded",    false, true);

   private final String keyName;
   private final Object defaultValue;
   private final boolean wellKnownKeyCsv;

   PoiAttribConfigEnum(String keyName, Object defaultValue, boolean wellKnownKeyCsv) {
      this.keyName = keyName;
      this.defaultValue = defaultValue;
      this.wellKnownKeyCsv = wellKnownKeyCsv;
   }

   /**
    * Check same name
    */
   public boolean is(String key) {
      return getKeyName().equals(key);
   }

   /**
    * @return unique key name like "row"
    */
   public String getKeyName() {
      return keyName;
   }

   /**
    * Check for default value<br>
    * @param value maybe null<br>
    */
   public boolean isDefault(Object value) {
      // Null matches only a null default. Otherwise both sides are compared by toString(), so the
      // String "false" counts as the default of the Boolean false.
      if (value == null && this.defaultValue == null)
         return true;
      if (value == null && this.defaultValue != null)
         return false;
      if (value != null && this.defaultValue == null)
         return false;
      return defaultValue.toString().equals(value.toString());
   }

   public Object getDefaultValue() {
      return defaultValue;
   }

   public String getDefaultStr() {
      if (this.defaultValue instanceof String) return (String)this.defaultValue;
      // Every constant shown has a non-null default, so toString() always has an object to work on
      // here.
      return this.defaultValue.toString();
   }

   public boolean getDefaultBool() {
      if (this.defaultValue instanceof Boolean) return ((Boolean)this.defaultValue).booleanValue();
      // A default that is not a Boolean goes through its string form.
      return FennetroConstants.toBooleanRelaxed(this.getDefaultStr(), false);
   }

   public int getDefaultInt() {
      if (this.defaultValue instanceof Integer) return ((Integer)this.defaultValue).intValue();
      return FennetroConstants.toInteger(this.getDefaultStr(), 0);
   }

   /**
    * Check if this is a well known field to be CSV printed in a fixed order.<br>
    */
   public boolean isWellKnownKeyCsv() {
      return this.wellKnownKeyCsv;
   }

   public boolean isFlagFieldCsv() {
      // Every key is either well known or a flag field, never both.
      return !isWellKnownKeyCsv();
   }
}
