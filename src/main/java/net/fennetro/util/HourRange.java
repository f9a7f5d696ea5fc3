package net.fennetro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A time range in hours of the day. If to is at or before from, the range runs over midnight. The
 * pause, in hours, is taken off durations. from and to are fixed; pause can change.
 */
public class HourRange {
  /**
   * -1 lies outside every valid range, so INVALID values make hasUsableData() false.
   */
  public static final double INVALID = -1D;
  private Object userData;

  /**
   * When set, a range ending at 0 is still usable, but a range with both
   * from and to at 0 is not.
   */
  public static boolean before2016support=false;

  public final double from;
  protected final double to;
  /** in hours */
  public double pause;

  /**
   * Construct from from, to and pause
   * 
   * @param data
   */
  public HourRange(double[] data) {
    this(data[0], data[1], data[2]);
  }

  public HourRange(double from, double to, double pause) {
    this.from = from;
    this.to = to;
    this.pause = pause;
  }

  public HourRange(String from, String to, String pause) {
    this.from = FennetroConstants.timeToDouble(from, INVALID);
    this.to = FennetroConstants.timeToDouble(to, INVALID);
    // Pause text that cannot be parsed becomes 0. A bad from or to becomes INVALID.
    setPause(pause);
  }
  
  private HourRange(double from, double to, double pause, Object userData) {
    this(from, to, pause);
    this.userData=userData;
  }

  public void setPause(String pause) {
    this.pause = FennetroConstants.timeToDouble(pause, 0D);
  }

  public double getFromFloor() {
    return Math.floor(from);
  }

  public double getToCeil() {
    return Math.ceil(to);
  }

  public boolean overMidnight() {
    if(!hasUsableData()) {
      return false;
    }
    // A range whose to equals from (e.g. 8-8) is not counted here, yet getTo24 still spans it over
    // 24 hours.
    return from > to;
  }

  /**
   * @return from, or 0 if the range goes over midnight
   */
  public double getHourlyMinimum() {
    return from <= to ? from : 0;
  }

  /**
   * @return to, or 24 if the range goes over midnight
   */
  public double getHourlyMaximum() {
    return from <= to ? to : 24;
  }

  /**
   * res= to(24h)-from-pause
   * 
   * @return
   */
  public double getDuration() {
    if(!hasUsableData()) {
      return 0;
    }
    // For 22-6 with pause 0.5: 30 - 22 - 0.5 = 7.5. Unusable data gives 0.
    return getTo24() - from - pause;
  }

  public double getDurationNoPause() {
    if(!hasUsableData()) {
      return 0;
    }
    return getTo24() - from;
  }

  /**
   * this methode takes the range over midnight if to is not after from
   * 
   * @param floorFrom
   *          round from down to the full hour
   * @param ceilTo
   *          round to up to the full hour
   * @return
   */
  public double getDuration(boolean floorFrom, boolean ceilTo) {
    if(!hasUsableData()) {
      return 0;
    }
    double from1 = from;
    if (floorFrom) {
      from1 = Math.floor(from);
    }
    double to1 = to;
    if (ceilTo) {
      to1 = Math.ceil(to);
    }
    // Compared after rounding. 7.5-16.2 with both flags becomes 7-17, 10 hours less pause, and
    // 22-6 becomes 22-30.
    if (!(to1 > from1)) {
      to1 += 24;
    }
    return to1 - from1 - pause;
  }

  /**
   * this methode will interprate inproper data from dayStart... dayEnd... 21:00-08:00 !
   * 
   * @param dayStart
   * @param dayEnd
   * @param ignoreMid
   * @return
   */
  public double getDuration(String dayStart, String dayEnd, double ignoreMid) {
    if(!hasUsableData()) {
      return 0;
    }
    double tts = FennetroConstants.timeToDouble(dayStart, 0);
    double tte = FennetroConstants.timeToDouble(dayEnd, 0);

    return DayHelper.getDuration(from, to, tts, tte, ignoreMid);
  }

  /**
   * this methode will interprate inproper data from dayStart... dayEnd... 21:00-08:00 !
   * 
   * @param dayStart
   * @param dayEnd
   * @return
   */
  public double getDuration(double dayStart, double dayEnd) {
    if(!hasUsableData()) {
      return 0;
    }
    return DayHelper.getDuration(from, to, dayStart, dayEnd, pause);
  }

