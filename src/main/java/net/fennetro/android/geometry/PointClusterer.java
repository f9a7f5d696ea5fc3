/*
 * Groups GeometryEntry points into clusters by the first coordinate of each placemark, using
 * either k-means or a greedy radius method, optionally run separately per POI config id. Both
 * methods rely on computeCenters, which moves each non-empty cluster's center to the mean of its
 * members when that mean lies more than 5 distance units away. clusterKMeans alternates
 * assignPoints and computeCenters until no center moves. The returned Cluster objects hold mutable
 * entry lists and centers.
 */
package net.fennetro.android.geometry;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennetro.gis.kml.KmlGeoPoint;

public class PointClusterer {

    public PointClusterer() {
    }

    /**
     * Clusters must be non-empty whenever points is non-empty, since every point needs a nearest
     * cluster.
     */
    private void assignPoints(ArrayList<GeometryEntry> points, ArrayList<Cluster> clusters) {
        for (Cluster cluster:clusters) {
            cluster.entries.clear();
        }

        // Assign each point to the nearest clusterCenter
        for (GeometryEntry point : points) {
            double minDistance = Double.MAX_VALUE;
            Cluster minDistCluster = null;
            for (Cluster cluster:clusters) {
                double dist = point.placemark.mGeometry.mCoordinates.get(0).distanceToAsDouble(cluster.clusterCenter);
                if (dist < minDistance) {
                    minDistance = dist;
                    minDistCluster = cluster;
                }
            }
            // Because the comparison is strict, ties go to the earlier cluster in the list.
            minDistCluster.entries.add(point);
        }

    }

    private boolean computeCenters(ArrayList<Cluster> clusters) {
        boolean clustersStillChanging = false;

        // Compute the new clusterCenter
        for (Cluster cluster:clusters) {
            if (cluster.entries.isEmpty()) {
                continue;
            }
            // A plain arithmetic mean of latitude and longitude, summed as coordinate / size; e.g.
            // latitudes 10 and 20 give 5 + 10 = 15.
            KmlGeoPoint avgCenter = new KmlGeoPoint(0.0,0.0);
            for (GeometryEntry entry: cluster.entries) {
                KmlGeoPoint entryLatLng = entry.placemark.mGeometry.mCoordinates.get(0);
                avgCenter.setLatitude(avgCenter.getLatitude() + entryLatLng.getLatitude()/cluster.entries.size());
                avgCenter.setLongitude(avgCenter.getLongitude() + entryLatLng.getLongitude()/cluster.entries.size());
            }
            double dist = avgCenter.distanceToAsDouble(cluster.clusterCenter);

			// Moves of 5 or less are ignored; the old center is kept, and this threshold is what
			// ends the k-means loop.
			if(dist>5) {
				cluster.clusterCenter = avgCenter;
				clustersStillChanging = true;
			}
        }

        return clustersStillChanging;
    }

    public class Cluster {
        public ArrayList<GeometryEntry> entries = new ArrayList<GeometryEntry>();
		public KmlGeoPoint clusterCenter;
		public Cluster(KmlGeoPoint center) {
            this.clusterCenter = center;
        }
    }

    /**
     * Needs k >= 1 and at least k points; seeds are spread by index i * size / k, e.g. 10 points
     * with k = 3 seed from indices 0, 3 and 6.
     */
    public ArrayList<Cluster> clusterKMeans(ArrayList<GeometryEntry> points, int k) {
        ArrayList<Cluster> clusterList = new ArrayList<Cluster>();

        // Init k clusterCenter points, evenly chosen
        for (int i = 0; i < k; i++) {
            KmlGeoPoint point = points.get(i * points.size()/k).placemark.mGeometry.mCoordinates.get(0); 
            clusterList.add(new Cluster(point));
        }

        // init
        assignPoints(points, clusterList);

        // Continue until the locations of the clusterCenter points stop changing (updating)
        while(computeCenters(clusterList)) {
            assignPoints(points, clusterList);
        }

        return clusterList;

    }

    /**
     * Clusters never mix POI config ids; a null id forms its own group, and the groups come out in
     * HashMap iteration order, not input order.
     */
    public ArrayList<Cluster> clusterByRadiusGrouped(ArrayList<GeometryEntry> points, double radius) {
        HashMap<String, ArrayList<GeometryEntry>> groupedByUniqueId =
                new HashMap<String,ArrayList<GeometryEntry>>();

        for(GeometryEntry entry: points) {
            if(!groupedByUniqueId.containsKey(entry.poiUniqueId)) {
               groupedByUniqueId.put(entry.poiUniqueId,
                                    new ArrayList<GeometryEntry>());
            }

            groupedByUniqueId.get(entry.poiUniqueId).add(entry);
        }

        ArrayList<Cluster> results = new ArrayList<Cluster>();

        for(ArrayList<GeometryEntry> list: groupedByUniqueId.values()) {
            results.addAll(clusterByRadius(list, radius));
        }
        return results;
    }

    
    /**
     * Greedy: each point joins the first cluster whose current center is within radius, otherwise
     * it starts a new one, so the result depends on input order; points must be non-empty.
     */
    public ArrayList<Cluster> clusterByRadius(ArrayList<GeometryEntry> points, double radius) {
        ArrayList<Cluster> clusterList = new ArrayList<Cluster>();

        Cluster firstCluster = new Cluster(points.get(0).placemark.mGeometry.mCoordinates.get(0));
        firstCluster.entries.add(points.get(0));
        clusterList.add(firstCluster);

        for(int i = 1; i < points.size(); i++) {
            KmlGeoPoint point = points.get(i).placemark.mGeometry.mCoordinates.get(0);

            boolean isAddedToCluster = false;
            for(Cluster cluster: clusterList) {
                double distance = point.distanceToAsDouble(cluster.clusterCenter);
                if(distance < radius) {
                    isAddedToCluster = true;
                    cluster.entries.add(points.get(i));
                    break;
                }
            }

            if(!isAddedToCluster) {
                Cluster newCluster = new Cluster(point);
                newCluster.entries.add(points.get(i));
                clusterList.add(newCluster);
            }

            // Recalculate cluster centers every 1k points
            if(i % 1000 == 0) {
                // Centers move here but entries are not reassigned, so a member can end up farther
                // than radius from its cluster's final center.
                computeCenters(clusterList);
            }
        }


        // The final recompute makes the centers reflect all members added since the last one.
        computeCenters(clusterList);

        return clusterList;
    }
   

}
