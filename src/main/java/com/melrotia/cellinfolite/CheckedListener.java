package com.melrotia.cellinfolite;

import android.widget.CompoundButton;

/** The reminder's "don't show again" box: a checked box means the reminder is not shown again. */
public class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final Arxikh.ReminderDialog dialog;

    public CheckedListener(Arxikh.ReminderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Arxikh.ReminderDialog.showAgain = !isChecked;
    }
}
