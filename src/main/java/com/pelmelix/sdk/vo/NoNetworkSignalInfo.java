package com.pelmelix.sdk.vo;

/**
 * A record taken while the phone has no mobile service: time, phone type, location and SIM.
 */
public class NoNetworkSignalInfo extends MobileNetworkSignalInfo {
    // Offset of the local time zone from UTC at timeStamp, in milliseconds
    public long timeZoneOffset;

    /**
     * One CSV row in the order of the no-signal table's columns (simMnc before simMcc, as in
     * TableColumns.NoSignalColumn). A null value prints as null; text is wrapped in double quotes.
     */
    public String toCsvString() {
        return id
                + "," + transmitted
                + "," + timeStamp
                + "," + quote(timeZone)
                + "," + timeZoneOffset
                + "," + quote(phoneType)
                + "," + locationTimeStamp
                + "," + quote(locationProvider)
                + "," + latitude
                + "," + longitude
                + "," + accuracy
                + "," + quote(simOperatorName)
                + "," + simMnc
                + "," + simMcc
                + "," + simSlot;
    }
}
