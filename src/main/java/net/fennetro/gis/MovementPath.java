package net.fennetro.gis;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * This class can be used to track movement (last n points of device).
 */
public class MovementPath extends Coordinates {

    /**
     * In kilometres: 0.001 km is 1 m.
     */
    private final double DIAMETER_MOVEMENT_AREA = 0.001; // ~1m
    private Coordinate lastTracePoint = null;
    private final int MAX_SIZE;
    private Deque<Coordinate> pathPoints;

    public MovementPath(int maxSize)
    {
       super(new ArrayDeque<>(maxSize<1?200:maxSize));
       // A maxSize below 1 falls back to 200, the same value used for the deque's capacity.
       MAX_SIZE = maxSize<1?200:maxSize;
       this.pathPoints = (Deque<Coordinate>) coordinates; // Reuse List from Super.
    }

    /**
     * Add coordinate with movement tracing to fill path.
     *
     * @param coord the new point with movement
     *
     * @return always null
     */
    public Coordinate add(Coordinate coord)
    {
        if (! coord.isValid()) return null;
        // Distance is measured from the last accepted point, not the last input, so slow drift is
        // kept once it adds up to more than 1 m.
        if (lastTracePoint != null
                && (coord.isSame(lastTracePoint) || ! hasMovedEnough(coord)))
        {
            return null;
        }
        // Newest points sit at the head. At capacity the oldest is dropped from the tail.
        if (pathPoints.size() >= MAX_SIZE)
        {
            pathPoints.removeLast();
        }
        pathPoints.addFirst(coord);
        lastTracePoint = coord;

        return null;
    }

    @Override
    public void clear() {
        pathPoints.clear();
    }

    public Collection<Coordinate> getPathPoints() {
        return pathPoints;
    }

    public int getMAX_SIZE()
    {
        return MAX_SIZE;
    }

    public boolean hasMovedEnough(Coordinate coord)
    {
        // Needs a non-null lastTracePoint; add only calls this after checking that.
        double distKm = coord.distanceKmTo(lastTracePoint);
        return (distKm > DIAMETER_MOVEMENT_AREA);
    }

}
