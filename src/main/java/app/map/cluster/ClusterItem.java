/*
 * Declares a map item that can be clustered, exposing a non-null position.
 */
package app.map.cluster;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    @NonNull
    LatLng getPosition();
}
