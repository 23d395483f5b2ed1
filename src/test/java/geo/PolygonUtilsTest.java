package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The point-in-polygon test and the stored form of a drawn zone. */
public class PolygonUtilsTest {
    // A U open to the north: two arms (longitude 0-1 and 2-3) on a base (latitude 0-1).
    private final List<LatLng> u = Arrays.asList(new LatLng(0, 0), new LatLng(3, 0), new LatLng(3, 1), new LatLng(1, 1),
            new LatLng(1, 2), new LatLng(3, 2), new LatLng(3, 3), new LatLng(0, 3));

    @Test
    public void concaveZoneLeavesItsNotchOutAndCountsAVertexIn() {
        assertTrue(PolygonUtils.containsLatLng(new LatLng(2, 0.5), u, true));
        assertTrue(PolygonUtils.containsLatLng(new LatLng(0.5, 1.5), u, true));
        assertFalse(PolygonUtils.containsLatLng(new LatLng(2, 1.5), u, true));
        assertFalse(PolygonUtils.containsLatLng(new LatLng(4, 0.5), u, true));
        assertTrue(PolygonUtils.containsLatLng(new LatLng(3, 1), u, true));
    }

    @Test
    public void zoneAcrossTheAntimeridianSpansItsShortWay() {
        List<LatLng> square = Arrays.asList(new LatLng(-1, 179), new LatLng(1, 179), new LatLng(1, -179), new LatLng(-1, -179));
        assertTrue(PolygonUtils.containsLatLng(new LatLng(0, 179.5), square, true));
        assertTrue(PolygonUtils.containsLatLng(new LatLng(0, -179.5), square, true));
        assertFalse(PolygonUtils.containsLatLng(new LatLng(0, 0), square, true));
        assertFalse(PolygonUtils.containsLatLng(new LatLng(0, 178.5), square, true));
    }

    @Test
    public void storedPolygonDecodesToTheDrawnPoints() {
        List<LatLng> drawn = Arrays.asList(new LatLng(52.51501, 13.40001), new LatLng(-33.86785, 151.20732), new LatLng(-0.00001, -179.99999));
        List<LatLng> decoded = PolygonUtils.decode(PolygonUtils.encodePath(drawn));
        assertEquals(drawn.size(), decoded.size());
        for (int i = 0; i < drawn.size(); i++) {
            assertEquals(drawn.get(i).latitude, decoded.get(i).latitude, 1e-9);
            assertEquals(drawn.get(i).longitude, decoded.get(i).longitude, 1e-9);
        }
    }
}
