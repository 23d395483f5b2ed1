package app.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.util.SparseArray;

import app.signal2.SdkController;

import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.DataCollectionInfo;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;

/**
 * Entry points of network collection. Starting it turns on the telephony listeners and sets a
 * repeating collection alarm; each alarm asks for one location fix, and the fix starts one
 * collection cycle, in which the signal record builder gets the new location.
 */
public class NetworkMonitor {
    static final String ACTION_COLLECT_SIGNAL_STRENGTH = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";
    static final String ACTION_LOCATION_UPDATE = "com.pelmelix.m2appinsight.sdk.network.action.LOCATION_UPDATE";

    /**
     * The first cycle runs at once, then one every 15 minutes.
     */
    public static void startCollection(Context context) {
        // The controller hands each signal record on to the SDK's network info listeners.
        app.signal2.NetworkMonitor.getInstance(context).addListener(SdkController.getInstance(context));
        NetworkInfoMonitoringUtil.getInstance(context).startMonitoring(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, receiverIntent(context, ACTION_COLLECT_SIGNAL_STRENGTH));
    }

    public static void stopCollection(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(receiverIntent(context, ACTION_COLLECT_SIGNAL_STRENGTH));
        NetworkInfoMonitoringUtil.getInstance(context).stopMonitoring();
    }

    /**
     * Asks the best enabled provider for one fix, delivered to the receiver as LOCATION_UPDATE.
     * Nothing is asked without a location permission.
     */
    public static void requestLocationUpdateAsync(final Context context) {
        SdkServiceHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!PermissionChecker.isFineLocationGranted(context) && !PermissionChecker.isCoarseLocationGranted(context)) {
                    return;
                }
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                String provider = locationManager.getBestProvider(new Criteria(), true);
                if (provider == null) {
                    return;
                }
                try {
                    locationManager.requestSingleUpdate(provider, receiverIntent(context, ACTION_LOCATION_UPDATE));
                } catch (SecurityException | IllegalArgumentException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        });
    }

    /**
     * One collection cycle at the given fix: a subscription out of service gets a no-signal record
     * there, and the record builder takes the new location, which completes the records it can.
     * The data collection listeners are then told that records were saved.
     */
    public static void collectSignalStrengthAsync(final Context context, final Location location) {
        SdkServiceHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                MonitoringStats.getInstance(context).recordCount(MonitoringStats.StatKey.SERVICE_MONITORING_DATA_COLLECTION_CYCLES);
                app.signal2.NetworkMonitor networkMonitor = app.signal2.NetworkMonitor.getInstance(context);
                SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriberData(context);
                for (int i = 0; location != null && i < subscriberData.size(); i++) {
                    ServiceState state = subscriberData.valueAt(i).newestServiceState;
                    if (state != null && state.getState() != ServiceState.STATE_IN_SERVICE) {
                        networkMonitor.saveNoNetworkSignalInfo(subscriberData.keyAt(i), location);
                    }
                }
                networkMonitor.storeLocation();
                SdkController.getInstance(context).notifyDataCollectionChanged(4, new DataCollectionInfo());
            }
        });
    }

    private static PendingIntent receiverIntent(Context context, String action) {
        Intent intent = new Intent(context, M2SdkReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
