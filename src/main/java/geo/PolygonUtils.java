package geo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolygonUtils {

    /**
     * Returns {@code true} if the given point lies inside the given polygon.
     *
     * <p>Counts how often the meridian segment from the point down to the south pole crosses
     * the polygon edges; an odd count means inside. Edges are great circle segments when
     * {@code geodesic} is true, rhumb lines otherwise.
     */
    public static boolean containsLocation(
            double point_a, double point_b, List<LatLng> path, boolean geodesic) {
        int size = path.size();
        // An empty path contains nothing.
        if (size == 0) {
            return false;
        }

        double lat = point_a, lng = point_b;
        double lat3 = Math.toRadians(lat);
        double lng3 = Math.toRadians(lng);
        double prev_lat3;
        double prev_lng3;

        // Starting from the last vertex closes the ring, so the edge from the last vertex back to
        // the first is also tested.
        LatLng a = path.get(size - 1);
        double lat1 = a.latitude;
        double lng1 = a.longitude;
        prev_lat3 = Math.toRadians(lat1);
        prev_lng3 = Math.toRadians(lng1);

        int nodes = 0;

        for (LatLng g : path) {
            // Longitudes are taken relative to the previous vertex.
            double dLng3 = GeoMath.normalizeInRange(lng3 - prev_lng3, -Math.PI, Math.PI);
            // A point that exactly equals a vertex counts as inside.
            if (lat3 == prev_lat3 && dLng3 == 0) {
                return true;
            }
            lat1 = g.latitude;
            lng1 = g.longitude;
            double lat2 = Math.toRadians(lat1);
            double lng2 = Math.toRadians(lng1);
            // Normalizing to [-π, π) makes an edge across the antimeridian span its short way. For
            // example, 179° to -179° becomes +2°.
            if (rayCrossesSegment(prev_lat3, lat2, GeoMath.normalizeInRange(lng2 - prev_lng3, -Math.PI, Math.PI),
                    lat3, dLng3, geodesic)) {
                ++nodes;
            }
            prev_lng3 = lng2;

            prev_lat3 = lat2;
        }
        // An odd number of crossings means inside.
        return (nodes & 1) != 0;
    }

    /**
     * Returns the list of Latitudes/Longitudes after decoding an encoded
     * polyline.
     * @param encodedPath {@code String} encoded by encodePath
     * @return LatLng the list of decoded LatLngs
     */
    public static List<LatLng> decode(String encodedPath) {
        int len = encodedPath.length();
        List<LatLng> pathPoints = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < len) {
            int result = 1;
            int shift = 0;
            int b;
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // Coordinates are stored as deltas, so they are summed across points.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            result = 1;
            shift = 0;
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            // Scales the integer values back to degrees at 1e-5 resolution.
            pathPoints.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return pathPoints;
    }

    /**
     * Returns a {@code String} of encoded points for the List of
     * supplied points.
     *
     * @param path {@code List} of {@code LatLng} points to encode
     * @return a {@code String} polyline of points.
     */
    public static String encodePath(List<LatLng> path) {
        long lastLat = 0;
        long lastLng = 0;

        final StringBuffer result = new StringBuffer();

        for (final LatLng point : path) {
            // Rounds to 1e-5 degrees. For example, 38.5 becomes 3850000.
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);

            // The first point is encoded relative to (0, 0), and each later point relative to the
            // one before it.
            long dLat = lat - lastLat;
            long dLng = lng - lastLng;

            encodeDiff(dLat, result);
            encodeDiff(dLng, result);

            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    /*
     * Helper function used by {@code encodePath} to assist in creating
     * the encoded {@code String} points of a polyline.
     *
     * @param v a {@code long} difference of a lat/lng to be encoded.
     * @param result a {@code StringBuffer} to contain the encoded point data.
     */
    private static void encodeDiff(long v, StringBuffer result) {
        // Puts the sign in bit 0: 1 becomes 2, and -1 becomes ~(-2) = 1.
        long shifted = v << 1;
        if (v < 0) {
            shifted = ~shifted;
        }

        // Emits 5-bit groups with the lowest group first. 0x20 marks that more groups follow, and
        // adding 63 makes each character printable. For example, v=17 gives shifted 34, which is
        // emitted as 'a' then '@'.
        while (shifted >= 0x20) {
            result.append(Character.toChars((int)((0x20 | (shifted & 0x1f)) + 63)));
            shifted = shifted >> 5;
        }
        result.append(Character.toChars((int)(shifted + 63)));
    }

    /**
     * Returns true if the segment from point A (a_lat3, longitude 0) to point
     * B (b_lat3, b_lng3) crosses the meridian segment running from C (c_lat3, c_lng3)
     * down to the south pole. Longitudes are relative to A and normalized to -/+PI.
     * @param a_lat3 radians
     * @param b_lat3 radians
     * @param b_lng3 radians
     * @param c_lat3 radians
     * @param c_lng3 radians
     * @param geodesic bool
     * @return boolean
     */
    private static boolean rayCrossesSegment (
            double a_lat3, double b_lat3, double b_lng3, double c_lat3, double c_lng3,
            boolean geodesic) {
        // C's longitude must lie between A's and B's.
        if ((c_lng3 >= 0 && c_lng3 >= b_lng3) || (c_lng3 < 0 && c_lng3 < b_lng3)) {
            return false;
        }
        // A point at or below the south pole has no meridian segment left to cross.
        if (c_lat3 <= -Math.PI*0.5) {
            return false;
        }
        // Edges that touch a pole are never counted.
        if (a_lat3 <= -Math.PI*0.5 || b_lat3 <= -Math.PI*0.5) {
            return false;
        }
        if (a_lat3 >= Math.PI*0.5 || b_lat3 >= Math.PI*0.5) {
            return false;
        }
        // normalizeInRange can return exactly -π. An edge spanning half the globe has no defined
        // direction, so it is skipped.
        if (b_lng3 <= -Math.PI) {
            return false;
        }
        // Latitude of the straight line from A to B at C's longitude.
        double c_lat4 = ((b_lng3 - c_lng3) * a_lat3 + b_lat3 * c_lng3) / b_lng3;

        // Both chord checks are cheap shortcuts that avoid the trigonometric comparison below.
        if (a_lat3 >= 0 && b_lat3 >= 0 && c_lat3 < c_lat4) {
            return false;
        }
        if (a_lat3 <= 0 && b_lat3 <= 0 && c_lat3 >= c_lat4) {
            return true;
        }
        // From the north pole, the meridian segment reaches every edge whose longitude span covers
        // it.
        if (c_lat3 >= Math.PI*0.5) {
            return true;
        }
        // Compares in a space where the edge is interpolated linearly: tan(latitude) for great
        // circles, Mercator y for rhumb lines.
        return geodesic
                ? Math.tan(c_lat3) >= interpolateGeodesic(a_lat3, b_lat3, b_lng3, c_lng3)
                : GeoMath.mercatorY(c_lat3) >= interpolateMercator(a_lat3, b_lat3, b_lng3, c_lng3);
    }

    public static boolean containsLatLng(LatLng latLng, List<LatLng> path, boolean geodesic) {
        return containsLocation(latLng.latitude, latLng.longitude, path, geodesic);
    }

    /**
     * Does Rhumb-based interpolation.
     * @param a_lat3 radians
     * @param b_lat3 radians
     * @param b_lng3 radians (normalized)
     * @param c_lng3 radians (normalized)
     * @return double
     */
    private static double interpolateMercator(double a_lat3, double b_lat3, double b_lng3,
                                              double c_lng3) {
        // Project the latitudes to Mercator.
        double a_lat2 = GeoMath.mercatorY(a_lat3);
        double b_lat2 = GeoMath.mercatorY(b_lat3);

        double dfe = b_lng3 - c_lng3;
        // Linear interpolation in Mercator y at c_lng3. b_lng3 is never 0 here, because
        // rayCrossesSegment returns earlier when it is.
        return (a_lat2*dfe + b_lat2*c_lng3) / b_lng3;
    }

    /**
     * Interpolates the tangent of the latitude on a great circle segment.
     * @param a_lat3 radians
     * @param b_lat3 radians
     * @param b_lng3 radians (normalized)
     * @param c_lng3 radians (normalized)
     * @return double
     */
    private static double interpolateGeodesic(double a_lat3, double b_lat3, double b_lng3,
                                              double c_lng3) {
        // sin(b_lng3) is not 0 here, since b_lng3 is neither 0 nor -π.
        return (Math.tan(a_lat3) * Math.sin(b_lng3 - c_lng3) + Math.tan(b_lat3) * Math.sin(c_lng3)) /
                Math.sin(b_lng3);
    }

}
