package com.pelmelix.sdk.interfaces.listener;

/**
 * Told when the SDK has collected data and when it has saved it.
 */
public interface DataCollectionListener extends Listener {

    void onDataCollected(int data);

    void onDataSaved();
}
