package net.fennetro.gis.algorithm;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.gis.kml.KmlGeoPoint;

/**
 * Douglas-Peucker line reduction: drops the points that lie closer than a tolerance to the line
 * through the points that are kept.
 * <p>
 * Besides the reduction of a whole line, a progressive mode takes one point after the other (a
 * track being recorded) and hands back each point that must be kept, as soon as that is known.
 * The first point is kept at once; a later point is kept when the line from the last kept point
 * to the newest point passes one of the points in between farther away than the tolerance.
 * Returned points are the instances handed in.
 */
public class DouglasPeucker {

   /** Measures the tolerance in meters on the earth's surface. */
   public static class ToleranceInMeters {
      /** @return the distance in meters from point to the segment start-end */
      public double distance(KmlGeoPoint point, KmlGeoPoint start, KmlGeoPoint end) {
         return point.distanceToLine(start, end);
      }
   }

   /** Last kept point of the progressive reduction, null before the first point. */
   private KmlGeoPoint anchor;
   /** Points after the anchor that are not decided yet. */
   private final List<KmlGeoPoint> pending = new ArrayList<KmlGeoPoint>();

   /**
    * @return the point to keep, or null if no point is decided by this one
    */
   public synchronized KmlGeoPoint reduceProgressive(KmlGeoPoint point, double tolerance, ToleranceInMeters measure) {
      if (anchor == null) {
         anchor = point;
         return point;
      }
      for (KmlGeoPoint p : pending) {
         if (measure.distance(p, anchor, point) > tolerance) {
            KmlGeoPoint kept = pending.get(pending.size() - 1);
            anchor = kept;
            pending.clear();
            pending.add(point);
            return kept;
         }
      }
      pending.add(point);
      return null;
   }

   /**
    * Makes point a kept point, e.g. one sent for another reason; the reduction goes on from it.
    */
   public synchronized void progressiveReductionFixPoint(KmlGeoPoint point) {
      anchor = point;
      pending.clear();
   }

   /**
    * Ends the progressive reduction.
    * @return the newest point not yet kept, null if there is none
    */
   public synchronized KmlGeoPoint resetProgressiveDP() {
      KmlGeoPoint last = pending.isEmpty() ? null : pending.get(pending.size() - 1);
      anchor = null;
      pending.clear();
      return last;
   }

   /**
    * @return the kept points in their order; first and last point are always kept
    */
   public static ArrayList<KmlGeoPoint> reduceWithTolerance(ArrayList<KmlGeoPoint> points, double tolerance, ToleranceInMeters measure) {
      ArrayList<KmlGeoPoint> ret = new ArrayList<KmlGeoPoint>();
      if (points.size() < 3) {
         ret.addAll(points);
         return ret;
      }
      boolean[] keep = new boolean[points.size()];
      keep[0] = true;
      keep[points.size() - 1] = true;
      reduce(points, 0, points.size() - 1, tolerance, measure, keep);
      for (int i = 0; i < points.size(); i++) {
         if (keep[i]) ret.add(points.get(i));
      }
      return ret;
   }

   private static void reduce(List<KmlGeoPoint> points, int first, int last, double tolerance, ToleranceInMeters measure, boolean[] keep) {
      double maxDist = 0;
      int index = -1;
      for (int i = first + 1; i < last; i++) {
         double d = measure.distance(points.get(i), points.get(first), points.get(last));
         if (d > maxDist) {
            maxDist = d;
            index = i;
         }
      }
      if (index != -1 && maxDist > tolerance) {
         keep[index] = true;
         reduce(points, first, index, tolerance, measure, keep);
         reduce(points, index, last, tolerance, measure, keep);
      }
   }
}
