package com.melrotia.cellinfolite;

import android.view.View;

/** The "permissions required" banner's button: asks for the missing permissions again. */
public class PermissionsButtonListener implements View.OnClickListener {
    private final Arxikh activity;

    public PermissionsButtonListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startPermissionRequest();
    }
}
