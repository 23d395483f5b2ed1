package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import app.monitor.LocationHelper;

import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dispatches location-related intents by action. Each check is independent, and unknown actions
 * are ignored.
 */
public class LocationIntentHandler {
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();

    private static String tag = "b";
    /**
     * Static, so it is shared by every handler instance. Non-null means a registration is active,
     * which prevents registering twice.
     */
    private static BroadcastReceiver screenReceiver = null;

    private BroadcastReceiver receiver;
    private SimpleDateFormat dateFormat;


    
    public LocationIntentHandler(BroadcastReceiver receiver) {
        dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);
        this.receiver = receiver;
    }
    public void handleIntent(Context context, Intent intent)
    {
        logger.v(this.tag, "handleOnReceive");
        logger.v(this.tag, " handle " + intent.getAction());

        // All three actions restart location updates on every call; the screen receiver is only
        // registered when none is active.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                intent.getAction().equals("com.pelmelix.sdk.location.action.START_COLLECTION")) {

            registerScreenReceiver(context);

            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                logger.i(tag, "Boot Completed", "A boot completion has been detected and the collection process started.");
            }
            if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                logger.i(tag, "Package Replaced", "An app update has been detected and the collection process started.");
            }
        }

        if (intent.getAction().equals("com.pelmelix.sdk.location.action.STOP_COLLECTION"))
        {
            unregisterScreenReceiver(context);
        }

        if(intent.getAction().equals("com.pelmelix.sdk.location.action.COLLECT_LOCATION"))
        {
            LocationHelper.collectLocation(context);
        }

        if(intent.getAction().equals("com.pelmelix.sdk.location.action.LOCATION_UPDATE") && intent.hasExtra("location"))
        {
            // The extra's value may still be null. Logging is then skipped, but null is still
            // passed on.
            Location location = (Location)intent.getExtras().get("location");
            if(location != null)
            {
                logger.v(tag, "Location Update = " +dateFormat.format(location.getTime())+", "+
                        location.getProvider()+", "+location.getLatitude()+", "+location.getLongitude()+", "+location.getAccuracy());
            }
            LocationHelper.collectLocationAsync(context, location);
        }
    }

    private void unregisterScreenReceiver(Context context)
    {
        LocationHelper.stopLocationUpdatesAsync(context);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. This is recorded, and the state is cleared either way.
            context.getApplicationContext().unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        screenReceiver = null;

    }



    private void registerScreenReceiver(Context context) {
        logger.d(tag, "handlerStartCollection");
        LocationHelper.startLocationUpdatesAsync(context);

        if (screenReceiver == null) {
            try {
                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = receiver;
                // Registered on the application context so it is not tied to the caller's context.
                // Screen on/off broadcasts are only delivered to receivers registered at runtime.
                context.getApplicationContext().registerReceiver(screenReceiver, screenStateFilter);
            } catch (Exception e) {
                logger.w(tag, "Error registering location receiver - " + e.getMessage());
                // Reset so a later start action can retry the registration.
                screenReceiver = null;
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }

        }
    }
}
