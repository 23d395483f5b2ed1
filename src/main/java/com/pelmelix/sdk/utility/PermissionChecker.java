/*
 * Answers whether the app holds several Android permissions and the usage-stats app-op, and caches
 * each answer in a static Boolean field so later checks skip the system call. The is...Granted
 * getters fill a cache only while it is null, and the refresh... methods overwrite it.
 * getPermissionMask folds the answers into one int that depends on the running SDK level. Every
 * lookup goes through hasPermission except usage stats, which is read through AppOpsManager. The
 * caches are shared by all callers, and nothing here sets them back to null.
 */
package com.pelmelix.sdk.utility;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Utility class for checking whether various permissions have been granted to the application.
 */
public class PermissionChecker
{
    /**
     * Each cache has three states: null means not checked yet, otherwise it holds the last answer
     * seen. locationWifiGranted holds the combined network-and-wifi answer.
     */
    private static Boolean     coarseLocationGranted = null;
    private static Boolean     fineLocationGranted = null;
    private static Boolean     networkStateGranted = null;
    private static Boolean     wifiStateGranted = null;
    private static Boolean     locationWifiGranted = null;
    private static Boolean     phoneStateGranted = null;
    private static Boolean     usageStatsGranted = null;
    private static Boolean     backgroundLocationGranted = null;

    /**
     * Asks the context first. If that throws a RuntimeException, it asks PackageManager about this
     * package instead and reports the exception, so the caller still gets an answer. Any result
     * other than PERMISSION_GRANTED counts as false.
     */
    public static boolean hasPermission(Context context, String permission)
    {
        int res = 0;

        try {
            res = context.checkCallingOrSelfPermission(permission);
        } catch (RuntimeException ignore) {
            res = context.getPackageManager().checkPermission(permission,
                    context.getPackageName());
            AnalyticsCrashReporter.getInstance().recordException(ignore, null);
        }

        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Rechecks and overwrites the cache, so a grant or revoke since the last check is seen.
     * isCoarseLocationGranted would keep returning the cached value.
     */
    public static boolean refreshCoarseLocation(final Context context)
    {
        coarseLocationGranted = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return coarseLocationGranted;
    }

    public static boolean isCoarseLocationGranted(final Context context)
    {
        if (coarseLocationGranted == null) {
            coarseLocationGranted = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return coarseLocationGranted;
    }

    public static boolean refreshFineLocation(final Context context)
    {
        fineLocationGranted = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return fineLocationGranted;
    }

    public static boolean isFineLocationGranted(final Context context)
    {
        if (fineLocationGranted == null) {
            fineLocationGranted = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return fineLocationGranted;
    }

    public static boolean isNetworkStateGranted(final Context context)
    {
        if (networkStateGranted == null) {
            networkStateGranted = hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        return networkStateGranted;
    }

    public static boolean isWifiStateGranted(final Context context)
    {
        if (wifiStateGranted == null) {
            wifiStateGranted = hasPermission(context,
                    Manifest.permission.ACCESS_WIFI_STATE);
        }
        return wifiStateGranted;
    }

    /**
     * Refreshes coarse, fine, phone state and usage stats. Background location goes through its
     * cached getter, so it is only looked up if it is not cached yet. Network and wifi state are
     * not touched.
     */
    public static void refreshAllPermissions(final Context context){
        refreshCoarseLocation(context);
        refreshFineLocation(context);
        refreshPhoneState(context);
        isBackgroundLocationGranted(context);
        isUsageStatsGranted(context, true);
    }

    /**
     * Both parts must be granted. Because of short-circuit evaluation, wifi state is neither
     * checked nor cached when network state is false. The combined answer is cached separately
     * from its two parts.
     */
    public static boolean isLocationWifiGranted(final Context context)
    {
        if (locationWifiGranted == null) {
            locationWifiGranted = isNetworkStateGranted(context)
                    && isWifiStateGranted(context);
        }
        return locationWifiGranted;
    }

    public static boolean isPhoneStateGranted(final Context context)
    {
        if (phoneStateGranted == null) {
            phoneStateGranted = hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }
        return phoneStateGranted;
    }

    public static boolean refreshPhoneState(final Context context)
    {
        phoneStateGranted = hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        return phoneStateGranted;
    }

    /**
     * On SDK 29 and up every bit comes from a check, with background location read from its cache.
     * On 23 to 28, background location is reported as granted. On 21 and 22, only usage stats is
     * checked and the other bits are set. Below 21, every flag stays false and the mask is 0.
     * Example: on SDK 26 with coarse and fine granted but phone state and usage stats denied, the
     * mask is 1 | 2 | 0x10 = 0x13 (19).
     */
    public static int getPermissionMask(Context context) {
        boolean coarsePermission = false;
        boolean finePermission = false;
        boolean phoneStatePermission = false;
        boolean usageStatsPermission = false;
        boolean backgroundLocationPermission = false;
        // Check all of our permissions
        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10
            coarsePermission = PermissionChecker.refreshCoarseLocation(context);
            finePermission = PermissionChecker.refreshFineLocation(context);
            phoneStatePermission = PermissionChecker.refreshPhoneState(context);
            usageStatsPermission = PermissionChecker.isUsageStatsGranted(context, true);
            backgroundLocationPermission = PermissionChecker.isBackgroundLocationGranted(context);
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Post Android 6.0
            coarsePermission = PermissionChecker.refreshCoarseLocation(context);
            finePermission = PermissionChecker.refreshFineLocation(context);
            phoneStatePermission = PermissionChecker.refreshPhoneState(context);
            usageStatsPermission = PermissionChecker.isUsageStatsGranted(context, true);
            backgroundLocationPermission = true;
        } else if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            // Android 5.0 - Android 5.1.1
            coarsePermission = true;
            finePermission = true;
            phoneStatePermission = true;
            usageStatsPermission = PermissionChecker.isUsageStatsGranted(context, true);
            backgroundLocationPermission = true;
        }

        // Bits: 1 coarse, 2 fine, 4 phone state, 8 usage stats, 0x10 background location
        int permissionMask = 0;
        if (coarsePermission) {
            permissionMask |= 1;
        }

        if (finePermission) {
            permissionMask |= 2;
        }

        if (phoneStatePermission) {
            permissionMask |= 4;
        }

        if (usageStatsPermission) {
            permissionMask |= 8;
        }

        if (backgroundLocationPermission) {
            permissionMask |= 0x10;
        }

        return permissionMask;
    }

    public static boolean isBackgroundLocationGranted(final Context context) {
        if (backgroundLocationGranted == null) {
            backgroundLocationGranted = hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return backgroundLocationGranted;
    }

    /**
     * Reads the GET_USAGE_STATS app-op for this app's uid, and only MODE_ALLOWED counts as
     * granted. Passing refresh true forces a new read, while false reuses the cache once it is
     * filled. If the package is not found, the answer is false and the exception is reported.
     */
    public static boolean isUsageStatsGranted(final Context context, boolean refresh) {
        if (refresh || usageStatsGranted == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                usageStatsGranted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                usageStatsGranted = false;
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
        return usageStatsGranted;
    }
}
