/*
 * Keeps a map cluster whose position is a weighted mean of coordinates, held as running sums of
 * latitude times weight and longitude times weight, plus the total weight. The constructor seeds
 * these sums from a starting location and weight. When weighting is 1, addItem adds each wrapped
 * record's coordinates scaled by a count taken from that record. The items themselves sit in a
 * plain list, and equality and hashing combine the derived position with that list.
 */
package cluster;

import com.google.android.gms.maps.model.LatLng;

import app.map.cluster.Cluster;
import app.map.cluster.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import signal.SignalRecord;

public class WeightedCluster<T extends ClusterItem> implements Cluster<T> {
    private final List<T> items = new ArrayList<>();
    /**
     * Only the value 1 turns on per-item weighting; any other value leaves the sums at their seed.
     */
    int weighting;
    int weight;
    double weightedLat;
    double weightedLng;

    public WeightedCluster(LatLng location, int weight, int weighting) {
        this.weight = weight;
        weightedLat = location.latitude * weight;
        weightedLng = location.longitude * weight;
        this.weighting = weighting;
    }

    public boolean addItem(T item) {
        // With weighting enabled, the centre moves by each record's own weight.
        if(weighting == 1) {
            // With weighting on, every item must be a WrappedItem or this cast throws
            // ClassCastException.
            SignalRecord source = ((WrappedItem)item).source;
            int weight = source.getCount(0, 3, 4,5,6);
            // Example: seeded at (10, 20) with weight 1, adding a record at (12, 22) with count 3
            // gives sums 46 and 86 and weight 4, so the position becomes (11.5, 21.5).
            weightedLat += source.getLatitude() * weight;
            weightedLng += source.getLongitude() * weight;
            this.weight += weight;
        }

        return items.add(item);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WeightedCluster)) {
            return false;
        }

        WeightedCluster<?> that = (WeightedCluster<?>) o;

        // Two clusters are the same if they have the same position and the same items.
        return that.getPosition().equals(getPosition()) && that.items.equals(items);
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    @Override
    public LatLng getPosition() {

        // The position is recomputed on each call, and a total weight of 0 makes the double
        // division yield NaN or infinity.
        return new LatLng(weightedLat / weight, weightedLng / weight);
    }

    @Override
    public int hashCode() {
        return getPosition().hashCode() + items.hashCode();
    }
}
