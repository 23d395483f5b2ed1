package com.pelmelix.signalhistory.maps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import model.AggregatePoint;
import model.SignalSample;

/** The merge of samples into a period or tile bucket, and the tiles samples fall in. */
public class SignalHistoryAggregatorTest {

    private static AggregatePoint bucket(String type, Boolean is5G, float dbm, float accuracy, double lat, double lng, long time, String operator) {
        SignalSample sample = new SignalSample();
        sample.networkTypeString = type;
        sample.is5GConnected = is5G;
        sample.dbm = dbm;
        sample.accuracy = accuracy;
        sample.latitude = lat;
        sample.longitude = lng;
        sample.timeStamp = time;
        sample.networkOperatorName = operator;
        return SignalHistoryAggregator.toHistoryBucket(sample);
    }

    @Test
    public void mergeWeighsAveragesByTheCountAlreadyHeld() {
        AggregatePoint region = new AggregatePoint();
        region.accuracy = 10;
        region.accuracyCount = 3;
        region.latitude = 1;
        region.longitude = 2;
        region.signalTotals.set(5, -300f);
        region.signalCounts.set(5, 3);
        region.providers.add("A");

        SignalHistoryAggregator.mergeBuckets(region, new ArrayList<>(Arrays.asList(
                bucket("LTE", false, -90, 4, 2, 4, 500, "A"), bucket("UMTS", null, -100, 6, 3, 4, 1500, "B"))), 1000, 2000);

        assertEquals(8f, region.accuracy, 1e-4);
        assertEquals(1.6, region.latitude, 1e-9);
        assertEquals(2.8, region.longitude, 1e-9);
        assertEquals(5, region.accuracyCount);
        assertEquals(500, region.startTime);
        assertEquals(2000, region.endTime);
        assertEquals("[0.0, 0.0, 0.0, 0.0, -100.0, -390.0, 0.0]", region.signalTotals.toString());
        assertEquals("[0, 0, 0, 0, 1, 4, 0]", region.signalCounts.toString());
        assertEquals("[A, B]", region.providers.toString());
    }

    @Test
    public void sampleCountsInTheSlotOfItsGeneration() {
        assertEquals("[0, 0, 0, 0, 0, 0, 1]", bucket("LTE", true, -95, 5, 0, 0, 0, "").signalCounts.toString());
        assertEquals("[0, 0, 0, 1, 0, 0, 0]", bucket("GSM", null, -95, 5, 0, 0, 0, "").signalCounts.toString());
        assertEquals("[1, 0, 0, 0, 0, 0, 0]", bucket("no_signal", null, -120, 5, 0, 0, 0, "").signalCounts.toString());
    }

    @Test
    public void nearbySamplesShareATileUntilTheZoomSplitsThem() {
        TileGrid grid = new TileGrid();
        LatLng a = new LatLng(52.5208, 13.4094), b = new LatLng(52.5209, 13.4095);
        assertEquals(grid.getTileBounds(a, 15).southwest, grid.getTileBounds(b, 15).southwest);
        assertNotEquals(grid.getTileBounds(a, 22).southwest, grid.getTileBounds(b, 22).southwest);
        // Either side of the prime meridian lies in another tile.
        assertNotEquals(grid.getTileBounds(new LatLng(1, -0.0001), 3).southwest, grid.getTileBounds(new LatLng(1, 0.0001), 3).southwest);
    }
}