  /**
   * this methode will interprate inproper data from dayStart... dayEnd... 21:00-08:00 !
   * 
   * @param dayStart
   * @param dayEnd
   * @param pause
   * @return
   */
  public double getDuration(double dayStart, double dayEnd, double pause) {
    if(!hasUsableData()) {
      return 0;
    }
    return DayHelper.getDuration(from, to, dayStart, dayEnd, pause);
  }

  public boolean isInside(double at) {
    if(!hasUsableData()) {
      return false;
    }
    double end = getTo24();
    // Both ends are inclusive within 0.0001. Over midnight the check runs on the 24+ scale: 22-6
    // contains 23 and 29, but not 2.
    if (at < from - 0.0001D || at > end + 0.0001D) {
      return false;
    }
    return true;
  }

  /**
   * Union if the range overlapping the other range this range
   * 
   * @param other
   * @return
   */
  public HourRange union(HourRange other) {
    if (other == null) {
      return null;
    }
    if(!hasUsableData()) {
      return null;
    }
    if(!other.hasUsableData()) {
      return null;
    }

    if (other == this) {
      // The same instance is returned as is, keeping its pause.
      return this;
    }
    // Touching ranges merge: 8-12 and 12-14 give 8-14. Disjoint ranges give null, not two pieces.
    if (other.from - 0.00001D > getTo24() || other.getTo24() < from - 0.00001D) {// no overlapping
      // one far left another far right
      return null;// no solution at this algorytmus
    }

    double from = other.from < this.from ? other.from : this.from;
    double to = other.getTo24() > getTo24() ? other.to : this.to;
    // The result carries pause 0 and no user data.
    return new HourRange(from, to, 0);
  }

  public List<HourRange> unionAll(HourRange exclude, HourRange exclude2) {
    List<HourRange> of = new ArrayList<>();
    of.add(exclude);
    of.add(exclude2);
    return unionAll(of);
  }
  
  /**
   * Union of this and all given ranges, overlapping ranges are merged
   * 
   * @param excludes
   * @return
   */
  public List<HourRange> unionAll(List<HourRange> excludes) {
    List<HourRange> res = new ArrayList<>();
    List<HourRange> list = new ArrayList<>();
    if(hasUsableData()) {
      list.add(this);
    }
    if (excludes != null) {
      for (HourRange exclude : excludes) {
        // Nulls, unusable ranges and ranges already listed are left out. An empty result means
        // nothing usable was given.
        if (exclude == null || list.contains(exclude)) {
          continue;
        }
        if(exclude.hasUsableData()) {
          list.add(exclude);
        }
      }
    }
    if(list.size()!=0) {
      // Every pass removes at least one range from the list, so the loop ends. A pass that merged
      // nothing adds its range to the result.
      while (list.size() != 0) {// one range is deleted on one of the unions
        // stich together
        HourRange[] array = list.toArray(new HourRange[list.size()]);
        HourRange jun = array[0];
        list.remove(jun);// remove as primary took this in front
        boolean merged = false;
        for (int i = 1; i < array.length; i++) {
          HourRange last = array[i];
          HourRange junn = jun.union(last);
          if (junn != null) {// found ...
            // replace it
            list.remove(last);
            jun = junn;
            merged = true;
          }
        }

        if (merged) {
          list.add(0, jun);
        } else {
          res.add(jun);
        }
      }
    }
    return res;
  }

  /**
   * Intersection of this and the other range, null if they don't overlap
   * 
   * @param other
   * @return
   */
  public HourRange intersect(HourRange other) {
    if (other == null) {
      return null;
    }
    if(!hasUsableData()) {
      return null;
    }
    if(!other.hasUsableData()) {
      return null;
    }

    if (other == this) {
      return this;
    }
    // Unlike union, ranges that only touch do not intersect. 8-12 with 10-14 gives 10-12.
    if (other.from >= getTo24() || other.getTo24() <= from) {// no overlapping
      // one far left another far right
      return null;// no solution at this algorytmus

    }

    double from = other.from > this.from ? other.from : this.from;
    double to = other.getTo24() < getTo24() ? other.to : this.to;
    return new HourRange(from, to, 0);
  }
  
