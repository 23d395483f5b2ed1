/*
 * Reports whether the app holds each of several Android runtime permissions through one shared
 * instance. Five of the getters cache their answer in a nullable Boolean, so the system is queried
 * once and the field keeps that answer until a reset method sets it back to null. Each has-method
 * treats the permission as granted on Android versions that predate it: below M (API 23) for
 * ordinary runtime permissions, below Q for background location and below TIRAMISU for
 * notifications. Callers must reset a cached field after a permission request returns, or they
 * keep seeing the old answer.
 */
package com.melrotia.cellinfolite.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {

    /**
     * Set by the constructor itself, so an object made with new also becomes the one getInstance
     * returns.
     */
    private static PermissionChecker instance;

    /**
     * Creates the instance lazily on first call. Because instance was just checked to be null, the
     * constructor's guard does not fire on this path.
     */
    public static PermissionChecker getInstance() {
        if (instance == null) {
            try {
                instance = new PermissionChecker();
            } catch (Exception exception) {exception.printStackTrace();}
        }
        return instance;
    }

    /**
     * Registers this object as the shared instance. Any later construction throws, so getInstance
     * is how callers reach it after the first one exists.
     */
    public PermissionChecker() throws Exception {
        if (instance != null)
            throw new Exception("This is a singleton.  Only one instance should be created.");
        else {instance = this;}
    }

    /**
     * Each field is null until its getter first checks it, and then holds the cached result. Null
     * means the next getter call queries the system again.
     */
    private Boolean fineLocationGranted = null;
    private Boolean coarseLocationGranted = null;
    private Boolean phoneStateGranted = null;
    private Boolean wifiStateGranted = null;
    private Boolean storageGranted = null;
    private Boolean backgroundLocationGranted = null;
    private Boolean notificationsGranted = null;

    public Boolean getWifiStatePermission(Context context ) {
        if (wifiStateGranted == null) {
            wifiStateGranted = hasWifiStatePermission(context);
        }

        return wifiStateGranted;
    }

    public Boolean getBackgroundLocationPermission(Context context) {
        if (backgroundLocationGranted == null) {
            backgroundLocationGranted = hasBackgroundLocationPermission(context);
        }

        return backgroundLocationGranted;
    }

    public Boolean getCoarseLocationPermission(Context context) {
        if (coarseLocationGranted == null) {
            coarseLocationGranted = hasCoarseLocationPermission(context);
        }

        return coarseLocationGranted;
    }

    public Boolean getFineLocationPermission(Context context) {
        if (fineLocationGranted == null) {
            fineLocationGranted = hasLocationPermission(context);
        }
        return fineLocationGranted;
    }

    public Boolean getPhoneStatePermission(Context context) {
        if (phoneStateGranted == null) {
            phoneStateGranted = hasPhoneStatePermission(context);
        }

        return phoneStateGranted;
    }

    /**
     * Unlike the caching getters above, this returns a live check without storing it. Each call
     * queries the system while notificationsGranted is null, and in this class that field is only
     * ever set to null.
     */
    public Boolean getNotificationPermission(Context context) {
        if (notificationsGranted == null) {
            return hasNotificationPermission(context);
        } else {
            return notificationsGranted;
        }
    }

    /**
     * Returns a fresh check while storageGranted is null, the same way getNotificationPermission
     * does. This class never assigns storageGranted a value.
     */
    public Boolean getStoragePermission(Context context) {
        if (storageGranted == null) {
            return hasStoragePermission(context);
        } else {
            return storageGranted;
        }
    }

    private boolean hasWifiStatePermission(Context context){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    // Checks if permissions are granted, or not needed yet.
    private boolean hasBackgroundLocationPermission(Context context) {
        // Background location is a separate permission only from Q (API 29), so earlier versions
        // report true without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION ) == PackageManager.PERMISSION_GRANTED;
    }

    // Checks if permissions are granted, or not needed yet.
    private boolean hasCoarseLocationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Checks if permissions are granted, or not needed yet.
    public boolean hasLocationPermission(Context context) {
        // This method is public, so callers can bypass the cache in getFineLocationPermission and
        // get a live answer.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33). Below that,
        // notifications need no grant, so the method returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPhoneStatePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission(Context context) {
        // Below M (API 23), permissions are granted at install time, so any earlier device reports
        // true without calling checkSelfPermission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each reset method clears one cache so the next getter call queries the system again. Call
     * the matching reset after the user grants or denies a permission.
     */
    public void resetBackgroundLocationPermission() {
        backgroundLocationGranted = null;
    }

    public void resetFineLocationPermission() {
        fineLocationGranted = null;
    }

    public void resetCoarseLocationPermission() {
        coarseLocationGranted = null;
    }

    public void resetNotificationPermission() {
        notificationsGranted = null;
    }

    public void resetPhoneStatePermission() {
        phoneStateGranted = null;
    }

}
