package net.fennetro.util;

/**
 * Lets the caller supply the holiday name shown for a date.
 */
public interface I_HolidayCallback {

  /**
   * 
   * @param dateStr
   *          the date of the day
   * 
   * @return the name of the holiday the user wants to see
   */
  public String getHolidayName(String dateStr);   

  
}
