/*
 * Measures elapsed time with System.nanoTime and formats benchmark throughput as iterations per
 * time unit. start or restart begins a run by clearing stopTime to the -1 running marker, and stop
 * records the end. Every elapsed reading counts from startTime up to either now or the stored stop
 * time, so readings keep growing until stop is called.
 */
package net.fennetro.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.zenviVex.util.Timestamp;

/**
 * Handle time difference in nanoseconds
 */
public class StopWatchNano {

  public static final double NANOS_PER_SEC = 1000000000.0;
  public static final double MICRO_PER_SEC =    1000000.0;
  public static final double MILLIS_PER_SEC =      1000.0;

    
  private long startTime;
  private long stopTime = -1L; // if stopTime == -1 we are still running
  private String name;
  
  public StopWatchNano() {
    this.name = "";
  }
  
  public StopWatchNano(String name) {
    this.name = name;
  }
  
  /**
   * Optionally start immediately
   */
  public StopWatchNano(String name, boolean startNow) {
    this.name = name;
    if (startNow)
      start();
  }
  
  /**
   * Restart (without resetting name)
   */
  public void start() {
    this.stopTime = -1L;
    this.startTime = System.nanoTime();
  }
  
  public void stop() {
    this.stopTime = System.nanoTime();
  }
  
  /**
   * Restart (without resetting name)
   */
  public final void restart() {
    this.stopTime = -1L;
    start();
  }
  
  /**
   * restart with new name
   */
  public final void restart(String name) {
    this.name = name;
    restart();
  }
  
  /**
   * @return elapsed nanoseconds, up to now if still running
   */
  public final long elapsedNanos() {
    long elapsedTime = -1L;
    if (this.stopTime == -1L) { // running 
      elapsedTime = System.nanoTime() - this.startTime;
    }
    else {
      elapsedTime = this.stopTime - this.startTime;
    }
    return elapsedTime;
  }
  
  public final long elapsedMillis() {
     long rawResult = elapsedNanos();
     // Integer division truncates: 1,999,999 ns gives 1 ms.
     long millis = rawResult/1000000L;
     return millis;
  }
  
  public double elapsedSec() {
     long rawResult = elapsedNanos();
     double sec = (double)rawResult/NANOS_PER_SEC;
     return sec;
  }
  
  /**
   * Access a nice looking dump.
   */
  public final String niceMillis(long maxCount) {
    return niceMillis(maxCount, false);
  }
  
  /**
   * Access a nice looking dump.
   */
  public final String niceMillis(long maxCount, boolean stopIfRunning) {
    
    // Stopping first makes the millis and nanos readings below come from the same interval; on a
    // running watch without this they are taken at two different instants.
    if (stopIfRunning && this.stopTime == -1L) {
      stop();
    }
    
    long millis = elapsedMillis();
    long nanos = elapsedNanos();
    // res is iterations per millisecond, e.g. 5000 iterations in 20 ms gives 250, picking the
    // per-millisecond branch; with 0 ms the division yields Infinity, which takes the first
    // branch.
    double res = (double)maxCount / (double)millis;

    DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
    
    String pref = "";
    if (hasName())
      pref =  getName() + ": ";
    String extra = "";
    // Runs under 5 ms also show raw nanoseconds, since the millisecond figure is coarse there.
    if (nanos < 5000000L)
      extra = " [" + nanos + " nanos]";
    
    // e.g. res 50,000 per ms prints 50 iterations/microsecond.
    if (res > 10000.0) {
      df.applyPattern( "########" );
      return pref + Timestamp.millisToNice(millis) + " for " + maxCount +
              " iterations -> " + df.format((res/MILLIS_PER_SEC)) + " iterations/microsecond" + extra;
    }
    if (res > 100.0) {
       df.applyPattern( "########" );
       return pref + Timestamp.millisToNice(millis) + " for " + maxCount +
              " iterations -> " + df.format(res) + " iterations/millisecond" + extra;
    }
    else if (res > 10.0) {
       df.applyPattern( "######.#" );  
       return pref + Timestamp.millisToNice(millis) + " for " + maxCount +
              " iterations -> " + df.format(res) + " iterations/millisecond" + extra;
    }
    else if (res > 0.1) {
       // Slow rates switch to per second: res 2.5 prints 2500 iterations/second.
       df.applyPattern( "######.#" );
       return pref + Timestamp.millisToNice(millis) + " for " + maxCount +
              " iterations -> " + df.format((res*1000.0)) + " iterations/second" + extra;
    }
    else {
       // Rates of 0.1 per ms or less fall through to the final per-second line with no decimals,
       // e.g. res 0.05 prints 50.
       df.applyPattern( "##########" );
    }
    return pref + Timestamp.millisToNice(millis) + " for " + maxCount + " iterations -> " + df.format((res*1000.0)) + " iterations/second" + extra;
  }
  
  public String toString() {
    StringBuilder buf = new StringBuilder();
    if (hasName())
      buf.append(getName()).append(": ");
    // On a running watch this reports time up to the moment of the call.
    buf.append("Elapsed ").append(elapsedNanos()).append(" nano seconds");
    return buf.toString();
  }

  /**
   * @return true if a name is given
   */
  public boolean hasName() {
    return (this.name != null && this.name.length() > 0);
  }

  /**
   * @return Returns the name.
   */
  public String getName() {
    return this.name;
  }
}
