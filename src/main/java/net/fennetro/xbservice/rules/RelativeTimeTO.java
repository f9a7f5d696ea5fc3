/*
 * Applies a signed offset in one of six units to a date. The value can be read from XML or from a
 * PropertyCollection, written back to a PropertyCollection, or used through getTargetDate to shift
 * a given date. Because toString works through toPropertyCollection, both share the same key
 * names.
 */
package net.fennetro.xbservice.rules;

import java.util.Date;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyCollection;

import org.apache.commons.lang3.time.DateUtils;

/*
 * Relative time: an offset applied to a date in a given time unit.
 * timeUnit: s, min, h, d, w, mon
 * offset: positive and negative values accepted
 */
public class RelativeTimeTO{
   
   /**
    * Written as the tag by toPropertyCollection. The parsers do not check it.
    */
   public static final String CLAZZNAME = "RelativeTimeTO";
   public static final String PC_KEY_OFFSET = "offset";
   public static final String PC_KEY_TIME_UNIT = "timeUnit";
   public static final String PC_KEY_INPUT_ID = "inputId";
   enum TimeUnit {
      SECOND("s"),MINUTE("min"),HOUR("h"),DAY("d"),WEEK("w"),MONTH("mon");
  
      private final String value;
      
      TimeUnit(String value) {
        this.value = value;
      }
      
      public String getValue(){
        return value;
      }
      
      /**
       * Matches exactly and case-sensitively by a linear scan. "min" gives MINUTE, while "m",
       * "MIN" or null give null.
       */
      public static TimeUnit fromString(String timeunitValue){
         for (TimeUnit tu : TimeUnit.values()){
            if (tu.getValue().equals(timeunitValue))
               return tu;
         }
         return null;
      }
   }
   
   private String inputId;
   private TimeUnit timeUnit;
   private int offset;
   
   static public RelativeTimeTO parsePropertyCollection(String communicationData) {
      // Unparsable XML gives null here, and that null is passed on as the result.
      PropertyCollection pc = PropertyCollection.parseXml(communicationData);
      if (pc == null)
         return null;
      return parsePropertyCollection(pc);
   }
   
   /**
    * A missing unit defaults to "s" and a missing offset to 0. An unknown unit leaves timeUnit
    * null, so getTargetDate returns null. inputId and such a unit stay null and are then omitted
    * from toPropertyCollection().
    */
   static public RelativeTimeTO parsePropertyCollection(PropertyCollection pc) {
      RelativeTimeTO relativeTimeTO = new RelativeTimeTO();
      relativeTimeTO.setInputId(pc.getValue(PC_KEY_INPUT_ID, (String)null));
      relativeTimeTO.setTimeUnit(TimeUnit.fromString(pc.getValue(PC_KEY_TIME_UNIT, TimeUnit.SECOND.getValue())));
      relativeTimeTO.setOffset(pc.getValue(PC_KEY_OFFSET, Integer.valueOf(0)));
      return relativeTimeTO;
   }
   
   public PropertyCollection toPropertyCollection() {
      PropertyCollection pc = new PropertyCollection(CLAZZNAME);
      if (inputId != null)
         pc.put(PC_KEY_INPUT_ID, inputId);
      if (timeUnit != null)
         pc.put(PC_KEY_TIME_UNIT, timeUnit.getValue());
      // The offset is always written, even when it is 0. The inputId and the unit are written only
      // when non-null.
      pc.put(PC_KEY_OFFSET, offset);
      return pc;
   }

   public String getInputId() {
      return inputId;
   }

   public void setInputId(String inputId) {
      this.inputId = inputId;
   }

   public TimeUnit getTimeUnit() {
      return timeUnit;
   }

   public void setTimeUnit(TimeUnit timeUnit) {
      this.timeUnit = timeUnit;
   }

   public int getOffset() {
      return offset;
   }

   public void setOffset(int offset) {
      this.offset = offset;
   }
   
   public Date getTargetDate(String iso8601TimeStamp)
   {
	   // When the parser returns null, the null check in the Date overload turns that into a null
	   // result.
	   return getTargetDate(IsoDateParser.parse(iso8601TimeStamp));
   }
   
   public Date getTargetDate(Date date)
   {
	   // A null date or unit gives null instead of throwing.
	   if (date == null || this.timeUnit == null)
		   return null;
	      
	   switch(this.timeUnit) {
       // These DateUtils calls return a new Date and leave the argument unchanged. For example,
       // DAY with offset -2 on the 10th gives the 8th. MONTH follows Calendar rules, so January 31
       // plus 1 month lands on the last day of February.
       case SECOND: return DateUtils.addSeconds(date, this.offset);
       case MINUTE: return DateUtils.addMinutes(date, this.offset);
       case HOUR: return DateUtils.addHours(date, this.offset);
       case DAY: return DateUtils.addDays(date, this.offset);
       case WEEK: return DateUtils.addWeeks(date, this.offset);
       case MONTH: return DateUtils.addMonths(date, this.offset);
       // Not reached for any of the six constants.
       default: 
          return null;
     }
   }

   public String toString() {
      return toPropertyCollection().toCSVsimple();
   }

   
}
