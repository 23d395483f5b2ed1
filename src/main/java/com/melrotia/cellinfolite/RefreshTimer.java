package com.melrotia.cellinfolite;

import java.util.Timer;

/**
 * The activity's scan timer: a daemon timer thread that runs the refresh callback at the update
 * rate until the activity cancels it.
 */
public class RefreshTimer extends Timer {
    public RefreshTimer() {
        super("cell-refresh", true);
    }
}
