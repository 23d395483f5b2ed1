package com.melrotia.cellinfolite.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

/**
 * Refreshes the per-SIM phone state (TelephonyInfo: operator, network/voice/data type, roaming,
 * data state) on the cell poll's interval, under the unique work "phone_info" that
 * CellInfoManager.startWorkers starts. Clearing enabled stops the chain at the next run.
 */
public class PhoneInfoRTParamsWorker extends Worker {
    public static boolean enabled = false;
    SignalMonitor state = SignalMonitor.getInstance();

    public PhoneInfoRTParamsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (enabled) {
            CellInfoManager.getInstance().refreshSubscriptions(getApplicationContext());

            int interval = state.sessionActive ? state.maxInterval : state.minInterval;
            OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(PhoneInfoRTParamsWorker.class)
                    .setInitialDelay(interval, TimeUnit.MILLISECONDS)
                    .build();
            state.groupId = next.getId();
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork("phone_info", ExistingWorkPolicy.APPEND_OR_REPLACE, next);
        }
        return Result.success();
    }
}
