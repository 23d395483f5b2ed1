package com.melrotia.cellinfolite;

import android.content.DialogInterface;

import com.melrotia.cellinfolite.dialogs.OptionsDialog;

/**
 * The reminder's cancel button: stores the box's choice through the activity's options
 * listener and closes the dialog.
 */
public class NegativeListener implements DialogInterface.OnClickListener {
    private final Arxikh.ReminderDialog dialog;

    public NegativeListener(Arxikh.ReminderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        Arxikh activity = (Arxikh) dialog.getActivity();
        if (activity != null) {
            ((OptionsDialog.Listener) activity).setChartEnabled(!Arxikh.ReminderDialog.showAgain, Arxikh.ReminderDialog.request);
        }
        dialog.dismissAllowingStateLoss();
    }
}
