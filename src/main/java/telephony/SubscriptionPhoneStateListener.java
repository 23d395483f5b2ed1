package telephony;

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

import app.signal2.NetworkMonitor;
import com.pelmelix.sdk.vo.CellTowerInfo;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Listens to one subscription (SIM) and hands each telephony update, tagged with the
 * subscription id, to the SDK's signal record builder.
 */
public class SubscriptionPhoneStateListener extends PhoneStateListener {

    private NetworkMonitor networkMonitor;
    public int subscriptionId;

    /**
     * The permission state the listener was registered under, so a change can be detected.
     */
    public boolean locationGranted = false;
    public boolean phoneStateGranted = false;

    /**
     * Set by getCallback once registered on API 31+, null otherwise.
     */
    public DisplayInfoCallback telephonyCallback = null;

    /**
     * Runs each callback on the thread that delivers it.
     */
    public Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    /**
     * The SIM slot is not kept: the record builder looks the slot up by subscription id.
     */
    public SubscriptionPhoneStateListener(Context context, int subscriptionId, int simSlot) {
        this.subscriptionId = subscriptionId;
        networkMonitor = NetworkMonitor.getInstance(context);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        networkMonitor.storeCellInfo(subscriptionId, cellInfo);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        // A location the tower info can't be built from is dropped.
        try {
            networkMonitor.storeCellTowerInfo(subscriptionId, new CellTowerInfo(location));
        } catch (Exception e) {}
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        networkMonitor.storeServiceState(subscriptionId, serviceState);
        networkMonitor.saveNoNetworkState(subscriptionId, serviceState);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        networkMonitor.storeSignalStrength(subscriptionId, signalStrength);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        networkMonitor.storeDisplayInfo(subscriptionId, telephonyDisplayInfo);
    }

    /**
     * API 31+: display info comes through a TelephonyCallback; each call replaces the kept one.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public DisplayInfoCallback getCallback() {
        telephonyCallback = new DisplayInfoCallback();
        return telephonyCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    public class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        private DisplayInfoCallback() {}

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            networkMonitor.storeDisplayInfo(subscriptionId, telephonyDisplayInfo);
        }
    }
}
