/*
 * Declares a group of clustered map items, with its position, item count and items.
 */
package app.map.cluster;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

     LatLng getPosition();

     int getSize();

     Collection<T> getItems();
}
