package net.fennetro.gisstyle;

/**
 * A single error of a GisStyleRule
 */
public final class GisStyleErrorItem {

   public static enum ErrorSourceEnum {
       /** Selecting key is ok, we got a value, but the value does not match to the expression */
       VALUE,
       /** Selecting key or prepare the value failed */
       EXPRESSION,
       /** Getting the key failed as an exception, but not in the expression */
       KEY,
   };

   private final GisStyleRule gisStyleRule;
   private final String errorMessage;
   private final ErrorSourceEnum errorSource;
   private final Throwable throwable;

   /**
    * @param gisStyleRule The rule that is corrupt
    * @param errorMessage The message why it is corrupt
    * @param errorSource see enum ErrorSourceEnum
    * @param throwable The optional cause
    */
   public GisStyleErrorItem(GisStyleRule gisStyleRule, String errorMessage, ErrorSourceEnum errorSource, Throwable throwable) {
      // Fields are final, and equals and hashCode depend only on the rule and the message, never
      // on source or cause.
      this.gisStyleRule = gisStyleRule;
      this.errorMessage = errorMessage;
      this.errorSource = errorSource;
      this.throwable = throwable;
   }


   /**
    * @return The style rule that produced the error
    */
   public GisStyleRule getGisStyleRule() {
      return this.gisStyleRule;
   }

   /**
    * @return The source of the error
    */
   public ErrorSourceEnum getErrorSource() {
      return this.errorSource;
   }

   public boolean hasGisStyleRule() {
      return this.gisStyleRule != null;
   }

   /**
    * @return The error message
    */
   public String getErrorMessage() {
      if (this.errorMessage == null)
         return "";
      return this.errorMessage;
   }

   public boolean hasErrorMessage() {
      return (this.errorMessage != null && this.errorMessage.length() > 0);
   }

   public Throwable getThrowable() { return this.throwable; }

   public boolean hasThrowable() { return this.throwable != null; }


   public String toHumanReadable() {
      StringBuilder builder = new StringBuilder();
      // Parts are joined with ": ", for example rule text, then message, then cause.
      if (hasGisStyleRule()) {
         builder.append(this.gisStyleRule.toHumanReadable());
      }
      if (hasErrorMessage()) {
         if (builder.length() > 0)
            builder.append(": ");
         builder.append(getErrorMessage());
      }
      if (hasThrowable())
         builder.append(": ").append(this.throwable.toString());
      String value = builder.toString();
      // strip off unwished native function object notation
      value = value.replaceAll(" \\(NetwakeVisionEmbedJavascript.*\\)", "");
      return value;
   }

   /**
    * This agrees with equals because equal items always share the message. Items with the same
    * message but different rules only share a hash.
    */
   @Override 
   public int hashCode() {
      // used by the justPlottedItems set of GisStyleErrorCollector
      return getErrorMessage().hashCode();
   }

   @Override 
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null || getClass() != obj.getClass())
         return false;
      final GisStyleErrorItem other = (GisStyleErrorItem)obj;
      // Whether two rules count as the same is decided by GisStyleRule.isSame.
      if (!this.gisStyleRule.isSame(other.gisStyleRule))
         return false;
      if (!getErrorMessage().equals(other.getErrorMessage()))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return toHumanReadable();
   }
}
