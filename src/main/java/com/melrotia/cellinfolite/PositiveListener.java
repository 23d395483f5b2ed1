package com.melrotia.cellinfolite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.melrotia.cellinfolite.dialogs.OptionsDialog;

/**
 * The reminder's OK button: stores the box's choice through the activity's options listener; the
 * power button's reminder (request 1) then quits, the location reminder opens the location settings
 * under the dialog's request code.
 */
public class PositiveListener implements DialogInterface.OnClickListener {
    private final Arxikh.ReminderDialog dialog;

    public PositiveListener(Arxikh.ReminderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        Arxikh activity = (Arxikh) dialog.getActivity();
        if (activity == null) return;
        ((OptionsDialog.Listener) activity).setChartEnabled(!Arxikh.ReminderDialog.showAgain, Arxikh.ReminderDialog.request);
        // As the app's quit dialogs do: onDestroy ends the process of an exiting activity.
        if (Arxikh.ReminderDialog.request == 1) {
            activity.exiting = true;
            activity.finish();
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Arxikh.ReminderDialog.request);
        } catch (ActivityNotFoundException e) {
            activity.showToast(R.string.device_problem, 0);
        }
    }
}
