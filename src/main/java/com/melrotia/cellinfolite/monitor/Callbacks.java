package com.melrotia.cellinfolite.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and tells the listener, which then asks the
 * purchase helper again what was bought.
 */
public class Callbacks extends BroadcastReceiver {
    /** The store's broadcast when purchases changed outside the app. */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    /** Told when the purchase helper is set up and when purchases changed. */
    public interface CellUpdateListener {
        void onCellUpdate();
    }

    private final CellUpdateListener listener;

    public Callbacks(CellUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onCellUpdate();
    }
}
