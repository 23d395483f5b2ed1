/*
 * Copies a Location's position, time and motion into public fields, rounding accuracy and altitude
 * to one decimal place. A null Location gives zeros everywhere, with the timestamp taken from
 * CellInfoUtils.now().
 */
package app.location.model;

import android.location.Location;

import app.cellinfo.CellInfoUtils;

public class LocationSnapshot {
    public double latitude;
    public double longitude;
    public float accuracy;
    public long timestamp;
    public float speed;
    public float bearing;
    public float altitude;

    public LocationSnapshot(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The value is scaled by ten, rounded and divided by 10.0f: 12.34 becomes 123, then
            // 12.3. Altitude is rounded the same way, from a double through a long.
            accuracy = Math.round(location.getAccuracy() * 10.0f) / 10.0f;
            timestamp = location.getTime();
            speed = location.getSpeed();
            bearing = location.getBearing();
            altitude = Math.round(location.getAltitude() * 10.0d) / 10.0f;
        }
        else {
            latitude = 0.0d;
            longitude = 0.0d;
            accuracy = 0.0f;
            timestamp = CellInfoUtils.now();
            speed = 0.0f;
            bearing = 0.0f;
            altitude = 0.0f;
        }

    }
}
