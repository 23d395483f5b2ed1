package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.monitor.NetworkMonitor;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dispatches network-collection intents by action; unknown actions are ignored.
 */
public class SignalIntentHandler {
    private SimpleDateFormat dateFormat;

    public SignalIntentHandler(BroadcastReceiver receiver) {
        dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);
    }
    public void handleIntent(Context context, Intent intent)
    {
        // Boot and app-update broadcasts restart network collection, as well as the explicit start
        // action.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.START_COLLECTION")) {

            startCollection(context);
        }

        if (intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.STOP_COLLECTION"))
        {
            stopCollection(context);
        }

        if(intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH"))
        {
            // Signal strength is not read here. A location is requested first, and the sample is
            // taken when the LOCATION_UPDATE action arrives.
            NetworkMonitor.requestLocationUpdateAsync(context);
        }

        if(intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.LOCATION_UPDATE") && intent.hasExtra("location"))
        {
            // A null extra value is passed through unchanged.
            NetworkMonitor.collectSignalStrengthAsync(context, (Location)intent.getExtras().get("location"));
        }
    }

    private void startCollection(Context context) {
        NetworkMonitor.startCollection(context);

    }

    /** Stops the network collection */
    private void stopCollection(Context context) {
        NetworkMonitor.stopCollection(context);
    }
}
