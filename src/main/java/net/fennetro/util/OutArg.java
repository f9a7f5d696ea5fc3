package net.fennetro.util;

/**
 * For JAVA pass by reference out argument
 * Usage (eg. for boolean) 
 * <pre>
 *  OutArg arg = new OutArg(false);
 *  someMethod(arg);
 *  if (arg.get(false)) {
 *     doSomething();
 *  }
 *  </pre>
 * The method must then simply call eg. arg.set(true)
 * Or
 * <pre>
 *  OutArg arg = new OutArg(false);
 *  OutArg arg2 = new OutArg(false);
 *  if (someMethod(arg, arg2)) {
 *     if (arg.get(false) {} else if (arg2.get(false) {}
 *     doSomething();
 *  }
 *  </pre>
 * The method must then simply call eg. arg.set(true)
 */
public class OutArg {
   private Object arg = null;
   /**
    * The overload of get is chosen by the type of dflt: get(0) reads an int, get(0L) a long,
    * get(0.0) a double.
    */
   public OutArg(Object arg) {
      this.arg = arg;
   }
   /**
    * Set the returned value
    * @param arg
    */
   public void set(Object arg) {
      this.arg  = arg;
   }
   /**
    * @param dflt If nothing is set, return dflt
    * @return true or false
    */
   public boolean get(boolean dflt) {
      if (arg == null)
         return dflt;
      // A Boolean is returned directly; anything else goes through its string form.
      if (arg instanceof Boolean)
         return ((Boolean)arg).booleanValue();
      try {
         // Boolean.valueOf does not throw. Only "true", in any case, gives true; "1" or "yes" give
         // false, not dflt.
         return Boolean.valueOf(arg.toString());
      } catch (Throwable t) {
         t.printStackTrace();
         return dflt;
      }
   }
   /**
    * @param dflt If nothing is set or not parsable, return dflt
    * @return The int value
    */
   public int get(int dflt) {
      if (arg == null)
         return dflt;
      // A Long is narrowed by intValue, keeping the low 32 bits: 4294967297L gives 1.
      if (arg instanceof Integer)
         return ((Integer)arg).intValue();
      if (arg instanceof Long)
         return ((Long)arg).intValue();
      try {
         // A Double such as -12.394 fails to parse as an int; the stack trace is printed and dflt
         // returned.
         return Integer.valueOf(arg.toString());
      } catch (Throwable t) {
         t.printStackTrace();
         return dflt;
      }
   }
   /**
    * @param dflt If nothing is set or not parsable, return dflt
    * @return The long value
    */
   public long get(long dflt) {
      if (arg == null)
         return dflt;
      if (arg instanceof Integer)
         return ((Integer)arg).longValue();
      if (arg instanceof Long)
         return ((Long)arg).longValue();
      try {
         return Long.valueOf(arg.toString());
      } catch (Throwable t) {
         t.printStackTrace();
         return dflt;
      }
   }
   /**
    * @param dflt If nothing is set or not parsable, return dflt
    * @return The double value
    */
   public double get(double dflt) {
      if (arg == null)
         return dflt;
      // Integer and Long are not handled directly but parse through their string form, e.g. 5
      // gives 5.0.
      if (arg instanceof Float)
         return ((Float)arg).doubleValue();
      if (arg instanceof Double)
         return ((Double)arg).doubleValue();
      try {
         return Double.valueOf(arg.toString());
      } catch (Throwable t) {
         t.printStackTrace();
         return dflt;
      }
   }
   /**
    * @param dflt If nothing is set, return dflt
    * @return The string value
    */
   public String get(String dflt) {
      if (arg == null)
         return dflt;
      if (arg instanceof String)
         return (String)arg;
      return arg.toString();
   }
   /**
    * @return Returns "" if nothing set or the object set
    */
   @Override
   public String toString() {
      // An unset value prints as "", never "null".
      return get("");
   }
   private static void testBoolean(OutArg arg) {
      arg.set(true);
   }
   private static void testString(OutArg arg) {
      arg.set("Passt");
   }
   private static void testInt(OutArg arg) {
      arg.set(-9999);
   }
   private static void testDouble(OutArg arg) {
      arg.set(-12.394);
   }
   public static void main(String[] args) {
      OutArg arg = new OutArg(false);
      testBoolean(arg);
      System.out.println(arg + " " + arg.get(false));
      testString(arg);
      System.out.println(arg);
      testInt(arg);
      System.out.println(arg + " " + arg.get(0));
      testDouble(arg);
      System.out.println(arg + " " + arg.get(0.0));
   }
}
