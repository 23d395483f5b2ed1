package com.melrotia.cellinfolite;

import java.util.TimerTask;

/**
 * One tick of the refresh timer: starts the activity's next cell scan on its main thread.
 */
public class RefreshCallback extends TimerTask {
    private final Arxikh activity;

    public RefreshCallback(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) activity.startCollecting();
            }
        });
    }
}