  /**
   * remove other from this
   * !!! REMOVE SMETHING INSIDE IS NOT SUPPORTED !!!!
   * ==> this.lft
   * ==> this.rgt //UseCase return this value
   * @return
   */
  public HourRange cut(HourRange other) {
    HourRange intersect = intersect(other);//create 2nd new so user-data is ok
    if(intersect != null){
        // A fully covered range gives 0-0, which is never usable under either setting of
        // before2016support.
        if(other.from<=this.from && other.getTo24() >= this.getTo24()){
            return new HourRange(0,0,0,this.userData);
        }
        // The left remainder wins: 8-17 cut by 12-13 gives 8-12, and cut by 6-10 gives 10-17.
        // Results keep this range's pause and user data.
        if(intersect.from>this.from+0.0001D){
            return new HourRange(this.from, intersect.from, this.pause, this.userData);
        }
        if(this.getTo24()>0.0001D+intersect.getTo24()){
            return new HourRange(intersect.to, this.to, this.pause, this.userData);
        }
    }
    // Without overlap, this instance itself is returned.
    return this;
  }

  /**
   * intersection without checking whether the ranges overlap
   * 
   * @param other
   * @return
   */
  private HourRange intersectIgnoreDaySequence(HourRange other) {
    if (other == null) {
      return null;
    }
    if(!hasUsableData()) {
      return null;
    }
    if(!other.hasUsableData()) {
      return null;
    }
    if (other == this) {
      return this;
    }

    double from = other.from > this.from ? other.from : this.from;
    double to = other.getTo24() < getTo24() ? other.to : this.to;
    return new HourRange(from, to, 0);
  }

  /**
   * duration of the other range lying outside of this range
   * 
   * @return
   */
  public double getDurationOutside(HourRange other) {
    if (other == null) {
      return 0;
    }
    if(!hasUsableData()) {
      return 0;
    }
    if(!other.hasUsableData()) {
      return 0;
    }
    if (other == this) {
      return 0;
    }
    // For this 8-16 and other 14-18 without pause the result is 2. An other inside this gives 0.
    if (other.from >= from && other.getTo24() <= getTo24()) {
      return 0;
    }
    if (other.from >= getTo24() || other.getTo24() <= from) {// no overlapping
      // one far left another far right
      return other.getDuration();
    }
    double res;
    if (other.getTo24() > getTo24()) {
      // FFF=other
      // BEBE=this
      // our right side
      res = other.getTo24() - getTo24();
      if (other.from < from) {
        res += from - other.from;
      }
    } else {
      if (other.from < from) {
        // FFF=other
        // BEBE=this
        res = from - other.from;
      } else {// ..BEBEBE..so outside zero
        res = 0;
      }
    }
    double dur = other.getDuration();
    // The result is capped at other's duration, which already has its pause taken off.
    return res > dur ? dur : res;
  }

  public double[] toDoubleArr() {
    return new double[] { from, to, pause };
  };

  public boolean hasUsableData() {
    if(before2016support) {
      // In this mode to may be 0, a range ending at midnight, but a range with both ends at 0
      // counts as empty.
      if(from<=0.0001D && to<=0.0001D) {
        return false;
      }
      
      boolean from_valid=from >= -0.0001D && from <= 23.9999D;
      return from_valid && (to >= -0.0001D && to <= 24.0001D);      
    }
    // By default from must lie in 0 to under 24, and to above 0 up to 24, each within 0.0001.
    boolean from_valid=from >= -0.0001D && from <= 23.9999D;
    return from_valid && (to >= 0.0001D && to <= 24.0001D);
  }

  ////////////// main value getter methodes below here //////////

  /**
   * The pause cannot be used on intersection algorytmus.
   * 
   * @return
   */
  public double getPause() {
    return pause;
  }
  
  public void setPause(double pause) {
    this.pause = pause;
  }
  
  public double getFrom() {
    return from;
  }

  public double getTo() {
    return to;
  }

  public double getTo24() {
    return _getTo24();
  }

  private double _getTo24() {
    // A to at or before from means the next day: 22-6 gives 30, and 8-8 gives 32.
    return to > from ? to : to + 24;
  }
  //-------------------------------------------------------------
  
  @Override
  public String toString() {
    // For example "22.0-30.0 p=0.5 -> d=7.5".
    return from + "-" + _getTo24() + " p=" + pause + " -> d=" + getDuration();
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }
}
