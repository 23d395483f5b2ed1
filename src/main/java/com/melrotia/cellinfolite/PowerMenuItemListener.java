package com.melrotia.cellinfolite;

import android.view.MenuItem;

/** The menu's power item: quits the app, asking first unless the user chose not to be asked (request 1). */
public class PowerMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final Arxikh activity;

    public PowerMenuItemListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (activity.chart1Visible) {
            activity.exitApp();
            return true;
        }
        Arxikh.ReminderDialog.newInstance(activity.getString(R.string.power_app), activity.getString(R.string.exit_app_reminder),
                activity.getString(R.string.cancel_button), activity.getString(R.string.quit_button), !activity.chart1Visible, 1)
                .show(activity.getFragmentManager(), "dA351");
        return true;
    }
}
