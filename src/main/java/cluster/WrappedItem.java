/*
 * Adapts a SignalRecord into a cluster item, fixing its position from the record's latitude and
 * longitude and keeping the record for weighting.
 */
package cluster;

import com.google.android.gms.maps.model.LatLng;

import app.map.cluster.ClusterItem;

import signal.SignalRecord;

public class WrappedItem implements ClusterItem {
    public SignalRecord source;
    LatLng position;

    public WrappedItem(SignalRecord signal) {
        source = signal;
        position = new LatLng(signal.getLatitude(), signal.getLongitude());
    }


    @Override
    public LatLng getPosition() {
        return position;
    }
}
