package com.pelmelix.activity;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;
import listeners.PermissionListener;
import permissionflow.PermissionFragment;

/**
 * Host of the permission flow. The intent's extras (PERMISSION_READ_PHONE_STATE,
 * PERMISSION_ACCESS_LOCATION_BACKGROUND, ...) become the fragment's arguments, and the system's
 * answers are passed on to it; the fragment finishes this activity after its last stage.
 */
public class PermissionRequestActivity extends BaseActivity implements PermissionListener {

    private PermissionFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new PermissionFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onPermissionsResult(permissions, grantResults);
    }

    /**
     * The permission sent to the settings screen goes back to the caller as the result data.
     */
    @Override
    public void onPermissionEvent(Bundle data) {
        setResult(RESULT_OK, new Intent().putExtras(data));
    }
}
