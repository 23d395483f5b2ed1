package com.melrotia.cellinfolite;

import android.content.DialogInterface;

/** The rationale's cancel button: tells the user the permission was not granted. */
public class PermissionDenyListener implements DialogInterface.OnClickListener {
    private final Arxikh activity;

    public PermissionDenyListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        activity.showToast(R.string.permission_not_granted, 0);
    }
}
