/*
 * Receives telephony updates for one SIM slot and passes each one, tagged with that slot, to a
 * collector obtained in the constructor. The older listener callbacks forward cell info, cell
 * location with derived tower info, display info, service state and signal strength. On newer
 * platforms, createCallback builds an inner callback that shares the same slot and collector but
 * forwards only display info. callbackExecutor runs its deliveries inline.
 */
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
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelmelix.sdk.vo.CellTowerInfo;
import com.melrotia.cellinfolite.utility.CellInfoCollector;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Forwards telephony state updates for one SIM slot to the cell info collector.
 */
public class CellStateListener extends PhoneStateListener {

    Context context;
    public int slotId = -1;
    private CellInfoCollector collector;

    /**
     * The slot id is fixed here and tags every value sent to the collector, which comes from
     * getInstance rather than being created for each listener.
     */
    public CellStateListener(Context context, int simId) {
        this.slotId = simId;
        collector = CellInfoCollector.getInstance(context);
        this.context = context;
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfoList) {
        super.onCellInfoChanged(cellInfoList);
        // A null list is dropped, so the collector never receives one.
        if (cellInfoList == null) return;

        Log.d("PERFORMANCE", " onCellInfoChanged");
        collector.setNewestCellInfo(slotId, cellInfoList);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);

        // If building the tower info throws, neither setter runs, and any exception here is
        // discarded so the callback returns normally.
        try {
            CellTowerInfo cellTowerInfo = new CellTowerInfo(location);
            collector.setNewestCellTowerInfo(slotId, cellTowerInfo);
            collector.setNewestCellLocation(slotId, location);
        } catch (Exception e) {}
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
        // The null check comes before the call to super, so a null value reaches neither the base
        // class nor the collector.
        if (telephonyDisplayInfo == null) return;

        super.onDisplayInfoChanged(telephonyDisplayInfo);
        collector.setNewestDisplayInfo(slotId, telephonyDisplayInfo);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null) return;

        collector.setNewestServiceState(slotId, serviceState);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        Log.d("PERFORMANCE", "     signalStrength");

        collector.setNewestSignalStrength(slotId, signalStrength);
    }


    public boolean isListening = false;
    public boolean isStarted = false;
    public Api31Callback callback = null;
    /**
     * Each call replaces the stored callback with a new instance and returns it.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public Api31Callback createCallback() {
        return callback = new Api31Callback();
    }

    /**
     * As an inner class it reads the enclosing listener's slotId and collector, and its private
     * constructor means only createCallback makes one. Cell info and signal strength events are
     * only logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public class Api31Callback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener, TelephonyCallback.SignalStrengthsListener, TelephonyCallback.CellInfoListener {

        private Api31Callback() {}

        @Override
        public void onCellInfoChanged(@NonNull List<CellInfo> cellInfo) {
             Log.d("PERFORMANCE", " TelephonyCallbackAPI31 onCellInfoChanged");
        }

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            collector.setNewestDisplayInfo(slotId, telephonyDisplayInfo);

            Log.d("PERFORMANCE", "     onDisplayInfoChanged changed " + telephonyDisplayInfo.toString() + " " + slotId);
        }

        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            Log.d("PERFORMANCE", "     signalStrength changed");
        }
    }

    /**
     * Runs each task at once on the calling thread, so callbacks run on whichever thread delivers
     * them.
     */
    public  Executor callbackExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
    }

}
