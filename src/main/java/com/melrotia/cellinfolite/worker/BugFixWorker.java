package com.melrotia.cellinfolite.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.monitor2.CellInfoManager;

/**
 * Periodic "BUG_FIX" job (every 6 hours while widgets exist): starts again the workers the
 * widgets need, in case their chains have stopped.
 */
public class BugFixWorker extends Worker {
    public static boolean enabled = true;

    public BugFixWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (enabled) {
            CellInfoManager.getInstance().startWorkers(getApplicationContext(), true);
        }
        return Result.success();
    }
}
