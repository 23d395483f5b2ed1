package com.melrotia.cellinfolite.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The job MyFcmMessageListenerService enqueues for a data message that is not CleverTap's. The
 * request carries no input data, so the message's payload is not seen here; each run is one
 * independent job that reports success.
 */
public class MyFirebaseWorker extends Worker {

    private static final String TAG = "MyFirebaseWorker";

    public MyFirebaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        return Result.success();
    }
}
