package com.pelmelix.signalhistory.maps.utils;

import android.graphics.Point;

import java.util.List;

/**
 * Geometry of shapes drawn by hand on the map.
 */
public class DrawUtils {

    /**
     * Whether the closed outline through the points crosses itself: any two of its edges that are
     * not neighbours intersect. The closing edge runs from the last point back to the first. Fewer
     * than four points never cross.
     */
    public static boolean hasSelfIntersection(List<Point> points) {
        int n = points.size();
        if (n < 4) return false;

        for (int i = 0; i < n; i++) {
            Point a1 = points.get(i);
            Point a2 = points.get((i + 1) % n);
            for (int j = i + 2; j < n; j++) {
                // The closing edge and the first edge share the first point.
                if (i == 0 && j == n - 1) continue;
                Point b1 = points.get(j);
                Point b2 = points.get((j + 1) % n);
                if (segmentsCross(a1, a2, b1, b2)) return true;
            }
        }
        return false;
    }

    private static long cross(Point o, Point a, Point b) {
        return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
    }

    /**
     * Proper crossings only: segments that merely touch at an end or run along each other do not
     * count, so a stroke that passes through the same pixel twice is not cut.
     */
    private static boolean segmentsCross(Point p1, Point p2, Point q1, Point q2) {
        long d1 = cross(q1, q2, p1);
        long d2 = cross(q1, q2, p2);
        long d3 = cross(p1, p2, q1);
        long d4 = cross(p1, p2, q2);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }
}
