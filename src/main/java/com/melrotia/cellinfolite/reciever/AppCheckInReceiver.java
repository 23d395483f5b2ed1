package com.melrotia.cellinfolite.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrotia.cellinfolite.app.Global1;

/**
 * Target of the daily check-in alarm that Global1.scheduleAppCheckIn arms. The alarm fires once,
 * so each delivery runs the check-in again: it logs "app_check_in" when the stored time is due and
 * arms the alarm for the next time.
 */
public class AppCheckInReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Application has run onCreate before any receiver of its process.
        ((Global1) context.getApplicationContext()).scheduleAppCheckIn();
    }
}
