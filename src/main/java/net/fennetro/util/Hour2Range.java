package net.fennetro.util;

/**
 * Up to two time ranges per day. range2 is never null; an unused one holds INVALID values, so its
 * hasUsableData() is false.
 */
public class Hour2Range extends HourRange{
  /**
   * second range of the day, invalid if not used
   */
  public final HourRange range2;

  /**
   * Construct from from, to, pause and optionally from2, to2, pause2
   * 
   * @param data
   */
  public Hour2Range(double[] data) {
    // At least three values are required. Missing fourth to sixth values become INVALID.
    this(data[0], data[1], data[2], data.length > 3 ? data[3] : INVALID, data.length > 4 ? data[4] : INVALID, data.length > 5 ? data[5] : INVALID);
  }

  public Hour2Range(double from, double to, double pause) {
    super(from, to, pause);
    this.range2=new HourRange(INVALID,INVALID,INVALID);
  }

  public Hour2Range(HourRange hr) {
    super(hr.getFrom(), hr.getTo(), hr.getPause());
    this.range2=new HourRange(INVALID,INVALID,INVALID);
  }

  public Hour2Range(double from, double to, double pause, double from2, double to2, double pause2) {
    super(from, to, pause);
    this.range2 = new HourRange(from2, to2, pause2);
  }

  public double getDuration2() {
    return range2.getDuration();
  }

  @Override
  public double[] toDoubleArr() {
    // Always six values. An unused second range gives three -1 entries, which the array
    // constructor reads back as unused.
    return new double[] { from, to, pause, range2.from, range2.to, range2.pause };
  };
  
  public HourRange getHourRange2(){
    return this.range2;
  }

  public boolean hasRange2() {
    return range2.hasUsableData();
  }
  
  //--------------------------------------------------------------------------

  public double getDurationAll() {
    // For 8-12 plus 13-17 with pause 0.5 this gives 4 + 3.5 = 7.5 hours. An unusable first range
    // adds 0.
    double q1=super.getDuration();
    return range2.hasUsableData()?q1+range2.getDuration():q1;
  }

  /**
   * duration of both ranges, each one taken over midnight if to is not after from
   * 
   * @param floorFrom
   *          round from down to the full hour
   * @param ceilTo
   *          round to up to the full hour
   * @return
   */
  public double getDurationAll(boolean floorFrom, boolean ceilTo) {
    double q1=super.getDuration(floorFrom,ceilTo);
    return range2.hasUsableData()?q1+range2.getDuration(floorFrom,ceilTo):q1;
  }
  
  public double getDurationAll(String dayStart, String dayEnd, double ignoreMid) {
    double q1=super.getDuration(dayStart, dayEnd, ignoreMid);
    return range2.hasUsableData()?q1+range2.getDuration(dayStart, dayEnd, ignoreMid):q1;
  }
  public double getDurationAll(double dayStart, double dayEnd, double ignoreMid) {
    double q1=DayHelper.getDuration(from,to,dayStart, dayEnd, ignoreMid);
    return range2.hasUsableData()?q1+DayHelper.getDuration(range2.from,range2.to,dayStart, dayEnd, ignoreMid):q1;
  }
  
  public boolean isInsideAll(double tt) {
    boolean inside = super.isInside(tt);
    // The second range is only tried when the first one misses.
    if(inside || !range2.hasUsableData()) {
      return inside;
    }
    return range2.isInside(tt);
  }
  //--------------------------------------------------------------------------
  @Override
  public String toString() {
    String q2 = super.toString();
    return range2.hasUsableData()?q2+" / "+range2.toString():q2;
  }
}
