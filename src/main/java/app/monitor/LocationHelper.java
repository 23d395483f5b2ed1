package app.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import app.signal2.SdkController;

import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.LocationFix;

/**
 * Location collection: updates from the GPS and network providers reach the receiver as
 * LOCATION_UPDATE, and each collected fix is saved and reported to the location listeners.
 */
public class LocationHelper {
    static final String ACTION_LOCATION_UPDATE = "com.pelmelix.sdk.location.action.LOCATION_UPDATE";

    /** At most one update a minute, and only after 50 m of movement. */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    /**
     * Nothing is asked without a location permission; providers that are off are skipped.
     */
    public static void startLocationUpdatesAsync(final Context context) {
        SdkServiceHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!PermissionChecker.isFineLocationGranted(context) && !PermissionChecker.isCoarseLocationGranted(context)) {
                    return;
                }
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    try {
                        if (locationManager.isProviderEnabled(provider)) {
                            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, getPendingIntent(context));
                        }
                    } catch (SecurityException | IllegalArgumentException e) {
                        AnalyticsCrashReporter.getInstance().recordException(e, null);
                    }
                }
            }
        });
    }

    public static void stopLocationUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(getPendingIntent(context));
    }

    public static void stopLocationUpdatesAsync(final Context context) {
        SdkServiceHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                stopLocationUpdates(context);
            }
        });
    }

    /**
     * Collects the best last known fix, if it is new.
     */
    public static void collectLocation(Context context) {
        LocationEx location = LocationCollector.getInstance().getValidatedLocation(context);
        if (location != null) {
            saveLocation(context, location);
        }
    }

    public static void collectLocationAsync(final Context context, final Location location) {
        SdkServiceHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (location != null) {
                    saveLocation(context, new LocationEx(location));
                }
            }
        });
    }

    /**
     * Listeners hear of the fix (bit 1) and, when it was stored, of one saved location (bit 2).
     */
    private static void saveLocation(Context context, LocationEx location) {
        long id = LocationCollector.getInstance().saveLocation(context, location, 1);
        SdkController controller = SdkController.getInstance(context);
        controller.notifyLocationChanged(1, new LocationFix(location));
        if (id != -1) {
            controller.notifyLocationChanged(2, new LocationFix(1));
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, M2SdkReceiver.class);
        intent.setAction(ACTION_LOCATION_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
