/*
 * Receives telephony callbacks for one subscription and forwards cell info, service state, signal
 * strength and display info to the shared NetworkSignalMonitor, tagging each with subscriptionId.
 * On API 31 and later, the inner DisplayInfoCallback built by createDisplayCallback forwards
 * display info the same way. It reads the outer subscriptionId when each event arrives, so
 * changing that field redirects both paths. Cell location and data connection events are only
 * passed to the superclass.
 */
package app.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelmelix.signalhistory.maps.utils.NetworkSignalMonitor;

import java.util.List;
import java.util.concurrent.Executor;

public class SignalListener extends PhoneStateListener {

    private NetworkSignalMonitor signalStore;
    public int subscriptionId = -1;
    Context context;

    public boolean registered = false;
    public boolean paused = false;


    public DisplayInfoCallback telephonyCallback = null;

    /**
     * Runs each task on the thread that calls execute, with no queue and no thread switch.
     */
    public Executor directExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    public SignalListener(Context context, int defaultDataSubscriptionId) {

        subscriptionId = defaultDataSubscriptionId;

        signalStore = NetworkSignalMonitor.getInstance(context);
        this.context = context;

    }


    /*
        Capture signal strength and network type changes
    */

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        // A null list is dropped here, after the superclass has already seen it.
        if (cellInfo == null) {
            return;
        }
        signalStore.onCellInfoChanged(subscriptionId, cellInfo);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
        // In this handler the null check comes before the super call, so a null object reaches
        // neither the superclass nor the monitor.
        if (telephonyDisplayInfo == null) {
            return;
        }
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        signalStore.onDisplayInfoChanged(subscriptionId, telephonyDisplayInfo);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null) {
            return;
        }
        signalStore.onServiceStateChanged(subscriptionId, serviceState);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Unlike the other handlers, this one forwards without a null check, so a null strength
        // reaches the monitor.
        signalStore.onSignalStrengthChanged(subscriptionId, signalStrength);
    }


    /*
    Capture display info changes for API 31+ devices
 */

    @RequiresApi(api = Build.VERSION_CODES.S)
    public DisplayInfoCallback createDisplayCallback() {
        // Each call replaces the stored callback with a new one, and an earlier one is no longer
        // held here.
        telephonyCallback = new DisplayInfoCallback();
        return telephonyCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    public class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        /**
         * Code outside SignalListener can obtain instances only through createDisplayCallback.
         */
        private DisplayInfoCallback() {}

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            signalStore.onDisplayInfoChanged(subscriptionId, telephonyDisplayInfo);
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
    }


    @Override
    public void onDataConnectionStateChanged(int state, int type) {
        super.onDataConnectionStateChanged(state, type);
    }
}
