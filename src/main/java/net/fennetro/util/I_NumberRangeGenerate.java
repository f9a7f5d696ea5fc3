package net.fennetro.util;

/**
 * Supplies sequence numbers, one sequence per named number range.
 */
public interface I_NumberRangeGenerate {
  /**
   * Get the next id for the requested number range
   * 
   * @param numberRange
   *          numberRange - IV=IV Watcheedroid
   * @param reuse
   *          do not use, just do simulate
   */
  public long getNextNumberRangeSequence(String numberRange, boolean reuse);
}
