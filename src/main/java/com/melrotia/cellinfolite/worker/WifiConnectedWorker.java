package com.melrotia.cellinfolite.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.utility.WifiScanUpdater;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import app.cellinfo.ServingCellData;
import app.cellinfo.WifiNetworkInfo;
import app.location.model.SignalMonitor;
import events.UpdateWifiEvent;

/**
 * Scans Wi-Fi into the shared state (SignalMonitor.wifiNetworks, ScanState), posts
 * UpdateWifiEvent and the connected network as ServingCellData (the Wi-Fi widget's card), and
 * schedules itself again under the unique work "wifi". Clearing enabled stops the chain.
 */
public class WifiConnectedWorker extends Worker {
    public static boolean enabled = false;
    SignalMonitor state = SignalMonitor.getInstance();

    public WifiConnectedWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (enabled) {
            Context context = getApplicationContext();
            new WifiScanUpdater().updateScanResults(context, state.getWifiManager(context));

            WifiNetworkInfo connected = null;
            for (WifiNetworkInfo network : state.wifiNetworks) {
                if (network.connected) {
                    connected = network;
                    break;
                }
            }
            EventBus.getDefault().post(new UpdateWifiEvent());
            EventBus.getDefault().post(new ServingCellData(connected, context.getString(R.string.wifi), "--", 5, R.color.color_pink_light));

            int interval = state.sessionActive ? state.maxInterval : state.minInterval;
            OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(WifiConnectedWorker.class)
                    .setInitialDelay(interval, TimeUnit.MILLISECONDS)
                    .build();
            state.requestId = next.getId();
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("wifi", ExistingWorkPolicy.APPEND_OR_REPLACE, next);
        }
        return Result.success();
    }
}
