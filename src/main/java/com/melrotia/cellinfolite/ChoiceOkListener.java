package com.melrotia.cellinfolite;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * The rationale dialog's OK button: requests the dialog's permissions (its items) under its
 * request code (its choice index).
 */
public class ChoiceOkListener implements DialogInterface.OnClickListener {
    private final Arxikh.ChoiceDialog dialog;

    public ChoiceOkListener(Arxikh.ChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        if (dialog.getActivity() != null) {
            ActivityCompat.requestPermissions(dialog.getActivity(), Arxikh.ChoiceDialog.items, Arxikh.ChoiceDialog.choiceIndex);
        }
    }
}
