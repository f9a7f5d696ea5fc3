package net.fennetro.android.manager;

import net.fennetro.util.GpsData;

/**
 * A single method, so it can be implemented with a lambda.
 */
public interface I_TrackingListener
{
  /**
   * Called with the GPS data before it is sent for tracking.
   *
   * @param location
   */
  boolean onTrackingSendPre(GpsData location);
}
