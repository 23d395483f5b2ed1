package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.monitor.SdkServiceHelper;

import com.pelmelix.sdk.utility.M2SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Maps two database actions to asynchronous jobs; any other action is ignored.
 */
public class DatabaseIntentHandler {
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();


    private SimpleDateFormat dateFormat;


    public DatabaseIntentHandler(BroadcastReceiver receiver) {
        dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);
    }
    public void handleIntent(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.pelmelix.sdk.action.EXPORT_DATABASE"))
        {
            SdkServiceHelper.exportAppMonitorDatabaseAsync(context);
        }
        if(intent.getAction().equals("com.pelmelix.sdk.action.OVERWRITE_DATABASE"))
        {
            SdkServiceHelper.overwriteDatabaseAsync(context);
        }
    }
}
