package com.pelmelix.sdk.vo;

/**
 * Passed to data collection listeners; data is the value handed to onDataCollected.
 */
public class DataCollectionInfo {
    public int data;
}
