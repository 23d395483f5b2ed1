package com.melrotia.cellinfolite;

import android.view.MenuItem;

/** The menu's wireless item: opens the data roaming (else wireless, else system) settings. */
public class WirelessMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final Arxikh activity;

    public WirelessMenuItemListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.openRoamingSettings();
        return true;
    }
}
