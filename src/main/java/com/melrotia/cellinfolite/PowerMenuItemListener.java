package com.melrotia.cellinfolite;

import android.view.MenuItem;

/** The menu's power item: quits the app. */
public class PowerMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final Arxikh activity;

    public PowerMenuItemListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.exitApp();
        return true;
    }
}
