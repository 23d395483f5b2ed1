package com.melrotia.cellinfolite;

import android.content.DialogInterface;

/** The location reminder's cancel button: keeps the box's choice and closes the dialog. */
public class NegativeListener implements DialogInterface.OnClickListener {
    private final Arxikh.ReminderDialog dialog;

    public NegativeListener(Arxikh.ReminderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        Arxikh activity = (Arxikh) dialog.getActivity();
        if (activity != null) activity.gpsCheckEnabled = Arxikh.ReminderDialog.showAgain;
        dialog.dismissAllowingStateLoss();
    }
}
