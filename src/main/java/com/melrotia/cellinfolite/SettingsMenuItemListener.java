package com.melrotia.cellinfolite;

import android.view.MenuItem;

/** The menu's settings item: opens the settings screen (request 20). */
public class SettingsMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final Arxikh activity;

    public SettingsMenuItemListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.openSettings();
        return true;
    }
}
