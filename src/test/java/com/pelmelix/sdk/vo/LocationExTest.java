package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import app.stats.db.LocationColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationExTest {

    @Test
    public void locationRowFollowsTheLocationColumns() {
        Location fix = new Location("gps");
        fix.setTime(1700000000000L);
        fix.setLatitude(37.5);
        fix.setLongitude(23.25);
        fix.setAccuracy(8f);
        fix.setSpeed(2f);
        LocationEx location = new LocationEx(fix);
        location.id = 9;
        location.indoorOutdoorWeight = 0.5f;

        List<String> header = Arrays.asList(LocationColumns.COLUMNS);
        String[] row = location.toCsvRow().split(",", -1);

        assertEquals(header.size(), row.length);
        assertEquals("9", row[header.indexOf("id")]);
        assertEquals("1700000000000", row[header.indexOf("timeStamp")]);
        assertEquals("\"gps\"", row[header.indexOf("provider")]);
        assertEquals("37.5", row[header.indexOf("latitude")]);
        assertEquals("null", row[header.indexOf("altitude")]);
        assertEquals("2.0", row[header.indexOf("speed")]);
        assertEquals("0.5", row[header.indexOf("indoorOutdoorWeight")]);
    }
}
