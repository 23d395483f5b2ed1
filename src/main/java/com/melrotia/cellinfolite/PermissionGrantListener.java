package com.melrotia.cellinfolite;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/** The phone-state rationale's OK button: requests the permissions (request code 3). */
public class PermissionGrantListener implements DialogInterface.OnClickListener {
    private final Arxikh activity;
    private final String[] permissions;

    public PermissionGrantListener(Arxikh activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        ActivityCompat.requestPermissions(activity, permissions, 3);
    }
}
