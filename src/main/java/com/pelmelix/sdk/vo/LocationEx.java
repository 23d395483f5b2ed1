package com.pelmelix.sdk.vo;

import android.location.Location;

import java.util.TimeZone;

/**
 * A location fix with what the SDK stores beside it (row id, time zone, indoor/outdoor weight)
 * and the context used to score it (network type, Wi-Fi, score).
 */
public class LocationEx extends Location {
    // Database row id; -1 until the fix is stored
    public long id = -1;
    public int transmitted;
    public String timeZoneId;
    public long timeZoneOffset;
    public Float indoorOutdoorWeight;

    // Scoring context
    public float score;
    public int networkType;
    public int wifiRssi;
    public boolean wifiConnected;
    public int cellCount;

    /**
     * Copies the fix and takes the device's time zone and its offset at the fix's time.
     */
    public LocationEx(Location location) {
        super(location);
        TimeZone timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();
        timeZoneOffset = timeZone.getOffset(location.getTime());
    }

    public LocationEx(String provider) {
        super(provider);
    }

    /**
     * One CSV row in the order of the location table's columns. Altitude, bearing and speed print
     * as null when the fix has none; text is wrapped in double quotes, and empty text prints as null.
     */
    public String toCsvRow() {
        return id
                + "," + transmitted
                + "," + getTime()
                + "," + (timeZoneId != null && !timeZoneId.equals("") ? "\"" + timeZoneId + "\"" : null)
                + "," + timeZoneOffset
                + "," + (getProvider() != null && !getProvider().equals("") ? "\"" + getProvider() + "\"" : null)
                + "," + getLatitude()
                + "," + getLongitude()
                + "," + getAccuracy()
                + "," + (hasAltitude() ? getAltitude() : null)
                + "," + (hasBearing() ? getBearing() : null)
                + "," + (hasSpeed() ? getSpeed() : null)
                + "," + indoorOutdoorWeight;
    }
}
