package com.melrotia.cellinfolite;

import android.content.DialogInterface;

/** The rationale dialog's cancel button: closes it without asking. */
public class ChoiceCancelListener implements DialogInterface.OnClickListener {
    private final Arxikh.ChoiceDialog dialog;

    public ChoiceCancelListener(Arxikh.ChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        dialog.dismissAllowingStateLoss();
    }
}
